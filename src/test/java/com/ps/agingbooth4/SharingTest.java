/*
 * Runs the share screen's Facebook and TwitPic paths end to end against UploadStandIn, a local
 * upload server. Before each test its address is set under the uploaders' UPLOAD_URL_SETTING
 * property names, and it is stopped after. openFrom presses a share button, checks which screen
 * was started and builds that screen from the started intent. The tests wait on the main looper
 * for sign-in or posting, read results back from the server, AsyncFacebookRunner.sFeed and shared
 * preferences, and hand each screen's result to the share screen to check its toast. Pointing an
 * upload at a wrong path, or stopping the server, makes a post fail and brings up the retry
 * dialog.
 */
package com.ps.agingbooth4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.peldavio.integration.ImgurUploader;
import com.peldavio.integration.TwitPicUploader;
import com.peldavio.sharekit.activity.ShareFacebookActivity;
import com.peldavio.sharekit.activity.ShareTwitPicActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;

import standin.UploadStandIn;

/** Facebook through Imgur, and Twitter through TwitPic, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class SharingTest {
    /**
     * Built with the account alice/secret, which the TwitPic tests post as the right combination;
     * any other password is refused.
     */
    UploadStandIn mServer;

    @Before
    public void startStandIn() throws Exception {
        mServer = new UploadStandIn(0, "alice", "secret");
        // The full upload paths are set here; a test can point one elsewhere to make that upload
        // fail.
        System.setProperty(ImgurUploader.UPLOAD_URL_SETTING, mServer.address() + "/2/upload.json");
        System.setProperty(TwitPicUploader.UPLOAD_URL_SETTING, mServer.address() + "/api/uploadAndPost");
    }

    @After
    public void stopStandIn() {
        // Some tests stop the server early to make posting fail, so it may already be stopped
        // here.
        mServer.stop();
    }

    /** Opens the share screen, presses the button and opens the screen that it starts. */
    static <T extends Activity> ShareActivity openFrom(int button, Class<T> type, Activity[] opened) throws Exception {
        ShareActivity share = ShareScreenTest.shareScreen().get();
        share.findViewById(button).performClick();
        // The share screen starts these screens for a result, so the started intent is taken from
        // the for-result queue.
        ShadowActivity.IntentForResult started = shadowOf(share).getNextStartedActivityForResult();
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        // The screen is built from the started intent so that it gets the share screen's extras.
        // The one-slot array hands it back next to the share screen, which is the return value.
        opened[0] = Robolectric.buildActivity(type, started.intent).setup().get();
        return share;
    }

    static Bitmap fetch(String address) throws Exception {
        // Reads a picture back from an address the server gave, to check what was uploaded.
        try (InputStream in = new URL(address).openStream()) {
            return BitmapFactory.decodeStream(in);
        }
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Hands the closed screen's result back to the share screen, as Android does, and checks its toast. */
    static void assertToastOnReturn(ShareActivity share, Activity screen, int toast) {
        // receiveResult matches the screen's intent, which is the one the share screen started, to
        // find the request code, then delivers the screen's result code with no data.
        shadowOf(share).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), null);
        // Idling runs anything the result handling posted, such as the toast.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(share.getString(toast), ShadowToast.getTextOfLatestToast());
    }

    static AlertDialog retryDialogAfterPosting(Activity screen) throws Exception {
        // Posting runs off the main thread, and the progress dialog is also an AlertDialog. The
        // wait is therefore on the latest dialog being shown with the error title.
        screen.findViewById(R.id.btn_post).performClick();
        // the progress dialog shows first
        Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && "Oops.. Something went wrong".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void answerNo(AlertDialog retry, Activity screen) {
        // No must close the screen as cancelled, so the share screen will show its failure toast.
        retry.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }

    @Test
    public void facebookSignsInAndPostsThePictureThroughImgurWithTheMessage() throws Exception {
        Activity[] fb = new Activity[1];
        ShareActivity share = openFrom(R.id.btn_facebook, ShareFacebookActivity.class, fb);
        // The share screen passes its own fb_app_id string to the Facebook screen as an extra.
        assertEquals(share.getString(R.string.fb_app_id), fb[0].getIntent().getStringExtra(ShareFacebookActivity.KEY_FB_APP_ID));
        // Sign-in completes through the main looper, so the test waits until the screen shows
        // Facebook.sAccountName.
        Host.waitFor(() -> text(fb[0], R.id.txt_account_name).equals(Facebook.sAccountName));
        assertTrue(fb[0].findViewById(R.id.btn_post).isEnabled());

        type(fb[0], R.id.edit_message, "Forty years on");
        // the upload fails; Yes on the retry dialog, and the picture is posted again
        System.setProperty(ImgurUploader.UPLOAD_URL_SETTING, mServer.address() + "/nowhere");
        retryDialogAfterPosting(fb[0]).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After Yes, the screen stays open with Post enabled; the good path is then restored and
        // the second post succeeds.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fb[0].findViewById(R.id.btn_post).isEnabled());
        System.setProperty(ImgurUploader.UPLOAD_URL_SETTING, mServer.address() + "/2/upload.json");
        fb[0].findViewById(R.id.btn_post).performClick();
        Host.waitFor(() -> fb[0].isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(fb[0]).getResultCode());
        // The newest sFeed entry is the post just made, holding the typed message and the picture
        // link.
        Bundle post = AsyncFacebookRunner.sFeed.get(AsyncFacebookRunner.sFeed.size() - 1);
        assertEquals("Forty years on", post.getString("message"));
        // The picture link must point at the local server and lead to the 320-pixel-wide aged
        // picture.
        assertTrue(post.getString("picture").startsWith(mServer.address()));
        assertEquals(320, fetch(post.getString("picture")).getWidth());

        assertToastOnReturn(share, fb[0], R.string.fb_share_success);
    }

    @Test
    public void facebookKeepsItsSessionClosesTheAccountCancelsAndOffersARetry() throws Exception {
        Activity[] fb = new Activity[1];
        ShareActivity share = openFrom(R.id.btn_facebook, ShareFacebookActivity.class, fb);
        Host.waitFor(() -> text(fb[0], R.id.txt_account_name).equals(Facebook.sAccountName));
        // The session is kept in the facebook-session preferences under access_token.
        String token = fb[0].getSharedPreferences("facebook-session", 0).getString("access_token", null);
        assertNotNull(token);

        // Close account: signed out, then in again with a new session
        fb[0].findViewById(R.id.btn_close_account).performClick();
        Host.waitFor(() -> text(fb[0], R.id.txt_account_name).equals(Facebook.sAccountName));
        String second = fb[0].getSharedPreferences("facebook-session", 0).getString("access_token", null);
        assertNotNull(second);
        assertNotEquals(token, second);

        fb[0].findViewById(R.id.btn_cancel).performClick();
        assertTrue(fb[0].isFinishing());
        // Cancel finishes the screen without success, so the share screen shows the Facebook
        // failure toast.
        assertToastOnReturn(share, fb[0], R.string.fb_share_failed);

        // a second visit finds the saved session: the name shows at once, with no sign-in
        Activity again = Robolectric.buildActivity(ShareFacebookActivity.class, fb[0].getIntent()).setup().get();
        assertEquals(Facebook.sAccountName, text(again, R.id.txt_account_name));
        assertTrue(again.findViewById(R.id.btn_post).isEnabled());
        assertEquals(second, again.getSharedPreferences("facebook-session", 0).getString("access_token", null));

        // With the server stopped, posting fails; answering No must cancel the screen.
        mServer.stop();
        answerNo(retryDialogAfterPosting(again), again);
    }

    @Test
    public void twitPicRefusesEmptyAndWrongAccountsThenPostsAndKeepsTheAccount() throws Exception {
        Activity[] tw = new Activity[1];
        ShareActivity share = openFrom(R.id.btn_twitter, ShareTwitPicActivity.class, tw);
        // The picture reaches TwitPic as a file path extra, a 320-pixel-wide image.
        String picture = tw[0].getIntent().getStringExtra(ShareTwitPicActivity.KEY_IMAGE_PATH);
        assertEquals(320, BitmapFactory.decodeFile(picture).getWidth());
        // Tasks posted within 600 ms of looper time run before the field visibility is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        EditText user = tw[0].findViewById(R.id.edit_username);
        EditText password = tw[0].findViewById(R.id.edit_password);
        assertEquals(View.VISIBLE, user.getVisibility());
        assertEquals(View.VISIBLE, password.getVisibility());

        // With both fields empty, Post sets an error on each instead of posting.
        tw[0].findViewById(R.id.btn_post).performClick();
        assertEquals("Must type a username", user.getError().toString());
        assertEquals("Must type a password", password.getError().toString());

        type(tw[0], R.id.edit_username, "alice");
        type(tw[0], R.id.edit_password, "wrong");
        type(tw[0], R.id.edit_message, "Me, later");
        tw[0].findViewById(R.id.btn_post).performClick();
        // A wrong password is refused by the server. Both fields then get the same error, and the
        // screen stays open for another try.
        Host.waitFor(() -> user.getError() != null && user.getError().toString().startsWith("Wrong"));
        assertEquals("Wrong username/password combination", password.getError().toString());
        assertFalse(tw[0].isFinishing());

        type(tw[0], R.id.edit_password, "secret");
        tw[0].findViewById(R.id.btn_post).performClick();
        Host.waitFor(() -> tw[0].isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(tw[0]).getResultCode());
        // The server keeps the first upload at /i/1 and its message at /m/1.
        assertEquals(320, fetch(mServer.address() + "/i/1").getWidth());
        try (InputStream in = new URL(mServer.address() + "/m/1").openStream()) {
            assertEquals("Me, later", new String(in.readAllBytes(), "UTF-8"));
        }
        assertToastOnReturn(share, tw[0], R.string.twitter_share_success);

        // the account is kept: the next visit hides the fields
        Activity again = Robolectric.buildActivity(ShareTwitPicActivity.class, tw[0].getIntent()).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.GONE, again.findViewById(R.id.edit_username).getVisibility());
        assertEquals("alice", text(again, R.id.txt_account_name));
    }

    @Test
    public void twitPicClosesTheAccountCancelsAndOffersARetry() throws Exception {
        Activity[] tw = new Activity[1];
        ShareActivity share = openFrom(R.id.btn_twitter, ShareTwitPicActivity.class, tw);
        // The account is written to twitter_auth after the screen is built but before the 600 ms
        // idle; the password field is then expected hidden.
        tw[0].getSharedPreferences("twitter_auth", 0).edit().putString("username", "alice").putString("password", "secret").commit();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.GONE, tw[0].findViewById(R.id.edit_password).getVisibility());
        tw[0].findViewById(R.id.btn_close_account).performClick();
        // Close account shows the fields again and removes the saved username.
        assertEquals(View.VISIBLE, tw[0].findViewById(R.id.edit_password).getVisibility());
        assertNull(tw[0].getSharedPreferences("twitter_auth", 0).getString("username", null));

        tw[0].findViewById(R.id.btn_cancel).performClick();
        assertTrue(tw[0].isFinishing());
        assertToastOnReturn(share, tw[0], R.string.twitter_share_failed);

        Activity again = Robolectric.buildActivity(ShareTwitPicActivity.class, tw[0].getIntent()).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // Right credentials are typed, but with the server stopped the post still fails and brings
        // up the retry dialog.
        type(again, R.id.edit_username, "alice");
        type(again, R.id.edit_password, "secret");
        mServer.stop();
        answerNo(retryDialogAfterPosting(again), again);
    }
}
