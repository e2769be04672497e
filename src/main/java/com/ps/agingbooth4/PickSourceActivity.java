/*
 * Lets the user take or pick a photo, then turns it into a screen-sized "before" image and hands
 * it to PickFeaturePointsActivity. The camera and gallery buttons go through
 * mImageAcquisitionBuiltin. Each acquired image arrives in onImageAcquired, which records its path
 * and size in shared fields. A crop result goes straight on; any other asks the user to
 * choose between manual cropping, done by mImageAcquisition, and face detection. FaceDetector
 * reports back through mHandler, and on success cropForFeatureSelection scales and crops around
 * the detected face. Every path ends in proceedToFeatureSelection, which saves a PNG, starts the
 * next activity and finishes this one.
 */
package com.ps.agingbooth4;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.peldavio.entertain.utils.ImageAcquisisionBuiltIn;
import com.peldavio.entertain.utils.ImageAcquisition;
import com.peldavio.entertain.utils.ImageUtil;
import com.peldavio.fattybooth.core.FaceDetector;
import com.peldavio.fattybooth.core.FattyUtils;

import java.io.File;

public class PickSourceActivity extends Activity implements ImageAcquisition.IOnImageAcquiredListener {
	private static final String LOG_TAG = PickSourceActivity.class.getSimpleName();
	/**
	 * Target width, in pixels of the scaled image, for the detected face rectangle;
	 * cropForFeatureSelection derives its scale factor from it.
	 */
	public static final int IDEAL_RECT_WIDTH = 200;
	private static final String BEFORE_FILE_NAME = "before.png";
	ImageAcquisisionBuiltIn mImageAcquisitionBuiltin;
	ImageAcquisition mImageAcquisition = new ImageAcquisition();
	/**
	 * Screen size, set in onCreate; both manual cropping and face cropping produce an image of
	 * exactly this size.
	 */
	ImageUtil.BitmapSize mFrameSize;
	/**
	 * Pixel size of the last acquired file, read from the file itself; cropForFeatureSelection
	 * needs it to convert between source and scaled coordinates.
	 */
	ImageUtil.BitmapSize mWorkingImageSize;
	String mLastAcquiredImagePath;

	private static final int DLG_FACE_DETECT_FAILED = 2;
	private static final int DLG_FACE_DETECT_OR_MANUAL_CROP = 1;
	/**
	 * The CHOICE_ values are indexes of items in dgl_face_detect_or_crop_choices, so their order
	 * must match that array.
	 */
	private static final int CHOICE_FACE_CROP = 1;
	private static final int CHOICE_MANUAL_CROP = 0;
	private static final int DLG_DETECTING_FACE = 3;

	/**
	 * Created on the main thread, so handleMessage runs on the UI thread and may touch dialogs.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case FaceDetector.MSG_COMPLETED:
				// Face detection finished
				dismissDialog(DLG_DETECTING_FACE);
				cropForFeatureSelection();
				break;
			case FaceDetector.MSG_FAILED:
				// Face detection failed
				dismissDialog(DLG_DETECTING_FACE);
				showDialog(DLG_FACE_DETECT_FAILED);
				break;
			}
		}
	};

	/**
	 * Must be declared after mHandler: fields initialise in textual order, so an earlier
	 * declaration would hand the detector a null handler.
	 */
	private FaceDetector mFaceDetector = new FaceDetector(mHandler);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mImageAcquisitionBuiltin = new ImageAcquisisionBuiltIn(this);
		mImageAcquisitionBuiltin.setImageAcquireListener(this);
		mImageAcquisition.setActivity(this);
		mImageAcquisition.setImageAcquireListener(this);
		setContentView(R.layout.pick_source_activity);
		initButtons();
		// Must be set before any crop runs, because both dialog handlers and
		// cropForFeatureSelection read it.
		mFrameSize = ImageUtil.getScreenSize(this);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DLG_FACE_DETECT_OR_MANUAL_CROP:
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.use_face_detection_qn)
					.setItems(R.array.dgl_face_detect_or_crop_choices,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									switch (which) {
									// Manual crop: aspect and output are both set to the screen
									// size, so the cropped result already fills the frame.
									case CHOICE_MANUAL_CROP:
										mImageAcquisition.setCropAspect(
												mFrameSize.width,
												mFrameSize.height);
										mImageAcquisition.setCropOutput(
												mFrameSize.width,
												mFrameSize.height);
										mImageAcquisition
												.getCroppedImage(new File(
														mLastAcquiredImagePath));
										break;
									// The progress dialog stays up until mHandler dismisses it on
									// either outcome.
									case CHOICE_FACE_CROP:
										showDialog(DLG_DETECTING_FACE);
										mFaceDetector.startFaceDetection(mLastAcquiredImagePath);
										break;
									}
									dialog.dismiss();
								}
							}).setCancelable(false).create();
			break;
		case DLG_FACE_DETECT_FAILED:
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.face_detect_dlg_failed_title)
					.setMessage(R.string.face_detect_dlg_failed_msg)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// After a failed detection, OK falls back to the same manual
									// crop as CHOICE_MANUAL_CROP.
									mImageAcquisition.setCropAspect(
											mFrameSize.width,
											mFrameSize.height);
									mImageAcquisition.setCropOutput(
											mFrameSize.width,
											mFrameSize.height);
									mImageAcquisition.getCroppedImage(new File(
											mLastAcquiredImagePath));
									dialog.dismiss();
								}
							})
					.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).create();
			break;
		case DLG_DETECTING_FACE:
			dialog = new FaceDetectDialog(this);
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public void onImageAcquired(String pImagePath, int pRequestCode) {
		mLastAcquiredImagePath = pImagePath;
		mWorkingImageSize = ImageUtil.getBitmapSize(pImagePath);
		// Only a crop result skips the crop choice: the file is decoded at full size and sent on
		// without a face rectangle.
		if (pRequestCode == ImageAcquisition.REQ_CROP_IMAGE) {
			Bitmap bmp = BitmapFactory.decodeFile(pImagePath);
			proceedToFeatureSelection(bmp, null);
		} else {
			showDialog(DLG_FACE_DETECT_OR_MANUAL_CROP);
		}
	}

	@Override
	public void onImageAcquireFailed(int pRequestCode) {

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The && short-circuits: the builtin acquirer sees the result only if mImageAcquisition
		// did not consume it, and the superclass sees it only if neither did.
		if (!mImageAcquisition.onActivityResult(requestCode, resultCode, data)
				&& !mImageAcquisitionBuiltin.onActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	protected void initButtons() {
		findViewById(R.id.btn_camera)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mImageAcquisitionBuiltin.getPictureCamera();
					}
				});

		findViewById(R.id.btn_gallery)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mImageAcquisitionBuiltin.getPictureGallery();
					}
				});
	}

	protected Bitmap processCrop(String pImagePath) {
		return null;
	}

	/**
	 * Runs only after successful detection, so mLastAcquiredImagePath, mWorkingImageSize and the
	 * detector's rectangle are all set. Detector coordinates are divided by detectionRatio to
	 * reach source pixels. Example: a 100 px wide rectangle with ratio 0.25 is 400 source pixels,
	 * so rectangleRatio = 200 / 400 = 0.5.
	 */
	protected void cropForFeatureSelection() {
		Rect detectionRect = mFaceDetector.getSingleRect();
		float detectionRatio = mFaceDetector.getRatioForDetection();
		float rectangleRatio = IDEAL_RECT_WIDTH
				/ (detectionRect.width() / detectionRatio);
		Log.i(LOG_TAG,
				"rectangle width relative to image is w: "
						+ detectionRect.width() / detectionRatio
						+ " picked ratio is " + rectangleRatio);
		// Fall back to fitting the frame if the scaled image wouldn't fill it
		if (mWorkingImageSize.width * rectangleRatio < mFrameSize.width
				|| mWorkingImageSize.height * rectangleRatio < mFrameSize.height) {
			rectangleRatio = -1;
		}
		if (rectangleRatio == -1) {
			float ratioX = ((float) mFrameSize.width) / mWorkingImageSize.width;
			float ratioY = ((float) mFrameSize.height) / mWorkingImageSize.height;
			rectangleRatio = Math.max(ratioX, ratioY);
			Log.i(LOG_TAG, "source width: " + mWorkingImageSize.width + " height: "
					+ mWorkingImageSize.height + " final ratio is: "
					+ rectangleRatio);
		}

		int scaledWidth = (int) ((mWorkingImageSize.width * rectangleRatio) + 0.5f);
		int scaledHeight = (int) ((mWorkingImageSize.height * rectangleRatio) + 0.5f);
		Log.i(LOG_TAG, "scaled width: " + scaledWidth + " height: "
				+ scaledHeight);
		// Apply transformation.
		int centerX = (int) ((detectionRect.centerX() / detectionRatio * rectangleRatio) + 0.5f);
		int centerY = (int) ((detectionRect.centerY() / detectionRatio * rectangleRatio) + 0.5f);
		Log.i(LOG_TAG, "detection rect center x: " + centerX + " y: " + centerY);

		int top = centerY - mFrameSize.height / 2;
		int left = centerX - mFrameSize.width / 2;
		// Clamps the window so the frame-sized crop stays inside the scaled image, shifting it
		// off-centre near the edges.
		if (top < 0) {
			top = 0;
		} else if (top + mFrameSize.height > scaledHeight) {
			top = scaledHeight - mFrameSize.height;
		}
		if (left < 0) {
			left = 0;
		} else if (left + mFrameSize.width > scaledWidth) {
			left = scaledWidth - mFrameSize.width;
		}
		Log.i(LOG_TAG, "sample top: " + top + " left: " + left);

		float ratioInv = 1 / rectangleRatio;
		// Example: ratioInv = 1.5 floors to 1. A sample size near 1/ratio decodes no larger than
		// needed before the matrix scales the rest.
		int requestSampleSize = (int) Math.floor(ratioInv);
		requestSampleSize = ImageUtil.nextPowerOfTwo(requestSampleSize);
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inPurgeable = false;
		opts.inSampleSize = requestSampleSize;
		Bitmap sampled;
		// Try sampling, if sampling failed, try sample at larger size
		while (true) {
			try {
				sampled = BitmapFactory.decodeFile(mLastAcquiredImagePath, opts);
				break;
			} catch (OutOfMemoryError e) {
				// On OutOfMemoryError the sample size doubles, halving each side, and the decode
				// is retried.
				opts.inSampleSize *= 2;
				Runtime.getRuntime().gc();
			}
		}

		// Taken from the decoded width, because the decoder and the retries can change the sample
		// size. Example: a 1600 px source decoded at 800 px gives 2, so finalRatio = 0.667 × 2 ≈
		// 1.33.
		int actualSampleSize = (int) (mWorkingImageSize.width / (float) sampled.getWidth());
		float finalRatio = rectangleRatio * actualSampleSize;
		Bitmap finalBitmap = Bitmap.createBitmap(mFrameSize.width,
				mFrameSize.height, Bitmap.Config.ARGB_8888);
		Log.i(LOG_TAG, "sample size is: " + requestSampleSize + " final ratio: "
				+ finalRatio + " sampled width: " + sampled.getWidth() + " height: " + sampled.getHeight());
		Matrix mat = new Matrix();
		// Scale first, then translate by the clamped window, so the chosen crop region lands at
		// the frame origin and the rest falls outside the bitmap.
		mat.setScale(finalRatio, finalRatio);
		mat.postTranslate(-left, -top);
		Canvas canv = new Canvas(finalBitmap);
		canv.drawBitmap(sampled, mat, ImageUtil.FILTERING_PAINT);
		sampled.recycle();
		// The face rect is handed on in the before image's pixels: detector pixels back to source
		// pixels, then scaled and shifted by the same window as the crop.
		float toBefore = rectangleRatio / detectionRatio;
		proceedToFeatureSelection(finalBitmap, new Rect((int) (detectionRect.left * toBefore) - left,
				(int) (detectionRect.top * toBefore) - top, (int) (detectionRect.right * toBefore) - left,
				(int) (detectionRect.bottom * toBefore) - top));
	}

	/**
	 * Recycles pBmp, so callers must not use the bitmap afterwards. If the file cannot be opened,
	 * the stack trace is printed and the path is still passed on.
	 */
	protected void proceedToFeatureSelection(Bitmap pBmp, Rect pFaceRect) {
		File file = ImageUtil.prepareTempFile(this, BEFORE_FILE_NAME);
		ImageUtil.saveToExternal(pBmp, file.getAbsolutePath(), Bitmap.CompressFormat.PNG);
		pBmp.recycle();
		proceedToFeatureSelection(file.getAbsolutePath(), pFaceRect);
	}

	protected void proceedToFeatureSelection(String pBmpPath, Rect pFaceRect) {
		Intent intent = new Intent(this, PickFeaturePointsActivity.class);
		intent.putExtra("jdoe_key_bitmap", pBmpPath);
		// The face rectangle is sent only from the face-detection path; manual crops pass null
		// and the extra is left out.
		if (pFaceRect != null) {
			intent.putExtra("jdoe_face_rect", FattyUtils.rectToFloatArr(new RectF(
					pFaceRect)));
		}
		startActivity(intent);
		// Finishing removes this activity, so going back from the next screen does not return
		// here.
		finish();
	}
	
	/**
	 * Non-cancelable progress dialog shown while detection runs; mHandler dismisses it.
	 */
	static class FaceDetectDialog extends Dialog {
		public FaceDetectDialog(Context context) {
			super(context);
		}
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.detection_dlg);
			setTitle("Face Detection");
			setCancelable(false);
		}
	}
}
