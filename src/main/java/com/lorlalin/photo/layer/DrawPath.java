/*
 * Pairs a Path with a round-capped stroke Paint whose look is set by a type code, and draws the
 * path with that paint. MANUAL_SET erases with CLEAR at seekWidth, EXTRACT_SET draws a 5-pixel
 * white dashed line, and 3 and 4 draw black and transparent strokes at seekWidth.
 */
package com.lorlalin.photo.layer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

public class DrawPath {

	Paint paint;
	Path path;
	int seekWidth;
	int type;
	public static final int MANUAL_SET = 1;
	public static final int EXTRACT_SET = 2;
	Context context;

	public DrawPath(Context context, Path path, int seekWidth, int type) {
		paint = new Paint();
		this.path = path;
		paint.setAntiAlias(true);
		paint.setDither(true);
		this.seekWidth = seekWidth;
		this.type = type;
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		setPaint(type);
	}

	/**
	 * Sets only what each case names, so a transfer mode or dash effect from an earlier type stays
	 * on the paint after setType; unknown codes change nothing.
	 */
	void setPaint(int type) {
		switch (type) {
		case MANUAL_SET:
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			paint.setColor(Color.TRANSPARENT);
			paint.setAlpha(100);
			paint.setStrokeWidth(seekWidth);
			break;
		case EXTRACT_SET:
			paint.setStrokeWidth(5);
			paint.setColor(Color.WHITE);
			paint.setPathEffect(new DashPathEffect(new float[] { 10, 10, 20 },
					0));
			break;

		case 3:
			paint.setColor(Color.BLACK);
			paint.setStrokeWidth(seekWidth);
			break;
		case 4:
			paint.setColor(Color.TRANSPARENT);
			paint.setStrokeWidth(seekWidth);
			break;

		}
	}

	public void onDraw(Canvas canvas) {

		canvas.drawPath(path, paint);
	}

	protected int getType() {
		return type;
	}

	protected void setType(int type) {
		this.type = type;
		setPaint(type);
	}

	protected int getSeekWidth() {
		return seekWidth;
	}

	/**
	 * Applies the width to the paint for any type, including EXTRACT_SET's fixed 5.
	 */
	protected void setSeekWidth(int seekWidth) {
		this.seekWidth = seekWidth;
		paint.setStrokeWidth(seekWidth);
	}
}
