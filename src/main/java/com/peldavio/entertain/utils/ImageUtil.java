/*
 * Static helpers for decoding, measuring, scaling and saving bitmaps, and for building paths under
 * the app's external files directory. Size queries decode only the bounds, into a shared options
 * object. Scaled loads pick a power-of-two sample size during decode and finish with a filtered
 * redraw onto a new bitmap. Path helpers join segments under the app's files folder and create
 * missing directories and files before use. Several methods write to shared static
 * BitmapFactory.Options and DisplayMetrics objects, so each call sets its values just before the
 * decode or read that uses them.
 */
package com.peldavio.entertain.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;

import com.android.camera.ImageManager;
import com.android.camera.Util;
import com.android.camera.gallery.Cancelable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageUtil {
    public static final int FIT_BY_KEEP_ASPECT_RATIO = 1;
    public static final int FIT_BY_IGNORE_ASPECT_RATIO = 2;
    public static final int FIT_BY_KEEP_ASPECT_RATIO_EXPANDING = 3;
    /**
     * Filled in place by every getDisplaySize call; getScreenSize uses its own instance instead.
     */
    private static final DisplayMetrics sMetrics = new DisplayMetrics();
    /**
     * Bounds-only decode: the decoder fills outWidth and outHeight without allocating pixels, and
     * getBitmapSize reads them straight after.
     */
    private static final BitmapFactory.Options GET_BOUNDS_OPTION = new BitmapFactory.Options();

    static {
        GET_BOUNDS_OPTION.inPurgeable = true;
        GET_BOUNDS_OPTION.inJustDecodeBounds = true;
    }

    /**
     * Shared by the scaled loaders, which reset inPreferredConfig and inSampleSize before each
     * decode.
     */
    private static final BitmapFactory.Options PURGABLE_OPTION = new BitmapFactory.Options();

    static {
        PURGABLE_OPTION.inPurgeable = true;
    }

    public static final Paint FILTERING_PAINT = new Paint();

    static {
        FILTERING_PAINT.setFilterBitmap(true);
    }

    /**
     * Rounds up to a power of two by spreading the highest set bit of n-1 into every lower bit: 5
     * becomes 4, then 7, and 8 is returned; 8 returns 8; 0 returns 1.
     */
    public static final int nextPowerOfTwo(int n) {
        if (n == 0) return 1;
        --n;
        // Shifts of 1, 2, 4, 8 and 16 together cover all 32 bits.
        for (int i = 1; i < 32; i <<= 1) {
            n = n | n >> i;
        }
        return n + 1;
    }

    public static BitmapSize getDisplaySize(Activity pActivity) {
        pActivity.getWindowManager().getDefaultDisplay().getMetrics(sMetrics);
        return new BitmapSize(sMetrics.widthPixels, sMetrics.heightPixels);
    }

    /**
     * For a 400x200 bitmap in a 200x200 frame the factors are 0.5 and 1.0: keep-aspect gives 0.5
     * both ways, expanding gives 1.0 both ways, ignore gives 0.5 and 1.0, and any other mode
     * leaves 1 and 1.
     */
    public static PointF getScaleFactor(BitmapSize pBitmapSize, BitmapSize pFrameSize, int pFitMode) {
        float factorWidth = (float) pFrameSize.width / pBitmapSize.width;
        float factorHeight = (float) pFrameSize.height / pBitmapSize.height;
        PointF scaleXY = new PointF(1, 1);
        if (pFitMode == FIT_BY_KEEP_ASPECT_RATIO) {
            float factor = Math.min(factorWidth, factorHeight);
            scaleXY.set(factor, factor);
        } else if (pFitMode == FIT_BY_KEEP_ASPECT_RATIO_EXPANDING) {
            float factor = Math.max(factorWidth, factorHeight);
            scaleXY.set(factor, factor);
        } else if (pFitMode == FIT_BY_IGNORE_ASPECT_RATIO) {
            scaleXY.set(factorWidth, factorHeight);
        }
        return scaleXY;
    }

    /**
     * Opens the file, decodes through the stream overload and closes the stream whatever the
     * result.
     */
    public static Bitmap getBitmapScaled(String pFilePath, float pScaleFactor, Bitmap.Config pConfig) {
        InputStream in = inStreamFromPath(pFilePath);
        Bitmap bmp = getBitmapScaled(in, pScaleFactor, pConfig);
        Util.closeSilently(in);
        return bmp;
    }

    /**
     * Above 1 decodes at full size, then enlarges. Below 1 subsamples during decode. Exactly 1
     * decodes as is. Returns null when the stream cannot be decoded.
     */
    public static Bitmap getBitmapScaled(InputStream pFin, float pScaleFactor, Bitmap.Config pConfig) {
        Bitmap bmpLoaded;
        if (pScaleFactor > 1) {
            bmpLoaded = getBitmapScaledUp(pFin,  pScaleFactor,pConfig);
        } else if (pScaleFactor < 1) {
            bmpLoaded = getBitmapScaledDown(pFin,pScaleFactor,pConfig);
        } else {
            PURGABLE_OPTION.inPreferredConfig = pConfig;
            PURGABLE_OPTION.inSampleSize = 1;
            bmpLoaded = BitmapFactory.decodeStream(pFin, null, PURGABLE_OPTION);
        }
        return bmpLoaded;
    }

    public static Bitmap getBitmapScaledUp(InputStream pFin, float pScaleFactor, Bitmap.Config pConfig) {
        PURGABLE_OPTION.inPreferredConfig = pConfig;
        PURGABLE_OPTION.inSampleSize = 1;
        Bitmap bmpLoaded = BitmapFactory.decodeStream(pFin, null, PURGABLE_OPTION);
        // Returns null before allocating the enlarged bitmap when decoding failed.
        if (bmpLoaded == null) return null;
        // At factor 1.5 a 100x60 decode becomes 150x90; the source is recycled after the filtered
        // draw.
        int width = Math.round(bmpLoaded.getWidth() * pScaleFactor);
        int height = Math.round(bmpLoaded.getHeight() * pScaleFactor);
        Bitmap scaledBitmap = Bitmap.createBitmap(width, height, pConfig);
        Canvas canvas = new Canvas(scaledBitmap);
        canvas.drawBitmap(bmpLoaded, getRect(bmpLoaded), getRect(scaledBitmap), FILTERING_PAINT);
        bmpLoaded.recycle();
        return scaledBitmap;
    }

    public static Bitmap getBitmapScaledDown(InputStream pFin, float scaleFactor, Bitmap.Config pConfig) {
        float scale = 1.0f;
        float times = 0;
        // find the first power of two whose inverse is not above the requested scale
        while (scale > scaleFactor) {
            times += 1;
            scale = 1.0f / (int) Math.pow(2.0, times);
        }
        // For 0.3 the loop stops at times 2 (scale 0.25), so i is 2: the decoder samples by 2 to
        // reach scale 0.5, and post is 0.6, giving 0.3 overall. At exactly 0.5 the loop stops at
        // times 1, i is 1, and the whole reduction happens in the redraw.
        int i = (int)Math.pow(2.0, times - 1);
        float pre = 1f / i;
        float post = scaleFactor / pre;
        PURGABLE_OPTION.inPreferredConfig = pConfig;
        PURGABLE_OPTION.inSampleSize = i;
        Bitmap loadedBitmap = BitmapFactory.decodeStream(pFin, null, PURGABLE_OPTION);
        // The sampled bitmap is redrawn at the remaining factor and then recycled.
        if (loadedBitmap != null && post != 1.0f) {
            int finalWidth = Math.round(loadedBitmap.getWidth() * post);
            int finalHeight = Math.round(loadedBitmap.getHeight() * post);
            Bitmap outMap = Bitmap.createBitmap(finalWidth, finalHeight, pConfig);
            Canvas canvas = new Canvas(outMap);
            canvas.drawBitmap(loadedBitmap, getRect(loadedBitmap), getRect(outMap), FILTERING_PAINT);
            loadedBitmap.recycle();
            loadedBitmap = outMap;
        }
        return loadedBitmap;
    }

    /**
     * Same result as getDisplaySize, but with a fresh DisplayMetrics on each call.
     */
    public static BitmapSize getScreenSize(Activity pActivity) {
        DisplayMetrics metrics = new DisplayMetrics();
        pActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return new BitmapSize(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * Reads only the header through GET_BOUNDS_OPTION; no pixels are allocated.
     */
    public static BitmapSize getBitmapSize(byte[] pJpegData) {
        BitmapFactory.decodeByteArray(pJpegData, 0, pJpegData.length, GET_BOUNDS_OPTION);
        return new BitmapSize(GET_BOUNDS_OPTION.outWidth, GET_BOUNDS_OPTION.outHeight);
    }

    public static BitmapSize getBitmapSize(String pFilePath) {
        InputStream in = inStreamFromPath(pFilePath);
        BitmapSize size = getBitmapSize(in);
        Util.closeSilently(in);
        return size;
    }

    public static BitmapSize getBitmapSize(InputStream pFin) {
        BitmapFactory.decodeStream(pFin, null, GET_BOUNDS_OPTION);
        return new BitmapSize(GET_BOUNDS_OPTION.outWidth, GET_BOUNDS_OPTION.outHeight);
    }

    public static BitmapSize getBitmapSize(Bitmap pBmp) {
        return new BitmapSize(pBmp.getWidth(), pBmp.getHeight());
    }

    public static Bitmap createCenterCrop(Bitmap bmp, BitmapSize pFrameSize) {
        // A 400x200 bitmap into a 200x200 frame: the expanding factor is 1.0 and the scaled width
        // is 400, so the bitmap is drawn at x -100 and its middle 200 columns fill the frame.
        Bitmap result = Bitmap.createBitmap(pFrameSize.width, pFrameSize.height, bmp.getConfig());
        PointF factorXY = getScaleFactor(getBitmapSize(bmp), pFrameSize, FIT_BY_KEEP_ASPECT_RATIO_EXPANDING);
        Canvas c = new Canvas(result);

        float scaledWidth = factorXY.x * bmp.getWidth();
        float scaledHeight = factorXY.y * bmp.getHeight();

        // The offsets are in frame pixels; the canvas scales what is drawn, so they are divided by
        // the factor.
        c.scale(factorXY.x, factorXY.y);
        c.drawBitmap(
                bmp,
                -(scaledWidth - pFrameSize.width) / 2 / factorXY.x,
                -(scaledHeight - pFrameSize.height) / 2 / factorXY.y,
                FILTERING_PAINT);
        return result;
    }

    public static Rect getRect(Bitmap bmp) {
        return new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
    }

    /**
     * Every segment but the last names a subfolder: ("a", "b.jpg") creates .../files/a if needed
     * and the file .../files/a/b.jpg; a single segment puts the file directly in .../files.
     */
    public static File prepareTempFile(Activity pActivity,String... pPath) {
        String cachePath = externalStoragePath(pActivity);
        if (pPath.length > 1) {
            String[] parts = new String[pPath.length - 1];
            System.arraycopy(pPath, 0, parts, 0, pPath.length - 1);
            cachePath = externalStoragePath(pActivity, parts);
        } 
        prepareDirectory(cachePath);
        String filePath = externalStoragePath(pActivity, pPath);
        File tempFile = new File(filePath);
        try {
            // Leaves an existing file as it is; a creation error is only printed, and the File is
            // still returned.
            tempFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return tempFile;
    }

    public static void prepareDirectory(String pDirectory) {
        File f = new File(pDirectory);
        if (!f.exists()) {
            f.mkdirs();
        }
    }

    /**
     * Builds <external storage>/Android/data/<package>/files and appends each segment after a
     * separator.
     */
    public static String externalStoragePath(Activity pActivity,String... pPath) {
        StringBuilder sb = new StringBuilder(Environment.getExternalStorageDirectory().getPath()
                + "/Android/data/"
                + pActivity.getPackageName()
                + "/files");
        for (int i = 0; i < pPath.length; i++) {
            sb.append(File.separator + pPath[i]);
        }
        return sb.toString();
    }

    /**
     * Queries the provider for the DATA column and returns its value from the first row.
     */
    public static String getPathForMediaUri(Activity pActivity, Uri pUri) {
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = pActivity.getContentResolver().query(pUri, projection, null, null, null);
        int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        String path = cursor.getString(columnIndex);
        cursor.close();
        return path;
    }

    public static boolean deleteFile(String pFilePath){
        File file = new File(pFilePath);
        return file.delete();
    }

    public static boolean hasFile(String pFilePath){
        File file = new File(pFilePath);
        return file.exists();
    }

    /**
     * @return {@code true} if the bitmap was written; false when the file cannot be written.
     */
    public static boolean saveToExternal(Bitmap pBmp, String pFilePath, Bitmap.CompressFormat pFormat) {
        // Compresses at quality 100 and closes the stream; an error while opening, writing or
        // closing returns false.
        try {
            FileOutputStream oStream = new FileOutputStream(pFilePath);
            boolean saved = pBmp.compress(pFormat, 100, oStream);
            oStream.close();
            return saved;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private static InputStream inStreamFromPath(String pPath) {
        InputStream in = null;
        try {
            in = new FileInputStream(new File(pPath));
        } catch (FileNotFoundException e) {
        }
        return in;
    }

    /**
     * Recycles bitmaps when not required anymore!
     * @param pBmp bitmap.
     * @return {@code true} if recycle was successful.
     */
    public static boolean dispose(Bitmap pBmp) {
        boolean recycled = false;
        // Null and already recycled bitmaps return false and nothing is called.
        if (pBmp != null && !pBmp.isRecycled()) {
            pBmp.recycle();
            recycled = true;
        }
        return recycled;
    }

    /**
     * Formats the timestamp with the platform DateFormat pattern, giving a name built from the
     * date and time with dots between the time fields.
     */
    public static String getPictureNameFromDate(long pDateTaken) {
        return DateFormat.format("yyyy-MM-dd kk.mm.ss", pDateTaken).toString();
    }

    public static boolean saveImageToGallery(ContentResolver pResolver, Bitmap pBmp) {
        long dateTaken = System.currentTimeMillis();
        String name = getPictureNameFromDate(dateTaken);
        return saveImageToGallery(pResolver, pBmp, name, name, dateTaken);
    }

    /**
     * Creates the media entry first, then writes the bitmap into it and records the file size. Any
     * exception, including the one thrown for a null entry URI, makes the result false.
     */
    public static boolean saveImageToGallery(ContentResolver pResolver, Bitmap pBmp,
            String pTitle, String pFileName, long pDateTaken) {
        boolean saved = false;
        try {
            Uri contentUri = ImageManager.addImage(pResolver,
                    pTitle,
                    pDateTaken,
                    null,
                    0,
                    ImageManager.CAMERA_IMAGE_BUCKET_NAME,
                    pFileName);
            if (contentUri == null) {
                throw new IllegalStateException();
            }
            
            Cancelable<?> addImageCancelable = ImageManager.storeImage(contentUri, pResolver, 0, pBmp, null);
            // Blocks until the store finishes, so the size read below is taken after the write.
            addImageCancelable.get();
            ImageManager.setImageSize(pResolver, contentUri, new File(ImageManager.CAMERA_IMAGE_BUCKET_NAME, pFileName).length());
            saved = true;
        } catch (Exception e) {
        }
        return saved;
    }
    
  /**
   * A class to represent size of a bitmap. Sizes are compared by their area.
   */
  public static class BitmapSize implements Comparable<BitmapSize> {
      public int width;
      public int height;

      /**
       * @param pWidth   the bitmap width
       * @param pHeight  the bitmap height
       */
      public BitmapSize(int pWidth, int pHeight) {
          width = pWidth;
          height = pHeight;
      }

      /**
       * @return a Rect with dimensions {@code 0, 0, width, height}
       */
      public Rect toRect() {
          return new Rect(0, 0, width, height);
      }

      /**
       * @return a RectF with dimensions {@code 0, 0, width, height}
       */
      public RectF toRectF() {
          return new RectF(0, 0, width, height);
      }

      /**
       * @return aspect ratio calculated as <code>width / height</code>.
       */
      public float getAspect() {
          // Float division, so a height of 0 gives infinity, or NaN when width is also 0.
          return (float) width / height;
      }

      public int getLargestDim() {
          return Math.max(width, height);
      }

      @Override
      public int compareTo(BitmapSize another) {
          // Area difference: 100x50 against 60x60 gives 5000 - 3600 = 1400. Equal areas, such as
          // 100x36 and 60x60, give 0, and a null argument gives -1.
          return another == null ? -1 : width * height - another.width * another.height;
      }

  }

}
