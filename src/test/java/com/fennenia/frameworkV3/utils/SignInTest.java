/*
 * Drives the Google and Apple sign-in helpers through Robolectric shadows and checks what each
 * outcome reports to the engine through EngineLog. Google sign-in appears as an activity started
 * for result with request code 104 and is answered with receiveResult. Apple sign-in is a dialog
 * holding a WebView, and the test simulates its redirect page by firing onPageFinished and the
 * JavaScript callback by hand. Success, a missing token, a cancellation, a server error, an error
 * object and a cancelled dialog each lead to one of nativeOnSuccess, nativeOnError or
 * nativeOnDismiss.
 */
package com.fennenia.frameworkV3.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.view.WindowManager;

import com.fennenia.frameworkV3.Running;

import org.evlaren.android.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import engine.EngineLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /** Starts the Google sign-in and hands back the service's result for request 104. */
    static void googleAnswers(MainActivity activity, int result, Intent data) {
        // Each request starts a new activity for result, and getNextStartedActivityForResult
        // consumes it, so the helper must be called once per answered request.
        GoogleSignInHelper.RequestSignIn();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(104, started.requestCode);
        shadowOf(activity).receiveResult(started.intent, result, data);
    }

    @Test
    public void googleSignIn() {
        MainActivity activity = Running.start();
        // Supported stays false until a package named com.google.android.gms is installed in the
        // shadow package manager.
        assertFalse(GoogleSignInHelper.Supported());
        PackageInfo services = new PackageInfo();
        services.packageName = "com.google.android.gms";
        shadowOf(activity.getPackageManager()).installPackage(services);
        assertTrue(GoogleSignInHelper.Supported());

        GoogleSignInHelper.RequestSignIn();
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(GoogleSignInHelper.clientId, signIn.getStringExtra("serverClientId"));
        assertTrue(signIn.getBooleanExtra("email", false) && signIn.getBooleanExtra("id", false));

        // An OK result carrying an account and an id token reaches the engine as nativeOnSuccess
        // with that token as its argument.
        googleAnswers(activity, Activity.RESULT_OK, new Intent().putExtra("account", true).putExtra("idToken", "token-1"));
        assertEquals("[nativeOnSuccess(token-1)]", EngineLog.calls("nativeOnSuccess").toString());
        // Signed out at once, so the next request builds a new client.
        assertNull(GoogleSignInHelper.mGoogleSignInClient);

        // An account without an id token is reported as "Can't get id token"; a cancelled result
        // with status 12501 is reported as the ApiException text built from the status code and
        // message.
        googleAnswers(activity, Activity.RESULT_OK, new Intent().putExtra("account", true));
        googleAnswers(activity, Activity.RESULT_CANCELED, new Intent().putExtra("statusCode", 12501).putExtra("statusMessage", "Sign in cancelled"));
        assertEquals("[nativeOnError(Can't get id token), nativeOnError(com.google.android.gms.common.api.ApiException: 12501: Sign in cancelled)]",
                EngineLog.calls("nativeOnError").toString());
    }

    static WebView appleDialog() {
        AppleSignInHelper.RequestSignIn();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The WebView is found by a depth-first walk of the dialog's decor view.
        return findWebView(dialog.getWindow().getDecorView());
    }

    /**
     * Returns the first WebView met depth-first in child-index order, or null when the tree holds
     * none.
     */
    static WebView findWebView(android.view.View view) {
        if (view instanceof WebView)
            return (WebView) view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** The redirect page finishes loading, and its body reads as the given script result. */
    static void redirectPageShows(WebView web, String body) {
        ShadowWebView shadow = shadowOf(web);
        // The redirect URI is read back from the authorize URL the WebView loaded, so the finished
        // page matches the helper's own redirect; a state parameter is appended to it.
        String redirect = Uri.parse(shadow.getLastLoadedUrl()).getQueryParameter("redirect_uri");
        shadow.getWebViewClient().onPageFinished(web, redirect + "?state=1");
        // The shadow runs no JavaScript, so the evaluated script's result is handed back by hand;
        // idling then runs whatever the callback posted to the main thread.
        ValueCallback<String> callback = shadow.getLastEvaluatedJavascriptCallback();
        callback.onReceiveValue(body);
        Running.idle();
    }

    @Test
    public void appleSignIn() {
        MainActivity activity = Running.start();
        WebView web = appleDialog();
        Uri authorize = Uri.parse(shadowOf(web).getLastLoadedUrl());
        assertEquals("appleid.apple.com", authorize.getHost());
        assertEquals(System.getProperty("engine.serverUrl", "http://localhost:8080") + "/api/applecallback", authorize.getQueryParameter("redirect_uri"));
        assertEquals("YOUR_APPLE_SERVICE_ID_DEV", authorize.getQueryParameter("client_id"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        WindowManager.LayoutParams size = dialog.getWindow().getAttributes();
        // The dialog is 80% of the screen width and 90% of its height, truncated to int: a screen
        // 481 pixels wide gives 384.8, stored as 384.
        assertEquals((int) (activity.GetScreenSize().x * 0.8f), size.width);
        assertEquals((int) (activity.GetScreenSize().y * 0.9f), size.height);

        // The callback page's body, as WebView hands it back: a JSON string literal.
        redirectPageShows(web, "\"{\\\"code\\\":\\\"c-42\\\"}\"");
        // The code inside the decoded JSON goes to nativeOnSuccess, the dialog closes, and a
        // success reports no dismiss.
        assertEquals("[nativeOnSuccess(c-42)]", EngineLog.calls("nativeOnSuccess").toString());
        assertFalse(dialog.isShowing());
        assertEquals(0, EngineLog.calls("nativeOnDismiss").size());

        // A body that is not a JSON object counts as a dismiss and closes the dialog.
        redirectPageShows(appleDialog(), "\"Server error\"");
        assertEquals(1, EngineLog.calls("nativeOnDismiss").size());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // A JSON error object without a code is a dismiss too.
        redirectPageShows(appleDialog(), "\"{\\\"error\\\":\\\"invalid_grant\\\"}\"");
        assertEquals(2, EngineLog.calls("nativeOnDismiss").size());

        appleDialog();
        // Cancelling the dialog by hand is the third dismiss, and after all four attempts the
        // success count is still one.
        ShadowDialog.getLatestDialog().cancel();
        Running.idle();
        assertEquals(3, EngineLog.calls("nativeOnDismiss").size());
        assertEquals(1, EngineLog.calls("nativeOnSuccess").size());
    }
}
