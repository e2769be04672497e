/*
 * Stand-in for the old Facebook SDK's FacebookError (a sign-in service, not rebuilt): an error
 * answer from the stand-in's Graph API.
 */
package com.facebook.android;

public class FacebookError extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public FacebookError(String message) {
        super(message);
    }
}
