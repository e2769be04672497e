/*
 * Lets a MultiTouchController move and scale the cropper image by touch. Every touch event goes to
 * the controller, which treats the whole view as its single object. It reads the current center
 * and scale through getPositionAndScale and writes its result back through setPositionAndScale.
 * That goes through setPos, so the image stays clamped to the crop rect.
 */
package com.peldavio.entertain.gui.imagecropper;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ImageCropperMultiTouch extends ImageCropper implements MultiTouchController.MultiTouchObjectCanvas<ImageCropperMultiTouch> {

    private MultiTouchController<ImageCropperMultiTouch> mController = new MultiTouchController<ImageCropperMultiTouch>(this);

    // ===========================================================
    // Constructors
    // ===========================================================

    public ImageCropperMultiTouch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ImageCropperMultiTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageCropperMultiTouch(Context context) {
        super(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mController.onTouchEvent(event);
    }

    @Override
    public ImageCropperMultiTouch getDraggableObjectAtPoint(MultiTouchController.PointInfo touchPoint) {
        // Any touch point selects the view itself, so a drag anywhere in the view moves the image.
        return this;
    }

    @Override
    public void getPositionAndScale(ImageCropperMultiTouch obj,
            MultiTouchController.PositionAndScale objPosAndScaleOut) {
        // Reports the image center and current scale, with 0 as the trailing angle argument.
        objPosAndScaleOut.set(getCenterX(), getCenterY(), true, getScale(), false, getScale(),
                getScale(), false, 0);
    }

    @Override
    public void selectObject(ImageCropperMultiTouch obj, MultiTouchController.PointInfo touchPoint) {
    }

    @Override
    public boolean setPositionAndScale(ImageCropperMultiTouch obj,
            MultiTouchController.PositionAndScale newObjPosAndScale, MultiTouchController.PointInfo touchPoint) {
        // Uses the controller's offset as the new center and its scale for both axes; setPos
        // always returns true.
        return setPos(newObjPosAndScale.getXOff(), newObjPosAndScale.getYOff(),
                newObjPosAndScale.getScale(), newObjPosAndScale.getScale(),
                newObjPosAndScale.getAngle());
    }
}
