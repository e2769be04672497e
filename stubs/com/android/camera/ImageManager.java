/*
 * Stand-in for the camera app's ImageManager (outside code that no registry serves): records a
 * picture in the MediaStore and writes it as a JPEG file into the camera's folder.
 */
package com.android.camera;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.android.camera.gallery.Cancelable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.ExecutionException;

public class ImageManager {
    public static final String CAMERA_IMAGE_BUCKET_NAME =
            Environment.getExternalStorageDirectory().toString() + "/DCIM/Camera";

    /** The file that each added picture's content URI stands for. */
    private static final HashMap<Uri, File> sFiles = new HashMap<Uri, File>();

    public static Uri addImage(ContentResolver cr, String title, long dateTaken, Location location,
            int orientation, String directory, String filename) {
        new File(directory).mkdirs();
        File file = new File(directory, filename);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, title);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, filename);
        values.put(MediaStore.Images.Media.DATE_TAKEN, dateTaken);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.ORIENTATION, orientation);
        Uri uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri != null) sFiles.put(uri, file);
        return uri;
    }

    /**
     * Writes the picture, the JPEG data when given, else the bitmap as a JPEG, once get is called.
     */
    public static Cancelable<Void> storeImage(final Uri uri, ContentResolver cr, int orientation,
            final Bitmap source, final byte[] jpegData) {
        return new Cancelable<Void>() {
            @Override
            public Void get() throws ExecutionException {
                FileOutputStream out = null;
                try {
                    out = new FileOutputStream(sFiles.get(uri));
                    if (jpegData != null) {
                        out.write(jpegData);
                    } else if (!source.compress(Bitmap.CompressFormat.JPEG, 75, out)) {
                        throw new IOException("the picture could not be encoded");
                    }
                } catch (IOException e) {
                    throw new ExecutionException(e);
                } finally {
                    Util.closeSilently(out);
                }
                return null;
            }
        };
    }

    public static void setImageSize(ContentResolver cr, Uri uri, long size) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.SIZE, size);
        cr.update(uri, values, null, null);
    }
}
