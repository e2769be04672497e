package com.peldavio.entertain.gui.imagecropper;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Container layout for the image cropper.
 */
public class ImageCropperComponent extends FrameLayout {

    // Methods and Constructors -----------------------
    /**
     * ImageCropperComponent constructor.
     *
     * @param context
     *            a {@link android.content.Context} object.
     * @param attrs
     *            a {@link android.util.AttributeSet} object.
     * @param defStyle
     *            a int.
     */
    public ImageCropperComponent(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // init runs inside the constructor, so an override runs before the subclass's own field
        // initializers.
        init(context);
    }

    /**
     * ImageCropperComponent constructor.
     *
     * @param context
     *            a {@link android.content.Context} object.
     * @param attrs
     *            a {@link android.util.AttributeSet} object.
     */
    public ImageCropperComponent(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * ImageCropperComponent constructor.
     *
     * @param context
     *            a {@link android.content.Context} object.
     */
    public ImageCropperComponent(Context context) {
        super(context);
        init(context);
    }

    /**
     * init.
     *
     * @param pContext
     *            a {@link android.content.Context} object.
     */
    protected void init(Context pContext) {
        // Left empty intentionally
    }
}
