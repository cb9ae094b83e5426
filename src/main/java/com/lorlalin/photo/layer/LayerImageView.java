/*
 * A square thumbnail view for a LayerImage. It shows the layer's bitmap squeezed into a square a
 * tenth of the screen width wide, rotated by the layer's angle. Screen size is read once when the
 * view is built. onDraw reads layerImage directly, so setLayerImage must be called before the
 * first draw.
 */
package com.lorlalin.photo.layer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

public class LayerImageView extends View {
	int screenWidth, screenHeight;
	LayerImage layerImage;
	Context context;
	Paint paint;
	float sf = 1.0f;
	public LayerImageView(Context context) {
		super(context);
		init(context);
	}
	
	public LayerImageView(Context context, AttributeSet attr) {
		super(context, attr);
		init(context);
	}
	
	public LayerImageView(Context context, AttributeSet attr, int style) {
		super(context, attr, style);
		init(context);
	}
	
	
	/**
	 * Casts the context to Activity, so this view can only be built with an Activity context.
	 */
	void init(Context context) {
		DisplayMetrics outMetrics = new DisplayMetrics();
	    ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
	    screenWidth = outMetrics.widthPixels;
		screenHeight = outMetrics.heightPixels;
		this.context = context;
		
	}
	
	LayerImage getLayerImage() {
		return layerImage;
	}
	
	protected void setLayerImage(LayerImage layerImage)
	{
		this.layerImage = layerImage;
		Log.i("init","width "+screenWidth);
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		// Replaced with the layer's paint on every draw; that paint is then used to draw the
		// bitmap.
		paint = layerImage.paint;
		canvas.save();
		
		// Thumbnail side is 10% of the screen width while the view is 15%. On a 1080-wide screen
		// the view is 162 square and the thumbnail 108.
		float winWidth = screenWidth * 0.1f;

		// The two factors are set separately, so the aspect ratio is not kept. A 400x200 bitmap
		// gives fx 0.27 and fy 0.54.
		float fx = winWidth / layerImage.image.getWidth();
		float fy = winWidth / layerImage.image.getHeight();
		Log.i("layerimageview", "after fx " + fx + " fy " + fy);

		 // Rotated and scaled about the same point, where the bitmap is centred, so the thumbnail
		 // stays winWidth square inside the view whatever the bitmap's size.
		 canvas.rotate(layerImage.angle, (winWidth) * 0.5f, getHeight() * 0.5f);
		 canvas.scale(fx, fy, (winWidth) * 0.5f, getHeight() * 0.5f);
		 
		 // The thumbnail is centered at x = winWidth/2 (54 of the view's 162 above), so it sits
		 // against the left edge.
		 canvas.drawBitmap(layerImage.image, (winWidth) * 0.5f-layerImage.image.getWidth()*0.5f, getHeight() * 0.5f - layerImage.image.getHeight() * 0.5f, layerImage.paint);

		canvas.restore();

	}
	
	/**
	 * Ignores the parent's measure specs entirely.
	 */
	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
	    // Square dimension based on the screen width
	    setMeasuredDimension((int)(screenWidth*.15f), (int)(screenWidth*.15f));
	}
}
