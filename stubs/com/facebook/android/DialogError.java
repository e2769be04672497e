/*
 * Stand-in for the old Facebook SDK's DialogError (a sign-in service, not rebuilt).
 */
package com.facebook.android;

public class DialogError extends Throwable {
    private static final long serialVersionUID = 1L;

    public DialogError(String message) {
        super(message);
    }
}
