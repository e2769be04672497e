package com.peldavio.entertain.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * A very simple view that displays a drawable on screen, scaled to keep its
 * aspect ratio.
 */
public class SimpleImageView extends View {

    /**
     * Constant <code>LOG_TAG</code> Log identifier.
     */
    public static final String LOG_TAG = SimpleImageView.class.getSimpleName();
    Context mContext;
    Drawable mDrawable;

    /**
     * Constructor for SimpleImageView.
     *
     * @param context
     *            a {@link android.content.Context} object.
     */
    public SimpleImageView(Context context) {
        super(context);
        mContext = context;
        mDrawable = null;
    }

    /**
     * Sets the bitmap.
     *
     * @param pDrawable
     *            a {@link android.graphics.drawable.Drawable} object.
     */
    public void setBitmap(Drawable pDrawable) {
        // Layout is requested only when a different drawable is set, because onMeasure derives the
        // size from the drawable's intrinsic size.
        if (mDrawable != pDrawable) {
            mDrawable = pDrawable;
            requestLayout();
            invalidate();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.view.View#onDraw(android.graphics.Canvas)
     */
    /** {@inheritDoc} */
    @Override
    protected void onDraw(Canvas canvas) {
        if (mDrawable != null) {
            canvas.save();

            int width = getMeasuredWidth();
            int height = getMeasuredHeight();

            // The drawable is stretched to the whole measured area, so the aspect ratio is kept
            // only by the size onMeasure picked.
            mDrawable.setBounds(0, 0, width, height);
            mDrawable.draw(canvas);

            canvas.restore();
        }
    }
    
    /**
     * Drops the drawable without requesting a redraw or layout; later passes draw nothing and
     * measure as an empty view.
     */
    public void onPause() {
    	mDrawable = null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.view.View#onMeasure(int, int)
     */
    /** {@inheritDoc} */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        if (mDrawable == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            int preferredWidth = mDrawable.getIntrinsicWidth();
            int preferredHeight = mDrawable.getIntrinsicHeight();

            int actualWidth = resolveSize(preferredWidth, widthMeasureSpec);
            int actualHeight = resolveSize(preferredHeight, heightMeasureSpec);

            // Example: intrinsic 400x200 resolved to 200x200 gives widthRatio 0.5 and heightRatio
            // 1.0. The width ratio wins, so the height becomes 100 and the width 100 * 2 = 200,
            // giving 200x100.
            if (preferredWidth != actualWidth || preferredHeight != actualHeight) {
                float widthRatio = ((float) actualWidth) / preferredWidth;
                float heightRatio = ((float) actualHeight) / preferredHeight;
                float aspectRatio = ((float) preferredWidth) / preferredHeight;

                // Scale by the smaller ratio so the drawable fits the space
                if (widthRatio < heightRatio) {
                    actualHeight = (int) (preferredHeight * widthRatio + 0.5);
                    actualWidth = (int) (actualHeight * aspectRatio + 0.5f);
                } else {
                    actualWidth = (int) (preferredWidth * heightRatio + 0.5);
                    actualHeight = (int) (actualWidth / aspectRatio);
                }
            }

            setMeasuredDimension(actualWidth, actualHeight);
        }
    }
}
