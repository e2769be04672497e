package com.peldavio.entertain.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.android.camera.Util;
import com.peldavio.entertain.activity.CameraPictureActivity;
import com.peldavio.entertain.activity.CropImageActivity;
import com.peldavio.entertain.activity.PickPictureActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * Implements image acquisition for camera, gallery and cropping.
 *
 */
public class ImageAcquisition {
    /**
     * Results with other request codes make onActivityResult return false, so another handler can
     * try them.
     */
    public static final int REQ_GET_GALLERY = 11;
    public static final int REQ_GET_CAMERA = 21;
    public static final int REQ_CROP_IMAGE = 31;
    /**
     * Fixed names under externalStoragePath, so each new request overwrites the file left by the
     * last one.
     */
    private static final String TEMP_FILE_NAME = "temp.jpg";
    private static final String TEMP_CROPPED_IMAGE_NAME = "temp2.jpg";
    private static final String TEMP_BEFORE_CROP_IMAGE = "tem3.jpg";

    private String mTempCropPath = null;
    private IOnImageAcquiredListener mListener;
    /**
     * -1 means unset; the crop intent then omits the matching extras.
     */
    private int mCropAspectX = -1;
    private int mCropAspectY = -1;
    private int mCropOutputX = -1;
    private int mCropOutputY = -1;
    private Activity mActivity;

    /**
     * Create a ImageAcquisition instance which will listen to activity
     * results for any images aquired (camera/gallery/crop).
     * @param pActivity the activity
     */
    public ImageAcquisition(Activity pActivity) {
        mActivity = pActivity;
    }
    
    /**
     * An instance built this way needs setActivity before any request is started.
     */
    public ImageAcquisition() {}
    
    public void setImageAcquireListener(IOnImageAcquiredListener pListener) {
        mListener = pListener;
    }

    public void setActivity(Activity pActivity) {
        mActivity = pActivity;
    }


    /**
     * Crop image to <code>aspectX : aspectY</code>.
     * @param pAspectX   aspect X ratio e.g 1 in 1:2
     * @param pAspectY   aspect Y ratio e.g 2 in 1:2
     */
    public void setCropAspect(int pAspectX, int pAspectY) {
        mCropAspectX = pAspectX;
        mCropAspectY = pAspectY;
    }

    /**
     * Cleans/disregards the crop aspect settings.
     */
    public void clearCropAspect() {
        mCropAspectX = mCropAspectY = -1;
    }
    
    /**
     * Cleans/disregards the crop output settings.
     */
    public void clearCropOutput() {
        mCropOutputX = mCropOutputY = -1;
    }
    
    /**
     * Scales the cropped image to the specified pixels when cropping image.
     * @param pOutputX   scaled output X
     * @param pOutputY   scaled output Y
     */
    public void setCropOutput(int pOutputX, int pOutputY) {
        mCropOutputX  = pOutputX;
        mCropOutputY = pOutputY;
    }
    /**
     * Start gallery picture pick which will return an unmodified image when
     * successful. The result is handled in
     * {@link #onActivityResult(int, int, Intent)}
     */
    public void getPictureFromGallery() {
        Intent intent = new Intent(mActivity, PickPictureActivity.class);
        mActivity.startActivityForResult(intent, REQ_GET_GALLERY);
    }

    /**
     * Take picture using {@link CameraPictureActivity}, which will return an unmodified image
     * when successful. The result is handled in
     * {@link #onActivityResult(int, int, Intent)}
     *
     */
    public void getPictureFromCamera() {
        Intent intent = new Intent(mActivity, CameraPictureActivity.class);
        File tempFile = ImageUtil.prepareTempFile(mActivity, TEMP_FILE_NAME);
        // onActivityResult rebuilds this path from TEMP_FILE_NAME rather than reading it back from
        // the result.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
        mActivity.startActivityForResult(intent, REQ_GET_CAMERA);
    }

    public void getCroppedImage(Bitmap uncropped) {
        File file = ImageUtil.prepareTempFile(mActivity, TEMP_BEFORE_CROP_IMAGE);
        // Remembered so the crop result deletes this intermediate file. The File overload on its
        // own leaves its input in place.
        mTempCropPath = file.getPath();
        try {
            FileOutputStream out = new FileOutputStream(file);
            uncropped.compress(Bitmap.CompressFormat.PNG, 100, out);
            Util.closeSilently(out);
            getCroppedImage(file);
        } catch (FileNotFoundException fe) {
            // If the file cannot be opened, no crop activity is started and the listener is told.
            fe.printStackTrace();
            if (mListener != null) {
                mListener.onImageAcquireFailed(REQ_CROP_IMAGE);
            }
        }
    }

    /**
     * Start crop image activity with specified image. The result is handled in
     * {@link #onActivityResult(int, int, Intent)}
     * @param uncropped uncropped  image file to use for cropping
     */
    public void getCroppedImage(File uncropped) {
        Uri uriUncropped = Uri.fromFile(uncropped);
        Uri uriCropped = Uri.fromFile(ImageUtil.prepareTempFile(mActivity, TEMP_CROPPED_IMAGE_NAME));
        Intent intent = new Intent(mActivity, CropImageActivity.class);
        // Only X is tested; Y is sent along with it whatever its value.
        if (mCropAspectX != -1) {
            intent.putExtra("aspectX", mCropAspectX);
            intent.putExtra("aspectY", mCropAspectY);
        }
        if (mCropOutputX != -1) {
            intent.putExtra("outputX", mCropOutputX);
            intent.putExtra("outputY", mCropOutputY);
        }
        intent.putExtra("noFaceDetection", true);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uriCropped);
        intent.setData(uriUncropped);
        mActivity.startActivityForResult(intent, REQ_CROP_IMAGE);
    }

    /**
     * A non-OK result returns false without calling onImageAcquireFailed. Gallery results need a
     * non-null pData.
     */
    public boolean onActivityResult(int pRequestCode, int pResultCode, Intent pData) {
        if (pResultCode != Activity.RESULT_OK) {
            return false;
        }
        boolean result = true;
        String path = null;
        switch (pRequestCode) {
        case REQ_GET_GALLERY:
            Uri uri = pData.getData();
            path = ImageUtil.getPathForMediaUri(mActivity, uri);
            onResult(path, pRequestCode);
            break;

        case REQ_CROP_IMAGE:
            // The same directory and name that getCroppedImage(File) prepared for the crop output.
            path = ImageUtil.externalStoragePath(mActivity) + File.separator + TEMP_CROPPED_IMAGE_NAME;
            onResult(path, pRequestCode);
            // Set only by the Bitmap overload of getCroppedImage.
            if (mTempCropPath != null) {
                ImageUtil.deleteFile(mTempCropPath);
                mTempCropPath = null;
            }
            break;

        case REQ_GET_CAMERA:
            path = ImageUtil.externalStoragePath(mActivity) + File.separator + TEMP_FILE_NAME;
            onResult(path, pRequestCode);
            break;

        default:
            result = false;
        }
        return result;
    }

    public void dispose() {
        // Afterwards results reach no listener, and new requests need setActivity first.
        mActivity = null;
        mListener = null;
    }

    private void onResult(String pTargetUri, int pRequestCode) {
        if (mListener != null) {
            mListener.onImageAcquired(pTargetUri, pRequestCode);
        }
    }

    public static interface IOnImageAcquiredListener {
        /**
         * This method is called when App has successfully acquired an image.
         * @param pImagePath   image file path.
         * @param pRequestCode the request code for acquiring type @see {@link #REQ_CROP_IMAGE},
         *                      {@link #REQ_GET_CAMERA} or {@link #REQ_GET_GALLERY}
         */
        void onImageAcquired(String pImagePath, int pRequestCode);

        /**
         * This method is called when App has failed to acquire an image.
         * @param pRequestCode the request code for acquiring type @see {@link #REQ_CROP_IMAGE},
         *                      {@link #REQ_GET_CAMERA} or {@link #REQ_GET_GALLERY}
         */
        void onImageAcquireFailed(int pRequestCode);
    }
}
