/*
 * Composites a background image and a stack of movable layer images into one offscreen bitmap, and
 * lets the user select, drag, rotate, scale, fit and flip them by touch. onDraw calls drawLayers,
 * which rebuilds that composite, hands it to the background image and then has the background
 * image draw onto the view's canvas. onTouch picks an action on ACTION_DOWN and stores it in
 * currentAction. Each ACTION_MOVE applies that action to touchedImage, and ACTION_UP resets it to
 * 10. The four flip runnables share acc and oldScaleFactorX and chain themselves through
 * postDelayed, first shrinking, then mirroring, then growing back.
 */
package com.lorlalin.photo.layer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class EditView extends View implements View.OnTouchListener {

	/**
	 * Codes stored in currentAction; the value 10, which is not among them, means no handle is
	 * grabbed and a move drags the selected layer.
	 */
	public static final int IS_SCALE_ONLY = 1;
	public static final int IS_ROTATE_ONLY = 2;
	public static final int IS_ROTATE_N_SCALE = 3;
	public static final int IS_SCALE_X = 4;
	public static final int IS_SCALE_Y = 5;
	public static final int IS_ROTATE_90 = 6;
	public static final int IS_FITX = 7;
	public static final int IS_FITY = 8;
	/**
	 * Prefix for layer names; addLayer appends the list size at creation time, so the first layer
	 * is named LAYER_IMAGE + "0".
	 */
	public static final String LAYER_IMAGE = "layer_image";

	Context context;
	BackGroundImage bgImage;
	/**
	 * The selected layer, or null when none is selected; handles and the boundary are drawn for it
	 * only.
	 */
	LayerImage touchedImage;
	/**
	 * Starts at 10 (drag), set by ACTION_DOWN when a handle is hit, and reset to 10 on every
	 * ACTION_UP.
	 */
	int currentAction = 10;

	List<LayerImage> layerImageList;
	Handler handler = new Handler();
	boolean imageTouched = false;

	int screenHeight, screenWidth;

	Bitmap fitXY, scaleOnly, rotateOnly, rotateNScale, scaleX, scaleY, rotate90,
			cfitXY, cscaleOnly, crotateOnly, crotateNScale, cscaleX, cscaleY,
			crotate90, transBitmap;
	/**
	 * Draws into transBitmap, the offscreen composite, which is sized like the view itself: width
	 * by 80% of height, so a 1080x1920 screen gives 1080x1536.
	 */
	Canvas transCanvas;

	public EditView(Context context, int screenWidth, int screenHeight,
			BackGroundImage image) {
		super(context);
		this.context = context;
		this.screenHeight = screenHeight;
		this.screenWidth = screenWidth;
		this.bgImage = image;
		layerImageList = new ArrayList<LayerImage>();
		transBitmap = Bitmap.createBitmap(screenWidth,
				(int) (screenHeight * 0.80f), Bitmap.Config.ARGB_8888);
		transCanvas = new Canvas(transBitmap);
		// Registers this view as its own listener so onTouch receives its events.
		setOnTouchListener(this);
		fitXY = BitmapFactory.decodeResource(getResources(), R.drawable.fit_xy);
		scaleOnly = BitmapFactory.decodeResource(getResources(), R.drawable.scale);
		rotateOnly = BitmapFactory.decodeResource(getResources(),
				R.drawable.rotate_only);
		rotateNScale = BitmapFactory.decodeResource(getResources(),
				R.drawable.sale_n_rotate);
		scaleX = BitmapFactory.decodeResource(getResources(), R.drawable.scalex);
		scaleY = BitmapFactory.decodeResource(getResources(), R.drawable.scaley);
		rotate90 = BitmapFactory.decodeResource(getResources(),
				R.drawable.rotate_90);

		cfitXY = BitmapFactory.decodeResource(getResources(), R.drawable.cfit_xy);
		cscaleOnly = BitmapFactory.decodeResource(getResources(), R.drawable.cscale);
		crotateOnly = BitmapFactory.decodeResource(getResources(),
				R.drawable.crotate_only);
		crotateNScale = BitmapFactory.decodeResource(getResources(),
				R.drawable.csale_n_rotate);
		cscaleX = BitmapFactory.decodeResource(getResources(), R.drawable.cscalex);
		cscaleY = BitmapFactory.decodeResource(getResources(), R.drawable.cscaley);
		crotate90 = BitmapFactory.decodeResource(getResources(),
				R.drawable.crotate_90);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Log.i("editview", "ondraw caled");
		// Must run before the background draws, because it refreshes the composite that the
		// background is given.
		drawLayers();
		bgImage.onDrawBackGroundImage(canvas);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Ignores the measure specs and always requests full screen width and 80% of screen
		// height, matching transBitmap.
		setMeasuredDimension(screenWidth, (int) (screenHeight * 0.80f));
	}

	/**
	 * Precondition: MainApplication.fetchedImage is non-null. The new layer goes to the front and
	 * becomes the selection.
	 */
	void addLayer() {
		// A mutable ARGB_8888 copy is taken before the recycle below, since the source bitmap is
		// unusable afterwards; the static is then cleared so it is not reused.
		Bitmap image = MainApplication.fetchedImage.copy(Bitmap.Config.ARGB_8888,
				true);
		MainApplication.fetchedImage.recycle();
		MainApplication.fetchedImage = null;

		if (touchedImage != null) {
			touchedImage.setTouched(false);
			touchedImage = null;
		}
		// The new layer is centered in the composite.
		LayerImage newLayer = new LayerImage(context,
				transBitmap.getWidth() * 0.5f, transBitmap.getHeight() * 0.5f,
				LAYER_IMAGE + layerImageList.size(), bgImage);
		newLayer.setContext(context);
		newLayer.setBitmaps(image);

		float sfx, sfy;
		// Uniform scale so the layer is half the background bitmap's width: a background 800 wide
		// and a layer 200 wide give 400/200 = 2 on both axes, keeping the aspect ratio.
		sfx = (bgImage.bgImage.getWidth() * 0.5f)
				/ newLayer.image.getWidth();
		sfy = sfx;
		newLayer.scaleFactorX = sfx;
		newLayer.scaleFactorY = sfy;

		// Integer division: a 250 px wide image gives a shadow offset of 62.
		newLayer.shadowOffsetX = image.getWidth() / 4;
		newLayer.shadowOffsetY = image.getHeight() / 4;
		Log.i("save", "layer image new object " + newLayer);
		// Index 0 is painted last by drawLayers, so it is on top, and onTouch checks it first when
		// hit-testing.
		layerImageList.add(0, newLayer);
		((EditorScreen) context).setButtonsVisibility(false, true);
		newLayer.setInitialValues();
		touchedImage = newLayer;
		touchedImage.setTouched(true);
		invalidate();
		((EditorScreen) context).adapter.notifyDataSetChanged();
		Log.i("editview", "after addSmallView");
	}

	void drawLayers() {
		// CLEAR mode resets every pixel to transparent, so layers that moved since the last frame
		// leave no trail.
		transCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

		// Centers the original background image; a 1080x1536 composite and an 800x600 image give x
		// = 140, y = 468.
		float x = transBitmap.getWidth() * 0.5f - bgImage.originalImage.getWidth()
				* 0.5f;
		float y = transBitmap.getHeight() * 0.5f
				- bgImage.originalImage.getHeight() * 0.5f;

		// The color matrix is rebuilt from identity every frame. With postConcat, each matrix
		// applies after the ones before it: contrast first, saturation last. Reordering changes
		// the result because matrix products do not commute.
		bgImage.ma.reset();
		bgImage.ma.postConcat(bgImage.mcontrast);
		bgImage.ma.postConcat(bgImage.mhue);
		bgImage.ma.postConcat(bgImage.msepia);
		bgImage.ma.postConcat(bgImage.mwarmth);
		bgImage.ma.postConcat(bgImage.mbright);
		bgImage.ma.postConcat(bgImage.msaturation);
		bgImage.paint.setColorFilter(new ColorMatrixColorFilter(bgImage.ma));

		transCanvas.drawBitmap(bgImage.originalImage, x, y, bgImage.paint);

		Log.i("tag", "layerImageList.size() " + layerImageList.size());
		// Runs from the end of the list toward index 0 so the front layer is painted over the
		// others.
		for (int i = layerImageList.size() - 1; i >= 0; i--) {
			layerImageList.get(i).onLayerDraw(transCanvas);
		}

		// The selection boundary is drawn after all layers so nothing covers it.
		if (touchedImage != null) {
			touchedImage.drawTouchedImageBoundry(transCanvas);
		}
		bgImage.setImage(transBitmap);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// On ACTION_DOWN the tests run in this order: handles of the current selection, its body,
		// every layer from the front, the background, and then nothing. Returning true consumes
		// the event.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			Log.i("EditView ", "ontouch down ");
			if (touchedImage != null) {
				touchedImage.setBoundryColor(Color.parseColor("#ff553b"));
				// Handles are tested before the body, so a handle lying over the image wins.
				// IS_ROTATE_90 only records the action; the move branch does nothing for it.
				if (touchedImage.isRotate90Touched(event)) {
					currentAction = IS_ROTATE_90;
					invalidate();
					return true;
				} else if (touchedImage.isRotateAndScaleTouched(event)) {
					currentAction = IS_ROTATE_N_SCALE;
					return true;
				} else if (touchedImage.isRotateOnlyTouched(event)) {
					currentAction = IS_ROTATE_ONLY;
					return true;
				} else if (touchedImage.isScaleOnlyTouched(event)) {
					currentAction = IS_SCALE_ONLY;
					return true;
				} else if (touchedImage.isScaleXTouched(event)) {
					currentAction = IS_SCALE_X;
					return true;
				} else if (touchedImage.isScaleYTouched(event)) {
					currentAction = IS_SCALE_Y;
					return true;
				} else if (touchedImage.isFitXTouched(event)) {
					// Both fit handles call setFitXy(true) and return false without changing
					// currentAction, so a following move still drags.
					touchedImage.setFitXy(true);
					invalidate();
					return false;
				} else if (touchedImage.isFitYTouched(event)) {
					touchedImage.setFitXy(true);
					invalidate();
					return false;
				} else if (touchedImage.isImageTouch(event)) {
					((EditorScreen) context).setButtonsVisibility(true, true);
					bgImage.setTouched(false);
					invalidate();
					return true;
				}
			}

			// Ascending index tests the topmost layer first, so where layers overlap, the one
			// drawn on top is picked.
			for (int i = 0; i < layerImageList.size(); i++) {
				if (layerImageList.get(i).isImageTouch(event)) {

					Log.i("tag", "touchedimage setting false inside loop");
					if (touchedImage != null) {
						touchedImage.setTouched(false);
						touchedImage = null;
					}

					touchedImage = layerImageList.get(i);
					touchedImage.setTouched(true);

					touchedImage.setBoundryColor(Color.parseColor("#ff553b"));
					((EditorScreen) context).setButtonsVisibility(true, true);
					bgImage.setTouched(false);
					invalidate();
					return true;
				}
			}
			// No layer was hit, so any selection is dropped before the background is tested.
			if (touchedImage != null) {
				Log.i("tag", "touchedimage setting false inside if");
				touchedImage.setTouched(false);
				touchedImage = null;
				invalidate();
			}
			// Selecting the background uses a different button visibility, (true, false), than
			// selecting a layer, (true, true).
			if (bgImage.isImageTouched(event)) {

				imageTouched = true;
				bgImage.setTouched(true);
				bgImage.setBoundryColor(Color.parseColor("#ff553b"));

				((EditorScreen) context).setButtonsVisibility(true, false);
				return true;
			} else {
				Log.i("tag", "touchedimage setting false inside else part");
				imageTouched = false;
				bgImage.setTouched(false);
				if (touchedImage != null) {
					touchedImage.setTouched(false);
					touchedImage = null;
					invalidate();
				}
				((EditorScreen) context).setButtonsVisibility(false, false);
			}

			break;
		case MotionEvent.ACTION_MOVE:
			Log.i("EditView ", "ontouch move ");
			if (touchedImage != null) {
				// Each move event applies the action chosen on ACTION_DOWN to the selected layer.
				if (currentAction == IS_ROTATE_90) {

				} else if (currentAction == IS_ROTATE_N_SCALE) {
					touchedImage.setAngle(event);
					// sf is getNewHypotaneous at the finger divided by getHypotaneous, and it
					// multiplies both axes equally. A ratio of 110/100 turns a factor of 2.0 into
					// 2.2.
					float sf = (float) (touchedImage.getNewHypotaneous(event.getX(),
							event.getY()) / touchedImage.getHypotaneous());
					touchedImage.setScaleFactorX(touchedImage.scaleFactorX * sf);
					touchedImage.setScaleFactorY(touchedImage.scaleFactorY * sf);

				} else if (currentAction == IS_ROTATE_ONLY) {
					Log.i("tag", "isrotateonly moving");
					touchedImage.setAngle(event);

				} else if (currentAction == IS_SCALE_ONLY) {
					float sf = (float) (touchedImage.getNewHypotaneous(event.getX(),
							event.getY()) / touchedImage.getHypotaneous());
					touchedImage.setScaleFactorX(touchedImage.scaleFactorX * sf);
					touchedImage.setScaleFactorY(touchedImage.scaleFactorY * sf);

				} else if (currentAction == IS_SCALE_X) {
					// The stretch is applied only if the resulting factor stays above 0.13: 0.14
					// times 0.9 = 0.126 is rejected and the factor is left unchanged. Either way,
					// fit mode is cleared.
					if (touchedImage.scaleFactorX * touchedImage.getScaledX(event) > 0.13f) {
						Log.i("editview", "if scalex  moving");

						touchedImage.setScaleFactorX(touchedImage.scaleFactorX
								* touchedImage.getScaledX(event));
					}

					else {
						Log.i("editview", "scalex  moving sf "
								+ touchedImage.scaleFactorX + " angle " + touchedImage.angle);
					}
					touchedImage.setFitXy(false);

				} else if (currentAction == IS_SCALE_Y) {
					if (touchedImage.scaleFactorY * touchedImage.getScaledY(event) > 0.13f) {
						touchedImage.setScaleFactorY(touchedImage.scaleFactorY
								* touchedImage.getScaledY(event));
					}

					touchedImage.setFitXy(false);

				} else if (currentAction == 10) {
					// Drag mode moves the layer to the raw finger coordinates.
					touchedImage.setPositionXY(event.getX(), event.getY());

				}

				invalidate();
			}

			// Move events are always consumed, whether or not a layer is selected.
			return true;
		case MotionEvent.ACTION_UP:
			// Reset so the next gesture defaults to dragging unless a handle is hit.
			currentAction = 10;
			Log.i("EditView ", "ontouch up ");
			if (touchedImage != null) {
				if (imageTouched == false) {
					imageTouched = false;
				}
			}
			if (touchedImage != null) {
				// The highlight color set on ACTION_DOWN goes back to blue when the finger lifts.
				touchedImage.setBoundryColor(Color.BLUE);
			}

			if (bgImage.isTouched()) {
				bgImage.setBoundryColor(Color.BLUE);
			}
			break;
		}

		return false;
	}

	/**
	 * Does nothing when no layer is selected. It records the starting factor that runIncrease will
	 * restore and starts the chain 10 ms later.
	 */
	void flipSelectedImage() {
		// COMPLEX_UNIT_PX returns the value unchanged, so acc starts at 3.
		acc = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 3,
				context.getResources().getDisplayMetrics());
		if (touchedImage != null) {
			oldScaleFactorX = touchedImage.scaleFactorX;
			postDelayed(rundecrease, 10);
		}
	}

	void flipBackGroundImage() {
		// Same starting step as the layer flip, written directly; the background's factor is the
		// one restored.
		acc = 3;
		oldScaleFactorX = bgImage.scaleFactor;
		postDelayed(rundecreaseBg, 10);
	}

	/**
	 * Hands the selected layer's bitmap to MainApplication.fetchedImage, the slot addLayer reads
	 * from. touchedImage must be non-null here.
	 */
	void cutImage() {

		MainApplication.fetchedImage = touchedImage.image;

	}

	/**
	 * Resets rotation and scales uniformly to the background: a landscape background matches
	 * heights, otherwise widths. With a 800x600 background and a layer 200 tall, both factors
	 * become 3. The layer is then centered in the view.
	 */
	void fitSelectedImage() {
		if (touchedImage != null) {
			touchedImage.angle = 0;
			if (bgImage.originalImage.getWidth() > bgImage.originalImage.getHeight()) {
				touchedImage.scaleFactorX = bgImage.originalImage.getHeight() * 1f
						/ touchedImage.image.getHeight();
				touchedImage.scaleFactorY = bgImage.originalImage.getHeight() * 1f
						/ touchedImage.image.getHeight();
			} else {
				touchedImage.scaleFactorX = bgImage.originalImage.getWidth() * 1f
						/ touchedImage.image.getWidth();
				touchedImage.scaleFactorY = bgImage.originalImage.getWidth() * 1f
						/ touchedImage.image.getWidth();
			}
			touchedImage.centerX = getWidth() * 0.5f;
			touchedImage.centerY = getHeight() * 0.5f;
		}
		invalidate();
	}

	// Flip animation: shrink horizontally, mirror the bitmap, then grow back.
	Runnable rundecrease = new Runnable() {

		@Override
		public void run() {
			float increment = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 3,
					getResources().getDisplayMetrics());
			acc *= increment;
			float diff = (touchedImage.image.getWidth() * touchedImage.scaleFactorX
					- acc)
					/ (touchedImage.image.getWidth() * touchedImage.scaleFactorX);
			if ((touchedImage.scaleFactorX * diff) > 0) {
				touchedImage.scaleFactorX = touchedImage.scaleFactorX * diff;

				invalidate();
				postDelayed(rundecrease, 10);
			} else {
				// acc goes back to 3 so the growing phase starts with the same small step.
				acc = 3;
				Matrix matrix = new Matrix();
				// preScale(-1, 1) mirrors horizontally. The bitmap is swapped while the layer is
				// at its narrowest.
				matrix.preScale(-1, 1);
				touchedImage.image = Bitmap.createBitmap(touchedImage.image, 0, 0,
						touchedImage.image.getWidth(), touchedImage.image.getHeight(),
						matrix, false);

				System.gc();
				invalidate();
				postDelayed(runIncrease, 30);
			}
		}
	};

	Runnable runIncrease = new Runnable() {

		@Override
		public void run() {
			float increment = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 3,
					getResources().getDisplayMetrics());
			acc *= increment;
			float diff = (touchedImage.image.getWidth() * touchedImage.scaleFactorX
					+ acc)
					/ (touchedImage.image.getWidth() * touchedImage.scaleFactorX);
			Log.i("editview", "scaleFactorX * mul "
					+ touchedImage.scaleFactorX * diff + " oldsfx " + oldScaleFactorX);

			if ((touchedImage.scaleFactorX * diff) <= oldScaleFactorX) {
				touchedImage.scaleFactorX = touchedImage.scaleFactorX * diff;
				invalidate();
				postDelayed(runIncrease, 10);
			} else {
				touchedImage.scaleFactorX = oldScaleFactorX;

				invalidate();
				((EditorScreen) context).flip.setEnabled(true);
				Log.i("editview", "final scaleFactorX  " + touchedImage.scaleFactorX);
			}

		}
	};

	/**
	 * acc is the per-tick pixel step and oldScaleFactorX the factor the growth phase stops at;
	 * both are shared by the layer and background flip chains.
	 */
	float acc = 2;
	float oldScaleFactorX;

	Runnable rundecreaseBg = new Runnable() {

		@Override
		public void run() {
			float increment = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 3,
					getResources().getDisplayMetrics());
			acc *= increment;
			float diff = (bgImage.bgImage.getWidth() * bgImage.scaleFactor - acc)
					/ (bgImage.bgImage.getWidth() * bgImage.scaleFactor);
			if ((bgImage.scaleFactor * diff) > 0) {
				bgImage.scaleFactor = bgImage.scaleFactor * diff;
				invalidate();
				postDelayed(rundecreaseBg, 10);
			} else {
				acc = 3;
				Matrix matrix = new Matrix();
				matrix.preScale(-1, 1);
				Log.i("editview", "rundecreaseBg else ");
				bgImage.originalImage = Bitmap.createBitmap(bgImage.originalImage, 0, 0,
						bgImage.originalImage.getWidth(),
						bgImage.originalImage.getHeight(), matrix, false);

				System.gc();
				invalidate();
				postDelayed(runIncreaseBG, 30);
			}
		}
	};

	Runnable runIncreaseBG = new Runnable() {

		@Override
		public void run() {
			float increment = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 3,
					getResources().getDisplayMetrics());
			acc *= increment;
			float diff = (bgImage.bgImage.getWidth() * bgImage.scaleFactor + acc)
					/ (bgImage.bgImage.getWidth() * bgImage.scaleFactor);

			if ((bgImage.scaleFactor * diff) <= oldScaleFactorX) {
				bgImage.scaleFactor = bgImage.scaleFactor * diff;
				invalidate();
				postDelayed(runIncreaseBG, 10);
			} else {
				bgImage.scaleFactor = oldScaleFactorX;
				invalidate();
				((EditorScreen) context).flip.setEnabled(true);
			}

		}
	};
}
