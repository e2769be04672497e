/*
 * Gets an image path from the system camera or gallery apps through startActivityForResult and
 * hands it to a listener. The host activity must forward its results to onActivityResult, which
 * resolves a file path for the matching request code. Gallery content is copied into the app's
 * "camera_file" temp file. Camera images are read from the returned URI or the remembered output
 * path. When EXIF support loaded, they are rotated upright and rewritten in place before the
 * listener is called.
 */
package com.peldavio.entertain.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.android.camera.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.net.URI;
import java.net.URISyntaxException;

public class ImageAcquisisionBuiltIn {
	public static final int REQ_GET_GALLERY = 101;
	public static final int REQ_GET_CAMERA = 202;

	/**
	 * Set only when ExifWrapper loads; any Throwable while loading it leaves this false, and
	 * camera images are then not rotated.
	 */
	static boolean HAS_EXIF = false;
	static {
		try {
			ExifWrapper.checkAvailable();
			HAS_EXIF = true;
		} catch (Throwable ex) { /* no exif lib, don't rotate */
		}
	}

	Activity mActivity;
	ImageAcquisition.IOnImageAcquiredListener mListener;
	/**
	 * Output file given to the camera, used when the result carries no data URI.
	 */
	String mLastStoragePath;

	public ImageAcquisisionBuiltIn(Activity pActivity) {
		mActivity = pActivity;
	}

	public void setImageAcquireListener(
			ImageAcquisition.IOnImageAcquiredListener pListener) {
		mListener = pListener;
	}

	public void getPictureCamera() {
		Intent camIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		File tempFile = ImageUtil.prepareTempFile(mActivity, "camera_file");
		mLastStoragePath = tempFile.getAbsolutePath();
		camIntent.putExtra(MediaStore.EXTRA_OUTPUT, 
				Uri.fromFile(tempFile));
		mActivity.startActivityForResult(camIntent,
				REQ_GET_CAMERA);
	}

	public void getPictureGallery() {
		Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
		galleryIntent.setType("image/*");
		mActivity.startActivityForResult(galleryIntent,
				REQ_GET_GALLERY);
	}

	public boolean onActivityResult(int pRequestCode, int pResultCode,
			Intent pData) {
		// Cancelled or failed results notify nothing.
		if (pResultCode != Activity.RESULT_OK) {
			return false;
		}
		String imagePath = null;
		Uri uri = null;
		switch (pRequestCode) {
		case REQ_GET_GALLERY: {
			imagePath = convertContentUriToFile(pData.getData());
			break;
		}
		case REQ_GET_CAMERA: {
			try {
				// A null pData throws here, and that is treated the same as a missing URI.
				uri = pData.getData();
			} catch (NullPointerException ex) {
				uri = null;// camera overrides, pData is null
			}
			if (uri == null) {
				imagePath = mLastStoragePath;
			} else {
				// Content URIs are copied into the temp file; other URIs are turned into a file
				// path directly.
				if (isContentUri(uri)) {
					imagePath = convertContentUriToFile(uri);
				} else {
					imagePath = uriToFilePath(uri);
				}
			}
			imagePath = postProcessCameraImage(imagePath);
			break;
		}
		}
		// A null path, from a failed copy or an unknown request code, calls no listener.
		if (imagePath != null) {
			if (mListener != null) {
				mListener.onImageAcquired(imagePath,
						pRequestCode);
			}
		}
		// The result is false on every path, handled or not.
		return false;
	}

	private String convertContentUriToFile(Uri pUri) {
		// Uses the same "camera_file" name as camera capture, so each copy overwrites the previous
		// one. Returns null when the URI cannot be opened or read to its end.
		File tempFile = ImageUtil.prepareTempFile(mActivity, "camera_file");
		String tempPath = tempFile.getAbsolutePath();
		try {
			if (!Utilities.copyFile(
					mActivity.getContentResolver().openInputStream(pUri),
					new FileOutputStream(tempFile))) {
				tempPath = null;
			}
		} catch (FileNotFoundException e) {
			tempPath = null;
		}
		return tempPath;
	}

	private boolean isContentUri(Uri pUri) {
		return pUri.toString().startsWith("content");
	}

	private String uriToFilePath(Uri pUri) {
		File f = null;
		try {
			// Goes through java.net.URI so a file: URI becomes a File; a syntax error is printed
			// and the method returns null.
			f = new File(new URI(pUri.toString()));
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		if (f != null) {
			return f.getAbsolutePath();
		}
		return null;
	}

	private String postProcessCameraImage(String pImagePath) {
		if (HAS_EXIF) {
			ExifWrapper wrapper = new ExifWrapper(pImagePath);
			if (wrapper.getAngle() != 0) {
				ImageUtil.BitmapSize screenSize = ImageUtil
						.getDisplaySize(mActivity);
				ImageUtil.BitmapSize bmpSize = ImageUtil
						.getBitmapSize(pImagePath);
				// Integer division, then rounding up to a power of two: a 4000-pixel image on a
				// 1920-pixel screen gives 2, then 2; an image no larger than the screen gives 0,
				// then 1.
				int sampleSize = ImageUtil
						.nextPowerOfTwo(bmpSize.getLargestDim()
								/ screenSize.getLargestDim());
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inPreferredConfig = Bitmap.Config.RGB_565;
				opts.inSampleSize = sampleSize;
				opts.inPurgeable = true;
				opts.inDither = false;
				// Any failure, including running out of memory while decoding, leaves the file
				// unrotated, and its path is still returned.
				try {
					Bitmap decoded = BitmapFactory.decodeFile(pImagePath,
							opts);
					Bitmap rotated = Util.rotate(decoded,
							wrapper.getAngle());
					if (rotated != null) {
						ImageUtil.saveToExternal(rotated, pImagePath, Bitmap.CompressFormat.PNG);
					}
				} catch (Throwable oom) {
				}
			}
		}
		return pImagePath;
	}

}
