/*
 * Shows the "after" image and lets the user shake the phone to switch between it and the "before"
 * image. Both are files in the app's private storage named by intent extras. Until the first
 * shake, a handler shows a "shake" prompt at growing intervals, and an accelerometer listener is
 * registered between onStart and onStop. The Facebook, Twitter, send and save-to-gallery actions
 * all re-encode the after image to a temporary JPEG through getSharePath and pass on that path.
 */
package com.ps.agingbooth4;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.CycleInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.camera.Util;
import com.peldavio.entertain.utils.ImageUtil;
import com.peldavio.entertain.utils.TopBottomBarController;
import com.peldavio.fattybooth.core.HistoryImagePair;
import com.peldavio.sharekit.activity.ShareFacebookActivity;
import com.peldavio.sharekit.activity.ShareTwitPicActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;

public class ShareActivity extends Activity {

	/**
	 * KEY_BEFORE and KEY_AFTER hold names passed to openFileInput, so they name app-private files,
	 * not full paths. KEY_VIEW is TYPE_BEFORE for "before" and any other value for "after".
	 */
	public static final String KEY_AFTER = "jdoe_key_after";
	public static final String KEY_BEFORE = "jdoe_key_before";
	public static final String KEY_VIEW = "jdoe_key_initial";

	public static final int REQ_POST_FACEBOOK = 1;
	public static final int REQ_POST_TWITTER = 2;
	private static final int REQ_SHARE_FB = 1;
	private static final int REQ_SHARE_TWITTER = 2;
	/**
	 * The prompt delay starts at PROMPT_SHAKE_DELAY ms, grows by 1.5 after each prompt, and is
	 * capped at this value.
	 */
	public static final int MAX_PROMPT_SHAKE_DELAY = 30000;
	public static final int PROMPT_SHAKE_DELAY = 5000;
	public static final String EMAIL_TEMP_IMAGE = "agingbooth_email.jpg";
	public static final String LOG_TAG = ShareActivity.class.getSimpleName();

	Animation mShakeAnimation;

	TopBottomBarController mBarController;
	View mTopBar;
	View mBottomBar;
	ImageView mImageView;
	TextView mShakePrompt;

	/**
	 * Delay for the next prompt; the sequence runs 5000, 7500, 11250, 16875, 25312, then 30000 ms
	 * from then on.
	 */
	long mCurrentShakePromptDelay;
	Handler mShakePromptHandler;
	Runnable mShakePromptTask;

	ShakeListener mShakeListener;
	Sensor mAccelerometer;
	String mBmpBeforePath = null;
	String mBmpAfterPath = null;
	Bitmap mCurrentBitmap;
	/**
	 * Once true, onStart no longer restarts the prompt timer.
	 */
	boolean mHasShook;

	/**
	 * TYPE_BEFORE while the "before" image is displayed; onShake toggles between TYPE_BEFORE and
	 * TYPE_AFTER.
	 */
	int mCurrentShowing;

	public class PromptShakeTask implements Runnable {

		@Override
		public void run() {
			onPromptShake();
		}
	}

	public class ShakeListener implements SensorEventListener {
		/**
		 * Starts at 0, so the first reading always passes the one-second gap check.
		 */
		long mLastShake = 0;

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			// ignored
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			float x = event.values[0];
			float y = event.values[1];
			float z = event.values[2];
			long curTime = System.currentTimeMillis();
			if ((curTime - mLastShake) > 1000) {
				// The magnitude includes gravity, which is about 9.81 at rest, so only readings
				// above about 16.7 m/s² count. After a shake, further shakes are ignored for 1000
				// ms.
				if (Math.sqrt(x * x + y * y + z * z) > SensorManager.GRAVITY_EARTH * 1.7f) {
					onShake(); // Shaked!
					mLastShake = System.currentTimeMillis();
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mCurrentShakePromptDelay = PROMPT_SHAKE_DELAY;
		mShakePromptHandler = new Handler();
		mShakePromptTask = new PromptShakeTask();
		mShakeListener = new ShakeListener();
		mHasShook = false;
		setContentView(R.layout.share_activity);
		loadAnimations();
		setupViews();
		initializeImages();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The prompt restarts only before the first shake; onStop always unregisters and stops
		// the prompt, so nothing keeps running while the activity is stopped.
		if (mHasShook == false) {
			startPromptShakeTimer();
		}
		SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		mAccelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		sensorManager.registerListener(mShakeListener, mAccelerometer, SensorManager.SENSOR_DELAY_GAME);
	}

	@Override
	protected void onStop() {
		super.onStop();
		stopPromptShake();
		SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		sensorManager.unregisterListener(mShakeListener);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQ_POST_FACEBOOK:
			if (resultCode == RESULT_OK) {
				showShortToast(R.string.fb_share_success);
			} else {
				showShortToast(R.string.fb_share_failed);
			}
			break;
		case REQ_POST_TWITTER:
			if (resultCode == RESULT_OK) {
				showShortToast(R.string.twitter_share_success);
			} else {
				showShortToast(R.string.twitter_share_failed);
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	protected void showShortToast(final int msgId) {
		// Posts to the UI thread, so the toast can be requested from any thread.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(ShareActivity.this, msgId, Toast.LENGTH_SHORT).show();
			}
		});
	}

	void loadAnimations() {
		mShakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);
		// The interpolator repeats the shake animation 250 times within its duration.
		CycleInterpolator interpolator = new CycleInterpolator(250f);
		mShakeAnimation.setInterpolator(interpolator);
		mShakeAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The prompt is visible only while the animation plays.
				mShakePrompt.setVisibility(View.INVISIBLE);
			}
		});
	}

	protected void shareFb() {
		Intent intent = new Intent(this, ShareFacebookActivity.class);
		intent.putExtra(ShareFacebookActivity.KEY_FB_APP_ID, getString(R.string.fb_app_id));
		intent.putExtra(ShareFacebookActivity.KEY_IMAGE_PATH, getSharePath());
		startActivityForResult(intent, REQ_POST_FACEBOOK);
	}

	protected void shareTwitter() {
		Intent intent = new Intent(this, ShareTwitPicActivity.class);
		intent.putExtra(ShareTwitPicActivity.KEY_IMAGE_PATH, getSharePath());
		startActivityForResult(intent, REQ_POST_TWITTER);
	}

	protected void share() {
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("image/jpeg");
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, "AgingBooth Picture");
		sendIntent
				.putExtra(
						Intent.EXTRA_TEXT,
						"Take a look at this picture I created with AgingBooth on my Android phone! \n\n"
								+ "You can purchase it from http://market.android.com/search?q=pname:com.ps.agingbooth4");
		sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(getSharePath())));
		startActivity(Intent.createChooser(sendIntent, "Email:"));
	}

	/**
	 * Re-decodes the after image and writes it as a quality-100 JPEG to a fixed temp file,
	 * overwriting the previous one on each call. Returns null if the after file is missing.
	 */
	protected String getSharePath() {
		String path = null;
		try {
			InputStream in = openFileInput(mBmpAfterPath);
			Bitmap bmp = BitmapFactory.decodeStream(in);
			Util.closeSilently(in);
			File file = ImageUtil.prepareTempFile(this, EMAIL_TEMP_IMAGE);
			FileOutputStream oStream = new FileOutputStream(file);
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, oStream);
			Util.closeSilently(oStream);
			ImageUtil.dispose(bmp);
			path = file.getAbsolutePath();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return path;
	}

	void setupViews() {
		mBarController = new TopBottomBarController(this);
		mBarController.setTopBar(findViewById(R.id.top_bar));
		mBarController.setBottomBar(findViewById(R.id.bottom_bar));
		mImageView = (ImageView) findViewById(R.id.image_display);
		mShakePrompt = (TextView) findViewById(R.id.txt_shake_prompt);
		mImageView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only ACTION_DOWN is consumed and toggles the bars; other events return false.
				boolean consumed = false;
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mBarController.toggleVisibility();
					consumed = true;
				}
				return consumed;
			}
		});
		findViewById(R.id.btn_facebook).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareFb();
			}
		});

		findViewById(R.id.btn_twitter).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareTwitter();
			}
		});

		findViewById(R.id.btn_share).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				share();
			}
		});

		findViewById(R.id.btn_save_to_gallery).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSave();
			}
		});

		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onGoBack();
			}
		});
		mBarController.show();
	}

	void initializeImages() {
		Intent intent = getIntent();
		mBmpBeforePath = intent.getStringExtra(KEY_BEFORE);
		mBmpAfterPath = intent.getStringExtra(KEY_AFTER);
		// Requests a collection before the first large decode.
		Runtime.getRuntime().gc();
		int initialView = intent.getIntExtra(KEY_VIEW, HistoryImagePair.TYPE_AFTER);
		showImage(initialView);
	}

	void showImage(int showKey) {
		// The bitmap on screen is disposed before the next one is decoded, so only one full image
		// is held at a time.
		ImageUtil.dispose(mCurrentBitmap);
		mCurrentShowing = showKey;
		String path;
		if (showKey == HistoryImagePair.TYPE_BEFORE) {
			path = mBmpBeforePath;
		} else {
			path = mBmpAfterPath;
		}
		try {
			InputStream in = openFileInput(path);
			mCurrentBitmap = BitmapFactory.decodeStream(in);
			Util.closeSilently(in);
			mImageView.setImageBitmap(mCurrentBitmap);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	void startPromptShakeTimer() {
		stopPromptShake();
		// Any pending prompt is removed first, so at most one is queued. The delay grows after
		// posting, so this post uses the old value.
		mShakePromptHandler.postDelayed(mShakePromptTask, mCurrentShakePromptDelay);
		mCurrentShakePromptDelay = (long) (mCurrentShakePromptDelay * 1.5);
		mCurrentShakePromptDelay = Math.min(mCurrentShakePromptDelay, MAX_PROMPT_SHAKE_DELAY);
	}

	void onPromptShake() {
		mShakePrompt.setVisibility(View.VISIBLE);
		mShakePrompt.startAnimation(mShakeAnimation);
		// Reschedules itself, so prompts keep coming until stopPromptShake runs on a shake or in
		// onStop.
		startPromptShakeTimer();
	}

	void stopPromptShake() {
		mShakePromptHandler.removeCallbacks(mShakePromptTask);
	}

	void onShake() {
		mHasShook = true;
		stopPromptShake();
		if (mCurrentShowing == HistoryImagePair.TYPE_BEFORE) {
			showImage(HistoryImagePair.TYPE_AFTER);
		} else {
			showImage(HistoryImagePair.TYPE_BEFORE);
		}
	}

	void onSave() {
		String imgName = ImageUtil.getPictureNameFromDate(System.currentTimeMillis());
		try {
			// Any Throwable, including one caused by a null path from getSharePath, shows the
			// error toast instead of crashing.
			MediaStore.Images.Media.insertImage(getContentResolver(), getSharePath(), imgName, imgName);
			Toast.makeText(this, R.string.save_image_gallery_success, Toast.LENGTH_SHORT).show();
		} catch (Throwable t) {
			Toast.makeText(this, R.string.save_image_gallery_error, Toast.LENGTH_SHORT).show();
		}
	}

	void onGoBack() {
		finish();
	}
}
