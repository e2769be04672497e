package com.peldavio.integration;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Uploads a picture to Imgur off the UI thread and reports back on the UI thread. The upload
 * address is the system property {@link #UPLOAD_URL_SETTING}, Imgur's own by default.
 */
public class ImgurUploader {
	public static final String UPLOAD_URL_SETTING = "imgur.upload.url";
	static final String DEFAULT_UPLOAD_URL = "http://api.imgur.com/2/upload.json";
	static final String BOUNDARY = "----upload-boundary";

	public interface ImgurUploadListener {
		void onSuccess(ImgurResultToken token);

		void onFailure(String reason);
	}

	public static class ImgurResultToken {
		/**
		 * Address of the uploaded picture.
		 */
		public String originalImage;
	}

	/**
	 * The bitmap is encoded on the calling thread, so the caller may recycle it once a callback
	 * has come.
	 */
	public void upload(Bitmap pBitmap, final ImgurUploadListener pListener) {
		final ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		pBitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		final Handler uiHandler = new Handler(Looper.getMainLooper());
		new Thread() {
			@Override
			public void run() {
				String failure;
				try {
					HttpURLConnection conn = postMultipart(System.getProperty(UPLOAD_URL_SETTING, DEFAULT_UPLOAD_URL),
							new String[0], "image", "image.jpg", jpeg.toByteArray());
					failure = "Imgur answered " + conn.getResponseCode();
					if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
						final ImgurResultToken token = new ImgurResultToken();
						token.originalImage = new JSONObject(new String(read(conn.getInputStream()), "UTF-8")).getJSONObject("upload")
								.getJSONObject("links").getString("original");
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								pListener.onSuccess(token);
							}
						});
						return;
					}
				} catch (IOException e) {
					failure = e.toString();
				} catch (JSONException e) {
					failure = e.toString();
				}
				final String reason = failure;
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						pListener.onFailure(reason);
					}
				});
			}
		}.start();
	}

	/**
	 * Sends a multipart/form-data POST: the text fields, given as name and value pairs, then the
	 * file. The answer is read from the returned connection.
	 */
	static HttpURLConnection postMultipart(String pAddress, String[] pFields, String pFileField,
			String pFileName, byte[] pFile) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(pAddress).openConnection();
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
		DataOutputStream out = new DataOutputStream(conn.getOutputStream());
		for (int i = 0; i < pFields.length; i += 2) {
			out.writeBytes("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + pFields[i] + "\"\r\n\r\n");
			out.write(pFields[i + 1].getBytes("UTF-8"));
			out.writeBytes("\r\n");
		}
		out.writeBytes("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + pFileField
				+ "\"; filename=\"" + pFileName + "\"\r\nContent-Type: image/jpeg\r\n\r\n");
		out.write(pFile);
		out.writeBytes("\r\n--" + BOUNDARY + "--\r\n");
		out.close();
		return conn;
	}

	static byte[] read(InputStream pIn) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int len;
		while ((len = pIn.read(buf)) > 0) {
			bytes.write(buf, 0, len);
		}
		pIn.close();
		return bytes.toByteArray();
	}
}
