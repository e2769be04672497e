/*
 * Stand-in for the old Facebook SDK's AsyncFacebookRunner (a sign-in service, not rebuilt): runs
 * each Graph API call on its own thread against the stand-in's account. "/me" answers the
 * account's id and name; a POST to "/{id}/feed" keeps the post in sFeed and answers its id.
 */
package com.facebook.android;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

public class AsyncFacebookRunner {
    /** The posts on the account's wall, oldest first, each with its "id". */
    public static final List<Bundle> sFeed = new ArrayList<Bundle>();

    private final Facebook mFacebook;

    public interface RequestListener {
        void onComplete(String response);
        void onIOException(IOException e);
        void onFileNotFoundException(FileNotFoundException e);
        void onMalformedURLException(MalformedURLException e);
        void onFacebookError(FacebookError e);
    }

    public AsyncFacebookRunner(Facebook facebook) {
        mFacebook = facebook;
    }

    public void request(String graphPath, RequestListener listener) {
        request(graphPath, new Bundle(), "GET", listener);
    }

    public void request(final String graphPath, final Bundle parameters, final String httpMethod,
            final RequestListener listener) {
        new Thread() {
            @Override
            public void run() {
                try {
                    listener.onComplete(answer(graphPath, parameters, httpMethod));
                } catch (FacebookError e) {
                    listener.onFacebookError(e);
                } catch (JSONException e) {
                    listener.onFacebookError(new FacebookError(e.getMessage()));
                }
            }
        }.start();
    }

    private String answer(String graphPath, Bundle parameters, String httpMethod) throws JSONException {
        if (!mFacebook.isSignedIn()) {
            throw new FacebookError("no valid session");
        }
        if (graphPath.equals("/me")) {
            return new JSONObject().put("id", Facebook.sAccountId).put("name", Facebook.sAccountName).toString();
        }
        if (graphPath.equals("/" + Facebook.sAccountId + "/feed") && "POST".equals(httpMethod)) {
            Bundle post = new Bundle(parameters);
            synchronized (sFeed) {
                post.putString("id", Facebook.sAccountId + "_" + (sFeed.size() + 1));
                sFeed.add(post);
            }
            return new JSONObject().put("id", post.getString("id")).toString();
        }
        throw new FacebookError("unknown path " + graphPath);
    }
}
