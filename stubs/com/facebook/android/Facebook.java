/*
 * Stand-in for the old Facebook SDK's Facebook (a sign-in service, not rebuilt): authorize signs
 * in at once as the stand-in's one account, and the tokens it gives stay valid until logout, in
 * this process. AsyncFacebookRunner answers the Graph API calls for such a session.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashSet;
import java.util.UUID;

public class Facebook {
    /** The stand-in's account. */
    public static String sAccountId = "100001";
    public static String sAccountName = "Pat Doe";
    /** How long a token lasts, in ms. */
    static final long TOKEN_LIFE = 60 * 60 * 1000L;
    /** The tokens signed in and not logged out. */
    static final HashSet<String> sSessions = new HashSet<String>();

    private String mAccessToken;
    private long mAccessExpires;

    public interface DialogListener {
        void onComplete(Bundle values);
        void onFacebookError(FacebookError e);
        void onError(DialogError e);
        void onCancel();
    }

    public void authorize(Activity activity, String appId, String[] permissions, DialogListener listener) {
        mAccessToken = UUID.randomUUID().toString();
        mAccessExpires = System.currentTimeMillis() + TOKEN_LIFE;
        synchronized (sSessions) {
            sSessions.add(mAccessToken);
        }
        Bundle values = new Bundle();
        values.putString("access_token", mAccessToken);
        values.putString("expires_in", String.valueOf(TOKEN_LIFE / 1000));
        listener.onComplete(values);
    }

    public String logout(Context context) throws MalformedURLException, IOException {
        synchronized (sSessions) {
            sSessions.remove(mAccessToken);
        }
        mAccessToken = null;
        mAccessExpires = 0;
        return "true";
    }

    public boolean isSessionValid() {
        return mAccessToken != null && (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
    }

    /** Whether the stand-in's server side knows this session. */
    boolean isSignedIn() {
        synchronized (sSessions) {
            return isSessionValid() && sSessions.contains(mAccessToken);
        }
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public long getAccessExpires() {
        return mAccessExpires;
    }

    public void setAccessToken(String token) {
        mAccessToken = token;
    }

    public void setAccessExpires(long time) {
        mAccessExpires = time;
    }
}
