/*
 * Stand-in for the camera app's Util (outside code that no registry serves): only the members
 * that this app calls.
 */
package com.android.camera;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.io.Closeable;
import java.io.IOException;

public class Util {

    /**
     * Closes the stream, if any, and ignores a failure to close it.
     */
    public static void closeSilently(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException e) {
            // ignored
        }
    }

    /**
     * Returns the bitmap turned clockwise by the given degrees; the source is recycled when a new
     * bitmap replaces it.
     */
    public static Bitmap rotate(Bitmap b, int degrees) {
        if (degrees == 0 || b == null) return b;
        Matrix m = new Matrix();
        m.setRotate(degrees, b.getWidth() / 2f, b.getHeight() / 2f);
        Bitmap rotated = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
        if (rotated != b) b.recycle();
        return rotated;
    }
}
