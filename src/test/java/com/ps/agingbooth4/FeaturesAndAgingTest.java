/*
 * Robolectric tests of the feature screen, the ageing step and its history, and of the mesh math
 * beneath them. A checkered test face is saved and opened in PickFeaturePointsActivity the way the
 * face search would open it. Dragging the markers and pressing Next age the face, and the before
 * and after files are compared pixel by pixel. The history is then read back through a fresh
 * activity, and MeshDisplacer and DisplacementMap are checked with small hand-worked numbers.
 */
package com.ps.agingbooth4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.android.camera.gallery.IImage;
import com.peldavio.fattybooth.core.FattyUtils;
import com.peldavio.fattybooth.core.HistoryImageList;
import com.peldavio.fattybooth.math.DisplacementMap;
import com.peldavio.fattybooth.math.MeshDisplacer;
import com.peldavio.fattybooth.math.Vector2;
import com.peldavio.fattybooth.view.PickFeatureView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;

/** Placing the features, ageing the face and the history. */
@RunWith(RobolectricTestRunner.class)
public class FeaturesAndAgingTest {
    /** The face rect of the drawn face: its eyes at the middle row, its mouth at the bottom. */
    static final Rect FACE = new Rect(80, 150, 240, 306);

    /** A drawn face on a checkered ground, on which any move of the picture shows. */
    static Bitmap checkeredFace() {
        Bitmap face = Host.face(320, 470, 160, 253, 182);
        // The corner pixel is taken as the ground colour.
        int ground = face.getPixel(0, 0);
        for (int y = 0; y < face.getHeight(); y++) {
            for (int x = 0; x < face.getWidth(); x++) {
                // Only pixels equal to the ground colour change: those in every other 8x8 cell
                // turn white. At (17, 3) the cell sum is 2 + 0, which is even, so the pixel
                // whitens; at (10, 3) it is 1 + 0 and the pixel stays.
                if (face.getPixel(x, y) == ground && (x / 8 + y / 8) % 2 == 0) {
                    face.setPixel(x, y, Color.WHITE);
                }
            }
        }
        return face;
    }

    /** Opens the feature screen as PickSourceActivity does after finding a face. */
    static ActivityController<PickFeaturePointsActivity> featureScreen() throws Exception {
        // The bare activity only supplies a cache directory for the before file.
        Activity any = Robolectric.buildActivity(Activity.class).get();
        File before = new File(any.getCacheDir(), "before.png");
        Host.savePng(checkeredFace(), before);
        Intent intent = new Intent(any, PickFeaturePointsActivity.class);
        intent.putExtra("jdoe_key_bitmap", before.getPath());
        // These are the extras PickFeaturePointsActivity reads in onCreate.
        intent.putExtra("jdoe_face_rect", FattyUtils.rectToFloatArr(new RectF(FACE)));
        // setup takes the screen through create, start and resume.
        return Robolectric.buildActivity(PickFeaturePointsActivity.class, intent).setup();
    }

    static PickFeatureView view(Activity screen) {
        return screen.findViewById(R.id.feature_picker);
    }

    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only in the object's own runtime class, so an inherited field is
        // not found; setAccessible lets private fields be read.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    @Test
    public void markersStartOnTheFaceAndFollowTheFingerWithTheMagnifierWhileTheBarHides() throws Exception {
        ActivityController<PickFeaturePointsActivity> controller = featureScreen();
        PickFeaturePointsActivity screen = controller.get();
        PickFeatureView view = view(screen);
        // From FACE (80..240 by 150..306), the eyes sit at a quarter and three quarters of the
        // width, x 120 and 200, on the middle row (150 + 306) / 2 = 228. The mouth sits at the
        // centre x 160 on the bottom edge, 306.
        assertEquals(new PointF(120, 228), view.getPtLEye());
        assertEquals(new PointF(200, 228), view.getPtREye());
        assertEquals(new PointF(160, 306), view.getPtMouth());

        long t = SystemClock.uptimeMillis();
        // The touch lands 5 px right of and below the left eye at (120, 228).
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 125, 233, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 135, 215, 0));
        // The magnifier is the view's first child; it shows while a marker is held and carries
        // that marker's name.
        View hud = view.getChildAt(0);
        assertEquals(View.VISIBLE, hud.getVisibility());
        assertEquals("Left Eye", field(hud, "mLabel"));
        // The marker moves by the finger's motion, +10 and -18, from (120, 228) to (130, 210),
        // keeping its 5 px offset rather than jumping under the finger.
        assertEquals(new PointF(130, 210), view.getPtLEye());
        // the magnifier sits above the finger
        assertTrue(hud.getBottom() < 210);
        // While touching, the screen's listener has hidden the top bar; ACTION_UP shows it again.
        assertFalse(screen.mBarController.isVisible());
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 135, 215, 0));
        assertEquals(View.GONE, hud.getVisibility());
        assertTrue(screen.mBarController.isVisible());

        // A press 5 px under the mouth takes the mouth, which moves by the same 10 px to 316.
        Host.drag(view, 160, 311, 160, 321);
        assertEquals("Mouth", field(hud, "mLabel"));
        assertEquals(new PointF(160, 316), view.getPtMouth());

        // After recreation the moved markers are kept, not placed again from the face rect.
        controller.recreate();
        PickFeatureView turned = view(controller.get());
        assertEquals(new PointF(130, 210), turned.getPtLEye());
        assertEquals(new PointF(160, 316), turned.getPtMouth());
    }

    /** Presses Next and waits for the share screen; returns the before and after pictures. */
    static Bitmap[] age(PickFeaturePointsActivity screen) throws Exception {
        screen.findViewById(R.id.btn_next).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // Ageing runs on its own thread, and the screen finishing marks that the share screen was
        // started.
        Host.waitFor(() -> screen.isFinishing());
        assertFalse(progress.isShowing());
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        // The extras are file names in the app's private files, so they open with openFileInput.
        return new Bitmap[] {
                BitmapFactory.decodeStream(screen.openFileInput(share.getStringExtra(ShareActivity.KEY_BEFORE))),
                BitmapFactory.decodeStream(screen.openFileInput(share.getStringExtra(ShareActivity.KEY_AFTER))) };
    }

    static int difference(Bitmap a, Bitmap b, int x, int y) {
        int p = a.getPixel(x, y);
        int q = b.getPixel(x, y);
        // This sums the absolute red, green and blue differences, from 0 to 765; alpha is not
        // compared.
        return Math.abs(Color.red(p) - Color.red(q)) + Math.abs(Color.green(p) - Color.green(q))
                + Math.abs(Color.blue(p) - Color.blue(q));
    }

    /** The changed pixels: how many, and their mean row. */
    static float[] change(Bitmap[] pair) {
        int count = 0;
        long rows = 0;
        for (int y = 0; y < pair[0].getHeight(); y++) {
            for (int x = 0; x < pair[0].getWidth(); x++) {
                // A pixel counts as changed when the difference is above 90 of the 765.
                if (difference(pair[0], pair[1], x, y) > 90) {
                    count++;
                    rows += y;
                }
            }
        }
        // With no changed pixel the mean row is given as 0 rather than dividing by zero.
        return new float[] { count, count == 0 ? 0 : (float) rows / count };
    }

    @Test
    public void nextAgesTheJawAndCheeksOfTheMarkedFaceAndOpensTheShareScreen() throws Exception {
        Bitmap[] pair = age(featureScreen().get());
        // The after picture keeps the before picture's 320 px width.
        assertEquals(320, pair[1].getWidth());
        float[] change = change(pair);
        // More than 300 pixels must differ, and the 280..380 window for the mean row brackets the
        // mouth row, 306.
        assertTrue("changed " + change[0], change[0] > 300);
        // the change is about the jaw: below the eyes, around the mouth and chin
        assertTrue("at row " + change[1], change[1] > 280 && change[1] < 380);
        // far from the face the picture stays
        for (int[] far : new int[][] { { 12, 20 }, { 300, 60 }, { 20, 452 } }) {
            // Points in the corners and near the edges, far from FACE, must change by less than
            // 40.
            assertTrue(difference(pair[0], pair[1], far[0], far[1]) < 40);
        }

        // markers 60 px lower move the change down with them
        PickFeaturePointsActivity screen = featureScreen().get();
        PickFeatureView view = view(screen);
        // All three markers move 60 px down, so the map from picture to model shifts by the same
        // 60 px.
        Host.drag(view, 160, 306, 160, 366);
        Host.drag(view, 120, 228, 120, 288);
        Host.drag(view, 200, 228, 200, 288);
        Bitmap[] p2 = age(screen);
        float[] moved = change(p2);
        // The change follows the markers: its mean row may miss change[1] + 60 by up to 25.
        assertEquals(change[1] + 60, moved[1], 25);
    }

    @Test
    public void historyKeepsThePairAcrossARestartAndServesItAsAnImageList() throws Exception {
        PickFeaturePointsActivity screen = featureScreen().get();
        age(screen);
        // A new activity has no state of its own, so its history is the one saveToActivity stored
        // after ageing.
        Activity restarted = Robolectric.buildActivity(Activity.class).setup().get();
        HistoryImageList history = HistoryImageList.getFromActivity(restarted);
        // One ageing gives one pair, served as two images: the before at index 0 and the after at
        // 1.
        assertEquals(2, history.getCount());
        assertFalse(history.isEmpty());
        IImage before = history.getImageAt(0);
        IImage after = history.getImageAt(1);
        assertEquals(320, before.getWidth());
        assertEquals(470, after.getHeight());
        assertEquals(1, history.getImageIndex(after));
        // The mini thumbnail is half the 320 px width.
        assertEquals(160, after.miniThumbBitmap().getWidth());
        assertEquals(320, before.fullSizeBitmap(0, 0).getWidth());
        // loading a picture lets go of its file
        int open = Host.openFiles();
        // Twenty loads that each kept a file open would raise the count by 20; the test allows
        // fewer than 10.
        for (int i = 0; i < 20; i++) {
            after.miniThumbBitmap();
        }
        assertTrue(Host.openFiles() < open + 10);
        assertEquals(history, after.getContainer());

        String[] files = { history.getPairAt(0).getBefore().getFileName(), history.getPairAt(0).getAfter().getFileName() };
        // Removing the after image removes the whole pair and both its files, leaving the history
        // empty.
        assertTrue(history.removeImageAt(1));
        assertTrue(history.isEmpty());
        for (String name : files) {
            assertFalse(restarted.getFileStreamPath(name).exists());
        }
    }

    @Test
    public void displacerMapsTheLandmarksOntoTheModelAndMovesOnlyWhatTheModelCovers() {
        Vector2[] landmarks = { new Vector2(100, 200), new Vector2(200, 200), new Vector2(150, 290) };
        MeshDisplacer displacer = new MeshDisplacer(400, 600);
        // Here the corrective matrix is x' = 0.2(x - 100) + 22 and y' = 0.2(y - 200) + 18. The 100
        // px between the eyes becomes the model's 20, and the 90 px from the eye row to the mouth
        // becomes its 18.
        Matrix toModel = displacer.getCorrectiveMatrix(landmarks);
        float[] pts = { 100, 200, 200, 200, 150, 290 };
        toModel.mapPoints(pts);
        for (int i = 0; i < 6; i++) {
            assertEquals(MeshDisplacer.MODEL_LANDMARKS[i], pts[i], 0.01f);
        }
        // An 8 by 12 mesh over 400 x 600 puts the vertices 50 px apart both ways.
        displacer.setMeshSize(8, 12);
        displacer.appendMapMatrix(toModel);
        float[] verts = displacer.computeVerts();
        assertEquals(9 * 13 * 2, verts.length);
        // vertex (0,0) lies outside the model: it stays; the one below the mouth sags
        assertEquals(0, verts[0], 0);
        // Vertex (0, 0) maps to model (2, -22), above the map, so it is not moved.
        assertEquals(0, verts[1], 0);
        // This is row 7, column 3 of the 9-wide vertex rows: x = 3 * 50 = 150 and y = 7 * 50 =
        // 350.
        int belowMouth = (7 * 9 + 3) * 2; // (150, 350)
        assertEquals(150, verts[belowMouth], 0.5f);
        // In model space this vertex is (32, 48), 2 cells under the chin bump at (32, 46), with a
        // taper of 1. The jowls cancel in x, and y moves by about 2.5 * 0.11 + 2 * 0.95, some 2.2
        // model units, which is about 11 px in the picture.
        assertTrue(verts[belowMouth + 1] > 355);

        // the overlay's model point under the mouth lands under the picture's mouth
        float[] art = { MeshDisplacer.MODEL_LANDMARKS[4] * MeshDisplacer.OVERLAY_SCALE,
                MeshDisplacer.MODEL_LANDMARKS[5] * MeshDisplacer.OVERLAY_SCALE };
        // The art point (64, 72) is scaled by 1/2 to the model mouth (32, 36), and the inverse
        // corrective matrix then takes it to the picture's mouth.
        displacer.getCorrectiveOverlay(landmarks).mapPoints(art);
        assertEquals(150, art[0], 0.01f);
        assertEquals(290, art[1], 0.01f);
    }

    @Test
    public void displacementMapInterpolatesInsideAndAnswersZeroOutside() {
        // This is a 2 x 2 map in the (y * width + x) * 2 layout: column 0 holds (0, 0) and column
        // 1 holds (4, 8), in both rows.
        DisplacementMap map = new DisplacementMap(2, 2, new float[] { 0, 0, 4, 8, 0, 0, 4, 8 });
        float[] d = map.lookUpBilinear(0.25f, 0.5f);
        // At x 0.25 the lookup is a quarter of the way to (4, 8), giving (1, 2); y 0.5 changes
        // nothing because both rows are equal.
        assertEquals(1, d[0], 0.0001f);
        assertEquals(2, d[1], 0.0001f);
        // The last grid point, (1, 1), is still within the map; a point just past it, or just
        // below 0, is not.
        assertTrue(map.isWithin(1, 1));
        assertFalse(map.isWithin(1.01f, 0));
        assertFalse(map.isWithin(0, -0.01f));
        // a lookup past the data is logged and gives no displacement
        assertEquals(0, map.lookUpBilinear(3, 3)[0], 0);
    }
}
