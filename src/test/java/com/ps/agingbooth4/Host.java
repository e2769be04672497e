package com.ps.agingbooth4;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;

/**
 * The host's part in the runs: starting the app as Android starts its launcher, the pictures the
 * camera and gallery give, touches, and waiting for the app's own threads.
 */
public class Host {
    static final String CASCADE = "/usr/share/opencv4/haarcascades/haarcascade_frontalface_alt.xml";
    /** FaceDetector.CASCADE_PATH, where the app's install puts the cascade on a device. */
    static final String CASCADE_PATH = "/data/data/com.peldavio.fattybooth/lib/libhaar.so";

    /** Starts the manifest's launcher activity, as Android's launcher does. */
    public static Activity launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        main.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        try {
            @SuppressWarnings("unchecked")
            Class<Activity> type = (Class<Activity>) Class.forName(info.activityInfo.name);
            return Robolectric.buildActivity(type, main).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Puts the face-search cascade where the app's install would. */
    public static void installCascade() throws IOException {
        File target = new File(CASCADE_PATH);
        target.getParentFile().mkdirs();
        Files.copy(new File(CASCADE).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** The screen as a person sees it. */
    public static Bitmap screen(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bmp));
        return bmp;
    }

    public static void savePng(Bitmap bmp, File file) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * A plainly drawn face on a darker ground: a light oval, dark eyes under dark brows, a lighter
     * nose bar and a dark mouth. The oval is faceWidth wide, centred at (cx, cy).
     */
    public static Bitmap face(int width, int height, float cx, float cy, float faceWidth) {
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        c.drawColor(Color.rgb(60, 70, 90));
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        float u = faceWidth / 10;
        p.setColor(Color.rgb(225, 185, 160));
        c.drawOval(new RectF(cx - 5 * u, cy - 6.5f * u, cx + 5 * u, cy + 6.5f * u), p);
        p.setColor(Color.rgb(40, 30, 30));
        for (int side = -1; side <= 1; side += 2) {
            c.drawOval(new RectF(cx + side * 2.2f * u - 1.1f * u, cy - 1.9f * u, cx + side * 2.2f * u + 1.1f * u, cy - 0.9f * u), p);
            c.drawRect(cx + side * 2.2f * u - 1.4f * u, cy - 3.0f * u, cx + side * 2.2f * u + 1.4f * u, cy - 2.5f * u, p);
        }
        c.drawOval(new RectF(cx - 1.8f * u, cy + 2.4f * u, cx + 1.8f * u, cy + 3.3f * u), p);
        p.setColor(Color.rgb(245, 210, 190));
        c.drawRect(cx - 0.4f * u, cy - 1.0f * u, cx + 0.4f * u, cy + 1.4f * u, p);
        return bmp;
    }

    public static void writeJpeg(Bitmap bmp, File file) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
    }

    /** Runs the main looper until the condition holds: the app's own threads post back to it. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** How many files this process holds open, to tell whether a job lets its files go. */
    public static int openFiles() {
        return new File("/proc/self/fd").list().length;
    }

    /** A drag by a finger from one point to another of the view, in view coordinates. */
    public static void drag(View view, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 4; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 4, y0 + (y1 - y0) * i / 4, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x1, y1, 0));
    }
}
