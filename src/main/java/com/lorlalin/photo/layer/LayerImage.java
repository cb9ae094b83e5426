/*
 * Represents one image layer placed on a background: it keeps the layer's position, rotation,
 * per-axis scale, shadow and colour-adjustment state, hit-tests touches against the layer body and
 * its eight handle icons, and draws itself. Every hit test first moves the touch into background
 * coordinates, then rotates it by -angle about the layer centre, so bounds are checked in the
 * unrotated frame. A matching hit test also primes drag state (oldX/oldY, prevAngle, prevScaleX/Y,
 * the lineEq line) that setPositionXY, setAngle and getScaledX/Y read later, so the hit test must
 * come first. Each colour setter rebuilds one matrix, and onLayerDraw chains these matrices in a
 * fixed order into the paint's filter.
 */
package com.lorlalin.photo.layer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.Log;
import android.view.MotionEvent;

import java.io.Serializable;

/**
 * Serializable layer state; the transient context, view and bitmaps come back null after reading,
 * so setContext and setBitmaps must run before any hit test, draw or setter that uses them.
 */
public class LayerImage implements Serializable {

    private transient Context context;
    /**
     * Assigned only in setContext; handle bitmaps, currentAction and invalidate calls all go
     * through it.
     */
    transient EditView view;
    /**
     * Displayed bitmap whose pixels setBlur overwrites; originalBitmap keeps the unblurred copy.
     */
    transient Bitmap image;
    /**
     * Layer centre in the background's frame, the same frame the hit tests map touches into.
     */
    float centerX;
    float centerY;
    /**
     * May be negative: canvas.scale then mirrors the layer, and isImageTouch takes absolute values
     * to keep its box ordered.
     */
    float scaleFactorX = 1.0f;
    float scaleFactorY = 1.0f;
    /**
     * Degrees, passed straight to Canvas.rotate about the centre; it is never normalised, so it
     * can pass 360 or go below 0.
     */
    float angle = 0;
    /**
     * Last touch angle from getNewAngle; setAngle rotates the layer by the change from this value.
     */
    float prevAngle = 0;
    float newAngle = 0;
    /**
     * Movement applied by the latest setPositionXY call.
     */
    float dx, dy;
    boolean isTouched; // if image is touched
    float shadowOffsetX, shadowOffsetY;
    float sideX, sideY;
    /**
     * Last touch in screen coordinates; setPositionXY measures its delta from here.
     */
    float oldX, oldY;
    /**
     * Written by isScaleXTouched and isScaleYTouched, read by getScaledX and getScaledY.
     */
    double lineEqA, lineEqB, lineEqC; // line in the form A*x + B*y + C = 0
    String fileName;
    boolean isFitXy = true;
    float limitSF;
    transient boolean isScaledWrong;
    BackGroundImage bg;
    CustomPaint boundryPaint = new CustomPaint();

    //for shadow
    CustomPaint paint = new CustomPaint(), shadowPaint;
    /**
     * Re-applied to shadowPaint on every draw; 0 makes the shadow invisible.
     */
    int shadowAlpha = 0;
    float shadowBlurRadius = 1.0f;
    float prevScaleX = 0, prevScaleY = 0;
    float tempAngle = 0;
    float acc = 1f;
    /**
     * ma is rebuilt on every draw from the other six, which each hold one adjustment.
     */
    CustomColorMatrix ma = new CustomColorMatrix(), msepia = new CustomColorMatrix(), mhue = new CustomColorMatrix(), mwarmth = new CustomColorMatrix(),
            mcontrast = new CustomColorMatrix(), mbright = new CustomColorMatrix(), msaturation = new CustomColorMatrix();
    /**
     * Channel values that setRGB packs into the shadow colour.
     */
    float shadowRed, shadowGreen, shadowBlue;

    /**
     * Slider positions kept so setMatrix and setMaxAndCurrentProgress can restore the layer's look
     * and the sliders.
     */
    int opacityValue;
    int hueValue;
    int brightValue;
    int contrastValue;
    int saturation;
    int temperature;
    int sepiaValue;
    int seekox, seekoy;
    /**
     * Source for setBlur, so each blur starts from unblurred pixels.
     */
    transient Bitmap originalBitmap;
    float blurValue;

    /**
     * The context must be an EditorScreen or the casts throw. Opacity starts at its slider maximum
     * and the other adjustments at half their slider maxima. view is not assigned here, so
     * setContext must run before anything that invalidates or reads handle icons.
     */
    public LayerImage(Context context, float x, float y, String imageName, BackGroundImage bg) {
        this.centerX = x;
        this.centerY = y;
        this.context = context;
        this.fileName = imageName;
        oldX = centerX;
        oldY = centerY;
        this.bg = bg;


        // Placeholder colour; setTouched replaces it with blue or transparent.
        boundryPaint.setColor(Color.parseColor("#ff553b"));
        boundryPaint.setStrokeWidth(3);
        boundryPaint.setStyle(Paint.Style.STROKE);
        //for shadow
        shadowPaint = new CustomPaint();
        shadowPaint.setColor(Color.BLACK);
        // The shadow starts fully transparent until setShadowOpacity raises it.
        shadowPaint.setAlpha(0);
        shadowBlue = 0;
        shadowGreen = 0;
        shadowRed = 0;
        opacityValue = ((EditorScreen) context).seekOpacity.getMax();
        hueValue = ((EditorScreen) context).seekHue.getMax() / 2;
        brightValue = ((EditorScreen) context).seekBright.getMax() / 2;
        contrastValue = ((EditorScreen) context).seekContrast.getMax() / 2;
        saturation = ((EditorScreen) context).seekSaturation.getMax() / 2;
        temperature = ((EditorScreen) context).seekTemp.getMax() / 2;
        sepiaValue = ((EditorScreen) context).seekSepia.getMax() / 2;
        blurValue = ((EditorScreen) context).seekBlur.getMax() / 2;
    }

    /**
     * Restores the transient links after deserialisation or when the screen changes; view is taken
     * from the screen.
     */
    void setContext(Context context) {
        this.context = context;
        view = ((EditorScreen) context).view;
    }


    /**
     * Replays every stored slider value through its setter so the matrices, paints and blurred
     * bitmap match the saved state. setBitmaps must have run first, because setBlur reads
     * originalBitmap.
     */
    void setMatrix() {
        setOpacity(opacityValue);
        setSaturation(saturation);
        setBrightness(brightValue);
        setTemperature(temperature);
        // The blur needs ScriptIntrinsicBlur, which is only available from API 17, one level above
        // JELLY_BEAN.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN)
            setBlur(blurValue);
        setShadowBlur((int) shadowBlurRadius);
        setShadowOpacity(shadowAlpha);
        setContrast(contrastValue);
        setSepiaColorFilter(sepiaValue);
        setImageHue(hueValue);
    }

    /**
     * image must be non-null; the mutable ARGB_8888 copy stays untouched so setBlur can always
     * start again from it.
     */
    void setBitmaps(Bitmap image) {
        this.image = image;
        this.originalBitmap = image.copy(Bitmap.Config.ARGB_8888, true);

    }

    /**
     * Hit test for the layer body. Example: angle 90, centre (100,100), background at the origin,
     * touch (100,150): cos is 0 and sin is -1, so xnew is 150 and ynew is 100. For a 200x50 image
     * at scale 1 the box is 0..200 by 75..125, so this touch hits.
     */
    boolean isImageTouch(MotionEvent event) {
        //rotate the image to origin and test the boundry conditions


        //calculate newx and newy --rotate image to 0 angle
        double cosv = Math.cos((-angle) * Math.PI / 180);
        double sinv = Math.sin((-angle) * Math.PI / 180);

        //--- move the touch point into background image coordinates
        float bgNewX = event.getX() - (bg.centerX - (bg.bgImage.getWidth() * 0.5f));
        float bgNewY = event.getY() - (bg.centerY - (bg.bgImage.getHeight() * 0.5f));

        // Standard 2D rotation of the touch about the layer centre by -angle, which undoes the
        // drawn rotation.
        double xnew = ((centerX) + ((bgNewX - centerX) * cosv) - ((bgNewY - centerY) * sinv));
        double ynew = ((centerY) + ((bgNewX - centerX) * sinv) + ((bgNewY - centerY) * cosv));

        // Math.abs keeps left below right and top below bottom when a scale factor is negative.
        float left = centerX - image.getWidth() * 0.5f * Math.abs(scaleFactorX);
        float top = centerY - image.getHeight() * 0.5f * Math.abs(scaleFactorY);
        float right = left + image.getWidth() * Math.abs(scaleFactorX);
        float bottom = top + image.getHeight() * Math.abs(scaleFactorY);

        // Strict comparisons, so a touch exactly on an edge does not count.
        if (xnew > left && xnew < right && ynew > top && ynew < bottom) {
            Log.i("tag", "image layer is touched");
            // Saved in screen coordinates, the same frame setPositionXY receives, so the first
            // drag delta starts at zero.
            oldX = event.getX();
            oldY = event.getY();

            return true;
        }

        return false;
    }

    /**
     * Hit test for the quarter-turn icon centred on the unrotated top-left corner; bounds are
     * inclusive here. A hit also starts the turn through setAngleForRotation90.
     */
    boolean isRotate90Touched(MotionEvent event) {
        //rotate the image to origin and test the boundry conditions
        //calculate newx and newy --rotate image to 0 angle
        double cosv = Math.cos((-angle) * Math.PI / 180);
        double sinv = Math.sin((-angle) * Math.PI / 180);

        //--- move the touch point into background image coordinates
        float bgNewX = event.getX() - (bg.centerX - (bg.bgImage.getWidth() * 0.5f));
        float bgNewY = event.getY() - (bg.centerY - (bg.bgImage.getHeight() * 0.5f));

        double xnew = ((centerX) + ((bgNewX - centerX) * cosv) - ((bgNewY - centerY) * sinv));
        double ynew = ((centerY) + ((bgNewX - centerX) * sinv) + ((bgNewY - centerY) * cosv));

        float left = centerX - image.getWidth() * 0.5f * scaleFactorX;
        // The int cast truncates top toward zero before the icon offset is applied.
        float top = (int) (centerY - image.getHeight() * 0.5f * scaleFactorY);
        left -= view.rotate90.getWidth() * 0.5f;
        top -= view.rotate90.getHeight() * 0.5f;

        Log.i("tag", "left " + left + " top " + top + " right " + (left + view.rotate90.getWidth()) + " btm " + (top + view.rotate90.getHeight()) + " rotatedx " + xnew + " rotatedy " + ynew);
        if (xnew >= left && xnew <= left + view.rotate90.getWidth() && ynew >= top && ynew <= (top + view.rotate90.getHeight())) {
            Log.i("tag", "isRotate90Touched");
            // Side effect: a hit immediately changes tempAngle and schedules the screen's
            // runnable.
            setAngleForRotation90();
            return true;
        }
        return false;
    }

    /**
     * Hit test for the rotate-and-scale icon centred on the top-right corner. A hit stores the
     * touch angle as prevAngle, which later setAngle calls measure from.
     */
    boolean isRotateAndScaleTouched(MotionEvent event) {
        //rotate the image to origin and test the boundry conditions
        //calculate newx and newy --rotate image to 0 angle
        double cosv = Math.cos((-angle) * Math.PI / 180);
        double sinv = Math.sin((-angle) * Math.PI / 180);

        //--- move the touch point into background image coordinates
        float bgNewX = event.getX() - (bg.centerX - (bg.bgImage.getWidth() * 0.5f));
        float bgNewY = event.getY() - (bg.centerY - (bg.bgImage.getHeight() * 0.5f));

        double xnew = ((centerX) + ((bgNewX - centerX) * cosv) - ((bgNewY - centerY) * sinv));
        double ynew = ((centerY) + ((bgNewX - centerX) * sinv) + ((bgNewY - centerY) * cosv));

        float left = centerX - image.getWidth() * 0.5f * scaleFactorX;
        float top = (int) (centerY - image.getHeight() * 0.5f * scaleFactorY);
        // Moves left from the left edge to the right edge, minus half the icon width, so the icon
        // straddles the corner.
        left += image.getWidth() * scaleFactorX - view.rotateNScale.getWidth() * 0.5f;
        top -= view.rotateNScale.getHeight() * 0.5f;

        if (xnew > left && xnew < left + view.rotateNScale.getWidth() && ynew > top && ynew < (top + view.rotateNScale.getHeight())) {
            Log.i("tag", "angle isRotateAndScaleTouched");
            // Raw screen coordinates are correct here, because getNewAngle adds the background
            // offset to the centre itself.
            prevAngle = getNewAngle(event.getX(), event.getY());
            return true;
        }
        return false;
    }

    /**
     * Hit test for the icon at the middle of the right edge. A hit records the touch and stores
     * the line through the centre along the layer's local vertical axis, so getScaledX can turn a
     * touch's distance from that line into a width ratio.
     */
    boolean isScaleXTouched(MotionEvent event) {
        //rotate the image to origin and test the boundry conditions
        Log.i("xtouch", "angle at xtouch is " + angle);
        //calculate newx and newy --rotate image to 0 angle
        double cosv = Math.cos((-angle) * Math.PI / 180);
        double sinv = Math.sin((-angle) * Math.PI / 180);

        //--- move the touch point into background image coordinates
        float bgNewX = event.getX() - (bg.centerX - (bg.bgImage.getWidth() * 0.5f));
        float bgNewY = event.getY() - (bg.centerY - (bg.bgImage.getHeight() * 0.5f));

        double xnew = ((centerX) + ((bgNewX - centerX) * cosv) - ((bgNewY - centerY) * sinv));
        double ynew = ((centerY) + ((bgNewX - centerX) * sinv) + ((bgNewY - centerY) * cosv));

        float left = centerX - image.getWidth() * 0.5f * scaleFactorX;
        float top = centerY - image.getHeight() * 0.5f * scaleFactorY;
        left += image.getWidth() * scaleFactorX - view.scaleX.getWidth() * 0.5f;
        top += image.getHeight() * 0.5f * scaleFactorY - view.scaleX.getHeight() * 0.5f;
        float right = left + view.scaleX.getWidth();
        float bottom = top + view.scaleX.getHeight();

        if (xnew > left && xnew < right && ynew > top && ynew < bottom) {
            Log.i("tag", "isScaleXTouched ");
            prevScaleX = event.getX();
            prevScaleY = event.getY();
            float savedAngle = angle;
            // At 0 or 180 degrees the axis is vertical, x2 equals centerX and the slope
            // denominator is 0. The angle is therefore swapped for the touch angle for this
            // computation only and restored below.
            if (angle == 0 || angle == 180) {
                Log.i("xtouch", "angle is 0.0");
                angle = getNewAngle(event.getX(), event.getY() - image.getHeight() * 0.5f * scaleFactorY);
            }
            // -- line through the center along the rotated axis ---
            cosv = Math.cos((angle) * Math.PI / 180);
            sinv = Math.sin((angle) * Math.PI / 180);
            // A point half the scaled height above the centre, rotated by angle, gives a second
            // point on the axis. Example: angle 90, centre (100,100), height 50, scale 1 gives
            // (125,100), so the slope is 0 and the line is y = 100.
            double x2 = centerX + (centerX - centerX) * cosv - ((centerY - image.getHeight() * 0.5f * scaleFactorY) - centerY) * sinv;
            double y2 = centerY + (centerX - centerX) * sinv + ((centerY - image.getHeight() * 0.5f * scaleFactorY) - centerY) * cosv;
            double slope = (y2 - centerY) / (x2 - centerX);
            lineEqA = slope;
            lineEqB = -1;
            lineEqC = centerY - slope * centerX;

            // Restores the drawn angle; only the line used the substitute value.
            angle = savedAngle;
            return true;
        }
        return false;
    }

    /**
     * Hit test for the icon at the middle of the bottom edge. A hit records the touch and stores a
     * line through the centre along the layer's local horizontal axis, which getScaledY measures
     * distances from.
     */
    boolean isScaleYTouched(MotionEvent event) {
        //rotate the image to origin and test the boundry conditions
        //calculate newx and newy --rotate image to 0 angle
        double cosv = Math.cos((-angle) * Math.PI / 180);
        double sinv = Math.sin((-angle) * Math.PI / 180);

        //--- move the touch point into background image coordinates
        float bgNewX = event.getX() - (bg.centerX - (bg.bgImage.getWidth() * 0.5f));
        float bgNewY = event.getY() - (bg.centerY - (bg.bgImage.getHeight() * 0.5f));

        double xnew = ((centerX) + ((bgNewX - centerX) * cosv) - ((bgNewY - centerY) * sinv));
        double ynew = ((centerY) + ((bgNewX - centerX) * sinv) + ((bgNewY - centerY) * cosv));

        float left = centerX - image.getWidth() * 0.5f * scaleFactorX;
        float top = (int) (centerY - image.getHeight() * 0.5f * scaleFactorY);
        left += image.getWidth() * 0.5f * scaleFactorX - view.scaleY.getWidth() * 0.5f;
        top += image.getHeight() * scaleFactorY - view.scaleY.getHeight() * 0.5f;
        float right = left + view.scaleY.getWidth();
        float bottom = top + view.scaleY.getHeight();

        if (xnew > left && xnew < right && ynew > top && ynew < bottom) {
            Log.i("tag", "isScaleYTouched");
            prevScaleX = event.getX();
            prevScaleY = event.getY();
            float savedAngle = angle;
            // At 90 or 270 degrees the local horizontal axis is vertical and the slope would
            // divide by zero, so a substitute angle is used for this computation only.
            if (angle == 90 || angle == 270) {
                Log.i("xtouch", "angle is 0.0");
                angle = getNewAngle(event.getX(), event.getY() - image.getHeight() * 0.5f * scaleFactorY);
            }
            // -- line through the center along the rotated axis ---
            cosv = Math.cos((angle) * Math.PI / 180);
            sinv = Math.sin((angle) * Math.PI / 180);
            // A point to the left of the centre on the local horizontal axis, rotated by angle,
            // gives the second point of the line.
            double x2 = centerX + (centerX - image.getWidth() * 0.5f * scaleFactorY - centerX) * cosv - (centerY - centerY) * sinv;
            double y2 = centerY + (centerX - image.getWidth() * 0.5f * scaleFactorY - centerX) * sinv + (centerY - centerY) * cosv;
            double slope = (y2 - centerY) / (x2 - centerX);
            lineEqA = slope;
            lineEqB = -1;
            lineEqC = centerY - slope * centerX;

            angle = savedAngle;
            return true;
        }
        return false;
    }

    /**
     * Hit test for the icon at the bottom-right corner; it only reports the hit and stores no drag
     * state.
     */
    boolean isScaleOnlyTouched(MotionEvent event) {
        //rotate the image to origin and test the boundry conditions
        //calculate newx and newy --rotate image to 0 angle
        double cosv = Math.cos((-angle) * Math.PI / 180);
        double sinv = Math.sin((-angle) * Math.PI / 180);

        //--- move the touch point into background image coordinates
        float bgNewX = event.getX() - (bg.centerX - (bg.bgImage.getWidth() * 0.5f));
        float bgNewY = event.getY() - (bg.centerY - (bg.bgImage.getHeight() * 0.5f));

        double xnew = ((centerX) + ((bgNewX - centerX) * cosv) - ((bgNewY - centerY) * sinv));
        double ynew = ((centerY) + ((bgNewX - centerX) * sinv) + ((bgNewY - centerY) * cosv));

        float left = centerX - image.getWidth() * 0.5f * scaleFactorX;
        float top = (int) (centerY - image.getHeight() * 0.5f * scaleFactorY);
        left += image.getWidth() * scaleFactorX - view.scaleOnly.getWidth() * 0.5f;
        top += image.getHeight() * scaleFactorY - view.scaleOnly.getHeight() * 0.5f;

        if (xnew > left && xnew < left + view.scaleY.getWidth() && ynew > top && ynew < (top + view.scaleY.getHeight())) {
            Log.i("tag", "isScaleOnlyTouched");
            return true;
        }
        return false;
    }

    /**
     * Hit test for the icon at the bottom-left corner; a hit primes prevAngle for setAngle like
     * the rotate-and-scale handle does.
     */
    boolean isRotateOnlyTouched(MotionEvent event) {
        //rotate the image to origin and test the boundry conditions
        //calculate newx and newy --rotate image to 0 angle
        double cosv = Math.cos((-angle) * Math.PI / 180);
        double sinv = Math.sin((-angle) * Math.PI / 180);

        //--- move the touch point into background image coordinates
        float bgNewX = event.getX() - (bg.centerX - (bg.bgImage.getWidth() * 0.5f));
        float bgNewY = event.getY() - (bg.centerY - (bg.bgImage.getHeight() * 0.5f));

        double xnew = ((centerX) + ((bgNewX - centerX) * cosv) - ((bgNewY - centerY) * sinv));
        double ynew = ((centerY) + ((bgNewX - centerX) * sinv) + ((bgNewY - centerY) * cosv));

        float left = centerX - image.getWidth() * 0.5f * scaleFactorX;
        float top = centerY - image.getHeight() * 0.5f * scaleFactorY;
        left -= view.rotateOnly.getWidth() * 0.5f;
        top += image.getHeight() * scaleFactorY - view.rotateOnly.getHeight() * 0.5f;
        float right = left + view.rotateOnly.getWidth();
        float bottom = top + view.rotateOnly.getHeight();

        if (xnew > left && xnew < right && ynew > top && ynew < bottom) {
            Log.i("tag", " isRotateOnlyTouched");
            prevAngle = getNewAngle(event.getX(), event.getY());
            return true;
        }
        return false;
    }

    /**
     * Hit test for the icon at the middle of the left edge; a hit makes the drawn width equal the
     * drawn height. Example: 200x100 image with sx = sy = 1 gives sx = 0.5, so the width becomes
     * 100.
     */
    boolean isFitXTouched(MotionEvent event) {
        //rotate the image to origin and test the boundry conditions
        //calculate newx and newy --rotate image to 0 angle
        double cosv = Math.cos((-angle) * Math.PI / 180);
        double sinv = Math.sin((-angle) * Math.PI / 180);

        //--- move the touch point into background image coordinates
        float bgNewX = event.getX() - (bg.centerX - (bg.bgImage.getWidth() * 0.5f));
        float bgNewY = event.getY() - (bg.centerY - (bg.bgImage.getHeight() * 0.5f));

        double xnew = ((centerX) + ((bgNewX - centerX) * cosv) - ((bgNewY - centerY) * sinv));
        double ynew = ((centerY) + ((bgNewX - centerX) * sinv) + ((bgNewY - centerY) * cosv));

        float left = centerX - image.getWidth() * 0.5f * scaleFactorX;
        float top = (int) (centerY - image.getHeight() * 0.5f * scaleFactorY);
        left -= view.fitXY.getWidth() * 0.5f;
        top += image.getHeight() * scaleFactorY * 0.5f - view.fitXY.getHeight() * 0.5f;
        float right = left + view.rotateOnly.getWidth();
        float bottom = top + view.rotateOnly.getHeight();

        if (xnew > left && xnew < right && ynew > top && ynew < bottom) {
            Log.i("tag", " isFitXTouched");
            // The ratio already carries the sign of scaleFactorX, so negating here keeps a
            // mirrored layer mirrored: sx = -1 on 200x100 gives -0.5.
            if (scaleFactorX < 0)
                scaleFactorX = -scaleFactorX * ((image.getHeight() * scaleFactorY) / (image.getWidth() * scaleFactorX));
            else
                scaleFactorX = scaleFactorX * ((image.getHeight() * scaleFactorY) / (image.getWidth() * scaleFactorX));

            return true;
        }
        return false;
    }

    /**
     * Hit test for the icon at the middle of the top edge.
     */
    boolean isFitYTouched(MotionEvent event) {
        //rotate the image to origin and test the boundry conditions
        //calculate newx and newy --rotate image to 0 angle
        double cosv = Math.cos((-angle) * Math.PI / 180);
        double sinv = Math.sin((-angle) * Math.PI / 180);

        //--- move the touch point into background image coordinates
        float bgNewX = event.getX() - (bg.centerX - (bg.bgImage.getWidth() * 0.5f));
        float bgNewY = event.getY() - (bg.centerY - (bg.bgImage.getHeight() * 0.5f));

        double xnew = ((centerX) + ((bgNewX - centerX) * cosv) - ((bgNewY - centerY) * sinv));
        double ynew = ((centerY) + ((bgNewX - centerX) * sinv) + ((bgNewY - centerY) * cosv));

        float left = centerX - image.getWidth() * 0.5f * scaleFactorX;
        float top = (int) (centerY - image.getHeight() * 0.5f * scaleFactorY);
        left += image.getWidth() * scaleFactorX * 0.5f - view.fitXY.getWidth() * 0.5f;
        top -= view.fitXY.getHeight() * 0.5f;
        float right = left + view.rotateOnly.getWidth();
        float bottom = top + view.rotateOnly.getHeight();

        if (xnew > left && xnew < right && ynew > top && ynew < bottom) {
            Log.i("tag", " isFitYTouched");
            // Sets scaleFactorY so the drawn height equals the drawn width, keeping the sign of
            // scaleFactorY. Example: 200x100 image, sx = sy = 1 gives sy = 2, so the height is 200.
            if (scaleFactorY < 0)
                scaleFactorY = -scaleFactorY * ((image.getWidth() * scaleFactorX) / (image.getHeight() * scaleFactorY));
            else
                scaleFactorY = scaleFactorY * ((image.getWidth() * scaleFactorX) / (image.getHeight() * scaleFactorY));
            return true;
        }
        return false;
    }

    /**
     * Rotation is applied before scaling, so the scale acts along the layer's own axes. The shadow
     * and the bitmap share the same transform, which means shadow offsets scale and rotate with
     * the layer.
     */
    void onLayerDraw(Canvas canvas) {
        // Local values that hide the dx/dy fields. Example: 100x80 image, centre (200,200),
        // offsets (10,-5): dx is 154, dy is 149 and the rectangle runs to (266,241), 6 pixels
        // larger on each side.
        int dx = (int) (centerX + shadowOffsetX - image.getWidth() * 0.5f - 6);
        int dy = (int) (centerY + shadowOffsetY - image.getHeight() * 0.5f - 6);
        canvas.save();
        canvas.rotate(angle, centerX, centerY);
        Log.i("onLayerDraw", "sx " + scaleFactorX + " sy " + scaleFactorY);
        // Scaling about the centre lets the bitmap below be drawn at its unscaled size.
        canvas.scale(scaleFactorX, scaleFactorY, centerX, centerY);
        setRGB();
        // setRGB has just set an opaque colour, so the shadow alpha must be applied after it.
        shadowPaint.setAlpha(shadowAlpha);
        canvas.drawRect(dx, dy, image.getWidth() + dx + 12, image.getHeight() + dy + 12, shadowPaint);
        // With postConcat each matrix is applied after the ones before it, so contrast acts first
        // and saturation last.
        ma.reset();
        ma.postConcat(mcontrast);
        ma.postConcat(mhue);
        ma.postConcat(msepia);
        ma.postConcat(mwarmth);
        ma.postConcat(mbright);
        ma.postConcat(msaturation);

        // A new filter is made every frame, which replaces any filter setImageHue put on the
        // paint.
        paint.setColorFilter(new ColorMatrixColorFilter(ma));

        canvas.drawBitmap(image, (int) (centerX - image.getWidth() * 0.5f),
                (int) (centerY - image.getHeight() * 0.5f), paint);
        canvas.restore();


        // Refreshes the list thumbnail of the currently touched layer, found by its index in
        // layerImageList, whichever layer is being drawn.
        if (view.touchedImage != null) {
            LayerImageView item = (LayerImageView) ((EditorScreen) context).getViewByPosition(view.layerImageList.indexOf(view.touchedImage), ((EditorScreen) context).touchListView)
                    .findViewById(R.id.layer_imageviewitem);

            item.invalidate();
        }
    }

    /**
     * Only rotation is applied here, not scale, so the box and icon positions multiply the scale
     * factors themselves and the icons keep their own size. The positions match the handle hit
     * tests.
     */
    void drawTouchedImageBoundry(Canvas canvas) {
        if (isTouched) {
            canvas.save();
            canvas.rotate(angle, centerX, centerY);
            // Scaled top-left corner in the unrotated frame; every icon is placed from this
            // corner.
            float trgx = centerX - image.getWidth() * 0.5f * scaleFactorX;
            float trgy = centerY - image.getHeight() * 0.5f * scaleFactorY;
            boundryPaint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(trgx, trgy,
                    trgx + image.getWidth() * scaleFactorX, trgy + image.getHeight() * scaleFactorY, boundryPaint);

            // currentAction picks the highlighted ("c") bitmap for the active handle. Positions
            // match the hit tests.
            if (view.currentAction != EditView.IS_ROTATE_90)
                canvas.drawBitmap(view.rotate90, trgx - view.rotate90.getWidth() * 0.5f, trgy - view.rotate90.getHeight() * 0.5f, null);
            else canvas.drawBitmap(view.crotate90, trgx - view.rotate90.getWidth() * 0.5f, trgy - view.rotate90.getHeight() * 0.5f, null);

            if (view.currentAction != EditView.IS_ROTATE_N_SCALE)
                canvas.drawBitmap(view.rotateNScale, trgx + image.getWidth() * scaleFactorX - view.rotateNScale.getWidth() * 0.5f, trgy - view.rotateNScale.getHeight() * 0.5f, null);
            else
                canvas.drawBitmap(view.crotateNScale, trgx + image.getWidth() * scaleFactorX - view.rotateNScale.getWidth() * 0.5f, trgy - view.rotateNScale.getHeight() * 0.5f, null);
            // The two fit icons are shown only while isFitXy is false.
            if (!isFitXy) {
                canvas.drawBitmap(view.fitXY, trgx + image.getWidth() * scaleFactorX * 0.5f - view.fitXY.getWidth() * 0.5f, trgy - view.fitXY.getHeight() * 0.5f, null);
                canvas.drawBitmap(view.fitXY, trgx - view.fitXY.getWidth() * 0.5f, trgy + image.getHeight() * scaleFactorY * 0.5f - view.fitXY.getHeight() * 0.5f, null);
            }
            if (view.currentAction != EditView.IS_SCALE_X)
                canvas.drawBitmap(view.scaleX,
                        trgx + image.getWidth() * scaleFactorX - view.scaleX.getWidth() * 0.5f, trgy + image.getHeight() * 0.5f * scaleFactorY - view.scaleX.getHeight() * 0.5f, null);
            else
                canvas.drawBitmap(view.cscaleX,
                        trgx + image.getWidth() * scaleFactorX - view.scaleX.getWidth() * 0.5f, trgy + image.getHeight() * 0.5f * scaleFactorY - view.scaleX.getHeight() * 0.5f, null);
            if (view.currentAction != EditView.IS_ROTATE_ONLY)
                canvas.drawBitmap(view.rotateOnly, trgx - view.rotateOnly.getWidth() * 0.5f, trgy + image.getHeight() * scaleFactorY - view.rotateOnly.getHeight() * 0.5f, null);
            else
                canvas.drawBitmap(view.crotateOnly, trgx - view.rotateOnly.getWidth() * 0.5f, trgy + image.getHeight() * scaleFactorY - view.rotateOnly.getHeight() * 0.5f, null);
            if (view.currentAction != EditView.IS_SCALE_Y)
                canvas.drawBitmap(view.scaleY, trgx + image.getWidth() * 0.5f * scaleFactorX - view.scaleY.getWidth() * 0.5f, trgy + image.getHeight() * scaleFactorY - view.scaleY.getHeight() * 0.5f, null);
            else
                canvas.drawBitmap(view.cscaleY, trgx + image.getWidth() * 0.5f * scaleFactorX - view.scaleY.getWidth() * 0.5f, trgy + image.getHeight() * scaleFactorY - view.scaleY.getHeight() * 0.5f, null);
            if (view.currentAction != EditView.IS_SCALE_ONLY)
                canvas.drawBitmap(view.scaleOnly, trgx + image.getWidth() * scaleFactorX - view.scaleOnly.getWidth() * 0.5f, trgy + image.getHeight() * scaleFactorY - view.scaleOnly.getHeight() * 0.5f, null);
            else
                canvas.drawBitmap(view.cscaleOnly, trgx + image.getWidth() * scaleFactorX - view.scaleOnly.getWidth() * 0.5f, trgy + image.getHeight() * scaleFactorY - view.scaleOnly.getHeight() * 0.5f, null);
            canvas.restore();
        }
    }


    /**
     * Moves the centre by the change since the last touch; isImageTouch sets oldX/oldY first, so
     * the drag does not jump.
     */
    void setPositionXY(float x, float y) {
        dx = x - oldX;
        dy = y - oldY;
        setCenterX(centerX + dx);
        setCenterY(centerY + dy);
        oldX = x;
        oldY = y;
    }

    protected float getCenterX() {
        return centerX;
    }

    protected float getCenterY() {
        return centerY;
    }

    protected void setCenterX(float centerX) {
        this.centerX = centerX;
    }

    protected void setCenterY(float centerY) {
        this.centerY = centerY;
    }

    protected float getAngle() {
        return angle;
    }

    /**
     * Rotates by the change in touch angle since the last call. Example: prevAngle 30 and a new
     * touch at 45 add 15. Across the atan2 seam, 170 to -170 adds -340, which is the same turn as
     * +20 modulo 360.
     */
    protected void setAngle(MotionEvent event) {
        Log.i("tag", "setangle true");
        double nangle = getNewAngle(event.getX(), event.getY());

        angle += nangle - prevAngle;
        Log.i("layerimage", "newangle" + nangle + " prevangle " + prevAngle + " angle " + angle);
        prevAngle = (float) nangle;
    }

    /**
     * Touch angle around the layer centre in screen coordinates, in degrees from -180 to 180.
     * Because y grows downward, a touch straight below the centre gives 90, which matches
     * Canvas.rotate's direction.
     */
    float getNewAngle(float x, float y) {
        float xr = x - (centerX + bg.getLeft());
        float yr = y - (centerY + bg.getTop());
        return (float) Math.toDegrees(Math.atan2(yr, xr));
    }

    protected void setScaleFactorX(float scaleFactor) {
        this.scaleFactorX = scaleFactor;
    }

    protected void setScaleFactorY(float scaleFactor) {
        this.scaleFactorY = scaleFactor;
    }

    protected boolean isTouched() {
        return isTouched;
    }

    /**
     * Shows the boundary in blue while touched and hides it with a transparent colour otherwise;
     * setBoundryColor also redraws.
     */
    protected void setTouched(boolean isTouched) {

        this.isTouched = isTouched;
        if (!isTouched)
            setBoundryColor(Color.TRANSPARENT);
        else
            setBoundryColor(Color.BLUE);

    }

    /**
     * Half the diagonal of the scaled layer; it also stores the half sides in sideX/sideY.
     * Example: 200x100 at scale 1 gives sqrt(100² + 50²), about 111.8.
     */
    double getHypotaneous() {
        sideX = image.getWidth() * 0.5f * scaleFactorX;
        sideY = image.getHeight() * 0.5f * scaleFactorY;
        return (Math.sqrt(Math.pow(sideX, 2) + Math.pow(sideY, 2)));
    }

    /**
     * Distance from the touch to the layer centre in screen coordinates; the locals hide the
     * sideX/sideY fields.
     */
    double getNewHypotaneous(float x, float y) {
        float sideX = (x - (centerX + bg.getLeft()));
        float sideY = (y - (centerY + bg.getTop()));
        return (Math.sqrt(Math.pow(sideX, 2) + Math.pow(sideY, 2)));
    }

    /**
     * Returns the touch's distance from the stored line divided by the current half width, which
     * is the factor that would put the right edge under the finger. Example: line y = 100,
     * background touch (100,160), width 200 at scale 1 gives d = 60 and 0.6.
     */
    float getScaledX(MotionEvent event) {
        //find dist between the touch point and the scaling line
        // The line is in background coordinates, so the touch point is moved there first.
        double d = ((Math.abs((lineEqA * (event.getX() - bg.getLeft())) + (lineEqB * (event.getY() - bg.getTop())) + lineEqC)) / Math.sqrt(Math.pow(lineEqA, 2) + Math.pow(lineEqB, 2)));
        // d is never negative, so a negative scaleFactorX gives a negative ratio.
        float disx = (float) (d / (image.getWidth() * 0.5f * scaleFactorX));
        Log.i("value ", "d " + d + " disx " + disx);
        prevScaleX = event.getX();
        prevScaleY = event.getY();
        return disx;
    }

    /**
     * Same as getScaledX, but divides by the current half height for the bottom handle.
     */
    float getScaledY(MotionEvent event) {
        //find dist between the touch point and the scaling line
        // The line is in background coordinates, so the touch point is moved there first.
        double d = ((Math.abs((lineEqA * (event.getX() - bg.getLeft())) + (lineEqB * (event.getY() - bg.getTop())) + lineEqC)) / Math.sqrt(Math.pow(lineEqA, 2) + Math.pow(lineEqB, 2)));
        float disy = (float) (d / (image.getHeight() * 0.5f * scaleFactorY));
        prevScaleX = event.getX();
        prevScaleY = event.getY();
        return disy;
    }

    protected boolean isFitXy() {
        return isFitXy;
    }

    protected void setFitXy(boolean isFitXy) {
        this.isFitXy = isFitXy;
    }

    /**
     * When angle is not a multiple of 90, tempAngle becomes angle cut toward zero to a multiple of
     * 90; Java's % keeps the sign, so 100 gives 90 and -100 gives -90. Otherwise tempAngle grows
     * by 90 from its own previous value. The screen's runAngleIncrement is then posted on the view
     * after 10 ms.
     */
    void setAngleForRotation90() {
        if (angle % 90 != 0) {
            tempAngle = angle - angle % 90;
        } else {
            tempAngle += 90;
        }
        view.postDelayed(((EditorScreen) context).runAngleIncrement, 10);
        Log.i("tag", "setAngleForRotation90 " + tempAngle);
    }

    /**
     * Opacity goes through the paint's alpha, not the colour matrix, so it survives the filter
     * being replaced on each draw.
     */
    void setOpacity(int opacity) {
        opacityValue = opacity;
        paint.setAlpha(opacity);
    }

    /**
     * Clamps the value to ±180 degrees, turns it into radians and post-concatenates a hue
     * rotation. The rotation uses rounded Rec. 709 luminance weights, so grey stays grey. A value
     * of 0 leaves cm unchanged.
     */
    public void adjustHue(CustomColorMatrix cm, float value) {
        value = cleanValue(value, 180f) / 180f * (float) Math.PI;
        if (value != 0) {
            float cosVal = (float) Math.cos(value);
            float sinVal = (float) Math.sin(value);
            float lumR = 0.213f;
            float lumG = 0.715f;
            float lumB = 0.072f;
            // A 5x4 colour matrix in row-major order with a zero offset column; the alpha row is
            // identity, and the trailing fifth row is part of the array passed to
            // CustomColorMatrix.
            float[] mat = new float[]
                    {
                            lumR + cosVal * (1 - lumR) + sinVal * (-lumR), lumG + cosVal * (-lumG) + sinVal * (-lumG), lumB + cosVal * (-lumB) + sinVal * (1 - lumB), 0, 0,
                            lumR + cosVal * (-lumR) + sinVal * (0.143f), lumG + cosVal * (1 - lumG) + sinVal * (0.140f), lumB + cosVal * (-lumB) + sinVal * (-0.283f), 0, 0,
                            lumR + cosVal * (-lumR) + sinVal * (-(1 - lumR)), lumG + cosVal * (-lumG) + sinVal * (lumG), lumB + cosVal * (1 - lumB) + sinVal * (lumB), 0, 0,
                            0f, 0f, 0f, 1f, 0f,
                            0f, 0f, 0f, 0f, 1f
                    };
            cm.postConcat(new CustomColorMatrix(mat));

        }
    }

    /**
     * Clamps value to the range -limit..limit; for example (250, 180) gives 180.
     */
    private static float cleanValue(float value, float limit) {
        return Math.min(limit, Math.max(-limit, value));
    }

    /**
     * Slider 200 means no shift; 380 gives +180 degrees, and 0 gives -200, which is clamped to
     * -180. mhue is replaced by a new matrix each call.
     */
    void setImageHue(int hue) {
        hueValue = hue;
        float cValue = hueValue - 200;
        CustomColorMatrix m = new CustomColorMatrix();
        adjustHue(m, cValue);
        mhue = m;
        // onLayerDraw overwrites this filter with the combined matrix on the next draw.
        paint.setColorFilter(new ColorMatrixColorFilter(m));
    }

    /**
     * Adds value - 100 to R, G and B and leaves alpha alone; 100 is neutral and 150 adds 50 to
     * each channel on the 0..255 scale.
     */
    void setBrightness(int brightvalue) {
        brightValue = brightvalue;
        float cValue = brightvalue - 100;
        float[] array = new float[]{
                1, 0, 0, 0, cValue,
                0, 1, 0, 0, cValue,
                0, 0, 1, 0, cValue,
                0, 0, 0, 1, 0
        };
        mbright.set(array);
    }

    void setContrast(int value) {
        contrastValue = value;
        // scale is value - 9. Value 10 gives scale 1 and translate 0, the identity. Value 11 gives
        // scale 2 and translate -127.5, which doubles contrast around mid grey. Value 9 gives
        // scale 0, which is flat grey at 127.5.
        float scale = contrastValue - 10;
        scale = 1 + scale;
        float translate = (-.5f * scale + .5f) * 255f;
        float[] array = new float[]{
                scale, 0, 0, 0, translate,
                0, scale, 0, 0, translate,
                0, 0, scale, 0, translate,
                0, 0, 0, 1, 0
        };
        mcontrast.set(array);
    }

    /**
     * Runs only for even radii of 10 or more; any other value just redraws and leaves image as it
     * is. Example: 11 changes nothing, 12 blurs with radius 12. blurValue is stored either way.
     * Needs context, view and originalBitmap set.
     */
    @SuppressLint("NewApi")
    void setBlur(float radius) {
        blurValue = radius;
        if (radius >= 10 && radius % 2 == 0) {
            RenderScript rs = RenderScript.create(context);
            // Reads this layer's untouched copy and writes into its displayed bitmap, so repeated
            // calls do not stack blur.
            Allocation input = Allocation.createFromBitmap(rs, originalBitmap,
                    Allocation.MipmapControl.MIPMAP_NONE,
                    Allocation.USAGE_SCRIPT);
            Allocation output = Allocation.createTyped(rs, input.getType());
            ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
            // Slider 10 maps to the lightest blur radius, 1.
            if (radius == 10)
                script.setRadius(1);
            else
                script.setRadius(radius);
            script.setInput(input);
            script.forEach(output);
            // The output has originalBitmap's type and size, which the copy made in setBitmaps
            // shares with image.
            output.copyTo(image);
            // Releases the context with its allocations and script.
            rs.destroy();
            view.invalidate();
        } else
            view.invalidate();
    }

    void setSaturation(float saturation) {
        this.saturation = (int) saturation;
        float sat = 1;
        // 100 gives factor 1, the identity; each step away changes it by 0.01, so 0 is grey and
        // 200 doubles the saturation.
        if (saturation == 100)
            sat = 1;
        else if (saturation < 100) {
            sat = saturation - 100;
            sat = 1 + sat * 0.01f;
        } else {
            sat = saturation - 100;
            sat = 1 + sat * 0.01f;
        }
        msaturation.setSaturation(sat);
    }

    /**
     * Builds a saturation matrix with factor 0.1 × (20 - t) and a per-channel scale, then combines
     * them. At 10 both are identity. At 15 saturation is 0.5 and the scale is (0.5, 0.95, 0.82,
     * 1). At 5 saturation is 1.5 and the scale is (1, 0.95, 0.82, 1.5).
     */
    void setTemperature(int temperature) {
        this.temperature = temperature;
        CustomColorMatrix colorScale = new CustomColorMatrix();
        colorScale.setSaturation((0.1f * (20f - temperature)));
        CustomColorMatrix f = new CustomColorMatrix();
        if (temperature == 10)
            f.setScale(1, 1, 1, 1);
        else if (temperature < 10)
            f.setScale(1, 0.95f, 0.82f, 0.1f * (20f - temperature));
        else
            f.setScale(0.1f * (20f - temperature), 0.95f, 0.82f, 1);
        // setConcat(f, colorScale) applies colorScale first and f after it, so saturation changes
        // before the channel scaling.
        f.setConcat(f, colorScale);
        mwarmth = f;
    }

    /**
     * Saturation follows 0.1 × (20 - value): 10 gives 1 and 20 gives 0, which is grey. The channel
     * scale (1, 0.95, 0.82, 1) is fixed whatever the value.
     */
    void setSepiaColorFilter(int value) {
        this.sepiaValue = value;
        CustomColorMatrix colorScale = new CustomColorMatrix();
        colorScale.setSaturation((0.1f * (20f - sepiaValue)));
        CustomColorMatrix f = new CustomColorMatrix();
        f.setScale(1, 0.95f, 0.82f, 1);
        f.setConcat(f, colorScale);
        msepia = f;
    }

    /**
     * The paint's alpha is set again in each onLayerDraw, after setRGB, so this value persists.
     */
    void setShadowOpacity(int value) {
        this.shadowAlpha = value;
        shadowPaint.setAlpha(shadowAlpha);
    }

    /**
     * A zero or negative progress is ignored and keeps the previous blur, so such a radius never
     * reaches BlurMaskFilter.
     */
    void setShadowBlur(int progress) {
        if (progress > 0) {
            shadowBlurRadius = progress;
            shadowPaint.setMaskFilter(new BlurMaskFilter(shadowBlurRadius, BlurMaskFilter.Blur.NORMAL));
        }
    }

    /**
     * Resets only the stored values; setMatrix must follow to rebuild the matrices. The defaults
     * map to neutral results: hue 200 shifts 0, brightness 100 adds 0, contrast 10, saturation 100
     * and temperature 10 are identity, and blur 10 becomes radius 1.
     */
    void setInitialValues() {
        // A quarter of the image size is the midpoint of the offset slider, which setOffsetX maps
        // to 0. Example: width 200 gives progress 50 against half-range 50, so the offset is 0.
        seekox = image.getWidth() / 4;
        seekoy = image.getHeight() / 4;
        setOffsetX(seekox);
        setOffsetY(seekoy);
        shadowAlpha = 0;
        shadowBlurRadius = 10;
        shadowGreen = 0;
        shadowRed = 0;
        shadowBlue = 0;

        opacityValue = 255;
        blurValue = 10;
        sepiaValue = 10;
        hueValue = 200;
        temperature = 10;
        brightValue = 100;
        contrastValue = 10;
        saturation = 100;
    }

    void setMaxAndCurrentProgress(EditorScreen screen) {
        // Slider maxima of half the image size match the maxValue that setOffsetX and setOffsetY
        // assume.
        screen.shadowOffsetX.setMax(image.getWidth() / 2);
        screen.shadowOffsetY.setMax(image.getHeight() / 2);
        screen.shadowOffsetX.setProgress(seekox);
        screen.shadowOffsetY.setProgress(seekoy);
        screen.shadowopacity.setProgress(shadowAlpha);
        screen.shadowblur.setProgress((int) shadowBlurRadius);
        screen.seekShadowBlue.setProgress((int) shadowBlue);
        screen.seekShadowRed.setProgress((int) shadowRed);
        screen.seekShadowGreen.setProgress((int) shadowGreen);
        screen.seekOpacity.setProgress(opacityValue);
        screen.seekSepia.setProgress(sepiaValue);
        screen.seekHue.setProgress(hueValue);
        screen.seekBright.setProgress(brightValue);
        screen.seekContrast.setProgress(contrastValue);
        screen.seekSaturation.setProgress(saturation);
        screen.seekTemp.setProgress(temperature);
    }

    /**
     * Maps progress 0..width/2 to an offset of about -width/4..+width/4; both branches compute
     * progress - maxValue/2. Example: width 200 maps 0 to -50 and 100 to 50. Integer division
     * drops odd pixels, so width 201 behaves like 200.
     */
    void setOffsetX(int progress) {
        seekox = progress;
        int maxValue = image.getWidth() / 2;
        if (progress < maxValue / 2) {
            shadowOffsetX = -(maxValue / 2) + progress;

        } else {
            shadowOffsetX = progress - (maxValue / 2);

        }
        view.invalidate();
    }

    void setOffsetY(int progress) {
        seekoy = progress;
        int maxValue = image.getHeight() / 2;
        if (progress < maxValue / 2) {
            shadowOffsetY = -(maxValue / 2) + progress;
        } else {
            shadowOffsetY = progress - (maxValue / 2);
        }
        view.invalidate();
    }

    void setShadowRed(int progress) {
        shadowRed = progress;

    }

    void setShadowGreen(int progress) {
        shadowGreen = progress;

    }

    void setShadowBlue(int progress) {
        shadowBlue = progress;

    }

    /**
     * Packs the channels into an opaque ARGB int. Example: red 255, green 128, blue 0 gives
     * 0xFFFF8000. Channels are expected in 0..255; a larger value spills into the neighbouring
     * channel.
     */
    void setRGB() {
        // sets the alpha to 100%
        int rgb = (0xff << 24);
        int red = (int) (shadowRed * 256 * 256);
        int green = (int) (shadowGreen * 256);
        int blue = (int) (shadowBlue);
        rgb = rgb + red + green + blue;
        shadowPaint.setColor(rgb);
    }

    /**
     * Moves the colour sliders to this layer's stored values; temperature and blur are not
     * included here.
     */
    void setProgress() {
        ((EditorScreen) context).seekBright.setProgress(brightValue);
        ((EditorScreen) context).seekContrast.setProgress(contrastValue);
        ((EditorScreen) context).seekSaturation.setProgress(saturation);
        ((EditorScreen) context).seekHue.setProgress(hueValue);
        ((EditorScreen) context).seekOpacity.setProgress(opacityValue);
        ((EditorScreen) context).seekSepia.setProgress(sepiaValue);
    }

    /**
     * Moves the shadow sliders to this layer's values; shadow blur is not included here.
     */
    void setShadowProgress() {
        ((EditorScreen) context).seekShadowBlue.setProgress((int) shadowBlue);
        ((EditorScreen) context).seekShadowRed.setProgress((int) shadowRed);
        ((EditorScreen) context).seekShadowGreen.setProgress((int) shadowGreen);
        ((EditorScreen) context).shadowopacity.setProgress(shadowAlpha);
        ((EditorScreen) context).shadowOffsetX.setProgress(seekox);
        ((EditorScreen) context).shadowOffsetY.setProgress(seekoy);
    }

    /**
     * Redraws the screen's view, so the boundary colour change shows at once.
     */
    protected void setBoundryColor(int color) {
        this.boundryPaint.setColor(color);
        ((EditorScreen) context).view.invalidate();
    }

}
