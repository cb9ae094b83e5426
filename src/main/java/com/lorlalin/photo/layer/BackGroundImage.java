/*
 * Holds one background layer of a photo editor: a bitmap placed by its center, one color matrix
 * per adjustment, and the slider values that produced them. Each setter turns a slider value into
 * a matrix or a blur and stores that value. setContext can then rebuild every effect once the
 * transient bitmaps and context are gone after deserialization. setBitmap must run before drawing,
 * hit-testing or blurring, because it creates the working copies. Several methods cast the context
 * to EditorScreen to reach its view and sliders.
 */
package com.lorlalin.photo.layer;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.Log;
import android.view.MotionEvent;

import java.io.Serializable;

public class BackGroundImage implements Serializable{


	/**
	 * Transient fields are not serialized, so after a restore they are null until setBitmap and
	 * setContext run again.
	 */
	transient Bitmap bgImage;
	CustomPaint paint = new CustomPaint();
	String imageName;
	String imageExtension;
	/**
	 * The constructor defaults mark each effect's neutral point: brightness 100 adds no offset,
	 * hue 200 gives no rotation, contrast 10 gives factor 1.
	 */
	int opacityValue, saturation, hueValue, brightValue, contrastValue,
			sepiaValue, temperature,blurValue;
	CustomColorMatrix ma = new CustomColorMatrix();
	/**
	 * Each matrix holds only the latest result of its own setter and is rebuilt or overwritten
	 * when that slider moves.
	 */
	CustomColorMatrix msepia = new CustomColorMatrix();
	CustomColorMatrix mhue = new CustomColorMatrix();
	CustomColorMatrix mwarmth = new CustomColorMatrix();
	CustomColorMatrix mcontrast = new CustomColorMatrix();
	CustomColorMatrix mbright = new CustomColorMatrix();
	CustomColorMatrix msaturation = new CustomColorMatrix();
	CustomPaint boundrypaint = new CustomPaint();
	private boolean isTouched;
	/**
	 * originalImage receives the blur and sets the outline size; originalImageCopy is the blur
	 * source, so blurs never stack on earlier blurs.
	 */
	transient Bitmap originalImage ,originalImageCopy;
	transient Context context;
	int currentApiVersion;
	float centerX = 0, centerY = 0;
	/**
	 * setPositionXY measures moves from oldX and oldY, which start at the initial center.
	 */
	float oldX = 0, oldY = 0;
	float dx, dy;
	float scaleFactor = 1.0f;


	public BackGroundImage(Context context,
			String imageName, String imageExtension, float fx, float fy) {

		this.context = context;
		this.imageName = imageName;
		this.imageExtension = imageExtension;
		centerX = fx;
		centerY = fy;

		oldX = fx;
		oldY = fy;

		boundrypaint.setColor(Color.BLACK);
		boundrypaint.setStrokeWidth(3);
		boundrypaint.setStyle(Paint.Style.STROKE);

		currentApiVersion = android.os.Build.VERSION.SDK_INT;

		/*Initialize the seekBar progress*/
		opacityValue = 255;
		hueValue = 200;
		brightValue = 100;
		contrastValue = 10;
		saturation = 100;
		temperature = 10;
		sepiaValue = 10;
		blurValue=10;

	}
	/**
	 * Replays every setter from the stored values so the matrices and blur match the saved
	 * sliders. Blur runs only above JELLY_BEAN, because setBlur needs the API level named in its
	 * TargetApi annotation.
	 */
	void setContext(Context  context){

		this.context = context;
		setOpacity(opacityValue);
		setSaturation(saturation);
		setBrightness(brightValue);
		setTemperature(temperature);

		if(Build.VERSION.SDK_INT>Build.VERSION_CODES.JELLY_BEAN)
			setBlur(blurValue);
		
		setContrast(contrastValue);
		setSepiaColorFilter(sepiaValue);
		setImageHue(hueValue);

	}

	protected String getBgImageName() {

		return imageName;

	}

	protected String getBgImageExtension() {

		return imageExtension;

	}

	/**
	 * The image must be non-null; both copies are mutable ARGB_8888 bitmaps, so this needs room
	 * for two full-size copies.
	 */
	void setBitmap(Bitmap image) {

		for(int i=0;i<10;i++)
			System.gc();
		bgImage = image;
		originalImage = bgImage.copy(Bitmap.Config.ARGB_8888, true);
		originalImageCopy = bgImage.copy(Bitmap.Config.ARGB_8888, true);

	}

	/**
	 * The test uses strict bounds around originalImage, so edge pixels miss. For example, center
	 * (300,200) with a 100x50 image hits only for x in (250,350) and y in (175,225).
	 */
	boolean isImageTouched(MotionEvent event) {
		float imageCornerX, imageCornerY;
		imageCornerX = centerX - originalImage.getWidth() * 0.5f;
		imageCornerY = centerY - originalImage.getHeight() * 0.5f;

		if (event.getX() > imageCornerX
				&& event.getX() < (originalImage.getWidth() + imageCornerX)
				&& event.getY() > imageCornerY
				&& event.getY() < (originalImage.getHeight() + imageCornerY)) {

			Log.i("tag", "image touched true");
			return true;

		} else {
			Log.i("tag", "image touched false");
			return false;
		}
	}

	/**
	 * The bitmap corner is truncated to whole pixels, while the outline keeps float coordinates
	 * taken from originalImage's size.
	 */
	void onDrawBackGroundImage(Canvas canvas) {

		int imageCornerX, imageCornerY;
		imageCornerX = (int) (centerX - bgImage.getWidth() * 0.5f);
		imageCornerY = (int) (centerY - bgImage.getHeight() * 0.5f);
		canvas.drawBitmap(bgImage, imageCornerX, imageCornerY, null);

		boundrypaint.setStyle(Paint.Style.STROKE);
		canvas.drawRect(centerX - originalImage.getWidth() * 0.5f, centerY
				- originalImage.getHeight() * 0.5f, originalImage.getWidth()
				* 0.5f + centerX, originalImage.getHeight() * 0.5f + centerY,
				boundrypaint);

	}
	/**
	 * Only even values of 10 or more blur: 10 maps to radius 1 and larger values use the value
	 * itself, so 12 gives radius 12. Odd or smaller values only redraw. ScriptIntrinsicBlur
	 * accepts radii above 0 and up to 25.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	void setBlur(int value){
		this.blurValue = value;
		if (value >= 10 && value%2==0) {
			RenderScript rs = RenderScript.create(context);

			final Allocation input = Allocation.createFromBitmap(rs, originalImageCopy, Allocation.MipmapControl.MIPMAP_NONE,
					Allocation.USAGE_SCRIPT);
			final Allocation output = Allocation.createTyped(rs, input.getType());
			final ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));

			if (value == 10)
				script.setRadius(1f);
			else

				script.setRadius(value);

			script.setInput(input);
			script.forEach(output);
			output.copyTo(originalImage);
			// Releases the context with its allocations and script.
			rs.destroy();
			((EditorScreen) context).view.invalidate();
		}
		else{
			
			((EditorScreen) context).view.invalidate();
		}
	}

	/**
	 * The offset comes from the fixed oldX and oldY, not the previous call. With old (100,100), a
	 * call with x=110 adds 10 to centerX each time.
	 */
	void setPositionXY(float x, float y) {

		dx = x - oldX;
		dy = y - oldY;
		setCenterX(centerX + dx);
		setCenterY(centerY + dy);

	}

	protected float getCenterX() {

		return centerX;
	}

	protected float getCenterY() {

		return centerY;

	}

	protected void setCenterX(float x) {

		centerX = x;

	}

	protected void setCenterY(float y) {
		centerY = y;
	}

	void setImage(Bitmap newimage) {
		bgImage = newimage;

	}

	/**
	 * Uses bgImage's size, whereas the hit test and the outline use originalImage's size.
	 */
	float getLeft() {
		return (centerX - bgImage.getWidth() * 0.5f);
	}

	float getTop() {
		return (centerY - bgImage.getHeight() * 0.5f);
	}

	void setOpacity(int value) {

		this.opacityValue = value;
		paint.setAlpha(value);

	}

	public void adjustHue(CustomColorMatrix cm, float value) {
		// Clamps the value to ±180 degrees and converts it to radians; zero leaves cm unchanged.
		value = cleanValue(value, 180f) / 180f * (float) Math.PI;
		if (value != 0) {
			float cosVal = (float) Math.cos(value);
			float sinVal = (float) Math.sin(value);
			float lumR = 0.213f;
			float lumG = 0.715f;
			float lumB = 0.072f;
			// The luminance weights 0.213, 0.715 and 0.072 keep brightness roughly constant while
			// the colors rotate.
			float[] mat = new float[] {
					lumR + cosVal * (1 - lumR) + sinVal * (-lumR),
					lumG + cosVal * (-lumG) + sinVal * (-lumG),
					lumB + cosVal * (-lumB) + sinVal * (1 - lumB), 0, 0,
					lumR + cosVal * (-lumR) + sinVal * (0.143f),
					lumG + cosVal * (1 - lumG) + sinVal * (0.140f),
					lumB + cosVal * (-lumB) + sinVal * (-0.283f), 0, 0,
					lumR + cosVal * (-lumR) + sinVal * (-(1 - lumR)),
					lumG + cosVal * (-lumG) + sinVal * (lumG),
					lumB + cosVal * (1 - lumB) + sinVal * (lumB), 0, 0, 0, 0,
					0, 1, 0, 0, 0, 0, 0, 1, };
			cm.postConcat(new CustomColorMatrix(mat));
		}
	}

	private static float cleanValue(float value, float limit) {
		return Math.min(limit, Math.max(-limit, value));
	}

	void setImageHue(final int value) {
		this.hueValue = value;
		CustomColorMatrix cm = new CustomColorMatrix();
		// 200 is neutral: 290 rotates +90 degrees, and 0 gives -200, which is clamped to -180.
		adjustHue(cm, value - 200);
		mhue = cm;

	}

	void setBrightness(int brightvalue) {

		this.brightValue = brightvalue;
		// The offset is added to R, G and B alike: 150 adds 50 and 60 subtracts 40.
		float brightnessOffset = brightvalue - 100;
		float[] mat = new float[] { 1, 0, 0, 0, brightnessOffset, 0, 1, 0, 0,
				brightnessOffset, 0, 0, 1, 0, brightnessOffset, 0, 0, 0, 1, 0 };

		mbright.set(mat);

	}

	void setContrast(int contrastvalue) {

		this.contrastValue = contrastvalue;
		// The factor is value minus 9, so 10 gives 1 and 12 gives 3. The offset keeps mid-grey
		// fixed: (0.5 - 0.5*3)*255 = -255.
		float contrast = 1.0f + (contrastvalue - 10);
		float brightness = (0.5f + (-0.5f) * contrast) * 255.0f;
		float[] mat = new float[] { contrast, 0, 0, 0, brightness, 0, contrast,
				0, 0, brightness, 0, 0, contrast, 0, brightness, 0, 0, 0, 1, 0 };
		mcontrast.set(mat);
	}

	void setSaturation(float saturationValue) {

		float f;

		// A fractional slider value is truncated when stored, but f below still uses the full
		// value.
		this.saturation = (int) saturationValue;

		if (saturationValue == 100)
			f = 1;

		else if (saturationValue < 100) {
			// Each step away from 100 changes the factor by 0.01: 90 gives 0.9, 0 gives grey and
			// 200 gives 2.0.
			f = 1 + (saturationValue - 100f) * 0.01f;

		}

		else {
			f = 1 + (saturationValue - 100f) * 0.01f;

		}
		msaturation.setSaturation(f);

	}

	void setTemperature(int value) {
		Log.i("temp","temo "+value);
		this.temperature = value;

		CustomColorMatrix cm1 = new CustomColorMatrix();
		// Desaturation follows (20 - value)*0.1: 10 keeps full color, 15 halves it, 20 gives grey.
		cm1.setSaturation((20 - value) * 0.10f);
		CustomColorMatrix cm2 = new CustomColorMatrix();

		if (value == 10) {
			cm2.setScale(1.0f, 1.0f, 1.0f, 1.0f);
		}

		else if (value < 10) {

			// Below 10, green and blue are dimmed for warmth and alpha is scaled up; value 5 gives
			// an alpha factor of 1.5.
			cm2.setScale(1.0f, 0.95f, 0.82f, (20 - value) * 0.10f);
		}

		else {
			// Above 10, only red is scaled down: 15 gives 0.5, while green and blue keep their
			// warm scaling.
			cm2.setScale((20 - value) * 0.10f, 0.95f, 0.82f, 1.0f);
		}

		// setConcat(cm2, cm1) applies the desaturation first and the scaling after it.
		cm1.setConcat(cm2, cm1);

		mwarmth = cm1;

	}

	void setSepiaColorFilter(final int value) {

		this.sepiaValue = value;

		CustomColorMatrix cm1 = new CustomColorMatrix();
		// Desaturation uses the same rule as temperature, then a fixed scale of 0.95 green and
		// 0.82 blue tints the result.
		cm1.setSaturation((20 - value) * 0.10f);
		CustomColorMatrix cm2 = new CustomColorMatrix();
		cm2.setScale(1.0f, 0.95f, 0.82f, 1.0f);
		cm1.setConcat(cm2, cm1);
		msepia = cm1;

	}

	/**
	 * Pushes the stored values back onto the sliders; context must be an EditorScreen.
	 */
	void setProgress(){
	((EditorScreen)context). seekBlur.setProgress(blurValue);
		((EditorScreen)context). seekBright.setProgress(brightValue);
		((EditorScreen)context). seekContrast.setProgress(contrastValue);
		((EditorScreen)context). seekSaturation.setProgress(saturation);
		((EditorScreen)context). seekHue .setProgress(hueValue);
		((EditorScreen)context). seekOpacity.setProgress(opacityValue);
		((EditorScreen)context). seekSepia.setProgress(sepiaValue);
		((EditorScreen)context). seekTemp.setProgress(temperature);
	}
	
	protected boolean isTouched() {

		return isTouched;
	}

	protected void setTouched(boolean touched) {

		this.isTouched = touched;

		// Leaving the touched state resets the outline to black, and setBoundryColor redraws the
		// view.
		if (!touched) {
			setBoundryColor(Color.BLACK);
		}

	}

	protected void setBoundryColor(int color) {

		boundrypaint.setColor(color);

		((EditorScreen) context).view.invalidate();
	}

}
