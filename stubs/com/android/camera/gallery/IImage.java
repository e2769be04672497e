/*
 * Stand-in for the camera app's gallery.IImage (outside code that no registry serves): the members
 * that HistoryImagePair.HistoryImage implements.
 */
package com.android.camera.gallery;

import android.graphics.Bitmap;
import android.net.Uri;

import java.io.InputStream;

public interface IImage {
    Bitmap fullSizeBitmap(int minSideLength, int maxNumberOfPixels);
    Bitmap fullSizeBitmap(int minSideLength, int maxNumberOfPixels, boolean rotateAsNeeded);
    Bitmap fullSizeBitmap(int minSideLength, int maxNumberOfPixels, boolean rotateAsNeeded, boolean useNative);
    InputStream fullSizeImageData();
    long fullSizeImageId();
    Uri fullSizeImageUri();
    IImageList getContainer();
    String getDataPath();
    long getDateTaken();
    int getDegreesRotated();
    String getDisplayName();
    String getMimeType();
    String getTitle();
    boolean isDrm();
    boolean isReadonly();
    Bitmap miniThumbBitmap();
    void setTitle(String name);
    Bitmap thumbBitmap(boolean rotateAsNeeded);
    Uri thumbUri();
    int getHeight();
    int getWidth();
    boolean rotateImageBy(int degrees);
}
