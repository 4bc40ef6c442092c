/*
 * Stand-in for the Google sign-in client (stubs/gms): the sign-in service cannot run here. Only the
 * members that the framework calls; see README.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleSignIn {
    static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    /** The status the service gives when the user backs out: no intent or no account in it. */
    static final int SIGN_IN_CANCELLED = 12501;

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity, options);
    }

    /**
     * Reads the result that the sign-in service sent back: a signed-in account is the extra
     * "account" (true) with its "idToken" (which may be absent); a failure is the extra
     * "statusCode" with "statusMessage".
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data != null && data.getBooleanExtra("account", false))
            return new Task<>(new GoogleSignInAccount(data.getStringExtra("idToken")), null);
        int statusCode = data == null ? SIGN_IN_CANCELLED : data.getIntExtra("statusCode", SIGN_IN_CANCELLED);
        String message = data == null ? null : data.getStringExtra("statusMessage");
        return new Task<>(null, new ApiException(statusCode, message == null ? "Sign in cancelled" : message));
    }
}
