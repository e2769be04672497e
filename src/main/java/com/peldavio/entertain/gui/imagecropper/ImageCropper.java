/*
 * Shows a bitmap that can be panned and scaled under a crop rectangle, shading everything outside
 * that rectangle with translucent red. setBitmap stores the drawable and marks it dirty, and the
 * next draw calls initCoordinates, which centers the image, shrinks it to fit the view and hands
 * the result to setPos. setPos and updatePositions keep the image center, scale and on-screen
 * bounds in step. They clamp the center so that an image larger than the crop rect covers it and a
 * smaller one sits centered in it. The base class ignores touches, and subclasses drive setPos
 * from input.
 */
package com.peldavio.entertain.gui.imagecropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ImageCropper extends View {
    // ===========================================================
    // Fields
    // ===========================================================

    private boolean mDrawableDirty = true;

    /**
     * Center of the image in view coordinates; setPos sets it and updatePositions may move it to
     * keep the crop rect covered.
     */
    private float mCenterX;
    private float mCenterY;
    /**
     * Uniform factor from intrinsic pixels to view pixels, applied to both width and height.
     */
    private float mScale;
    private float mAngle;

    /**
     * Image rectangle in view coordinates, derived from center, scale and intrinsic size;
     * drawViewport uses it as the drawable bounds.
     */
    private RectF mBounds;

    private Paint mPaint;

    private float mMargin = 10;

    /**
     * Crop rectangle in view coordinates: the overlay shades outside it and updatePositions clamps
     * the image against it.
     */
    private RectF mDisplayCropRect;
    /**
     * When set, holds the width and height of a crop rect that drawOverlay centers in the view on
     * every draw, replacing mDisplayCropRect.
     */
    private PointF mCenterCrop;

    private Matrix mMat;
    /**
     * Scratch array for four corners stored as x,y pairs for matrix mapping.
     */
    private float[] mMatValues;

    private int mIntrinsicWidth;
    private int mIntrinsicHeight;
    /**
     * Zoom limits; in the code shown only ImageCropperSingleTouch.setZoom reads them.
     */
    protected float mMaxScale = 4;
    protected float mMinScale = 0.25f;
    private Drawable mDrawable;
    /**
     * Scratch rects reused by drawOverlay and updatePositions so drawing and positioning allocate
     * nothing; their contents don't outlive a call.
     */
    private RectF mTemp;
    private RectF mTemp2;

    // ===========================================================
    // Constructors
    // ===========================================================

    public ImageCropper(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context);
    }

    public ImageCropper(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public ImageCropper(Context context) {
        super(context);

        init(context);
    }

    // ===========================================================
    // Getter & Setter
    // ===========================================================

    /**
     * @param pMinScale
     *            the minScale to set
     */
    public void setMinScale(float pMinScale) {
        // Takes effect at the next setZoom; the current scale is not re-clamped.
        mMinScale = pMinScale;
    }

    /**
     * @param pMaxScale
     *            the maxScale to set
     */
    public void setMaxScale(float pMaxScale) {
        mMaxScale = pMaxScale;
    }

    /**
     * @return the centerX
     */
    public float getCenterX() {
        return mCenterX;
    }

    /**
     * @return the centerY
     */
    public float getCenterY() {
        return mCenterY;
    }

    /**
     * @return the angle
     */
    public float getAngle() {
        return mAngle;
    }

    /**
     * @return the bounds
     */
    public RectF getBounds() {
        // Returns the internal rect itself, so the caller sees later moves, and any change the
        // caller makes alters what is drawn.
        return mBounds;
    }

    /**
     * @return the scale
     */
    public float getScale() {
        return mScale;
    }

    /**
     * RFU: not implemented, currently does nothing.
     *
     * @param pBorderThickness
     *            the border thickness
     */
    public void setBorderCrop(float pBorderThickness) {
    }

    /**
     * Set a fixed size view to the cropping area.
     *
     * @param pWidth
     *            Width set to cropping area
     * @param pHeight
     *            Height set to cropping area
     */
    public void setCenterCrop(float pWidth, float pHeight) {
        mCenterCrop = new PointF(pWidth, pHeight);
        // The overlay reads mCenterCrop at draw time, so a redraw is enough to show the new rect.
        invalidate();
    }

    /**
     * Removes the fixed size centered cropping area.
     */
    public void clearCenterCrop() {
        // No redraw is requested, and mDisplayCropRect keeps the last centered values until
        // setCropBounds replaces them.
        mCenterCrop = null;
    }

    /**
     * RFU: Stores a viewport margin; the value is currently not used.
     *
     * @param pMargin
     *            the margin
     */
    public void setViewportMargin(float pMargin) {
        mMargin = pMargin;
    }

    public void setCropBounds(RectF pRect) {
        // Copies into the existing rect without requesting a redraw; a set center crop overwrites
        // these values at the next draw.
        mDisplayCropRect.set(pRect);
    }

    /**
     * Sets the bitmap.
     *
     * @param bmp
     *            a {@link android.graphics.Bitmap} object.
     */
    public void setBitmap(Bitmap bmp) {
        mDrawable = new BitmapDrawable(bmp);
        mIntrinsicWidth = mDrawable.getIntrinsicWidth();
        mIntrinsicHeight = mDrawable.getIntrinsicHeight();

        // Makes drawImage re-center and re-fit the image at the next draw, when the view size is
        // known.
        mDrawableDirty = true;

        // A wrap-content view takes the new bitmap's size at the next layout.
        requestLayout();
        invalidate();
    }

    // ===========================================================
    // Methods for/from SuperClass/Interfaces
    // ===========================================================
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Without a bitmap the view asks for 100x100; resolveSize then applies the parent's
        // constraint, so an EXACTLY spec of 480 wins over 100.
        int preferredWidth = 100;
        int preferredHeight = 100;

        if (mDrawable != null) {
            preferredWidth = mIntrinsicWidth;
            preferredHeight = mIntrinsicHeight;
        }

        final int actualWidth = resolveSize(preferredWidth, widthMeasureSpec);
        final int actualHeight = resolveSize(preferredHeight, heightMeasureSpec);

        setMeasuredDimension(actualWidth, actualHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The image is drawn first so the shading lies on top of it.
        drawImage(canvas);
        drawOverlay(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are not consumed here; subclasses override this to move the image.
        return false;
    }

    // ===========================================================
    // Methods
    // ===========================================================

    /**
     * Renders the current viewport into a new bitmap of the view's size.
     *
     * @return a {@link android.graphics.Bitmap} object.
     */
    public Bitmap createBitmapRegion() {
        // Sized to the current layout, so a view not yet laid out (width or height 0) makes
        // Bitmap.createBitmap throw; only the image is drawn, not the shaded overlay.
        Bitmap bmp = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);

        drawImage(new Canvas(bmp));
        return bmp;
    }

    /**
     * Draws the bitmap, if one is set, placing it first when it is new.
     */
    private void drawImage(final Canvas canvas) {
        if (mDrawable != null) {
            // Placement waits for the first draw after setBitmap because getWidth and getHeight
            // only carry real values once the view is laid out.
            if (mDrawableDirty) {
                mDrawableDirty = false;

                initCoordinates();
            }

            drawViewport(canvas);
        }
    }

    protected void init(Context context) {
        mBounds = new RectF();
        // Default crop rect until setCropBounds or setCenterCrop changes it; it is never null
        // afterwards.
        mDisplayCropRect = new RectF(10, 10, 300, 300);
        mTemp = new RectF();
        mTemp2 = new RectF();

        mPaint = new Paint();
        // Alpha 100 of 255 gives a translucent red over the area outside the crop rect.
        mPaint.setARGB(100, 255, 0, 0);
        mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.FILL);

        mMat = new Matrix();
        mMatValues = new float[8];
    }

    protected void initCoordinates() {
        final int viewportWidth = getWidth();
        final int viewportHeight = getHeight();
        // Integer division, so an odd width such as 481 gives 240.
        final float x = viewportWidth / 2;
        final float y = viewportHeight / 2;
        float scale = 1.0f;
        // Images that already fit keep scale 1; larger ones shrink by the smaller ratio so both
        // sides fit. Example: view 480x800 and image 960x600 give 0.5 and about 1.33, so the scale
        // is 0.5 and the image is drawn 480x300.
        if (mIntrinsicWidth > viewportWidth || mIntrinsicHeight > viewportHeight) {
            final float scaleX = (float) viewportWidth / mIntrinsicWidth;
            final float scaleY = (float) viewportHeight / mIntrinsicHeight;
            scale = Math.min(scaleX, scaleY);
        }
        setPos(x, y, scale, scale, 0);
    }

    protected void drawViewport(final Canvas canvas) {
        canvas.save();

        // Adding 0.5 before the int cast rounds non-negative coordinates to the nearest pixel.
        mDrawable.setBounds((int) (mBounds.left + 0.5f), (int) (mBounds.top + 0.5f),
                (int) (mBounds.right + 0.5f), (int) (mBounds.bottom + 0.5f));
        mDrawable.draw(canvas);
        canvas.restore();

    }

    protected void drawOverlay(final Canvas canvas) {
        float width = getWidth();
        float height = getHeight();

        if (mCenterCrop != null) {
            // Example: width 480 and a center crop 300 wide give sideMargin 90, so the rect runs
            // from 90 to 390.
            float sideMargin = (width - mCenterCrop.x) / 2.0f;
            float topMargin = (height - mCenterCrop.y) / 2.0f;
            mDisplayCropRect.set(sideMargin, topMargin, width - sideMargin, height - topMargin);
        }

        // The four bands lie above, below, left and right of the crop rect; the side bands span
        // only its height, so no area is shaded twice.
        canvas.save();
        mTemp.set(0, 0, width, mDisplayCropRect.top);
        canvas.drawRect(mTemp, mPaint);
        mTemp.set(0, mDisplayCropRect.bottom, width, height);
        canvas.drawRect(mTemp, mPaint);
        mTemp.set(0, mDisplayCropRect.top, mDisplayCropRect.left, mDisplayCropRect.bottom);
        canvas.drawRect(mTemp, mPaint);
        mTemp.set(mDisplayCropRect.right, mDisplayCropRect.top, width, mDisplayCropRect.bottom);
        canvas.drawRect(mTemp, mPaint);
        canvas.restore();
    }

    protected boolean setPos(final float centerX, final float centerY, final float scaleX,
            final float scaleY, final float angle) {
        // Requests the redraw up front; the bounds computed below are what the next frame draws.
        invalidate();

        // The height also uses scaleX; scaleY and angle are not read here, and mAngle is set to 0.
        float left = centerX - (mIntrinsicWidth * scaleX) / 2;
        float right = centerX + (mIntrinsicWidth * scaleX) / 2;
        float top = centerY - (mIntrinsicHeight * scaleX) / 2;
        float bottom = centerY + (mIntrinsicHeight * scaleX) / 2;

        // This represents the actual center
        mCenterX = centerX;
        mCenterY = centerY;

        mScale = scaleX;
        mAngle = 0;

        // Provisional bounds; updatePositions may move the center and rebuilds mBounds from it.
        mBounds.set(left, top, right, bottom);
        // This is in viewport coordinates
        updatePositions();
        // Always returns true.
        return true;
    }

    private void updatePositions() {
        RectF displayBounds = mTemp;
        RectF imageBounds = mTemp2;

        // The clamping target is the crop rect when present, otherwise the whole view.
        if (mDisplayCropRect != null) {
            displayBounds.set(mDisplayCropRect);
        } else {
            displayBounds.set(0, 0, getWidth(), getHeight());
        }

        if (mAngle != 0) {
            mMat.reset();

            mMat.postTranslate(mCenterX, mCenterY);
            mMat.postRotate(mAngle);
            mMat.postTranslate(-mCenterX, -mCenterY);

            mMatValues[0] = mBounds.left;
            mMatValues[1] = mBounds.top;
            mMatValues[2] = mBounds.right;
            mMatValues[3] = mBounds.top;
            mMatValues[4] = mBounds.right;
            mMatValues[5] = mBounds.bottom;
            mMatValues[6] = mBounds.left;
            mMatValues[7] = mBounds.bottom;

            mMat.mapPoints(mMatValues);
            float minx = Float.MAX_VALUE;
            float miny = Float.MAX_VALUE;
            float maxx = Float.MIN_VALUE;
            float maxy = Float.MIN_VALUE;

            for (int i = 0; i < 4; i++) {
                float x = mMatValues[i * 2];
                float y = mMatValues[i * 2 + 1];

                if (x < minx) {
                    minx = x;
                }

                if (y < miny) {
                    miny = y;
                }

                if (x > maxx) {
                    maxx = x;
                }

                if (y > maxy) {
                    maxy = y;
                }
            }

            imageBounds.set(minx, miny, maxx, maxy);
        } else {
            imageBounds.set(mBounds);
        }

        // On each axis an image narrower than the target is centered in it, and a wider one is
        // shifted just enough to close any gap at an edge. Example: target 10 to 300, scale 1,
        // width 400 and center 250 give left 50; since 50 > 10 the center moves to 210 and the
        // bounds become 10 to 410.
        if (mBounds.width() < displayBounds.width()) {
            mCenterX = displayBounds.left + displayBounds.width() / 2;
        } else {
            if (mBounds.left > displayBounds.left) {
                mCenterX -= mBounds.left - displayBounds.left;
            }

            if (mBounds.right < displayBounds.right) {
                mCenterX += displayBounds.right - mBounds.right;
            }
        }

        if (mBounds.height() < displayBounds.height()) {
            mCenterY = displayBounds.top + displayBounds.height() / 2;
        } else {
            if (mBounds.top > displayBounds.top) {
                mCenterY -= mBounds.top - displayBounds.top;
            }

            if (mBounds.bottom < displayBounds.bottom) {
                mCenterY += displayBounds.bottom - mBounds.bottom;
            }
        }

        // The bounds are rebuilt from the possibly moved center with the unchanged scale.
        float left = mCenterX - (mIntrinsicWidth * mScale) / 2;
        float right = mCenterX + (mIntrinsicWidth * mScale) / 2;
        float top = mCenterY - (mIntrinsicHeight * mScale) / 2;
        float bottom = mCenterY + (mIntrinsicHeight * mScale) / 2;

        mBounds.set(left, top, right, bottom);
    }
}
