/*
 * Robolectric tests that drive the app's photo intake. They launch the start screen, answer the
 * camera and gallery intents it starts, and check the EXIF rotation, the crop-or-detect dialog,
 * the manual crop activity with its single- and multi-touch croppers, the ImageAcquisition round
 * trip through a stub MediaStore provider, and the ImageUtil helpers. The helpers must run in
 * order: takePhoto leaves the question dialog showing, which startManualCrop then answers, and
 * next pops the started-activity lists that later assertions read. State shared across tests lives
 * in the static SystemInfo.SUPPORTED field, cleared after each test, and in HostMediaStore.sPaths,
 * which only grows.
 */
package com.ps.agingbooth4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.android.camera.ImageManager;
import com.peldavio.entertain.activity.CameraPictureActivity;
import com.peldavio.entertain.activity.CropImageActivity;
import com.peldavio.entertain.activity.PickPictureActivity;
import com.peldavio.entertain.gui.imagecropper.ImageCropper;
import com.peldavio.entertain.gui.imagecropper.ImageCropperMultiTouch;
import com.peldavio.entertain.gui.imagecropper.ImageCropperSingleTouch;
import com.peldavio.entertain.utils.ExifWrapper;
import com.peldavio.entertain.utils.ImageAcquisition;
import com.peldavio.entertain.utils.ImageUtil;
import com.peldavio.entertain.utils.SystemInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The start, the camera, the gallery, the manual crop, ImageAcquisition and ImageUtil. */
@RunWith(RobolectricTestRunner.class)
public class GettingThePhotoTest {

    /**
     * Runs after every test and uses reflection to set the static SystemInfo.SUPPORTED field back
     * to null. Whatever a test left there, such as after the multi-touch feature was switched on,
     * then does not carry into the next test in the same JVM.
     */
    @After
    public void forgetTouchSupport() throws Exception {
        Field supported = SystemInfo.class.getDeclaredField("SUPPORTED");
        supported.setAccessible(true);
        supported.set(null, null);
    }

    /** A picture whose left half is red and right half green, or top and bottom when tall. */
    static Bitmap halves(int w, int h) {
        // Fills the whole bitmap red, then paints green over the columns from w/2 to w at full
        // height. For halves(400, 300), x below 200 is red and x from 200 up is green.
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.RED);
        android.graphics.Paint green = new android.graphics.Paint();
        green.setColor(Color.GREEN);
        new Canvas(bmp).drawRect(w / 2f, 0, w, h, green);
        return bmp;
    }

    static boolean isRed(int c) {
        // The loose thresholds let pixels pass after JPEG compression or scaling blur the pure
        // colours a little; isGreen below mirrors this test with the channels swapped.
        return Color.red(c) > 180 && Color.green(c) < 80;
    }

    static boolean isGreen(int c) {
        return Color.green(c) > 180 && Color.red(c) < 80;
    }

    /** The camera writes a photo turned by EXIF; the app asks crop or detect. Returns its path. */
    static String takePhoto(Activity app, Bitmap photo, int exifOrientation) throws Exception {
        // Clicks the camera button and pops the intent that click started for a result. The test
        // then plays the camera: it writes the JPEG to the EXTRA_OUTPUT path and stamps the EXIF
        // orientation. The app rewrites that same path, which is why callers decode the returned
        // path to see the upright picture.
        app.findViewById(R.id.btn_camera).performClick();
        ShadowActivity.IntentForResult camera = next(app);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Host.writeJpeg(photo, new File(output.getPath()));
        ExifInterface exif = new ExifInterface(output.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(exifOrientation));
        exif.saveAttributes();
        // Data is null because a capture result travels through the output file rather than the
        // result intent.
        shadowOf(app).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // Idling the main looper runs the work the result posted, so the rotation is done and the
        // dialog is showing before the caller looks.
        shadowOf(Looper.getMainLooper()).idle();
        return output.getPath();
    }

    static AlertDialog cropOrDetectQuestion() {
        // Takes the most recently shown dialog and checks the order of its two items, because
        // startManualCrop clicks item 0 to mean crop by hand.
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(question.isShowing());
        assertEquals("Crop by hand", question.getListView().getAdapter().getItem(0));
        assertEquals("Find the face", question.getListView().getAdapter().getItem(1));
        return question;
    }

    @Test
    public void startShowsTheCameraAndGalleryButtons() {
        Activity app = Host.launch();
        assertTrue(app instanceof PickSourceActivity);
        for (int id : new int[] { R.id.btn_camera, R.id.btn_gallery }) {
            android.widget.Button button = app.findViewById(id);
            assertTrue(button.isShown());
            assertEquals(id == R.id.btn_camera ? "Camera" : "Gallery", button.getText().toString());
        }
    }

    @Test
    public void cameraPhotoTurnedByExifIsPutUprightThenTheAppAsks() throws Exception {
        Activity app = Host.launch();
        // A 400x300 picture tagged ROTATE_90 must come back 300x400. Its red left half (x under
        // 200) becomes the top (y under 200), so (150, 50) lands in red and (150, 350) in green.
        String path = takePhoto(app, halves(400, 300), ExifInterface.ORIENTATION_ROTATE_90);
        Bitmap upright = BitmapFactory.decodeFile(path);
        assertEquals(300, upright.getWidth());
        assertEquals(400, upright.getHeight());
        // turned a quarter clockwise: the left (red) half is now on top
        assertTrue(isRed(upright.getPixel(150, 50)));
        assertTrue(isGreen(upright.getPixel(150, 350)));
        cropOrDetectQuestion();
        // a photo whose EXIF can't be read is taken as upright
        assertEquals(0, new ExifWrapper(path + ".missing").getAngle());
    }

    @Test
    public void galleryPictureIsCopiedThenTheAppAsks() throws Exception {
        Activity app = Host.launch();
        app.findViewById(R.id.btn_gallery).performClick();
        ShadowActivity.IntentForResult gallery = next(app);
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        // This URI is registered on the shadow resolver, so when the app opens it, it reads
        // exactly these JPEG bytes.
        Uri picked = Uri.parse("content://media/external/images/media/7");
        byte[] jpeg = jpegOf(halves(200, 100));
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        resolver.registerInputStream(picked, new ByteArrayInputStream(jpeg));
        shadowOf(app).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
        shadowOf(Looper.getMainLooper()).idle();
        File copy = new File(ImageUtil.externalStoragePath(app, "camera_file"));
        // A byte-for-byte match shows the picture was copied as is, not decoded and compressed
        // again.
        assertTrue(java.util.Arrays.equals(jpeg, Files.readAllBytes(copy.toPath())));
        cropOrDetectQuestion();
        // Clearing the dialog record lets the final assertNull see only what the second attempt
        // showed.
        ShadowAlertDialog.reset();

        // a picture that can't be read to its end is not taken
        app.findViewById(R.id.btn_gallery).performClick();
        gallery = next(app);
        // Because mRead is incremented before indexing, calls 1 to 100 return bytes 0 to 99. The
        // 101st call throws, so the picture ends early, as when the card is pulled.
        resolver.registerInputStream(picked, new InputStream() {
            int mRead;

            @Override
            public int read() throws IOException {
                if (mRead++ >= 100) throw new IOException("card removed");
                return jpeg[mRead - 1] & 0xff;
            }
        });
        shadowOf(app).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
        shadowOf(Looper.getMainLooper()).idle();
        // No dialog at all means the app dropped the half-read picture instead of asking what to
        // do with it.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    static byte[] jpegOf(Bitmap bmp) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    /** Chooses the manual crop and starts CropImageActivity as the app asked. */
    static ActivityController<CropImageActivity> startManualCrop(Activity app) {
        // Item 0 is "Crop by hand". The app must answer it with CropImageActivity under
        // REQ_CROP_IMAGE, which the test then builds from that same intent and fully sets up.
        shadowOf(cropOrDetectQuestion()).clickOnItem(0);
        ShadowActivity.IntentForResult crop = next(app);
        assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
        assertEquals(ImageAcquisition.REQ_CROP_IMAGE, crop.requestCode);
        ActivityController<CropImageActivity> controller = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Host.screen(controller.get());
        return controller;
    }

    /** The activity that the app started for a result, taken off both of the host's lists. */
    static ShadowActivity.IntentForResult next(Activity app) {
        // A start for a result is recorded both in the plain started list and in the for-result
        // list. Popping both keeps them aligned; otherwise a later getNextStartedActivity would
        // return this stale intent instead of the next one.
        shadowOf(app).getNextStartedActivity();
        return shadowOf(app).getNextStartedActivityForResult();
    }

    @Test
    public void manualCropDraggedAndZoomedLeavesTheChosenPartAtScreenSize() throws Exception {
        Activity app = Host.launch();
        takePhoto(app, halves(640, 480), ExifInterface.ORIENTATION_NORMAL);
        CropImageActivity crop = startManualCrop(app).get();
        ImageUtil.BitmapSize screen = ImageUtil.getScreenSize(app);

        ViewGroup component = crop.findViewById(R.id.image);
        ImageCropper cropper = (ImageCropper) component.getChildAt(0);
        ViewGroup zoom = (ViewGroup) component.getChildAt(1);
        // Each click on child 1 of the zoom bar multiplies the scale by 1.25, so two clicks give
        // 1.5625 times the starting scale.
        float scale = cropper.getScale();
        zoom.getChildAt(1).performClick(); // zoom in, twice
        zoom.getChildAt(1).performClick();
        assertEquals(scale * 1.25f * 1.25f, cropper.getScale(), 0.001f);
        // drag the picture to the left, so its right (green) half comes under the crop area
        Host.drag(cropper, 200, 150, 20, 150);
        crop.findViewById(R.id.save).performClick();
        // Null shows that saving only set a result on the crop screen and made the app start
        // nothing further.
        ShadowActivity.IntentForResult sent = shadowOf(app).getNextStartedActivityForResult();
        assertNull(sent);
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        assertTrue(crop.isFinishing());

        // The crop is written to the EXTRA_OUTPUT path of the crop intent at full screen size.
        // Both sample points, at a quarter and three quarters of the width, must be green, so the
        // whole visible crop came from the right half.
        Uri output = crop.getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap cropped = BitmapFactory.decodeFile(output.getPath());
        assertEquals(screen.width, cropped.getWidth());
        assertEquals(screen.height, cropped.getHeight());
        assertTrue(isGreen(cropped.getPixel(screen.width / 4, screen.height / 2)));
        assertTrue(isGreen(cropped.getPixel(screen.width * 3 / 4, screen.height / 2)));

        // Handing RESULT_OK back makes the app start PickFeaturePointsActivity with a plain start,
        // pointing it at the screen-sized bitmap. No face rectangle is passed for a manual crop,
        // and the app finishes.
        shadowOf(app).receiveResult(crop.getIntent(), Activity.RESULT_OK, null);
        Intent features = shadowOf(app).getNextStartedActivity();
        assertEquals(PickFeaturePointsActivity.class.getName(), features.getComponent().getClassName());
        Bitmap before = BitmapFactory.decodeFile(features.getStringExtra("jdoe_key_bitmap"));
        assertEquals(screen.width, before.getWidth());
        assertEquals(screen.height, before.getHeight());
        assertFalse(features.hasExtra("jdoe_face_rect"));
        assertTrue(app.isFinishing());
    }

    @Test
    public void manualCropCancelLeavesNothing() throws Exception {
        Activity app = Host.launch();
        takePhoto(app, halves(640, 480), ExifInterface.ORIENTATION_NORMAL);
        CropImageActivity crop = startManualCrop(app).get();
        // Discard must set RESULT_CANCELED. File.length is 0 both for a missing file and an empty
        // one, so either counts as nothing left behind.
        crop.findViewById(R.id.discard).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(crop).getResultCode());
        assertTrue(crop.isFinishing());
        Uri output = crop.getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(0, new File(output.getPath()).length());
        shadowOf(app).receiveResult(crop.getIntent(), Activity.RESULT_CANCELED, null);
        // After a cancel, the app starts nothing and stays open, so the user can pick again.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(app.isFinishing());
    }

    /**
     * Builds one event carrying two pointers with ids 0 and 1. The trailing arguments set meta
     * state, button state, device, edge flags, source and flags to 0, and both precisions to 1.
     */
    static MotionEvent twoFingers(int action, long t, float x0, float y0, float x1, float y1) {
        MotionEvent.PointerProperties[] props = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
        props[0].id = 0;
        props[1].id = 1;
        MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
        coords[0].x = x0;
        coords[0].y = y0;
        coords[1].x = x1;
        coords[1].y = y1;
        return MotionEvent.obtain(t, t, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void multiTouchCropperDragsWithOneFingerAndZoomsWithTwo() throws Exception {
        // The multitouch feature must be on before launch. The crop screen then holds only the
        // multi-touch cropper, with no zoom bar, hence one child.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH, true);
        Activity app = Host.launch();
        takePhoto(app, halves(640, 480), ExifInterface.ORIENTATION_NORMAL);
        CropImageActivity crop = startManualCrop(app).get();
        ViewGroup component = crop.findViewById(R.id.image);
        assertEquals(1, component.getChildCount());
        ImageCropperMultiTouch cropper = (ImageCropperMultiTouch) component.getChildAt(0);

        float scale = cropper.getScale();
        long t = SystemClock.uptimeMillis();
        cropper.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 120, 150, 0));
        // The pointer index 1 is shifted into the action bits, so this marks the second finger
        // going down at x 200 while the first stays at x 120.
        cropper.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), t, 120, 150, 200, 150));
        cropper.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_MOVE, t + 10, 80, 150, 240, 150));
        cropper.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), t + 20, 80, 150, 240, 150));
        cropper.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 80, 150, 0));
        // the fingers spread from 80 to 160 px apart: twice the scale
        assertEquals(scale * 2, cropper.getScale(), 0.01f);

        float centerX = cropper.getCenterX();
        // A one-finger drag 50 px left must move the centre by 50 px and leave the pinch scale
        // alone.
        Host.drag(cropper, 200, 150, 150, 150);
        assertEquals(centerX - 50, cropper.getCenterX(), 0.5f);
        assertEquals(cropper.getScale(), scale * 2, 0.01f);
    }

    /** The gallery's MediaStore, as the host answers it: each picture's DATA path. */
    public static class HostMediaStore extends ContentProvider {
        /**
         * A picture's id in a content URI is its index in this list. The list is static and grows
         * across tests, so callers ask for size() - 1 to reach the entry they just added.
         */
        static final List<String> sPaths = new ArrayList<String>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
            // The last path segment is parsed as the index. A non-numeric segment throws
            // NumberFormatException, and an out-of-range one throws IndexOutOfBoundsException.
            cursor.addRow(new Object[] { sPaths.get(Integer.parseInt(uri.getLastPathSegment())) });
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are not needed by these tests, so insert answers null and delete and update
            // answer zero rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The listener's record of what ImageAcquisition handed on. */
    static class Acquired implements ImageAcquisition.IOnImageAcquiredListener {
        /**
         * Holds only the latest success. A failure records nothing, so the fields keep whatever
         * the previous success set.
         */
        String path;
        int requestCode;

        @Override
        public void onImageAcquired(String pImagePath, int pRequestCode) {
            path = pImagePath;
            requestCode = pRequestCode;
        }

        @Override
        public void onImageAcquireFailed(int pRequestCode) {
        }
    }

    /** Runs the app's own picture activity against the host, and hands its result back. */
    static void runPictureActivity(Activity caller, ImageAcquisition acquisition, int hostResult, Intent hostData) {
        // Takes what the caller started. Any component other than PickPictureActivity is built as
        // CameraPictureActivity. It then takes the intent that activity started toward the host;
        // null hostData marks the camera case, where the output URI must be passed through
        // unchanged and an 80x60 JPEG is written there. The activity's own result is finally fed
        // to ImageAcquisition, which must claim the request code by returning true.
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        Class<? extends Activity> type = started.intent.getComponent().getClassName().equals(
                PickPictureActivity.class.getName()) ? PickPictureActivity.class : CameraPictureActivity.class;
        Activity own = Robolectric.buildActivity(type, started.intent).setup().get();
        ShadowActivity.IntentForResult host = shadowOf(own).getNextStartedActivityForResult();
        if (hostData == null) {
            Uri output = host.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            assertEquals(started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), output);
            try {
                Host.writeJpeg(halves(80, 60), new File(output.getPath()));
            } catch (Exception e) {
                // The checked exception is wrapped because this helper declares no throws clause.
                throw new AssertionError(e);
            }
        }
        shadowOf(own).receiveResult(host.intent, hostResult, hostData);
        assertTrue(own.isFinishing());
        assertTrue(acquisition.onActivityResult(started.requestCode, shadowOf(own).getResultCode(),
                shadowOf(own).getResultIntent()));
    }

    @Test
    public void imageAcquisitionHandsGalleryCameraAndCropPicturesToTheListener() throws Exception {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        ImageAcquisition acquisition = new ImageAcquisition(caller);
        Acquired listener = new Acquired();
        acquisition.setImageAcquireListener(listener);

        File picked = new File(caller.getCacheDir(), "picked.jpg");
        Host.writeJpeg(halves(50, 40), picked);
        HostMediaStore.sPaths.add(picked.getPath());
        // Registering the stub under the MediaStore authority lets the gallery URI resolve to a
        // real file path. The id in the URI is the index of the path just added.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, Robolectric.setupContentProvider(HostMediaStore.class));
        acquisition.getPictureFromGallery();
        runPictureActivity(caller, acquisition, Activity.RESULT_OK, new Intent().setData(
                Uri.parse("content://media/external/images/media/" + (HostMediaStore.sPaths.size() - 1))));
        assertEquals(picked.getPath(), listener.path);
        assertEquals(ImageAcquisition.REQ_GET_GALLERY, listener.requestCode);

        acquisition.getPictureFromCamera();
        runPictureActivity(caller, acquisition, Activity.RESULT_OK, null);
        assertEquals(ImageAcquisition.REQ_GET_CAMERA, listener.requestCode);
        // The width of 80 matches the picture runPictureActivity wrote, so the listener got the
        // camera file.
        assertEquals(80, BitmapFactory.decodeFile(listener.path).getWidth());

        acquisition.setCropOutput(30, 20);
        // getCroppedImage writes the bitmap to a temporary file, passed as the intent data, and
        // starts the crop screen for a 30x20 output.
        acquisition.getCroppedImage(halves(60, 40));
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        File uncropped = new File(started.intent.getData().getPath());
        assertTrue(uncropped.exists());
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, started.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Host.screen(crop);
        crop.findViewById(R.id.save).performClick();
        // A null result intent is passed, so the outcome can hang only on the request and result
        // codes.
        assertTrue(acquisition.onActivityResult(started.requestCode, shadowOf(crop).getResultCode(), null));
        assertEquals(ImageAcquisition.REQ_CROP_IMAGE, listener.requestCode);
        Bitmap cropped = BitmapFactory.decodeFile(listener.path);
        assertEquals(30, cropped.getWidth());
        assertEquals(20, cropped.getHeight());
        // the Bitmap crop's own temporary file is gone
        assertFalse(uncropped.exists());
    }

    @Test
    public void saveImageToGalleryWritesAReadableJpegAndRecordsIt() throws Exception {
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        // The JPEG is written under the camera bucket directory with the given file name, and its
        // title and display name are inserted through the resolver.
        assertTrue(ImageUtil.saveImageToGallery(app.getContentResolver(), halves(40, 30), "title", "saved.jpg", 1000L));
        File saved = new File(ImageManager.CAMERA_IMAGE_BUCKET_NAME, "saved.jpg");
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        // inJustDecodeBounds reads only the header, enough to check the type and width without
        // decoding pixels.
        BitmapFactory.decodeFile(saved.getPath(), opts);
        assertEquals("image/jpeg", opts.outMimeType);
        assertEquals(40, opts.outWidth);
        ContentValues recorded = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("saved.jpg", recorded.getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        assertEquals("title", recorded.getAsString(MediaStore.Images.Media.TITLE));
    }

    @Test
    public void imageUtilScalesAndCropsPictures() {
        ImageUtil.BitmapSize bmp = new ImageUtil.BitmapSize(400, 200);
        ImageUtil.BitmapSize frame = new ImageUtil.BitmapSize(100, 100);
        // For 400x200 into 100x100, keeping the aspect ratio fits the wider side, 100/400 = 0.25.
        // Expanding takes the larger factor, 100/200 = 0.5. Ignoring the aspect ratio gives y its
        // own 100/200 = 0.5. nextPowerOfTwo keeps exact powers (8 stays 8) and maps 0 to 1.
        assertEquals(0.25f, ImageUtil.getScaleFactor(bmp, frame, ImageUtil.FIT_BY_KEEP_ASPECT_RATIO).x, 0);
        assertEquals(0.5f, ImageUtil.getScaleFactor(bmp, frame, ImageUtil.FIT_BY_KEEP_ASPECT_RATIO_EXPANDING).y, 0);
        assertEquals(0.5f, ImageUtil.getScaleFactor(bmp, frame, ImageUtil.FIT_BY_IGNORE_ASPECT_RATIO).y, 0);
        assertEquals(8, ImageUtil.nextPowerOfTwo(5));
        assertEquals(8, ImageUtil.nextPowerOfTwo(8));
        assertEquals(1, ImageUtil.nextPowerOfTwo(0));

        // 200x100 at 0.3 gives 60x30; 20x10 at 2 gives a width of 40, which covers the upscaling
        // path too.
        Bitmap down = ImageUtil.getBitmapScaled(new ByteArrayInputStream(pngOf(halves(200, 100))), 0.3f, Bitmap.Config.ARGB_8888);
        assertEquals(60, down.getWidth());
        assertEquals(30, down.getHeight());
        Bitmap up = ImageUtil.getBitmapScaled(new ByteArrayInputStream(pngOf(halves(20, 10))), 2f, Bitmap.Config.ARGB_8888);
        assertEquals(40, up.getWidth());

        // a 200x100 picture centre-cropped to a 50x50 frame keeps its middle: red left, green right
        Bitmap center = ImageUtil.createCenterCrop(halves(200, 100), new ImageUtil.BitmapSize(50, 50));
        // The source is scaled to 100x50 to fill the frame's height, and the middle columns 25 to
        // 75 are kept. The red-green boundary at 50 falls at frame x 25, so x 22 and x 28 sit on
        // opposite sides.
        assertEquals(50, center.getWidth());
        assertTrue(isRed(center.getPixel(10, 25)));
        assertTrue(isGreen(center.getPixel(40, 25)));
        // the halves meet in the frame's middle
        assertTrue(isRed(center.getPixel(22, 25)));
        assertTrue(isGreen(center.getPixel(28, 25)));

        // a missing file gives no picture, and a missing folder no save
        assertNull(ImageUtil.getBitmapScaled("/no/such/picture.png", 0.5f, Bitmap.Config.ARGB_8888));
        assertNull(ImageUtil.getBitmapScaled("/no/such/picture.png", 2f, Bitmap.Config.ARGB_8888));
        assertFalse(ImageUtil.saveToExternal(center, "/no/such/folder/center.png", Bitmap.CompressFormat.PNG));

        // the helpers let go of the files that they read and write
        String file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "center.png").getPath();
        // Counts the open files before twenty rounds of saving and reading. Leaking even one file
        // per round would push the count past the allowed 10.
        int open = Host.openFiles();
        for (int i = 0; i < 20; i++) {
            assertTrue(ImageUtil.saveToExternal(center, file, Bitmap.CompressFormat.PNG));
            assertEquals(50, ImageUtil.getBitmapSize(file).width);
            assertEquals(50, ImageUtil.getBitmapScaled(file, 1f, Bitmap.Config.ARGB_8888).getWidth());
        }
        assertTrue(Host.openFiles() < open + 10);
    }

    @Test
    public void wrapContentCropperTakesTheSizeOfEachNewBitmap() {
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        // In a WRAP_CONTENT frame, each setBitmap followed by a looper idle for layout must resize
        // the view to that bitmap: first 50 wide, then 120x90.
        ImageCropper cropper = new ImageCropperSingleTouch(app);
        android.widget.FrameLayout frame = new android.widget.FrameLayout(app);
        frame.addView(cropper, new android.widget.FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        app.setContentView(frame);
        cropper.setBitmap(halves(50, 40));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(50, cropper.getWidth());
        cropper.setBitmap(halves(120, 90));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(120, cropper.getWidth());
        assertEquals(90, cropper.getHeight());
    }

    static byte[] pngOf(Bitmap bmp) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // PNG is lossless, so the quality argument has no effect here.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
