/*
 * Shows a bitmap scaled so its longer side spans the view width less 30 pixels, centred across the
 * width and around 40% of the height, under a dashed crop rectangle with a drag handle at the
 * middle of each edge. A touch either moves one edge or slides the whole rectangle, kept inside
 * the image's on-screen bounds. The float edges left, top, right and bottom hold the rectangle;
 * onDraw copies them into rec, and hit tests read rec, so handles respond where they were last
 * drawn. getCroppedBitmap turns rec back into image pixels, cuts and rescales that region, and
 * makes it the new image with a fresh full-size rectangle.
 */
package com.lorlalin.photo.layer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

public class CropView extends View implements View.OnTouchListener {
	Bitmap image;
	int width, height;
	/**
	 * Screen pixels per image pixel; onDraw scales by it and getCroppedBitmap divides by it.
	 */
	float sf = 1.0f;
	Paint paintShape = new Paint();
	/**
	 * Integer copy of the edges made in each onDraw; hit tests and cropping read it, not the float
	 * edges.
	 */
	Rect rec;
	/**
	 * When set, the next onDraw clears everything it drew and then resets the flag.
	 */
	boolean isRestart;
	float dx, dy;
	/**
	 * Last touch position, reset on each move so dx and dy are per-event steps, not totals since
	 * the press.
	 */
	int initX, initY;
	float left, top, right, bottom;
	Bitmap bitmap;
	Bitmap horiBit;
	Bitmap verticalBit;
	/**
	 * On-screen bounds of the scaled image; drags keep the rectangle within them.
	 */
	int imageLeft,imageRight,imageTop,imageBottom;
	/**
	 * Which handle the current drag holds; read only while touchPointBitmap is true.
	 */
	int touchPoint;
	/**
	 * True when the press landed on a handle, false when it landed inside the rectangle.
	 */
	boolean touchPointBitmap;
	public final static int LEFT_POINT_TOUCH = 1;
	public final static int TOP_POINT_TOUCH = 2;
	public final static int RIGHT_POINT_TOUCH = 3;
	public final static int BOTTOM_POINT_TOUCH = 4;
	/**
	 * Tells the constructor which host to close when no image is given.
	 */
	public final static int MAIN_ACTIVITY = 1;
	public final static int EDITOR_ACTIVITY = 2;
	
	/**
	 * width and height are the view's size in pixels and drive all layout; code picks the host to
	 * close on a null image. With a null image only the handle bitmaps and the size are set and no
	 * touch listener is attached.
	 */
	public CropView(Context context, int width, int height, Bitmap image,int code) {
		super(context);
		this.image = image;
		horiBit = BitmapFactory.decodeResource(getResources(),
				R.drawable.scalex);
		verticalBit = BitmapFactory.decodeResource(getResources(),
				R.drawable.scaley);
		/***intiaialzing the widht and height of the screen ****/
		this.height = height;
		this.width = width;
		Log.i("cropview","is image null "+image+" conext "+context+" code "+code);
		if(image==null){
			Log.i("cropview","image null true");
			Toast.makeText(context, "image not found, try again", Toast.LENGTH_LONG).show();
			if(code==MAIN_ACTIVITY){
				((MainActivity)context).removeCropFrame();
			}
			else{
				((EditorScreen)context).finish();
			}
			
		}
		else{
		Log.i("cropview","after image null");
		// Fits the longer side into width minus 30; for example, width 1080 and a 2000x1500 image
		// give sf = 1050/2000 = 0.525.
		if (image.getWidth() > image.getHeight()) {
			sf = (width - 30) * 1.0f / image.getWidth();
		} else {
			sf = (width - 30) * 1.0f / image.getHeight();
		}
		paintShape.setColor(Color.BLUE);
		paintShape.setStyle(Paint.Style.STROKE); 
		paintShape.setStrokeWidth(4);
		paintShape.setPathEffect(new DashPathEffect(new float[] { 20, 20, 20 },
				0));
		rec = new Rect();
		/*** find left right of the image ****/
		imageLeft = (int)((width * 0.5f - image.getWidth() * 0.5f * sf));
		imageTop = (int) (height * 0.8f * 0.5f - image.getHeight() *0.5f * sf);
		imageRight = (int) ((width * 0.5f + image.getWidth() * 0.5f * sf));
		imageBottom = (int) (height * 0.8f * 0.5f + image.getHeight() * 0.5f * sf);
		// The crop rectangle starts out covering the whole image.
		left = imageLeft;
		top = imageTop;
		right = imageRight;
		bottom = imageBottom;
		setOnTouchListener(this);
		invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) { 
		super.onDraw(canvas);
		Log.i("test","image in ondraw "+image.isRecycled());
		canvas.drawColor(Color.TRANSPARENT);
		canvas.save();
		// Scaling about the same point the image is centred on makes the unscaled bitmap land on
		// imageLeft..imageBottom.
		canvas.scale(sf, sf, width * 0.5f, height * 0.8f * 0.5f);
		if(image!=null){
		if(!image.isRecycled()){
			canvas.drawBitmap(image, width * 0.5f - image.getWidth() * 0.5f, height
				* 0.8f * 0.5f - image.getHeight() * 0.5f, null);
		}
		}
		canvas.restore();
		// rec truncates the float edges, so everything after this works in whole pixels.
		rec.set((int) left, (int) top, (int) right, (int) bottom);
		// Top handle, centred on the top edge; its vertical offset uses the bitmap's width, as the
		// bottom handle's does.
		canvas.drawBitmap(verticalBit, rec.left + rec.width() / 2
				- verticalBit.getWidth() / 2, rec.top - verticalBit.getWidth()
				/ 2, null);
		// Right handle, centred on the right edge's midpoint; the left handle below is placed the
		// same way on the left edge.
		canvas.drawBitmap(horiBit, rec.right - horiBit.getWidth() / 2, rec.top
				+ rec.height() / 2 - horiBit.getHeight() / 2, null);
		canvas.drawBitmap(verticalBit, rec.left + rec.width() / 2
				- verticalBit.getWidth() / 2, rec.bottom
				- verticalBit.getWidth() / 2, null);
		canvas.drawBitmap(horiBit, rec.left - horiBit.getWidth() / 2, rec.height()
				/ 2 + rec.top - horiBit.getHeight() / 2, null);
		canvas.drawRect(rec, paintShape);
		if (isRestart) {
			// CLEAR mode wipes the whole canvas, including the image and rectangle drawn above.
			canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			isRestart = false;
		}
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onTouch(View v, MotionEvent event) { 
		boolean handle = false;
		// Only DOWN, MOVE and UP are handled; other actions return false.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// to check touch on left point of crop rectangle
			Log.i("onto","just on ondown view x is "+(int) event.getX()+" left is "+(rec.left) );
			// Handles are tested in the order left, right, top, bottom, then the interior; the
			// first match wins, so on a small rectangle overlapping zones go to the earlier
			// handle. Each zone spans the handle's half-size plus 20 pixels each way, and the left
			// and right zones use horiBit's width for their vertical extent too.
			if ((int) event.getX() > (rec.left - horiBit.getWidth() / 2 - 20 )
					&& (int) event.getX() < (rec.left + horiBit.getWidth() / 2 + 20)
					&& (int) event.getY() > (rec.top + rec.height() / 2 - horiBit.getWidth() / 2 -20)
					&& (int) event.getY() < (rec.top + rec.height() / 2 + horiBit.getWidth() / 2 +20)) {
				Log.i("onto", "left point touch");
				initX = (int) event.getX();
				initY = (int) event.getY();
				touchPointBitmap = true;
				touchPoint = LEFT_POINT_TOUCH;
				handle = true;
				break;
			}
			// to check touch on right point of crop rectangle
			else if ((int) event.getX() > rec.right - horiBit.getWidth() / 2 - 20
					&& (int) event.getX() < rec.right + horiBit.getWidth() / 2 + 20
					&& (int) event.getY() > rec.top + rec.height() / 2 - horiBit.getWidth()/ 2 - 20
					&& (int) event.getY() < rec.top + rec.height() / 2 + horiBit.getWidth() /2 + 20) {
				Log.i("onto", "right point touch");
				initX = (int) event.getX();
				initY = (int) event.getY();
				touchPointBitmap = true;
				touchPoint = RIGHT_POINT_TOUCH;
				handle = true;
				break;
			}
			// to check touch on top point of crop rectangle
			else if ((int) event.getX() > rec.left + rec.width() * 0.5f
					- verticalBit.getWidth() / 2 - 20f
					&& (int) event.getX() < rec.left + rec.width() * 0.5f
							+ verticalBit.getWidth() / 2 + 20f
					&& (int) event.getY() > rec.top - verticalBit.getWidth() / 2 - 20
					&& (int) event.getY() < rec.top + verticalBit.getWidth() / 2 + 20) {
				Log.i("onto", "top point touch");
				initX = (int) event.getX();
				initY = (int) event.getY();
				touchPointBitmap = true;
				touchPoint = TOP_POINT_TOUCH;
				handle = true;
				break;
			}
			// to check touch on bottom point of crop rectangle
			else if ((int) event.getX() > rec.left + rec.width() * 0.5f
					- verticalBit.getWidth() / 2 - 20f
					&& (int) event.getX() < rec.left + rec.width() * 0.5f
							+ verticalBit.getWidth() / 2 + 20f
					&& (int) event.getY() > rec.bottom - verticalBit.getWidth()
							/ 2 - 20
					&& (int) event.getY() < rec.bottom
							+ verticalBit.getWidth() / 2 + 20) {
				Log.i("onto", "bottom point touch");
				initX = (int) event.getX();
				initY = (int) event.getY();
				touchPointBitmap = true;
				touchPoint = BOTTOM_POINT_TOUCH;
				handle = true;
				break;
			}
			else if ((int) event.getX() > rec.left
					&& (int) event.getX() < rec.right
					&& (int) event.getY() > rec.top
					&& (int) event.getY() < rec.bottom) {
				// A press inside the rectangle but off every handle starts a move of the whole
				// rectangle.
				initX = (int) event.getX();
				initY = (int) event.getY();
				touchPointBitmap = false;
				handle = true;
				break;
			}
			// A press anywhere else is left unconsumed.
			handle = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// Step since the previous event, because initX and initY are reset after each move.
			dx = event.getX() - initX;
			dy = event.getY() - initY;
			Log.i("onto","onmove x is "+event.getX()+" y "+event.getY()+" initx  "+initX +" inity "+initY+" dx is "+dx+" dy "+dy);
			if (!touchPointBitmap) {
				// The whole-rectangle drag applies only while the finger is over the image.
				if (event.getX() >= imageLeft && event.getX() <= imageRight && event.getY() >= imageTop && event.getY() <= imageBottom) {
					Log.i("onto", "inside touch");
					// Left and right (and top and bottom) move only together and only if both stay
					// inside the image, so a drag never changes the rectangle's size.
					if (left + dx >= imageLeft && right + dx <= imageRight) {
						left += dx;
						right += dx;
					}
					if(top+dy>=imageTop && bottom+dy<=imageBottom){
						Log.i("see","rect top "+(top+dy)+" image top "+imageTop);
						top+=dy;
						bottom+=dy;
					}
				}
			} else {
				switch (touchPoint) {
				case LEFT_POINT_TOUCH:
					// An edge moves only if it stays more than 40 pixels from the opposite edge
					// and inside the image; a step that would cross either limit is dropped whole,
					// not clamped. For example, with left 100, right 300 and imageLeft 15, dx -100
					// gives 0 < 15, so left stays 100.
					if (dx + left < right - 40 && left+dx>=imageLeft) {
						left += dx;
					}
					break;
				case TOP_POINT_TOUCH:
					if (dy + top < bottom - 40 && top+dy>=imageTop) {
						top += dy;
					}
					break;
				case RIGHT_POINT_TOUCH:
					if (dx + right > left + 40 && right+dx<=imageRight) {
						right += dx;
					}
					break;
				case BOTTOM_POINT_TOUCH:
					if (dy + bottom > top + 40 && bottom+dy<=imageBottom) {
						bottom += dy;
					}
					break;
				}

			}
			// Reset after every move, whether or not anything moved.
			initX = (int) event.getX();
			initY = (int) event.getY();
			invalidate();
			handle = true;
			break;
		case MotionEvent.ACTION_UP:
			// Ends the drag; handle stays false, so UP returns false.
			dx = dy = 0;
			touchPointBitmap = false;
			break;
			
		}
		return handle;
	}

	public Bitmap getCroppedBitmap() {
		// Maps rec back to source pixels by removing the image offset and dividing by sf. With sf
		// 0.525, imageLeft 15, imageTop 374 and rec (225,474)-(750,900): x 400, y 190, width 1000,
		// height 811.
		int x = (int) ((rec.left - imageLeft)/sf);
		int y = (int) ((rec.top - imageTop)/sf);
		int width = (int) ((rec.right-rec.left)/sf);
		int height = (int) ((rec.bottom-rec.top)/sf);
		// The clamps keep the region inside the bitmap, trimming width or height rather than
		// shifting the start.
		if(x < 0){ x = 0;}
		if(y < 0){y = 0;}
		if(x + width > image.getWidth()){
			width = image.getWidth() - x;
		}
		if(y + height > image.getHeight()){
			height = image.getHeight() - y;
		}
		Bitmap temp = Bitmap.createBitmap(image, x, y, width, height);
		// Fits the crop into the view's width and 80% of its height.
		float ratiox = this.width*1.0f/temp.getWidth();
		float ratioy = this.height*0.8f/temp.getHeight();
		// With the region above in a 1080x1920 view: ratiox 1.08 and ratioy 1536/811 ≈ 1.89, so
		// ratio is 1.08 and the region grows to about 1080 wide.
		float ratio = Math.min(ratiox, ratioy);
		Matrix mat = new Matrix();
		mat.setScale(ratio, ratio);
		temp =  Bitmap.createBitmap(temp, 0, 0, temp.getWidth(), temp.getHeight(), mat, true);
		// The cropped result replaces image, so later draws show it. The scale, the image bounds
		// and the crop rectangle follow it, as in the constructor.
		image=temp;
		// Same side choice as the constructor, with Math.max in place of the if.
		sf = (this.width - 30) * 1.0f / Math.max(image.getWidth(), image.getHeight());
		imageLeft = (int) (this.width * 0.5f - image.getWidth() * 0.5f * sf);
		imageTop = (int) (this.height * 0.8f * 0.5f - image.getHeight() * 0.5f * sf);
		imageRight = (int) (this.width * 0.5f + image.getWidth() * 0.5f * sf);
		imageBottom = (int) (this.height * 0.8f * 0.5f + image.getHeight() * 0.5f * sf);
		left = imageLeft;
		top = imageTop;
		right = imageRight;
		bottom = imageBottom;
		Log.i("tag ","after width  "+image.getWidth()+ " hei "+image.getHeight());
		System.gc();
		invalidate();
		// The returned bitmap is the same object the view now draws.
		return image;
	}

	/**
	 * Keeps the default measuring; the layout math uses the width and height passed to the
	 * constructor.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
