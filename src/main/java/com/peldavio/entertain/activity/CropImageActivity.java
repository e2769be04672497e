package com.peldavio.entertain.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ZoomControls;

import com.peldavio.entertain.gui.imagecropper.ImageCropper;
import com.peldavio.entertain.gui.imagecropper.ImageCropperComponent;
import com.peldavio.entertain.gui.imagecropper.ImageCropperMultiTouch;
import com.peldavio.entertain.gui.imagecropper.ImageCropperSingleTouch;
import com.peldavio.entertain.utils.ImageUtil;
import com.peldavio.entertain.utils.SystemInfo;
import com.ps.agingbooth4.R;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Crops the picture named by the intent's data (a file URI) in the project's cropper. The crop area
 * keeps the aspect of the "aspectX" and "aspectY" extras; the user drags and zooms the picture
 * under it. Done writes the part under the crop area, scaled to "outputX" x "outputY" when they
 * are given, as a JPEG to the MediaStore.EXTRA_OUTPUT file and returns RESULT_OK.
 */
public class CropImageActivity extends Activity {
	/**
	 * Space kept around the crop area, in pixels.
	 */
	private static final int CROP_MARGIN = 10;
	private static final float ZOOM_STEP = 1.25f;

	ImageCropper mCropper;
	RectF mCropRect = new RectF();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cropimage);
		ImageCropperComponent component = (ImageCropperComponent) findViewById(R.id.image);
		mCropper = SystemInfo.isMultiTouchSupported(this) ? new ImageCropperMultiTouch(this)
				: new ImageCropperSingleTouch(this);
		component.addView(mCropper);
		// The single-touch cropper zooms only through its zoom buttons.
		if (mCropper instanceof ImageCropperSingleTouch) {
			final ImageCropperSingleTouch cropper = (ImageCropperSingleTouch) mCropper;
			ZoomControls zoom = new ZoomControls(this);
			zoom.setOnZoomInClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					cropper.setZoom(cropper.getZoom() * ZOOM_STEP);
				}
			});
			zoom.setOnZoomOutClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					cropper.setZoom(cropper.getZoom() / ZOOM_STEP);
				}
			});
			component.addView(zoom, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
		}

		// Decoded near the screen's size: a power-of-two sample, as for camera pictures.
		String path = getIntent().getData().getPath();
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inSampleSize = ImageUtil.nextPowerOfTwo(ImageUtil.getBitmapSize(path).getLargestDim()
				/ ImageUtil.getScreenSize(this).getLargestDim());
		mCropper.setBitmap(BitmapFactory.decodeFile(path, opts));

		mCropper.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
					int oldRight, int oldBottom) {
				placeCropArea(right - left, bottom - top);
			}
		});
		findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSave();
			}
		});
		findViewById(R.id.discard).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	/**
	 * The largest area of the asked aspect, or of the view's when none is asked, that fits the
	 * view within the margin, centered.
	 */
	void placeCropArea(int pWidth, int pHeight) {
		float width = pWidth - 2 * CROP_MARGIN;
		float height = pHeight - 2 * CROP_MARGIN;
		int aspectX = getIntent().getIntExtra("aspectX", 0);
		int aspectY = getIntent().getIntExtra("aspectY", 0);
		if (aspectX > 0 && aspectY > 0) {
			float scale = Math.min(width / aspectX, height / aspectY);
			width = aspectX * scale;
			height = aspectY * scale;
		}
		mCropRect.set((pWidth - width) / 2, (pHeight - height) / 2, (pWidth + width) / 2, (pHeight + height) / 2);
		mCropper.setCropBounds(mCropRect);
		mCropper.setCenterCrop(width, height);
	}

	void onSave() {
		Bitmap view = mCropper.createBitmapRegion();
		Bitmap crop = Bitmap.createBitmap(view, Math.round(mCropRect.left), Math.round(mCropRect.top),
				Math.round(mCropRect.width()), Math.round(mCropRect.height()));
		int outputX = getIntent().getIntExtra("outputX", 0);
		int outputY = getIntent().getIntExtra("outputY", 0);
		if (outputX > 0 && outputY > 0) {
			crop = Bitmap.createScaledBitmap(crop, outputX, outputY, true);
		}
		Uri output = getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try {
			FileOutputStream out = new FileOutputStream(output.getPath());
			crop.compress(Bitmap.CompressFormat.JPEG, 95, out);
			out.close();
			setResult(RESULT_OK);
		} catch (IOException e) {
			e.printStackTrace();
			setResult(RESULT_CANCELED);
		}
		ImageUtil.dispose(view);
		ImageUtil.dispose(crop);
		finish();
	}
}
