/*
 * Posts a picture file with a user name, password and message to TwitPic as a multipart form, and
 * reports the outcome on the UI thread. It reuses ImgurUploader's request and reading helpers. The
 * network work runs on a new thread, and a Handler on the main looper carries the single callback
 * back. The callback is success for a parsed ok answer, an auth error for HTTP 401, and a failure
 * message otherwise.
 */
package com.peldavio.integration;

import android.os.Handler;
import android.os.Looper;

import com.peldavio.integration.twitpic.TwitPicResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Sends a picture with a message to TwitPic's upload-and-post service off the UI thread and
 * reports back on the UI thread. The address is the system property {@link #UPLOAD_URL_SETTING},
 * TwitPic's own by default.
 */
public class TwitPicUploader {
	public static final String UPLOAD_URL_SETTING = "twitpic.upload.url";
	static final String DEFAULT_UPLOAD_URL = "http://twitpic.com/api/uploadAndPost";

	public interface TwitPicUploadListener {
		void onSuccess(TwitPicResponse response);

		void onFailure(String msg);

		/**
		 * TwitPic refused the user name and password.
		 */
		void onAuthError();
	}

	public void upload(final String pUsername, final String pPassword, final String pMessage, final File pImage,
			final TwitPicUploadListener pListener) {
		final Handler uiHandler = new Handler(Looper.getMainLooper());
		new Thread() {
			@Override
			public void run() {
				TwitPicResponse response = null;
				int status = 0;
				String failure;
				try {
					// The whole file is read into memory on this thread before the request is
					// sent; ImgurUploader.read closes the file stream.
					HttpURLConnection conn = ImgurUploader.postMultipart(
							System.getProperty(UPLOAD_URL_SETTING, DEFAULT_UPLOAD_URL),
							new String[] { "username", pUsername, "password", pPassword, "message", pMessage },
							"media", pImage.getName(), ImgurUploader.read(new FileInputStream(pImage)));
					status = conn.getResponseCode();
					// This is set before the status check, so a 200 whose body does not parse as
					// ok still ends in onFailure with "TwitPic answered 200".
					failure = "TwitPic answered " + status;
					if (status == HttpURLConnection.HTTP_OK) {
						response = TwitPicResponse.parse(new String(ImgurUploader.read(conn.getInputStream()), "UTF-8"));
					}
				} catch (IOException e) {
					failure = e.toString();
				}
				final TwitPicResponse result = response;
				// status stays 0 when the request threw, so an IOException never counts as
				// refused.
				final boolean refused = status == HttpURLConnection.HTTP_UNAUTHORIZED;
				final String reason = failure;
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						// The order decides the callback: a parsed answer first, then a 401, then
						// the failure text.
						if (result != null) {
							pListener.onSuccess(result);
						} else if (refused) {
							pListener.onAuthError();
						} else {
							pListener.onFailure(reason);
						}
					}
				});
			}
		}.start();
	}
}
