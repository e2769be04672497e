/*
 * Pans the cropper image with one finger and zooms it from code. Each move event shifts the image
 * center by the distance moved since the previous event and calls setPos, which clamps the image
 * against the crop rect. setZoom rescales around the view center within mMinScale and mMaxScale.
 */
package com.peldavio.entertain.gui.imagecropper;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ImageCropperSingleTouch extends ImageCropper {
    // ===========================================================
    // Fields
    // ===========================================================

    private PointF mAnchorPoint;
    /**
     * Scratch matrix and point buffer reused by setZoom.
     */
    private Matrix mScaleMatrix;
    private float[] mPoints;

    // ===========================================================
    // Constructors
    // ===========================================================

    public ImageCropperSingleTouch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ImageCropperSingleTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageCropperSingleTouch(Context context) {
        super(context);
    }

    // ===========================================================
    // Getter & Setter
    // ===========================================================

    @Override
    protected void init(Context context) {
        // Runs from the superclass constructor; since these fields have no initializers, the
        // values set here are kept after it returns.
        super.init(context);

        mScaleMatrix = new Matrix();
        mPoints = new float[2];
        mAnchorPoint = new PointF();
    }

    // ===========================================================
    // Methods for/from SuperClass/Interfaces
    // ===========================================================

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final float x = event.getX();
        final float y = event.getY();
        boolean handled;

        // getAction is not masked, so secondary-pointer events fall to the default case and are
        // not consumed.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mAnchorPoint.set(x, y);
                handled = true;
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Cleared on release; the next gesture starts with ACTION_DOWN, which sets it
                // again.
                mAnchorPoint.set(0, 0);
                handled = true;
                break;

            case MotionEvent.ACTION_MOVE: {
                // Example: an anchor at (100,100) and a move to (130,90) shift the center by +30
                // and -10; the anchor then moves to (130,90), so each delta covers only the latest
                // step.
                final float dx = x - mAnchorPoint.x;
                final float dy = y - mAnchorPoint.y;
                final float newCenterX = getCenterX() + dx;
                final float newCenterY = getCenterY() + dy;

                setPos(newCenterX, newCenterY, getScale(), getScale(), getAngle());
                mAnchorPoint.set(x, y);
                handled = true;
                break;
            }

            default:
                handled = false;
                break;
        }

        return handled;
    }

    // ===========================================================
    // Methods
    // ===========================================================

    /**
     * Updates the scale and so the view.
     *
     * @param pScale
     *            The new Scale
     */
    public void setZoom(float pScale) {
        // Clamps into the range mMinScale to mMaxScale, so 6 becomes 4 with the defaults.
        float newScale = Math.max(pScale, mMinScale);
        newScale = Math.min(newScale, mMaxScale);

        final float curScale = getScale();
        // The center is scaled about the view center by the ratio of scales, so the image point
        // under the view center stays put. Example: pivot (240,400), center x 300 and scale 1 to 2
        // give a new center x of (300-240)*2+240 = 360.
        final float scaleIncrement = newScale / curScale;
        final float pivotPointX = getWidth() / 2f;
        final float pivotPointY = getHeight() / 2f;

        mPoints[0] = getCenterX();
        mPoints[1] = getCenterY();

        mScaleMatrix.reset();
        mScaleMatrix.postTranslate(-pivotPointX, -pivotPointY);
        mScaleMatrix.postScale(scaleIncrement, scaleIncrement);
        mScaleMatrix.postTranslate(pivotPointX, pivotPointY);
        mScaleMatrix.mapPoints(mPoints);

        // Angle 0; setPos then clamps the scaled image to the crop rect.
        setPos(mPoints[0], mPoints[1], newScale, newScale, 0);
    }

    /**
     * Returns the actual zoom factor.
     *
     * @return The zoom factor
     */
    public float getZoom() {
        return getScale();
    }
}
