/*
 * Robolectric tests of the face search that follows a photo from the camera. A found face hands
 * the app on to PickFeaturePointsActivity with a screen-sized before picture and a face rect, on
 * which that screen places its markers. No face brings a failure dialog whose Cancel closes it and
 * whose OK opens CropImageActivity. FaceDetector is also driven on its own, through a Handler on
 * the main looper, with and without the cascade file.
 */
package com.ps.agingbooth4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.peldavio.entertain.activity.CropImageActivity;
import com.peldavio.entertain.utils.ImageUtil;
import com.peldavio.fattybooth.core.FaceDetector;
import com.peldavio.fattybooth.core.FattyUtils;
import com.peldavio.fattybooth.view.PickFeatureView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Finding the face after the second choice, and the failure dialog. */
@RunWith(RobolectricTestRunner.class)
public class FaceDetectionTest {

    /**
     * This runs before each test, so every test starts with the cascade installed, even after
     * detectorReportsFailureWithoutItsCascade has deleted it.
     */
    @Before
    public void installCascade() throws Exception {
        Host.installCascade();
    }

    /** Takes the photo with the camera and chooses to find the face. */
    static Activity findTheFaceIn(Bitmap photo) throws Exception {
        Activity app = Host.launch();
        GettingThePhotoTest.takePhoto(app, photo, ExifInterface.ORIENTATION_NORMAL);
        // Item 1, the question's second item, is the choice to find the face.
        shadowOf(GettingThePhotoTest.cropOrDetectQuestion()).clickOnItem(1);
        // The search is still running when this returns, so callers wait on its outcome
        // themselves.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof PickSourceActivity.FaceDetectDialog);
        assertTrue(progress.isShowing());
        return app;
    }

    @Test
    public void foundFaceIsCutToTheScreenAbout200PxWideWithTheMarkersOnIt() throws Exception {
        // an 800x1000 photo with a 150 px wide face off the middle
        Activity app = findTheFaceIn(Host.face(800, 1000, 520, 380, 150));
        // Finishing is the sign that the search succeeded and the next screen was started; the
        // progress dialog must be gone by then.
        Host.waitFor(() -> app.isFinishing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        Intent features = shadowOf(app).getNextStartedActivity();
        assertEquals(PickFeaturePointsActivity.class.getName(), features.getComponent().getClassName());
        Bitmap before = BitmapFactory.decodeFile(features.getStringExtra("jdoe_key_bitmap"));
        ImageUtil.BitmapSize screen = ImageUtil.getScreenSize(app);
        // The before picture handed on has exactly the screen's size, not the photo's 800x1000.
        assertEquals(screen.width, before.getWidth());
        assertEquals(screen.height, before.getHeight());
        RectF face = FattyUtils.floatArrToRect(features.getFloatArrayExtra("jdoe_face_rect"));
        // The tolerance accepts widths from 160 to 240 px.
        assertEquals(200, face.width(), 40);
        // the rect is on the drawn face in the before picture: skin at its middle, the ground
        // beside the oval
        assertTrue(Color.red(before.getPixel((int) face.centerX(), (int) face.centerY())) > 200);
        // 0.9 widths right of the centre lies 0.4 widths past the rect's right edge, on the
        // ground; Math.min keeps x inside the picture when that point would fall off the screen.
        int ovalEdge = (int) (face.centerX() + face.width() * 0.9f);
        assertTrue(Color.red(before.getPixel(Math.min(ovalEdge, screen.width - 1), (int) face.centerY())) < 100);

        // The feature screen is built from the very intent the app started, so it places its
        // markers from the same face rect.
        PickFeaturePointsActivity screenWithMarkers = Robolectric.buildActivity(PickFeaturePointsActivity.class, features).setup().get();
        PickFeatureView view = screenWithMarkers.findViewById(R.id.feature_picker);
        for (PointF marker : new PointF[] { view.getPtLEye(), view.getPtREye(), view.getPtMouth() }) {
            // RectF.contains leaves out the bottom edge, and the mouth marker may sit exactly on
            // it, so a y equal to face.bottom also passes.
            assertTrue(marker + " on " + face, face.contains(marker.x, marker.y) || marker.y == face.bottom);
        }
        // Left and right are in picture coordinates: the left eye marker has the smaller x.
        assertTrue(view.getPtLEye().x < face.centerX() && view.getPtREye().x > face.centerX());
    }

    @Test
    public void noFaceGivesTheFailureDialogWhoseOkCropsByHandAndCancelCloses() throws Exception {
        // This is a picture in which the search finds no face.
        Activity app = findTheFaceIn(GettingThePhotoTest.halves(600, 400));
        // Waits until an alert is showing and the progress dialog is no longer the latest dialog,
        // that is, until the failure dialog has replaced it.
        Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && !(ShadowDialog.getLatestDialog() instanceof PickSourceActivity.FaceDetectDialog));
        AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.face_detect_dlg_failed_title), shadowOf(failed).getTitle());
        // Negative is Cancel; idling the main looper runs the work the click posts before the
        // dialog is checked.
        failed.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(failed.isShowing());
        GettingThePhotoTest.next(app);
        // Cancel started no activity for a result, so no crop was opened.
        assertNull(shadowOf(app).getNextStartedActivityForResult());

        // a photo and the search again, and this time OK: the manual crop opens
        GettingThePhotoTest.takePhoto(app, GettingThePhotoTest.halves(600, 400), ExifInterface.ORIENTATION_NORMAL);
        shadowOf(GettingThePhotoTest.cropOrDetectQuestion()).clickOnItem(1);
        // The same dialog object shows again: the activity reuses its failure dialog for the
        // second failed search.
        Host.waitFor(() -> failed.isShowing());
        // OK, the positive button, opens the manual crop for a result instead of only closing.
        failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CropImageActivity.class.getName(),
                shadowOf(app).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void detectorReportsFailureWithoutItsCascade() throws Exception {
        // With the cascade file gone the detector cannot search, and it must report MSG_FAILED.
        new File(Host.CASCADE_PATH).delete();
        File photo = new File(Robolectric.buildActivity(Activity.class).get().getCacheDir(), "face.jpg");
        Host.writeJpeg(Host.face(400, 400, 200, 200, 150), photo);
        final List<Integer> messages = new ArrayList<Integer>();
        // The handler records each message's what on the main thread, and the test waits until the
        // list grows.
        FaceDetector detector = new FaceDetector(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(msg.what);
            }
        });
        detector.startFaceDetection(photo.getPath());
        Host.waitFor(() -> !messages.isEmpty());
        assertEquals(FaceDetector.MSG_FAILED, (int) messages.get(0));

        Host.installCascade();
        // The same detector runs again after its failure and now reports MSG_COMPLETED as the
        // second message.
        detector.startFaceDetection(photo.getPath());
        Host.waitFor(() -> messages.size() == 2);
        assertEquals(FaceDetector.MSG_COMPLETED, (int) messages.get(1));
        // a 400 px photo is searched at its own size: the rect is in its pixels
        assertEquals(1f, detector.getRatioForDetection(), 0.001f);
        // The rect's centre x must lie within 25 px of 200, the middle of the 400 px photo.
        assertEquals(200, detector.getSingleRect().centerX(), 25);
        // Doubling the centre y turns the 50 px tolerance into 25 px on y itself, so y must lie
        // between 175 and 225.
        assertEquals(400, detector.getSingleRect().centerY() * 2, 50);
    }
}
