/*
 * Stand-in for the Google sign-in client (stubs/gms): the sign-in service cannot run here. Only the
 * members that the framework calls; see README.
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String idToken;

    GoogleSignInAccount(String idToken) {
        this.idToken = idToken;
    }

    public String getIdToken() {
        return idToken;
    }
}
