/*
 * Stand-in for the native OpenCV port that FaceDetector calls (outside code that no registry
 * serves): the same calls, handed on to OpenCV's own Java API (org.openpnp:opencv).
 */
package org.siprop.opencv;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfRect;
import org.opencv.objdetect.CascadeClassifier;

import java.io.File;

public class OpenCV {
    private CascadeClassifier mClassifier;
    private Mat mSource;

    /**
     * Loads the Haar cascade at the path; false where there is none or it can't be read.
     */
    public boolean initFaceDetection(String cascadePath) {
        if (!new File(cascadePath).isFile()) return false;
        nu.pattern.OpenCV.loadLocally();
        mClassifier = new CascadeClassifier(cascadePath);
        if (mClassifier.empty()) {
            mClassifier = null;
        }
        return mClassifier != null;
    }

    /**
     * Takes the bitmap's pixels as a grey image.
     */
    public boolean setSourceImage(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        byte[] grey = new byte[w * h];
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            grey[i] = (byte) ((Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000);
        }
        releaseSourceImage();
        mSource = new Mat(h, w, CvType.CV_8UC1);
        mSource.put(0, 0, grey);
        return true;
    }

    /**
     * @return the largest face found, in the source bitmap's pixels, or null
     */
    public Rect findSingleFace() {
        if (mClassifier == null || mSource == null) return null;
        MatOfRect faces = new MatOfRect();
        mClassifier.detectMultiScale(mSource, faces);
        Rect largest = null;
        for (org.opencv.core.Rect r : faces.toArray()) {
            if (largest == null || r.width * r.height > largest.width() * largest.height()) {
                largest = new Rect(r.x, r.y, r.x + r.width, r.y + r.height);
            }
        }
        faces.release();
        return largest;
    }

    public void releaseSourceImage() {
        if (mSource != null) {
            mSource.release();
            mSource = null;
        }
    }

    public void releaseFaceDetection() {
        mClassifier = null;
    }
}
