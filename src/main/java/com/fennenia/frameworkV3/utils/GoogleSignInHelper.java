/*
 * Drives Google Sign-In through Play services to obtain an ID token and passes the result to
 * native code. RequestSignIn builds a new client through GetSignInClient and starts the sign-in
 * activity. The activity's result Intent is later passed to HandleSignInResult, which reports the
 * token or an error and then signs out so the next request shows the account chooser again. The
 * shared static client is rebuilt for every request and dropped after a successful result. All
 * native callbacks run under DDMActivity.threadLock.
 */
package com.fennenia.frameworkV3.utils;

import android.content.Intent;
import android.util.Log;

import com.fennenia.frameworkV3.DDMActivity;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleSignInHelper {

    /**
     * Web client id passed to requestIdToken; the ID token is issued for this audience.
     */
    static String clientId = "YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com";
    /**
     * Lazily built by GetSignInClient and set back to null both before each request and after
     * sign-out.
     */
    public static GoogleSignInClient mGoogleSignInClient;

    /**
     * True only when Play services on the device report SUCCESS, meaning the full sign-in flow can
     * run.
     */
    public static boolean Supported() {
        final DDMActivity activity = DDMActivity.sInstance;
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        return googleAPI.isGooglePlayServicesAvailable(activity) == ConnectionResult.SUCCESS;
    }

    /**
     * Builds the client on first use with options that request an ID token, the email address and
     * the account id. Any exception is swallowed and leaves the field null, which callers treat as
     * failure.
     */
    public static GoogleSignInClient GetSignInClient() {
        if (mGoogleSignInClient == null) {
            try {
                final DDMActivity activity = DDMActivity.sInstance;
                GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestIdToken(clientId)
                        .requestEmail()
                        .requestId()
                        .build();
                mGoogleSignInClient = GoogleSignIn.getClient(activity, gso);
            } catch (Exception e) {
            }
        }
        return mGoogleSignInClient;
    }

    /**
     * Starts the sign-in UI. Both a null client and an exception while launching are reported
     * through nativeOnError rather than thrown.
     */
    public static void RequestSignIn() {
        final DDMActivity activity = DDMActivity.sInstance;
        try {
            //always refresh sign in client
            mGoogleSignInClient = null;
            GoogleSignInClient signInClient = GetSignInClient();
            if (signInClient != null) {
                Intent signInIntent = signInClient.getSignInIntent();
                // The result comes back to the activity under GOOGLE_SIGN_IN_CODE and is then
                // handed to HandleSignInResult.
                activity.startActivityForResult(signInIntent, DDMActivity.GOOGLE_SIGN_IN_CODE);
            }else{
                synchronized (DDMActivity.threadLock) {
                    nativeOnError("Failed to request google sign in client");
                }
            }
        } catch (Exception e) {
            synchronized (DDMActivity.threadLock) {
                nativeOnError("Failed to launch Google SignIn activity");
            }
        }
    }

    static native void nativeOnSuccess(String token);
    static native void nativeOnError(String error);

    /**
     * Extracts the account from the result Intent; getResult throws ApiException when sign-in
     * failed or was cancelled. requestCode is not read here.
     */
    public static void HandleSignInResult(int requestCode, Intent data) {
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
        try {
            GoogleSignInAccount account = task.getResult(ApiException.class);
            String idToken = account.getIdToken();
            // An account can arrive without an ID token, and a null or empty token is reported as
            // an error.
            if(idToken != null && !idToken.isEmpty()) {
                synchronized (DDMActivity.threadLock) {
                    nativeOnSuccess(idToken);
                }
            }else{
                synchronized (DDMActivity.threadLock) {
                    nativeOnError("Can't get id token");
                }
            }

            //immediate sign out to ensure google sign in dlg can open again
            GoogleSignInClient signInClient = GetSignInClient();
            if (signInClient != null) {
                signInClient.signOut();
                // Cleared so the next RequestSignIn builds a new client. The sign-out step is
                // skipped when getResult throws.
                mGoogleSignInClient = null;
            }

        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            Log.w("handleSignInResult", "signInResult:failed code=" + e.getStatusCode());
            synchronized (DDMActivity.threadLock) {
                nativeOnError(e.toString());
            }
        }
    }


}
