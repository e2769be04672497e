/*
 * Tests the share screen that the feature screen opens once a face is aged. shareIntent registers
 * an accelerometer, presses the feature screen's Next and takes the intent it starts; shareScreen
 * builds a ShareActivity from it. The tests compare the shown bitmap with the before and after
 * files named in that intent's extras, and send accelerometer readings through the shadow
 * SensorManager. They also step the main looper's clock to time the shake prompt, and check the
 * gallery insert, the chooser's JPEG and the toasts.
 */
package com.ps.agingbooth4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The share screen's before and after, save and send. */
@RunWith(RobolectricTestRunner.class)
public class ShareScreenTest {

    /** Ages a face and opens the share screen as the feature screen does. */
    static ActivityController<ShareActivity> shareScreen() throws Exception {
        // setup() takes the activity through create, start and resume, so its views and listeners
        // are live when a test gets it.
        return Robolectric.buildActivity(ShareActivity.class, shareIntent()).setup();
    }

    static Intent shareIntent() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // The accelerometer is added before the share screen is built, so shake's getDefaultSensor
        // lookup and the screen both find one.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        PickFeaturePointsActivity features = FeaturesAndAgingTest.featureScreen().get();
        features.findViewById(R.id.btn_next).performClick();
        // The feature screen finishes only after its work posts back to the main looper, which
        // waitFor keeps running for up to 60 seconds.
        Host.waitFor(() -> features.isFinishing());
        // The intent the feature screen started is returned rather than used, so each caller can
        // build a fresh share screen from it.
        return shadowOf(features).getNextStartedActivity();
    }

    static void shake(ShareActivity share, float x, float y, float z) {
        SensorManager sensors = (SensorManager) share.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // The event goes to the listeners registered with this manager. Its values are in m/s², so
        // (12, 12, 6) has magnitude sqrt(144 + 144 + 36) = 18, about 1.8 times GRAVITY_EARTH.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setTimestamp(System.nanoTime()).setValues(new float[] { x, y, z }).build());
    }

    static Bitmap shown(ShareActivity share) {
        // This cast holds only while the ImageView's drawable is a BitmapDrawable.
        return ((BitmapDrawable) ((ImageView) share.findViewById(R.id.image_display)).getDrawable()).getBitmap();
    }

    static boolean same(Bitmap shown, String file, ShareActivity share) throws Exception {
        // sameAs compares size, config and every pixel with the named file, decoded from the app's
        // private files.
        return shown.sameAs(BitmapFactory.decodeStream(share.openFileInput(file)));
    }

    @Test
    public void afterShowsAShakeTogglesBeforeAndAfterATapTheBarsAndBackCloses() throws Exception {
        ActivityController<ShareActivity> controller = shareScreen();
        ShareActivity share = controller.get();
        // The extras are file names in the app's private storage, which same opens through
        // openFileInput.
        String before = share.getIntent().getStringExtra(ShareActivity.KEY_BEFORE);
        String after = share.getIntent().getStringExtra(ShareActivity.KEY_AFTER);
        assertTrue(same(shown(share), after, share));

        // Gravity alone, about 9.8 m/s² or 1 g, must leave the after picture in place.
        shake(share, 0, SensorManager.GRAVITY_EARTH, 0); // at rest
        assertTrue(same(shown(share), after, share));
        shake(share, 12, 12, 6); // about 1.8 g
        assertTrue(same(shown(share), before, share));
        shake(share, 12, 12, 6); // within a second of the last: no toggle
        assertTrue(same(shown(share), before, share));
        // The events are stamped with System.nanoTime, so a real sleep past one second is needed
        // before the next strong shake counts again.
        Thread.sleep(1100);
        shake(share, 12, 12, 6);
        assertTrue(same(shown(share), after, share));
        // a share screen opens over it and closes: a shake still toggles
        controller.pause().stop().restart().start().resume();
        // After a full pause, stop, restart, start and resume, a shake must still reach the screen
        // and toggle the picture.
        Thread.sleep(1100);
        shake(share, 12, 12, 6);
        assertTrue(same(shown(share), before, share));

        View picture = share.findViewById(R.id.image_display);
        // Each ACTION_DOWN on the picture flips the bars, with no ACTION_UP sent: the first hides
        // them and the second shows them again.
        picture.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 100, 100, 0));
        assertFalse(share.mBarController.isVisible());
        picture.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 100, 100, 0));
        assertTrue(share.mBarController.isVisible());

        share.findViewById(R.id.btn_back).performClick();
        assertTrue(share.isFinishing());
    }

    @Test
    public void shakePromptComesBackAtGrowingIntervalsUntilTheFirstShake() throws Exception {
        // The intent is made first, so the aging time is not counted in the prompt timings taken
        // from opened.
        Intent intent = shareIntent();
        final long opened = SystemClock.uptimeMillis();
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        final View prompt = share.findViewById(R.id.txt_shake_prompt);
        // notes when the prompt's shake starts, then hands on to the app's own listener
        Field listener = Animation.class.getDeclaredField("mListener");
        // Animation keeps its listener in the private field mListener; it is read here so the
        // wrapper below can pass every callback on to the app's listener.
        listener.setAccessible(true);
        final Animation.AnimationListener app = (Animation.AnimationListener) listener.get(share.mShakeAnimation);
        final List<Long> prompts = new ArrayList<Long>();
        share.mShakeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                assertEquals(View.VISIBLE, prompt.getVisibility());
                // Each start time is relative to the moment just before the screen was built.
                prompts.add(SystemClock.uptimeMillis() - opened);
                app.onAnimationStart(animation);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                app.onAnimationEnd(animation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                app.onAnimationRepeat(animation);
            }
        });
        // idleFor moves Robolectric's main-looper clock 30 s ahead and runs whatever falls due.
        // SystemClock.uptimeMillis follows that clock, so no real time passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30000));
        // Gaps of 5000, then 7500 (×1.5), then 11250 (×1.5) put the prompts at 5000, 12500 and
        // 23750 ms. The next would come at 23750 + 16875 = 40625, past 30000, so there are exactly
        // three, each checked to within 100 ms.
        assertEquals(3, prompts.size());
        assertEquals(5000, prompts.get(0), 100);
        assertEquals(5000 + 7500, prompts.get(1), 100);
        assertEquals(5000 + 7500 + 11250, prompts.get(2), 100);
        assertEquals(View.INVISIBLE, prompt.getVisibility());

        shake(share, 12, 12, 6);
        // Two more minutes of looper time after the first shake must bring no further prompt.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertEquals(3, prompts.size());
    }

    @Test
    public void saveGoesToTheGalleryWithItsToastAndSendOffersAJpeg() throws Exception {
        ShareActivity share = shareScreen().get();
        share.findViewById(R.id.btn_save_to_gallery).performClick();
        assertEquals(share.getString(R.string.save_image_gallery_success), ShadowToast.getTextOfLatestToast());
        // The first recorded insert must target the external images table.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                shadowOf(share.getContentResolver()).getInsertStatements().get(0).getUri());

        share.findViewById(R.id.btn_share).performClick();
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the ACTION_SEND intent in EXTRA_INTENT; the picture itself travels as
        // the EXTRA_STREAM URI.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // inJustDecodeBounds reads only the header, which gives the MIME type and the width
        // without decoding pixels.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(stream.getPath(), opts);
        assertEquals("image/jpeg", opts.outMimeType);
        assertEquals(320, opts.outWidth);

        // without its picture the save fails and says so
        share.deleteFile(share.getIntent().getStringExtra(ShareActivity.KEY_AFTER));
        share.findViewById(R.id.btn_save_to_gallery).performClick();
        assertEquals(share.getString(R.string.save_image_gallery_error), ShadowToast.getTextOfLatestToast());
    }
}
