/*
 * Reads a JPEG's EXIF orientation tag through the platform ExifInterface and turns it into a
 * clockwise rotation of 0, 90, 180 or 270 degrees.
 */
package com.peldavio.entertain.utils;

import android.media.ExifInterface;

import java.io.IOException;

public class ExifWrapper {

	private ExifInterface mInstance;
	
	static {
		try {
			Class.forName("android.media.ExifInterface");
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}
	/**
	 * Does nothing itself; calling it forces this class to load, so the static check runs and any
	 * failure in it surfaces as an error at the call.
	 */
	public static void checkAvailable() {};
	public ExifWrapper(String fileName) {
		try {
			// If opening fails, the error is only printed and mInstance stays null.
			mInstance = new ExifInterface(fileName);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public int getAngle() {
		int orientation = mInstance == null ? ExifInterface.ORIENTATION_NORMAL :
			mInstance.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
		int resultAngle = 0;
		// Other orientations, including flips, give 0, as does a file whose EXIF could not be read.
		switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90: {
				resultAngle = 90;
				break;
			}
			case ExifInterface.ORIENTATION_ROTATE_180: {
				resultAngle = 180;
				break;
			}
			case ExifInterface.ORIENTATION_ROTATE_270: {
				resultAngle = 270;
				break;
			}
		}
		return resultAngle;
	}
}
