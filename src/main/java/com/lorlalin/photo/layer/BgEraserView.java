/*
 * Lets the user erase and restore parts of a bitmap with finger strokes on a zoomable, movable
 * image. Each onDraw redraws croppedBitmap onto the canvas of transImage and replays the pathList
 * strokes. It then builds repairLayer from the repairList strokes, masked against an unchanged
 * copy of the input, and lays it on top. One-finger events extend the current Path, or move the
 * image when zoom mode is on. Two-finger events feed the pinch detector. Undo and redo move
 * strokes between the three lists. cropImage must run before saveBitmap, because it builds the
 * transBitmap that saveBitmap trims.
 */
package com.lorlalin.photo.layer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class BgEraserView extends View implements View.OnTouchListener{

    /**
     * Stroke being drawn. Its DrawPath is added to the lists on touch down, so the quadTo calls on
     * move extend a stroke that is already listed. cropImage uses the last one as the selection
     * outline.
     */
    Path path;
    /**
     * Raw screen position of the last touch, used for the cursor dot.
     */
    private float mX, mY;
    /**
     * Last point added to path, in image coordinates.
     */
    private float px, py;
    private float ny;
    /**
     * Minimum move in image units, on either axis, before a new segment is added.
     */
    private static final float TOUCH_TOLERANCE = 4;
    /**
     * Cumulative pinch zoom. Touch coordinates are divided by it to map them into the image.
     */
    float scaleFactor = 1f;

    /**
     * Brush diameter in screen pixels. Strokes get seekWidth/scaleFactor, truncated to int, so 10
     * at zoom 3 gives 3.
     */
    int seekWidth = 10;
    /**
     * The brush point sits this many pixels above the finger, so the finger does not hide it.
     */
    int offsetY = 100;

    Paint paint = new Paint();
    Paint redFillPaint= new Paint();
    Paint redStrokePaint= new Paint();
	Paint transPaint = new Paint();
	Paint blackPaint = new Paint();
	Paint alphaTransPaint = new Paint();

    boolean isManual = true;
    boolean isExtract;
    boolean zoomEnable;
    boolean isRepair;

    /**
     * repairLayer is a per-frame scratch bitmap the size of the input.
     */
    Bitmap originalBitmap, croppedBitmap, repairLayer;
	Canvas repairCanvas;
	Context context;
    int width, height;
    Image transImage;
	Canvas transCanvas;
	Bitmap transBitmap;
	ScaleGestureDetector detector;
    DrawPath drawPathSelect;
    boolean isRestart;

    /**
     * Strokes replayed onto the displayed image.
     */
    List<DrawPath> pathList;
    /**
     * Strokes removed by undo, newest last.
     */
    List<DrawPath> undoList;
    /**
     * Every stroke in draw order. Manual strokes appear here and in pathList as the same object.
     */
    List<DrawPath> repairList;

    public BgEraserView(Context context, int width, int height, Image transImage, Bitmap croppedImage) {
        super(context);
        this.context = context;
        this.transImage = transImage;
        this.croppedBitmap = croppedImage;
        this.width = width;
        this.height = height;
        
        // Mutable copy of the input, used as the pixel source when repair strokes restore the
        // image.
        originalBitmap = croppedImage.copy(Bitmap.Config.ARGB_4444, true);
        repairLayer = Bitmap.createBitmap(originalBitmap.getWidth(), originalBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        repairCanvas = new Canvas(repairLayer);

        detector = new ScaleGestureDetector(context, new ScaleListener());
        
        setOnTouchListener(this);
        pathList = new ArrayList<>();
        undoList = new ArrayList<>();
        repairList = new ArrayList<>();

        invalidate();
        
        transCanvas = transImage.getCanvas();
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        paint.setColor(Color.TRANSPARENT);

        redFillPaint.setColor(Color.RED);
        redStrokePaint.setColor(Color.RED);
        redStrokePaint.setStyle(Paint.Style.STROKE);
        blackPaint.setColor(Color.BLACK);
        blackPaint.setAntiAlias(true);

		transPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		transPaint.setColor(Color.TRANSPARENT);
    	
		transImage.setPathList(pathList);
		// SRC_IN keeps source pixels only where the destination already has alpha.
		alphaTransPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    }
    
	@Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

		// The result is rebuilt from the input every frame, so removing a stroke from a list
		// undoes it on the next draw.
		transCanvas.drawBitmap(croppedBitmap,0, 0, null);

		if(pathList != null && pathList.size() > 0){
			for(int i = 0; i < pathList.size(); i++)
				pathList.get(i).onDraw(transCanvas);
		}
		canvas.save();
		
    	float scale = transImage.getScaleFactor();
    	// Zoom is applied around the image centre, matching the drawx/drawy mapping in onTouch.
    	canvas.scale(scale, scale, transImage.centerX, transImage.centerY);
    	float drawx = transImage.centerX - transImage.image.getWidth()*.5f;
    	float drawy = transImage.centerY - transImage.image.getHeight()*.5f;

    	// Clears last frame's strokes before they are replayed.
    	repairCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

		for(int i = 0; i < repairList.size(); i++)
			repairList.get(i).onDraw(repairCanvas);
		// Only the pixels covered by a replayed stroke keep any of the original image.
		repairCanvas.drawBitmap(originalBitmap, 0, 0, alphaTransPaint);
    	transCanvas.drawBitmap(repairLayer, 0, 0, null);
        
        //draw extract mask 
        if(isExtract && transImage.drawPathSelection != null)
        	transImage.drawPathSelection.onDraw(transCanvas);
        
        canvas.drawBitmap(transImage.image, drawx, drawy, null);
        canvas.restore();
        // Dot under the finger and a ring of the brush size at the offset point where the stroke
        // is drawn.
        canvas.drawCircle(mX, mY, 10, redFillPaint);
        canvas.drawCircle(mX, ny, 0.5f*seekWidth, redStrokePaint);

        if(isRestart){
			canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		}

    }
    void drawTransLayer(){

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {   		
    	// One finger draws or drags, and any other count goes to the pinch detector.
    	if(event.getPointerCount()==1){
			float drawx,drawy,x,y,dx,dy;
			switch(event.getAction()){
			case MotionEvent.ACTION_DOWN:{
				if(!zoomEnable){
					path = new Path();
					path.reset();
					int strokeWidth = (int) (seekWidth / scaleFactor);

					if(isManual){
						pathList.add(new DrawPath(context, path, strokeWidth, DrawPath.MANUAL_SET));
						// Added here too so undoLastPath, which pops only repairList, reaches
						// manual strokes.
						repairList.add(pathList.get(pathList.size() - 1));
					}
					if(isExtract){
						drawPathSelect = new DrawPath(context, path, seekWidth, DrawPath.EXTRACT_SET);
						setPathSelect(drawPathSelect);
					}
					if(isRepair){
						repairList.add(new DrawPath(context, path, strokeWidth, 3));
					}
					// Left edge of the zoomed image on screen. With centerX 500, width 400 and
					// scale 2, drawx is 100, so a touch at 300 maps to x 100.
					drawx = transImage.centerX - transImage.image.getWidth()*.5f*scaleFactor;
					drawy = transImage.centerY - transImage.image.getHeight()*.5f*scaleFactor;
					x = (event.getX() - drawx)/scaleFactor;
					// offsetY is subtracted so the stroke starts under the ring, not under the
					// finger.
					y = (event.getY() - offsetY - drawy)/scaleFactor;

					path.moveTo(x, y);
					px = x; 
					py = y;

					mX = event.getX();
					mY = event.getY(); 
					ny = event.getY() - offsetY;

					if(BuildConfig.DEBUG)
						Log.i("tag ", "width "+this.width +"translayer width "+transImage.image.getWidth()+"drawx"+drawx+" drawy "+drawy);
					invalidate();
					return true;
				}
				else{
					// In zoom mode a drag only starts when the touch lands on the image.
					if(transImage.isTouch(event.getX(), event.getY())){
						if(BuildConfig.DEBUG)
							Log.i("tag ", "transimagetouched "+width);
						transImage.positionX(event);
						transImage.positionY(event);
						return true;
					}
					return false;
				}

			}
			case MotionEvent.ACTION_MOVE:{
				if(!zoomEnable){
					drawx = transImage.centerX - transImage.image.getWidth()*.5f*scaleFactor;
					drawy = transImage.centerY - transImage.image.getHeight()*.5f*scaleFactor;
					x = (event.getX() - drawx)/scaleFactor;
					y = (event.getY() - offsetY - drawy)/scaleFactor;
					dx = Math.abs(x - px);
					dy = Math.abs(y - py);

					// Curves from the previous point toward the midpoint, smoothing the line. With
					// px 10 and x 16, dx is 6, which clears the tolerance, and the segment ends at
					// 13.
					if(dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE){
						path.quadTo(px, py, (x + px)/2, (y + py)/2);
						px = x;
						py = y;
					}
					// The cursor follows the finger even when the move is too small to add a
					// segment.
					mX = event.getX();
					mY = event.getY(); 
					ny = event.getY() - offsetY;
				}
				else{
					transImage.positionX(event);
					transImage.positionY(event);
				}

				invalidate();
				return true;
			}
			}
		}
    	else{
			detector.onTouchEvent(event);
		}
    	// ACTION_UP and any other actions are not consumed.
    	return false;
    }

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// Each pinch event multiplies the zoom, so two steps of 1.1 give 1.21. No bounds are
			// applied.
			scaleFactor *= detector.getScaleFactor();
			// Keeps the zoom used by onDraw in step with the one used for touch mapping.
			transImage.setScaleFactor(scaleFactor);
			invalidate();
			return true;
		}
	}

    protected int getSeekWidth(){
    	return seekWidth;
    }
    protected void setSeekWidth(int val){
    	seekWidth = val;
    	invalidate();
    }
    protected int getOffsetY() {
		return offsetY;
	}
	protected void setOffsetY(int offsetY) {
		this.offsetY = offsetY;
		// Recomputes the ring position so it moves at once, without waiting for a touch.
		ny = mY - offsetY;
		invalidate();
	}

    public void undoLastPath(){
		// repairList holds every stroke, manual ones too.
		if(repairList.size() > 0){
			undoList.add(repairList.get(repairList.size() - 1));
			// Compared by identity, so a manual stroke is removed from both lists together.
			if(pathList.size() > 0 && repairList.get(repairList.size() - 1) == pathList.get(pathList.size() - 1)){
				repairList.remove(repairList.size() - 1);
				pathList.remove(pathList.size() - 1);
			}
			else{
				repairList.remove(repairList.size() - 1);
			}
			invalidate();
		}
	}

	public void redoLastPath(){
		if(undoList.size() > 0){
			// Manual strokes return to both lists and type 3 only to repairList.
			if(undoList.get(undoList.size() - 1).getType() == DrawPath.MANUAL_SET){
				pathList.add(undoList.get(undoList.size() - 1));
				repairList.add(undoList.get(undoList.size() - 1));
				undoList.remove(undoList.get(undoList.size() - 1));
			}
			else if(undoList.get(undoList.size() - 1).getType() == 3){
				repairList.add(undoList.get(undoList.size() - 1));
				undoList.remove(undoList.get(undoList.size() - 1));
			}
			invalidate();
		}
	}

	protected void setManual(boolean isManual){
    	this.isManual = isManual;
    	transImage.isManual = isManual;
	}
    protected void setExtract(boolean isExtract) {
		this.isExtract = isExtract;
		transImage.isExtract = isExtract;
		// Drops the old stroke, so cropImage reports no selection until a new stroke is drawn.
		path = null;
	}
    protected void setZoomEnable(boolean isZoomEnable) {
		this.zoomEnable = isZoomEnable;
	}
    void setPathSelect(DrawPath path){
		transImage.setDrawPathSelection(path);
    }
	/**
	 * Fills path in black on a blank bitmap and erases a 5-pixel outline along its edge. It then
	 * draws the image with SRC_IN, keeping only the pixels inside the selection. Returns false and
	 * shows a toast when there is no stroke.
	 */
	boolean cropImage(){
		if (BuildConfig.DEBUG)
			Log.i("tag ", "cropimage start ");
		transBitmap = Bitmap.createBitmap(transImage.getImage().getWidth(), transImage.getImage().getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvasTransBitmap = new Canvas(transBitmap);
		if(path != null && !path.isEmpty()){
			canvasTransBitmap.drawPath(path, blackPaint);

			Paint outlinePaint = new Paint();
			outlinePaint.setAntiAlias(true);
			outlinePaint.setDither(true);
			outlinePaint.setStrokeWidth(5);
			outlinePaint.setStyle(Paint.Style.STROKE);
			outlinePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			outlinePaint.setColor(Color.WHITE);
			canvasTransBitmap.drawPath(path, outlinePaint);
			Paint maskPaint = new Paint();
			maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			canvasTransBitmap.drawBitmap(transImage.image, 0, 0, maskPaint);
			invalidate();
			if (BuildConfig.DEBUG)
				Log.i("tag ", "cropimage end ");
			return true;
		}
		else
			Toast.makeText(context, "First Select Portion to crop", Toast.LENGTH_LONG).show();
		return false;

	}
	protected boolean isRepair() {
		return isRepair;
	}
	protected void setRepair(boolean isRepair) {
		this.isRepair = isRepair;
		invalidate();
	}

	/**
	 * Needs cropImage to have built transBitmap. Trims to the box of non-transparent pixels and
	 * returns null when that box is empty or a single column wide.
	 */
	public Bitmap saveBitmap(){
		if (BuildConfig.DEBUG)
			Log.i("tag ", "saveBitmap start ");
		// -1 until found, so an opaque first row or column still counts.
		int left=-1;
		int right=-1;
		int top=-1;
		int bottom=-1;
		int width=transBitmap.getWidth();
		int height=transBitmap.getHeight();
		if (BuildConfig.DEBUG)
			Log.i("size","before transBitmap size is width "+transBitmap.getWidth()+" height "+ transBitmap.getHeight()  );
		// Scans rows from the top until one holds a non-transparent pixel. The other three loops
		// do the same from the bottom, left and right.
		for(int i=0;top==-1 && i<height;i++){
			for(int j=0;j<width;j++){
				if(transBitmap.getPixel(j, i)!=Color.TRANSPARENT){
					top=i;
					break;
				}
			}
		}
		for(int i=height-1;bottom==-1&&i>=0;i--){
			for(int j=0;j<width;j++){
				if(transBitmap.getPixel(j, i)!=Color.TRANSPARENT){
					bottom=i;
					break;
				}
			}
		}
		for(int i=0;left==-1&&i<width;i++){
			for(int j=0;j<height;j++){
				if(transBitmap.getPixel(i, j)!=Color.TRANSPARENT){
					left=i;
					break;
				}
			}
		}
		for(int i=width-1;right==-1&&i>=0;i--){
			for(int j=0;j<height;j++){
				if(transBitmap.getPixel(i, j)!=Color.TRANSPARENT){
					right=i;
					break;
				}
			}
		}
		// Columns 3 to 7 give a width of 5. When every pixel is transparent, both left and right
		// stay -1, so the result is null.
		if(right-left > 0){
			return Bitmap.createBitmap(transBitmap, left, top, right-left+1 ,bottom-top+1,null, false);
		}
		else
			return null;
	}
	void setRestart(){
		isRestart = true;
		// Every stroke is dropped, so the next draw shows the image as it came in. A fresh scratch
		// layer replaces the old one.
		pathList.clear();
		repairList.clear();
		undoList.clear();
		repairLayer = Bitmap.createBitmap(originalBitmap.getWidth(), originalBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		repairCanvas = new Canvas(repairLayer);
		invalidate();
		isRestart = false;
	}
	@Override
	protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(width, height);
	}
}
