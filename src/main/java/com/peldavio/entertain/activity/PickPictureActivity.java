package com.peldavio.entertain.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;

/**
 * Lets the user pick one of the device's pictures through the device's own gallery and returns
 * its content URI as the result's data.
 */
public class PickPictureActivity extends Activity {
	private static final int REQ_HOST = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// After a recreation the host's answer is still to come.
		if (savedInstanceState == null) {
			startActivityForResult(getHostIntent(), REQ_HOST);
		}
	}

	protected Intent getHostIntent() {
		return new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		setResult(resultCode, data);
		finish();
	}
}
