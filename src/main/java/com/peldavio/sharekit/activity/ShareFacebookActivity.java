package com.peldavio.sharekit.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ps.agingbooth4.R;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.peldavio.entertain.utils.ImageUtil;
import com.peldavio.integration.ImgurUploader;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareFacebookActivity extends Activity {
	/**
	 * Permissions required for the facebook connection to work
	 */
	static final String[] PERMISSIONS = new String[] { "publish_stream", "read_stream", "offline_access" };

	/**
	 * Unique key for facebook session info
	 */
	static final String KEY_FB = "facebook-session";

	/***
	 * Unique key to store the facebook access token in the shared preferences
	 */
	static final String TOKEN = "access_token";

	/***
	 * Unique key to store the expiry for the facebook access token in the shared
	 * preferences
	 */
	static final String EXPIRES = "expires_in";

	/***
	 * Unique key to store the user id for the current facebook user
	 */
	static final String USER_ID = "user_id";
	/***
	 * Unique key to store the user name for the current facebook user
	 */
	static final String USER_NAME = "user_name";

	/**
	 * Dialog id for the ProgressDialog used to indicate that a facebook connection is
	 * in progress
	 */
	static final int DIALOG_CONNECT_FACEBOOK = 1;

	/**
	 * Dialog id for the ProgressDialog used to indicate that the application is
	 * uploading the bitmap on imgur
	 */
	static final int DIALOG_UPLOAD_PHOTO = 2;

	/**
	 * Dialog id for the retries dialog
	 */
	static final int DIALOG_RETRY = 3;

	/**
	 * Intent parameter key for the bitmap image path of the image to be posted
	 */
	public static final String KEY_IMAGE_PATH = "karthik_bitmap_to_post";

	/**
	 * Intent parameter key for the the api key of the facebook application
	 */
	public static final String KEY_FB_APP_ID = "karthik_facebook_api_key";

	/**
	 * Parameter key for the facebook wall post message parameter
	 */
	static final String PARAM_KEY_MESSAGE = "message";

	/***
	 * Parameter key for the facebook wall post picture parameter
	 */
	static final String PARAMS_KEY_PICTURE = "picture";

	/**
	 * The facebook object managing all server calls
	 */
	Facebook mFB;

	/**
	 * Edittext holding the message
	 */
	EditText mEditMessage;

	/**
	 * Button to send out the message
	 */
	Button mBtnPost;

	/**
	 * Button to cancel the input process
	 */
	Button mBtnCancel;

	/**
	 * Button to close the users account
	 */
	Button mBtnCloseAccount;

	/***
	 * Text view showing the name of the current facebook user
	 */
	TextView mTxtAccountName;

	String mRetryMessage;
	String mAppId;
	String mUserId;
	String mUserName;

	Bitmap mBitmapToPost;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.post_facebook);
		this.initAppId();
		mFB = new Facebook();
		this.mUserId = null;
		this.mUserName = null;

		this.setupViews();
		this.initializeBitmap();
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				beginLogin();
			}
		});
	}

	void initAppId() {
		Intent i = this.getIntent();
		this.mAppId = i.getStringExtra(KEY_FB_APP_ID);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog alertDlg;
		if (id == DIALOG_UPLOAD_PHOTO) {
			ProgressDialog dlg = new ProgressDialog(this);
			dlg.setIndeterminate(true);
			dlg.setTitle("Uploading");
			dlg.setMessage("Please wait for upload to complete");
			dlg.setCancelable(false);
			return dlg;
		} else if (id == DIALOG_CONNECT_FACEBOOK) {
			ProgressDialog dlg = new ProgressDialog(this);
			dlg.setIndeterminate(true);
			dlg.setTitle("Facebook Connect");
			dlg.setMessage("Connecting to facebbok server");
			dlg.setCancelable(false);
			return dlg;
		} else if (id == DIALOG_RETRY) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Oops.. Something went wrong");
			builder.setMessage("An error has occured, would you like to retry?");
			builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					removeDialog(DIALOG_RETRY);
					beginLogin();
				}
			});
			builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					removeDialog(DIALOG_RETRY);
					onCancel();
				}
			});
			alertDlg = builder.create();
		} else {
			alertDlg = super.onCreateDialog(id);
		}

		return alertDlg;
	}

	/**
	 * This method does the glue work required to match the widgets in the Layout
	 * to the fields of this class
	 */
	void setupViews() {
		this.mEditMessage = (EditText) findViewById(R.id.edit_message);
		this.mEditMessage.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					onPost();
					return true;
				}
				return false;
			}
		});
		this.mTxtAccountName = (TextView) findViewById(R.id.txt_account_name);
		this.mBtnCloseAccount = (Button) findViewById(R.id.btn_close_account);
		this.mBtnPost = (Button) findViewById(R.id.btn_post);
		this.mBtnCancel = (Button) findViewById(R.id.btn_cancel);

		this.mBtnCloseAccount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onCancelAccount();
			}
		});
		this.mBtnPost.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onPost();
			}
		});
		this.mBtnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onCancel();
			}
		});
	}

	/***
	 * Convenience method to freeze the UI while a server call is in progress
	 */
	void freezeUi() {
		this.mEditMessage.setEnabled(false);
		this.mBtnPost.setEnabled(false);
		this.mBtnCancel.setEnabled(false);
		this.mBtnCloseAccount.setEnabled(false);
	}

	/***
	 * Convenience method to unfreeze the UI
	 */
	void unfreezeUi() {
		this.mEditMessage.setEnabled(true);
		this.mBtnPost.setEnabled(true);
		this.mBtnCancel.setEnabled(true);
		this.mBtnCloseAccount.setEnabled(true);
	}

	/**
	 * Syncs the UI with the current state of the user account. If the user is
	 * logged in, the name of the user is added to the
	 * {@link TextView} mTxtAccountName.
	 */
	void synchAccountName() {
		if (this.mUserName != null) {
			this.mTxtAccountName.setText(this.mUserName);
		} else {
			this.mTxtAccountName.setText("");
		}
	}

	boolean saveSession() {
		SharedPreferences savedSession = this.getSharedPreferences(KEY_FB, MODE_PRIVATE);
		SharedPreferences.Editor sessionWriter = savedSession.edit();

		sessionWriter.putString(TOKEN, mFB.getAccessToken());
		sessionWriter.putLong(EXPIRES, mFB.getAccessExpires());

		return sessionWriter.commit();
	}

	boolean saveAdditionalInfo() {
		SharedPreferences savedSession = this.getSharedPreferences(KEY_FB, MODE_PRIVATE);
		SharedPreferences.Editor sessionWriter = savedSession.edit();

		sessionWriter.putString(USER_ID, this.mUserId);
		sessionWriter.putString(USER_NAME, this.mUserName);

		return sessionWriter.commit();
	}

	boolean restoreSession() {
		SharedPreferences savedSession = this.getSharedPreferences(KEY_FB, MODE_PRIVATE);
		mFB.setAccessToken(savedSession.getString(TOKEN, null));
		mFB.setAccessExpires(savedSession.getLong(EXPIRES, 0));

		this.mUserName = savedSession.getString(USER_NAME, null);
		this.mUserId = savedSession.getString(USER_ID, null);

		return mFB.isSessionValid();
	}

	/***
	 * Clears the facebook session by deleting the data stored in the shared
	 * preferences
	 * 
	 * @return true if the changes were committed
	 */
	boolean clearSession() {
		SharedPreferences savedSession = this.getSharedPreferences(KEY_FB, MODE_PRIVATE);
		SharedPreferences.Editor sessionWriter = savedSession.edit();

		sessionWriter.putString(TOKEN, null);
		sessionWriter.putLong(EXPIRES, 0);

		sessionWriter.putString(USER_ID, null);
		sessionWriter.putString(USER_NAME, null);

		this.mUserId = null;
		this.mUserName = null;

		return sessionWriter.commit();
	}

	/**
	 * Starts the login process. If the credentials are not found, the system
	 * asks the user to authenticate, otherwise, the user is directly allowed to
	 * post the photograph
	 */
	public void beginLogin() {
		this.freezeUi();
		this.restoreSession();
		if (mFB.isSessionValid()) {
			this.synchAccountName();
			this.waitForUserInput();
		} else {
			// session is not valid, authorize
			mFB.authorize(this, this.mAppId, PERMISSIONS, new DialogListenerBase(this) {
				@Override
				public void onSuccess(Bundle values) {
					saveSession();
					requestUserInfo();
				}

				@Override
				public void onFailure(String reason) {
					onProcessFailure(reason);
				}
			});
		}
	}

	/***
	 * This method is internal. Always call after the authorization has
	 * finished successfully.
	 */
	void requestUserInfo() {
		showDialog(DIALOG_CONNECT_FACEBOOK);

		AsyncFacebookRunner facebookRunner = new AsyncFacebookRunner(mFB);
		facebookRunner.request("/me", new RequestListenerBase(this) {
			@Override
			void onSuccess(String response) {
				try {
					JSONObject userInfo = Util.parseJson(response);

					// store the user id
					mUserId = userInfo.optString("id");
					// store the user name
					mUserName = userInfo.optString("name");

					synchAccountName();
					saveAdditionalInfo();

					// finally enable the user input
					waitForUserInput();
				} catch (JSONException e) {
					Log.e("facebook-stream", "JSON Error:" + e.getMessage());
					onProcessFailure(e.getMessage());
				} catch (FacebookError e) {
					Log.e("facebook-stream", "Facebook Error:" + e.getMessage());
					onProcessFailure(e.getMessage());
				} finally {
					removeDialog(DIALOG_CONNECT_FACEBOOK);
				}
			}

			@Override
			void onFailure(String reason) {
				onProcessFailure(reason);
			}
		});
	}

	/**
	 * Unfreezes the logged in UI such that users can provide inputs
	 */
	void waitForUserInput() {
		this.unfreezeUi();
		this.mEditMessage.requestFocus();
	}

	/**
	 * Uploads the picture to imgur and posts it together with the message to
	 * the user's wall
	 */
	void onPost() {
		// a retry posts the picture again, after a post that recycled it
		if (mBitmapToPost.isRecycled()) {
			this.initializeBitmap();
		}
		showDialog(DIALOG_UPLOAD_PHOTO);

		ImgurUploader uploader = new ImgurUploader();

		uploader.upload(mBitmapToPost, new ImgurUploader.ImgurUploadListener() {
			@Override
			public void onSuccess(ImgurUploader.ImgurResultToken token) {
				final String imageUrl = token.originalImage;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// recycle the image now that we are done with it
						ImageUtil.dispose(mBitmapToPost);

						postToWall(imageUrl);
					}
				});
			}

			@Override
			public void onFailure(String reason) {
				// recycle the image now that we are done with it
				ImageUtil.dispose(mBitmapToPost);

				removeDialog(DIALOG_UPLOAD_PHOTO);
				onProcessFailure(reason);
			}
		});
	}

	void initializeBitmap() {
		Intent i = this.getIntent();
		String bmpPath = i.getStringExtra(KEY_IMAGE_PATH);
		this.mBitmapToPost = BitmapFactory.decodeFile(bmpPath);
	}

	/***
	 * Posts an image to the user's wall
	 * 
	 * @param url
	 *            address of the uploaded image
	 */
	void postToWall(final String url) {
		String message = mEditMessage.getText().toString();

		final AsyncFacebookRunner facebookRunner = new AsyncFacebookRunner(mFB);
		String wallPath = "/" + mUserId + "/feed";
		Bundle postOptions = new Bundle();
		postOptions.putString(PARAM_KEY_MESSAGE, message);
		postOptions.putString(PARAMS_KEY_PICTURE, url);

		facebookRunner.request(wallPath, postOptions, "POST", new RequestListenerBase(this) {
			@Override
			void onSuccess(String response) {
				removeDialog(DIALOG_UPLOAD_PHOTO);

				setResult(Activity.RESULT_OK);
				finish();
			}

			@Override
			void onFailure(String reason) {
				removeDialog(DIALOG_UPLOAD_PHOTO);

				onProcessFailure(reason);
			}
		});
	}

	void onCancel() {
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	/***
	 * Clears the saved session and allows the user to re-login
	 */
	void onCancelAccount() {
		try {
			mFB.logout(this);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		this.clearSession();
		this.synchAccountName();
		this.beginLogin();
	}

	/***
	 * Shows a dialog asking the user to retry the operation
	 */
	void onProcessFailure(String message) {
		showDialog(DIALOG_RETRY);
	}

	/***
	 * Default request listener implementation that executes the callback
	 * methods on the UI thread
	 * 
	 * 
	 */
	static abstract class RequestListenerBase implements AsyncFacebookRunner.RequestListener {
		final String LOG_TAG = RequestListenerBase.class.getSimpleName();

		Activity mActivity;

		public RequestListenerBase(Activity activity) {
			this.mActivity = activity;
		}

		/**
		 * This method is always executed on the worker thread. This is the mechanism
		 * subclasses can use to perform post processing
		 * 
		 * @param response
		 *            the server response
		 */
		public void onSuccessThread(String response) {

		}

		@Override
		public void onComplete(String response) {
			// perform pre-success action
			this.onSuccessThread(response);
			final String res = response;
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					onSuccess(res);
				}
			});
		}

		private void onCallError(final String msg) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					onFailure(msg);
				}
			});
		}

		@Override
		public void onFacebookError(FacebookError e) {
			Log.e(LOG_TAG, "onFacebookError");
			onCallError("Facebook server error");
		}

		@Override
		public void onFileNotFoundException(FileNotFoundException e) {
			Log.e(LOG_TAG, "onFileNotFoundException");
			onCallError("File was not readable");
		}

		@Override
		public void onIOException(IOException e) {
			Log.e(LOG_TAG, "onIOException");
			onCallError("File was not readable");
		}

		@Override
		public void onMalformedURLException(MalformedURLException e) {
			Log.e(LOG_TAG, "onMalformedURLException");
			onCallError("Facebook server error");
		}

		abstract void onSuccess(String response);

		abstract void onFailure(String reason);
	}

	/***
	 * Default dialog listener that executes the callbacks on the UI thread
	 * 
	 * 
	 */
	static abstract class DialogListenerBase implements Facebook.DialogListener {
		final String LOG_TAG = DialogListenerBase.class.getSimpleName();
		Activity mActivity;

		public DialogListenerBase(Activity activity) {
			this.mActivity = activity;
		}

		@Override
		public void onCancel() {
			Log.e(LOG_TAG, "onCancel");
			onCallError("Session was canceled");
		}

		@Override
		public void onComplete(Bundle values) {
			final Bundle vals = values;
			this.mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					onSuccess(vals);
				}
			});
		}

		private void onCallError(final String msg) {
			this.mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					onFailure(msg);
				}
			});
		}

		@Override
		public void onError(DialogError e) {
			Log.e(LOG_TAG, "onError");
			onCallError("Dialog had an error");
		}

		@Override
		public void onFacebookError(FacebookError e) {
			Log.e(LOG_TAG, "onFacebookError");
			onCallError("Faceboo server error");
		}

		public abstract void onSuccess(Bundle values);

		public abstract void onFailure(String reason);

	}
}
