/*
 * Shows the before picture under the left eye, right eye and mouth markers. PickSourceActivity
 * hands on the picture's path and, after face detection, the face rectangle, from which the
 * markers are placed. While the user touches the picture the top bar hides. Next ages the face
 * off the UI thread, keeps the before and after pair in the history and opens ShareActivity.
 */
package com.ps.agingbooth4;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;

import com.peldavio.entertain.utils.TopBottomBarController;
import com.peldavio.fattybooth.core.AgingEngine;
import com.peldavio.fattybooth.core.FattyUtils;
import com.peldavio.fattybooth.core.HistoryImageList;
import com.peldavio.fattybooth.core.HistoryImagePair;
import com.peldavio.fattybooth.math.Vector2;
import com.peldavio.fattybooth.view.PickFeatureView;

public class PickFeaturePointsActivity extends Activity {
	private static final int DLG_AGING = 1;

	PickFeatureView mFeatureView;
	TopBottomBarController mBarController;
	String mBitmapPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pick_feature);
		mBitmapPath = getIntent().getStringExtra("jdoe_key_bitmap");
		Bitmap before = BitmapFactory.decodeFile(mBitmapPath);
		mFeatureView = (PickFeatureView) findViewById(R.id.feature_picker);
		mFeatureView.setBackgroundImage(before);

		// Without a face rectangle the markers start on a face-sized rect in the picture's middle.
		float[] faceRect = getIntent().getFloatArrayExtra("jdoe_face_rect");
		Rect rect = new Rect();
		if (faceRect != null) {
			FattyUtils.floatArrToRect(faceRect).round(rect);
		} else {
			int w = before.getWidth();
			int h = before.getHeight();
			rect.set(w / 4, h / 4, w * 3 / 4, h * 3 / 4);
		}
		mFeatureView.positionFeatureSelectors(rect);

		mBarController = new TopBottomBarController(this);
		mBarController.setTopBar(findViewById(R.id.top_bar));
		mFeatureView.setOnTouchStateChangeListener(new PickFeatureView.OnTouchStateChangeListener() {
			@Override
			public void onTouchStateChange(int pState) {
				if (pState == STATE_TOUCHING) {
					mBarController.hide();
				} else {
					mBarController.show();
				}
			}
		});
		findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onNext();
			}
		});
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == DLG_AGING) {
			ProgressDialog dlg = new ProgressDialog(this);
			dlg.setIndeterminate(true);
			dlg.setTitle(R.string.aging_dlg_title);
			dlg.setMessage(getString(R.string.aging_dlg_msg));
			dlg.setCancelable(false);
			return dlg;
		}
		return super.onCreateDialog(id);
	}

	void onNext() {
		showDialog(DLG_AGING);
		final Vector2[] landmarks = { toVector(mFeatureView.getPtLEye()), toVector(mFeatureView.getPtREye()),
				toVector(mFeatureView.getPtMouth()) };
		new Thread() {
			@Override
			public void run() {
				// The engine recycles the bitmap it is given, so it gets a copy and the history keeps
				// the decoded one.
				Bitmap before = BitmapFactory.decodeFile(mBitmapPath);
				Bitmap after = new AgingEngine().transformFormBitmap(PickFeaturePointsActivity.this,
						before.copy(before.getConfig(), true), landmarks);
				HistoryImageList history = HistoryImageList.getFromActivity(PickFeaturePointsActivity.this);
				final HistoryImagePair pair = history.insert(before, after);
				history.saveToActivity(PickFeaturePointsActivity.this);
				before.recycle();
				after.recycle();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dismissDialog(DLG_AGING);
						Intent intent = new Intent(PickFeaturePointsActivity.this, ShareActivity.class);
						intent.putExtra(ShareActivity.KEY_BEFORE, pair.getBefore().getFileName());
						intent.putExtra(ShareActivity.KEY_AFTER, pair.getAfter().getFileName());
						startActivity(intent);
						finish();
					}
				});
			}
		}.start();
	}

	static Vector2 toVector(PointF pPoint) {
		return new Vector2(pPoint.x, pPoint.y);
	}
}
