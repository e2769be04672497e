package com.peldavio.sharekit.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ps.agingbooth4.R;
import com.peldavio.integration.TwitPicUploader;
import com.peldavio.integration.twitpic.TwitPicResponse;

import java.io.File;

/**
 * This activity is used to upload an image on twitpic
 * 
 * 
 */
public class ShareTwitPicActivity extends Activity {

	/**
	 * Dialog id for the ProgressDialog used to indicate that the application is
	 * uploading the image on twit pic
	 */
	static final int DIALOG_POSTING = 1;
	/**
	 * Dialog id for the retries dialog
	 */
	static final int DIALOG_RETRY = 2;
	/***
	 * Unique key to store authentication data for twitter
	 */
	static final String KEY_TWITTER = "twitter_auth";
	/***
	 * Unique key to store the username for the current twitter user
	 */
	static final String USERNAME = "username";
	/***
	 * Unique key to store the password for the current twitter user
	 */
	static final String PASSWORD = "password";

	/**
	 * Intent parameter key for the bitmap image path of the image to be posted
	 */
	public static final String KEY_IMAGE_PATH = "karthik_bitmap_to_post";

	/***
	 * Handler to delay certain actions that should happen just after the UI
	 * thread is done with the onCreate calls
	 */
	Handler mStartHandler;

	/**
	 * Edittext holding the message
	 */
	EditText mEditMessage;

	/**
	 * Edittext holding the username for the twitpic account
	 */
	EditText mEditUserName;

	/**
	 * Edittext holding the password for the twitpic account
	 */
	EditText mEditPassWord;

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
	 * Text view showing the twitter handle of the current twitter user
	 */
	TextView mTxtAccountName;

	/**
	 * File of the image to be posted
	 */
	File mImage;

	/***
	 * User name of the current twitpic account
	 */
	String mUsername;
	/***
	 * Password of the current twitpic account
	 */
	String mPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.post_twitter);

		this.setupViews();
		this.mStartHandler = new Handler();
		this.mUsername = null;
		this.mPassword = null;
		this.syncUI();
		this.initializeBitmap();
		// start shortly after onCreate has finished
		this.mStartHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				start();
			}
		}, 500);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog alertDlg;
		if (id == DIALOG_POSTING) {
			ProgressDialog dlg = new ProgressDialog(this);
			dlg.setTitle("Twitter-ing");
			dlg.setMessage("Sending your picture to twitter");
			dlg.setIndeterminate(true);
			dlg.setCancelable(false);
			return dlg;
		} else if (id == DIALOG_RETRY) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Oops.. Something went wrong");
			builder.setMessage("An error has occured, would you like to retry?");
			builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dismissDialog(DIALOG_RETRY);
					clearSession();
					syncUI();
					start();
				}
			});
			builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dismissDialog(DIALOG_RETRY);
					onCancel();
				}
			});
			alertDlg = builder.create();
		} else {
			alertDlg = super.onCreateDialog(id);
		}

		return alertDlg;
	}

	/***
	 * Initializes the image file to be posted
	 */
	void initializeBitmap() {
		Intent i = this.getIntent();
		String bmpPath = i.getStringExtra(KEY_IMAGE_PATH);
		this.mImage = new File(bmpPath);
	}

	/***
	 * Convenience method to freeze the twitpic UI while an upload is in progress
	 */
	void freezeUi() {
		this.mBtnPost.setEnabled(false);
		this.mBtnCancel.setEnabled(false);
	}

	/***
	 * Convenience method to unfreeze the twitpic UI
	 */
	void unfreezeUi() {
		this.mBtnPost.setEnabled(true);
		this.mBtnCancel.setEnabled(true);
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
		this.mEditUserName = (EditText) findViewById(R.id.edit_username);
		this.mEditPassWord = (EditText) findViewById(R.id.edit_password);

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
		this.mBtnCloseAccount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onCloseAccount();
			}
		});
	}

	/***
	 * This method allows you to save the user account to the shared preference
	 * store so that the application doesn't need to perform this step again
	 * 
	 * @return true iff this method succeeds in saving the user name and password
	 */
	boolean saveSession() {
		SharedPreferences savedSession = this.getSharedPreferences(KEY_TWITTER, MODE_PRIVATE);
		SharedPreferences.Editor sessionWriter = savedSession.edit();

		sessionWriter.putString(USERNAME, mUsername);
		sessionWriter.putString(PASSWORD, mPassword);

		return sessionWriter.commit();
	}

	/***
	 * This method allows you to restore the user account from the shared
	 * preference so that the application doesn't need to reauthenticate the
	 * user.
	 * 
	 * @return true iff user name and password were restored
	 */
	boolean restoreSession() {
		SharedPreferences savedSession = this.getSharedPreferences(KEY_TWITTER, MODE_PRIVATE);

		this.mUsername = savedSession.getString(USERNAME, null);
		this.mPassword = savedSession.getString(PASSWORD, null);

		return (mUsername != null && mPassword != null);
	}

	/***
	 * Clears the saved session and allows the user to log in to a new session
	 */
	boolean clearSession() {
		SharedPreferences savedSession = this.getSharedPreferences(KEY_TWITTER, MODE_PRIVATE);
		SharedPreferences.Editor sessionWriter = savedSession.edit();

		sessionWriter.putString(USERNAME, null);
		sessionWriter.putString(PASSWORD, null);

		this.mUsername = null;
		this.mPassword = null;

		return sessionWriter.commit();
	}

	/**
	 * Syncs the UI with the current state of the user account. If the user is
	 * logged in, the twitter handle of the user is added to the
	 * {@link TextView} mTxtAccountName. Otherwise, the user name and password
	 * entry boxes are shown
	 */
	void syncUI() {
		if (this.mUsername == null) {
			this.mEditUserName.setVisibility(View.VISIBLE);
			this.mEditPassWord.setVisibility(View.VISIBLE);
			this.mTxtAccountName.setText("");
		} else {
			this.mEditUserName.setVisibility(View.GONE);
			this.mEditPassWord.setVisibility(View.GONE);
			this.mTxtAccountName.setText(mUsername);
		}
	}

	/**
	 * Restores a saved account if there is one and lets the user
	 * provide inputs
	 */
	public void start() {
		if (!this.restoreSession()) {
			this.waitForInput();
		} else {
			this.syncUI();
			this.waitForInput();
		}
	}

	/**
	 * Hook called when the UI is ready for user input
	 */
	void waitForInput() {
	}

	/**
	 * Validates the settings and uploads the picture to TwitPic, and publishes
	 * the message
	 */
	void onPost() {
		if (mUsername == null || mPassword == null) {
			// validate inputs
			mUsername = mEditUserName.getText().toString();
			mPassword = mEditPassWord.getText().toString();
			boolean cancelPost = false;
			if (mPassword.equals("")) {
				mEditPassWord.setError("Must type a password");
				mEditPassWord.requestFocus();
				cancelPost = true;
			}
			if (mUsername.equals("")) {
				mEditUserName.setError("Must type a username");
				mEditUserName.requestFocus();
				cancelPost = true;
			}
			if (cancelPost) {
				// read the fields again on the next post
				mUsername = null;
				return;
			}
		}

		TwitPicUploader uploader = new TwitPicUploader();
		String message = mEditMessage.getText().toString();
		showDialog(DIALOG_POSTING);
		uploader.upload(mUsername, mPassword, message, mImage, new TwitPicUploader.TwitPicUploadListener() {
			@Override
			public void onSuccess(TwitPicResponse token) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dismissDialog(DIALOG_POSTING);
						// save the account
						saveSession();
						setResult(RESULT_OK);
						finish();
					}
				});
			}

			@Override
			public void onFailure(String msg) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dismissDialog(DIALOG_POSTING);
						onProcessFailure();
					}
				});
			}

			@Override
			public void onAuthError() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dismissDialog(DIALOG_POSTING);
						// forget the rejected credentials so they are read again from the input fields
						clearSession();
						syncUI();
						mEditUserName.setError("Wrong username/password combination");
						mEditPassWord.setError("Wrong username/password combination");
						mEditUserName.requestFocus();
					}
				});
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
	void onCloseAccount() {
		this.clearSession();
		this.syncUI();
	}

	/***
	 * Shows a dialog asking the user to retry the operation
	 */
	void onProcessFailure() {
		showDialog(DIALOG_RETRY);
	}
}
