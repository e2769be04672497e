/*
 * Stand-in for the multi-touch controller that ImageCropperMultiTouch uses (outside code that no
 * registry serves), written from its callers: one finger drags the object; two fingers also scale
 * it by the change of their distance, about their midpoint.
 */
package com.peldavio.entertain.gui.imagecropper;

import android.view.MotionEvent;

public class MultiTouchController<T> {

    public interface MultiTouchObjectCanvas<T> {
        T getDraggableObjectAtPoint(PointInfo touchPoint);
        void getPositionAndScale(T obj, PositionAndScale objPosAndScaleOut);
        boolean setPositionAndScale(T obj, PositionAndScale newObjPosAndScale, PointInfo touchPoint);
        void selectObject(T obj, PointInfo touchPoint);
    }

    /** The touch: the midpoint of the fingers down, their distance and how many there are. */
    public static class PointInfo {
        float mX;
        float mY;
        float mDistance;
        int mCount;

        void set(MotionEvent event) {
            mCount = Math.min(event.getPointerCount(), 2);
            mX = event.getX(0);
            mY = event.getY(0);
            mDistance = 0;
            if (mCount == 2) {
                float dx = event.getX(1) - mX;
                float dy = event.getY(1) - mY;
                mX += dx / 2;
                mY += dy / 2;
                mDistance = (float) Math.sqrt(dx * dx + dy * dy);
            }
        }
    }

    public static class PositionAndScale {
        private float mXOff;
        private float mYOff;
        private float mScale;
        private float mAngle;

        /**
         * Only the offsets, scale and angle are kept: updateScaleXY, scaleX and scaleY are ignored
         * in this stub, whereas the public class keeps separate X and Y scales.
         */
        public void set(float xOff, float yOff, boolean updateScale, float scale, boolean updateScaleXY,
                float scaleX, float scaleY, boolean updateAngle, float angle) {
            mXOff = xOff;
            mYOff = yOff;
            mScale = updateScale ? scale : 1;
            mAngle = updateAngle ? angle : 0;
        }

        public float getXOff() {
            return mXOff;
        }

        public float getYOff() {
            return mYOff;
        }

        public float getScale() {
            return mScale;
        }

        public float getAngle() {
            return mAngle;
        }
    }

    private final MultiTouchObjectCanvas<T> mCanvas;
    private final PointInfo mPrevious = new PointInfo();
    private final PointInfo mCurrent = new PointInfo();
    private final PositionAndScale mPosition = new PositionAndScale();
    private T mSelected;

    public MultiTouchController(MultiTouchObjectCanvas<T> canvas) {
        mCanvas = canvas;
    }

    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        mCurrent.set(event);
        if (action == MotionEvent.ACTION_DOWN) {
            mSelected = mCanvas.getDraggableObjectAtPoint(mCurrent);
            mCanvas.selectObject(mSelected, mCurrent);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mSelected = null;
            mCanvas.selectObject(null, mCurrent);
        } else if (action == MotionEvent.ACTION_POINTER_UP) {
            // the finger lifted still counts in this event: go on from the ones that stay
            int stays = event.getActionIndex() == 0 ? 1 : 0;
            mCurrent.mX = event.getX(stays);
            mCurrent.mY = event.getY(stays);
            mCurrent.mCount = 1;
        } else if (action == MotionEvent.ACTION_MOVE && mSelected != null && mCurrent.mCount == mPrevious.mCount) {
            mCanvas.getPositionAndScale(mSelected, mPosition);
            float factor = mCurrent.mCount == 2 && mPrevious.mDistance > 0
                    ? mCurrent.mDistance / mPrevious.mDistance : 1;
            mPosition.set(mCurrent.mX + (mPosition.mXOff - mPrevious.mX) * factor,
                    mCurrent.mY + (mPosition.mYOff - mPrevious.mY) * factor,
                    true, mPosition.mScale * factor, false, 1, 1, true, mPosition.mAngle);
            mCanvas.setPositionAndScale(mSelected, mPosition, mCurrent);
        }
        mPrevious.mX = mCurrent.mX;
        mPrevious.mY = mCurrent.mY;
        mPrevious.mDistance = mCurrent.mDistance;
        mPrevious.mCount = mCurrent.mCount;
        return mSelected != null;
    }
}
