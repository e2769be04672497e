/*
 * Stand-in for the old Facebook SDK's Util (a sign-in service, not rebuilt): reads an answer of
 * the stand-in's Graph API.
 */
package com.facebook.android;

import org.json.JSONException;
import org.json.JSONObject;

public final class Util {

    /**
     * @throws FacebookError where the answer is an error answer
     */
    public static JSONObject parseJson(String response) throws JSONException, FacebookError {
        JSONObject json = new JSONObject(response);
        if (json.has("error")) {
            throw new FacebookError(json.getJSONObject("error").optString("message"));
        }
        return json;
    }
}
