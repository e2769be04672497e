/*
 * Finds a single face in an image file on a background thread and reports the outcome through the
 * Handler given at construction. startFaceDetection stores the path and starts a thread running
 * mFaceDetectionRunnable. The runnable decodes a downscaled copy, runs the OpenCV cascade on it
 * and sends MSG_COMPLETED or MSG_FAILED, exactly one per return path. After MSG_COMPLETED,
 * getSingleRect holds the rectangle found in the downscaled bitmap and getRatioForDetection the
 * scale between that bitmap and the file.
 */
package com.peldavio.fattybooth.core;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.util.Log;

import com.peldavio.entertain.utils.ImageUtil;

import org.siprop.opencv.OpenCV;

public class FaceDetector
{

	// ===========================================================
	// Public Constants
	// ===========================================================

	public static final int LARGEST_DETECTOR_DIM = 400;
	public static final int MSG_COMPLETED = 1;
	public static final int MSG_FAILED = 2;

	// ===========================================================
	// Constants
	// ===========================================================

	private static final String CASCADE_PATH = "/data/data/com.peldavio.fattybooth/lib/libhaar.so";
	private static final String LOG_TAG = FaceDetector.class.getSimpleName();

	// ===========================================================
	// Fields
	// ===========================================================

	private final OpenCV mOpenCV;
	private final Handler mHandler;

	private Rect mDetectedRect;
	private String mWorkingImagePath;
	private Thread mDetectionThread;
	private float mRatioForDetection;

	// ===========================================================
	// Constructors
	// ===========================================================

	public FaceDetector(final Handler pHandler)
	{
		mHandler = pHandler;
		mOpenCV = new OpenCV();
	}

	// ===========================================================
	// Methods
	// ===========================================================

	public void startFaceDetection(final String pImagePath)
	{
		// Runs share these fields and mOpenCV, so a new call should wait for the previous run's
		// message.
		mWorkingImagePath = pImagePath;
		mDetectionThread = new Thread(mFaceDetectionRunnable);
		mDetectionThread.start();
	}

	public float getRatioForDetection()
	{
		return mRatioForDetection;
	}

	public Rect getSingleRect()
	{
		return mDetectedRect;
	}

	protected void onDetectionFailed()
	{
		// Releases the OpenCV image and detector before the failure message is sent.
		onDestroy();
		mHandler.sendEmptyMessage(MSG_FAILED);
	}

	public void onDestroy()
	{
		mOpenCV.releaseSourceImage();
		mOpenCV.releaseFaceDetection();
	}

	// ===========================================================
	// Inner and Anonymous Classes
	// ===========================================================

	private Runnable mFaceDetectionRunnable = new Runnable()
	{@Override public void run()
	{
		final ImageUtil.BitmapSize imgSize = ImageUtil.getBitmapSize(mWorkingImagePath);
		// Scales the largest side to 400 pixels; for example a 2000x1500 image gives 0.2 and a
		// 400x300 bitmap.
		final float detectionRatio = LARGEST_DETECTOR_DIM / (float)imgSize.getLargestDim();
		final Bitmap detectionBmp = ImageUtil.getBitmapScaled(mWorkingImagePath, detectionRatio, Bitmap.Config.RGB_565);
		
		if (detectionBmp == null)
		{
			Log.w(LOG_TAG, "detectionBmp generation failed");
			onDetectionFailed();
			return;
		}
		
		// Taken from the width actually decoded rather than the requested ratio; in the example
		// above 400/2000 = 0.2. It is set before detection, so it holds a value even when
		// detection later fails.
		mRatioForDetection = (float)detectionBmp.getWidth() / imgSize.width;
		
		if (!mOpenCV.initFaceDetection(CASCADE_PATH))
		{
			Log.w(LOG_TAG, "mOpenCV.initFaceDetection failed");
			onDetectionFailed();
			return;
		}
		
		if (!mOpenCV.setSourceImage(detectionBmp))
		{
			Log.w(LOG_TAG, "mOpenCV.setSourceImage failed");
			onDetectionFailed();
			return;
		}
		
		final Rect detectionRect = mOpenCV.findSingleFace();
		// Native resources are released right after the search, before the result is checked.
		onDestroy();
		
		if (detectionRect == null)
		{
			onDetectionFailed();
			return;
		}
		
		// Written on the worker thread before MSG_COMPLETED is sent, so readers should wait for
		// that message.
		mDetectedRect = detectionRect;
		
		mHandler.sendEmptyMessage(MSG_COMPLETED);
		
	}};
}
