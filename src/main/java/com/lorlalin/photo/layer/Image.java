/*
 * Holds one bitmap layer that is positioned by a center point and a uniform scale, and drawn onto
 * a caller's canvas with optional path overlays. Dragging works in two steps. isTouch (or
 * setPreXY) records the touch point. positionX and positionY then move the center by each finger
 * step measured from that point. The scale factor is shared by onDraw and isTouch, so the hit area
 * always matches the drawn area. getCanvas wraps the same bitmap, so drawing on that canvas
 * changes the pixels this layer shows.
 */
package com.lorlalin.photo.layer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.Log;
import android.view.MotionEvent;

import java.util.List;

public class Image
{
	/**
	 * Bitmap that is drawn and edited. getImage, getFinalImage and getCanvas all use this one
	 * object.
	 */
	Bitmap image;
	/**
	 * angle is a running total built by setAngle. dx and dy hold only the last drag step, not the
	 * total offset.
	 */
	private float angle = 0, dx = 0, dy = 0;
	/**
	 * prevX and prevY are the drag origin, updated on every hit and every move.
	 */
	float scalefactor = 1.0f, prevScaleFactor = 1.0f, prevX = 0, prevY = 0;
	/**
	 * Filled once in the constructor; setImage does not update them.
	 */
	int width, height;
	float centerX, centerY;
	Context context;
	Paint paint = new Paint();
	Canvas canvas;

	float canvasWidth;

	boolean isManual = true;
	boolean clear = true;
	List<DrawPath> pathList;
	DrawPath drawPathSelection;
	boolean isExtract;

	public Image(Bitmap image, float centerX, float centerY, Context context)
	{
		this.image = image;
		this.centerX = centerX;
		this.centerY = centerY;
		width = image.getWidth();
		height = image.getHeight();
		this.context = context;
		// CLEAR mode makes anything drawn with this paint erase pixels to transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		paint.setColor(Color.TRANSPARENT);
	}

	/**
	 * Creates a new Canvas on every call and keeps the latest one in the field. A Canvas over an
	 * immutable bitmap throws IllegalStateException.
	 */
	Canvas getCanvas()
	{
		canvas = new Canvas(image);
		System.gc();
		return canvas;
	}

	/**
	 * Scaling about the center keeps the center fixed on screen while the bitmap grows around it.
	 * Paths are drawn inside the same save/restore, so they get the same scale. Example: a 200x100
	 * bitmap at (300,400) with scale 2 is placed at (200,350) and covers x 100..500, y 300..500.
	 */
	void onDraw(Canvas canvas)
	{
		Log.i("can", "canvas ondraw of image " + this + " canvas " + canvas);
		canvasWidth = canvas.getWidth();
		canvas.save();
		canvas.scale(scalefactor, scalefactor, centerX, centerY);
		float x = centerX - (image.getWidth() * 0.5f);
		float y = centerY - (image.getHeight() * 0.5f);
		canvas.drawBitmap(image, x, y, null);

		if (pathList != null && pathList.size() > 0)
		{
			for (int i = 0; i < pathList.size(); i++)
				pathList.get(i).onDraw(canvas);
		}

		// The selection path is drawn only while extract mode is on.
		if (isExtract && drawPathSelection != null)
			drawPathSelection.onDraw(canvas);

		canvas.restore();
	}

	// Draws this image unscaled, centered on the center of the given image
	void onDraw(Canvas canvas, Image previmage)
	{
		Log.i("can", "canvas ondraw of image " + this + " canvas " + canvas);
		canvasWidth = canvas.getWidth();
		canvas.save();
		// This overload positions by the other image's center; its own centerX and centerY are
		// only logged.
		float x = previmage.centerX - image.getWidth() * 0.5f;
		float y = previmage.centerY - image.getHeight() * 0.5f;
		if (image != null)
			canvas.drawBitmap(image, x, y, null);
		Log.d("image", "(" + centerX + "," + centerY + ") (" + x + " , " + y + ")(" + image.getWidth() + "," + image.getHeight() + ") " + this);
		canvas.restore();
	}

	void setPreXY(float x, float y)
	{
		prevX = x;
		prevY = y;
	}

	/**
	 * Edges count as inside. With the example above, a touch at (500,300) hits, and the point
	 * becomes the drag origin.
	 */
	public boolean isTouch(float x, float y)
	{
		double left = centerX - (image.getWidth() * scalefactor / 2), right = centerX + (image.getWidth() * scalefactor / 2), top = centerY - (image.getHeight() * scalefactor / 2), bottom = centerY + (image.getHeight() * scalefactor / 2);
		if (left <= x && x <= right && top <= y && y <= bottom)
		{
			prevX = x;
			prevY = y;
			return true;
		}

		return false;
	}

	public Bitmap getImage()
	{
		return image;
	}

	public void setImage(Bitmap image)
	{
		this.image = image;
	}

	/**
	 * dx is the old point minus the new point, and the center moves by minus dx, so it follows the
	 * finger. Example: prevX 100 and event x 130 give dx -30, so centerX grows by 30.
	 */
	public void positionX(MotionEvent event)
	{
		float x = event.getX();

		dx = prevX - x;
		centerX = centerX - dx;
		prevX = x;
	}

	public float getDisplacementX()
	{
		return dx;
	}

	public void setDisplacementX(float dx)
	{
		this.dx = dx;
	}

	public float getDisplacementY()
	{
		return dy;
	}

	public void setDisplacementY(float dy)
	{
		this.dy = dy;
	}

	public void positionY(MotionEvent event)
	{
		float y = event.getY();

		dy = prevY - y;
		centerY = centerY - dy;
		prevY = y;
	}

	/**
	 * a is a change, not an absolute angle. Steps larger than 20 either way are ignored; the total
	 * itself has no limit.
	 */
	public void setAngle(float a)
	{
		if (a > 20 || a < -20)
			return;
		angle = angle + a;
	}

	public float getScaleFactor()
	{
		return scalefactor;
	}

	/**
	 * Replaces the scale outright. It is not multiplied, and prevScaleFactor is left unchanged.
	 */
	public void setScaleFactor(float f)
	{
		Log.i("tag", "sf for image " + image + " " + f);
		scalefactor = f;
	}

	public void setCenterX(float x)
	{
		centerX = x;
	}

	public void setCenterY(float y)
	{
		centerY = y;
	}

	public float getCenterX()
	{
		return centerX;
	}

	public float getCenterY()
	{
		return centerY;
	}

	public float getAngle()
	{
		return angle;
	}

	/**
	 * Stores the caller's list itself, so later changes to it show up in the next onDraw.
	 */
	public void setPathList(List<DrawPath> pathList)
	{
		this.pathList = pathList;
	}

	void setDrawPathSelection(DrawPath drawPathSelection)
	{
		this.drawPathSelection = drawPathSelection;
	}

	/**
	 * Returns the same bitmap as getImage. Paths are drawn only on screen and are not part of it.
	 */
	Bitmap getFinalImage()
	{
		return image;
	}
}
