/*
 * Stand-in for the Google sign-in client (stubs/gms): the sign-in service cannot run here. Only the
 * members that the framework calls; see README.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
}
