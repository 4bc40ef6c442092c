/*
 * Stand-in for the Google sign-in client (stubs/gms): the sign-in service cannot run here. Only the
 * members that the framework calls; see README.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

public class GoogleSignInClient {
    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context;
        this.options = options;
    }

    /**
     * The intent that starts the sign-in service, carrying what the options ask for: the client id
     * an id token is requested for ("serverClientId", absent when none is), "email" and "id".
     */
    public Intent getSignInIntent() {
        Intent intent = new Intent(GoogleSignIn.ACTION_SIGN_IN).setPackage("com.google.android.gms");
        intent.putExtra("callingPackage", context.getPackageName());
        if (options.serverClientId != null)
            intent.putExtra("serverClientId", options.serverClientId);
        intent.putExtra("email", options.email);
        intent.putExtra("id", options.id);
        return intent;
    }

    /** Nothing stays signed in on this side: each result intent carries its own account. */
    public void signOut() {
    }
}
