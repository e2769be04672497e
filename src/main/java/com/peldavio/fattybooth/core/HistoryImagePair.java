package com.peldavio.fattybooth.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.android.camera.Util;
import com.android.camera.gallery.IImage;
import com.android.camera.gallery.IImageList;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * Represents the "Before" and "After" (Fatty Bought) image pair for
 * History.
 */
public class HistoryImagePair implements Serializable {
	/**
	 * Type Before picture.
	 */
	public static final int TYPE_BEFORE = 1;
	/**
	 * Type After picture (fatty bought).
	 */
	public static final int TYPE_AFTER = 2;
	
	/**
	 * Class version to support Serialization 
	 */
	private static final long serialVersionUID = 4234280998189952113L;
	
	/**
	 * Reference to the Before image.
	 */
	transient HistoryImage mBefore;
	/**
	 * Reference to the After image.
	 */
	transient HistoryImage mAfter;
	/**
	 * Reference to the Fatty list this belongs to.
	 */
	HistoryImageList mList;
	
	/**
	 * These are names of files in the app's private storage, as used by openFileInput and
	 * deleteFile. They are not paths.
	 */
	String mBeforeFileName;
	String mAfterFileName;

	/**
	 * Both file names stay null here, so getFileName returns null.
	 */
	public HistoryImagePair() {
	}
	
	public HistoryImagePair(String pBeforeFileName, String pAfterFileName) {
		mBeforeFileName = pBeforeFileName;
		mAfterFileName = pAfterFileName;
	}
	
	/**
	 * @return the Fatty Image representing the "Before" picture.
	 */
	public HistoryImage getBefore() {
		// Created lazily because mBefore and mAfter are transient. After deserialization they are
		// null and get rebuilt here; later calls return the same instance.
		if (mBefore == null) {
			mBefore = new HistoryImage(this, TYPE_BEFORE);
		}

		return mBefore;
	}

	/**
	 * @return the Fatty Image representing the "After" picture.
	 */
	public HistoryImage getAfter() {
		if (mAfter == null) {
			mAfter = new HistoryImage(this, TYPE_AFTER);
		}

		return mAfter;
	}
	
	/**
	 * @param  pList the FattyHistoryImageList this belongs to.
	 */
	public void setList(HistoryImageList pList) {
		mList = pList;
	}

	/**
	 * @return the Fatty List this belongs to.
	 */
	HistoryImageList getList() {
		return mList;
	}

	/**
	 * Deletes this image pair.
	 * @return <code>true</code> if operation successful
	 */
	public boolean delete() {
		// Needs setList to have been called first. Both files are deleted even if deleting the
		// Before file fails.
		Context context = mList.getContext();
		return (context.deleteFile(mBeforeFileName) &
				context.deleteFile(mAfterFileName) );
	}
	
	/**
	 * Inner class: the file name and container come from the enclosing pair, not from mPair. Most
	 * IImage metadata calls return fixed null, 0 or false values.
	 */
	public class HistoryImage implements IImage {
		private static final int UNKNOWN = -1;
		private final HistoryImagePair mPair;
		private final int mType;
		private int mWidth;
		private int mHeight;

		public HistoryImage(HistoryImagePair pPair, int pType) {
			mPair = pPair;
			mType = pType;
			// UNKNOWN marks dimensions that have not been read yet. initDimensions fills them on
			// first use.
			mWidth = UNKNOWN;
			mHeight = UNKNOWN;
		}
		
		/**
		 * Returns the parent image pair.
		 * @return the parent image pair.
		 */
		public HistoryImagePair getParent() {
			return mPair;
		}
		
		/**
		 * This image's type, either {@link HistoryImagePair#TYPE_BEFORE} or
		 * {@link HistoryImagePair#TYPE_AFTER}
		 * @return of the above
		 */
		public int getType() {
			return mType;
		}
		
		/* (non-Javadoc)
		 * @see com.android.camera.gallery.IImage#fullSizeBitmap(int, int)
		 */
		@Override
		public Bitmap fullSizeBitmap(int minSideLength, int maxNumberOfPixels) {
			// The size hints are ignored, and the image is always decoded at full resolution.
			return loadBitmap(1);
		}

		/* (non-Javadoc)
		 * @see com.android.camera.gallery.IImage#fullSizeBitmap(int, int, boolean)
		 */
		@Override
		public Bitmap fullSizeBitmap(int minSideLength, int maxNumberOfPixels,
				boolean rotateAsNeeded) {
			return loadBitmap(1);
		}

		/* (non-Javadoc)
		 * @see com.android.camera.gallery.IImage#fullSizeBitmap(int, int, boolean, boolean)
		 */
		@Override
		public Bitmap fullSizeBitmap(int minSideLength, int maxNumberOfPixels,
				boolean rotateAsNeeded, boolean useNative) {
			return loadBitmap(1);
		}

		/* (non-Javadoc)
		 * @see com.android.camera.gallery.IImage#fullSizeImageData()
		 */
		@Override
		public InputStream fullSizeImageData() {
			return null;
		}

		/* (non-Javadoc)
		 * @see com.android.camera.gallery.IImage#fullSizeImageId()
		 */
		@Override
		public long fullSizeImageId() {
			return 0;
		}

		/* (non-Javadoc)
		 * @see com.android.camera.gallery.IImage#fullSizeImageUri()
		 */
		@Override
		public Uri fullSizeImageUri() {
			return null;
		}

		/* (non-Javadoc)
		 * @see com.android.camera.gallery.IImage#getContainer()
		 */
		@Override
		public IImageList getContainer() {
			return mList;
		}

		/* (non-Javadoc)
		 * @see com.android.camera.gallery.IImage#getDataPath()
		 */
		@Override
		public String getDataPath() {
			return null;
		}

		/* (non-Javadoc)
		 * @see com.android.camera.gallery.IImage#getDateTaken()
		 */
		@Override
		public long getDateTaken() {
			return 0;
		}

		/* (non-Javadoc)
		 * @see com.android.camera.gallery.IImage#getDegreesRotated()
		 */
		@Override
		public int getDegreesRotated() {
			return 0;
		}

		/* (non-Javadoc)
		 * @see com.android.camera.gallery.IImage#getDisplayName()
		 */
		@Override
		public String getDisplayName() {
			return null;
		}

		/* (non-Javadoc)
		 * @see com.android.camera.gallery.IImage#getMimeType()
		 */
		@Override
		public String getMimeType() {
			return null;
		}

		/* (non-Javadoc)
		 * @see com.android.camera.gallery.IImage#getTitle()
		 */
		@Override
		public String getTitle() {
			return null;
		}

		/* (non-Javadoc)
		 * @see com.android.camera.gallery.IImage#isDrm()
		 */
		@Override
		public boolean isDrm() {
			return false;
		}

		/* (non-Javadoc)
		 * @see com.android.camera.gallery.IImage#isReadonly()
		 */
		@Override
		public boolean isReadonly() {
			// Always reports read-only, and rotateImageBy likewise always refuses.
			return true;
		}

		/* (non-Javadoc)
		 * @see com.android.camera.gallery.IImage#miniThumbBitmap()
		 */
		@Override
		public Bitmap miniThumbBitmap() {
			// Thumbnails are decoded at the list's sample size. With a sample size of 4, a
			// 1024x768 file decodes to 256x192, which is 1/16 of the pixels.
			return loadBitmap(mList.getSampleSize());
		}

		/**
		 * Returns null if the file is missing or its data cannot be decoded.
		 */
		private Bitmap loadBitmap(int pSampleSize) {
			Bitmap bmp = null;
			Context context = mList.getContext();
			
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = pSampleSize;
			try {
				InputStream in = new BufferedInputStream(context.openFileInput(getFileName()));
				bmp = BitmapFactory.decodeStream(in, null, options);
				Util.closeSilently(in);
			} catch (FileNotFoundException e) {
				//eat it and return null
			}
			return bmp;
		}
		
		/**
		 * Writes the bitmap as a JPEG at quality 75 into the app's private file, replacing any
		 * existing file (MODE_PRIVATE). If the file cannot be opened, the error is logged and nothing
		 * is written.
		 */
		public void saveBitmap(Bitmap bmp) {
			Context context = mList.getContext();
			OutputStream outStream = null;
			try {
				outStream = context.openFileOutput(getFileName(), Context.MODE_PRIVATE);
				bmp.compress(Bitmap.CompressFormat.JPEG, 75, outStream);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} finally {
				Util.closeSilently(outStream);
			}
		}

		/* (non-Javadoc)
		 * @see com.android.camera.gallery.IImage#setTitle(java.lang.String)
		 */
		@Override
		public void setTitle(String name) {
		}

		/* (non-Javadoc)
		 * @see com.android.camera.gallery.IImage#thumbBitmap(boolean)
		 */
		@Override
		public Bitmap thumbBitmap(boolean rotateAsNeeded) {
			return null;
		}

		/* (non-Javadoc)
		 * @see com.android.camera.gallery.IImage#thumbUri()
		 */
		@Override
		public Uri thumbUri() {
			return null;
		}

		@Override
		public int getHeight() {
			if (mHeight == UNKNOWN) initDimensions();
			return mHeight;
		}

		@Override
		public int getWidth() {
			if (mWidth == UNKNOWN) initDimensions();
			return mWidth;
		}
		
		@Override
		public boolean rotateImageBy(int degrees) 
		{
			return false;
	   }

		private void initDimensions() {
			
			Context context = mList.getContext();
			
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Only the header is read, so no pixel memory is allocated. If the data cannot be
			// decoded, outWidth and outHeight come back as -1, which equals UNKNOWN, so the next
			// getWidth or getHeight call tries again.
			options.inJustDecodeBounds = true;
			try {
				InputStream in = new BufferedInputStream(context.openFileInput(getFileName()));
				BitmapFactory.decodeStream(in, null, options);
				Util.closeSilently(in);

				mWidth = options.outWidth;
				mHeight = options.outHeight;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				// A missing file caches 0x0, so it is never retried.
				mWidth = mHeight = 0;
			}
		}

		public String getFileName() {
			
			// Any type other than TYPE_BEFORE resolves to the After file name.
			return (mType == TYPE_BEFORE ? mBeforeFileName : mAfterFileName);
		}
	}

}
