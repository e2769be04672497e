/*
 * Stand-in for the camera app's gallery.IImageList (outside code that no registry serves): the
 * members that HistoryImageList implements.
 */
package com.android.camera.gallery;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Parcelable;

import java.io.IOException;
import java.util.HashMap;

public interface IImageList extends Parcelable {
    int getCount();
    IImage getImageAt(int index);
    void checkThumbnail(int index) throws IOException;
    void close();
    void deactivate();
    HashMap<String, String> getBucketIds();
    IImage getImageForUri(Uri uri);
    int getImageIndex(IImage image);
    boolean isEmpty();
    void open(ContentResolver resolver);
    boolean removeImage(IImage image);
    boolean removeImageAt(int index);
}
