package com.peldavio.entertain.activity;

import android.content.Intent;
import android.os.Parcelable;
import android.provider.MediaStore;

/**
 * Takes a picture with the device's own camera into the MediaStore.EXTRA_OUTPUT file it is given
 * and returns RESULT_OK.
 */
public class CameraPictureActivity extends PickPictureActivity {

	@Override
	protected Intent getHostIntent() {
		Intent camIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		camIntent.putExtra(MediaStore.EXTRA_OUTPUT, (Parcelable) getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		return camIntent;
	}
}
