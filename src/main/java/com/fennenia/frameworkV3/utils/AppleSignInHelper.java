/*
 * Runs Apple ID sign-in inside a WebView shown in a centered dialog and reports the outcome to
 * native code. RequestSignIn builds the authorize URL with getAuthUrl, which also stores the
 * redirect URL in shared static state, then shows the WebView through ShowDlg. When a page under
 * that redirect URL finishes loading, the WebView client reads the page body as JSON and calls
 * nativeOnSuccess with its "code" value, or nativeOnDismiss otherwise, and then closes the dialog.
 * The static requestedDismiss flag lets the dismiss listener tell this programmatic close apart
 * from a user cancel, so native code gets one callback per close.
 */
package com.fennenia.frameworkV3.utils;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Point;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fennenia.frameworkV3.DDMActivity;
import com.fennenia.frameworkV3.DDMCommon;
import com.fennenia.frameworkV3.R;

import org.apache.commons.text.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AppleSignInHelper {
    private static final String AUTH_URL = "https://appleid.apple.com/auth/authorize";
    private static final String CLIENT_ID_DEV = "YOUR_APPLE_SERVICE_ID_DEV";
    private static final String CLIENT_ID_PROD = "YOUR_APPLE_SERVICE_ID_PROD";
    private static final String SCOPE = "email";
    /**
     * Written by getAuthUrl and read by the WebView client to spot the callback page, so
     * getAuthUrl must run before any page finishes loading.
     */
    private static String redirectUrl;

    /**
     * Chooses the client id by build type. form_post makes Apple send the result as a form POST to
     * the redirect URL on this app's server, and that server's response page is what the WebView
     * client later reads.
     */
    static String getAuthUrl(){
        String clientId = DDMCommon.IsProdBuild() ? CLIENT_ID_PROD : CLIENT_ID_DEV;
        redirectUrl = DDMCommon.ServerUrl()+"/api/applecallback";
        String response_mode = "form_post";
        return AUTH_URL + "?response_type=code&response_mode=" + response_mode + "&client_id="+clientId+"&scope="+SCOPE+"&redirect_uri="+redirectUrl;
    }
    /**
     * Dialog currently on screen; the WebView client closes it through this reference once the
     * redirect page has been read.
     */
    static Dialog loginDialog;
    /**
     * True only between the WebView client's own dismiss() call and the dismiss listener that
     * consumes it.
     */
    static boolean requestedDismiss;

    /**
     * Wraps v in a cancelable popup dialog, forwards every dismissal to onDismiss, and sizes the
     * window after show(). A back press, an outside tap or a programmatic dismiss all reach the
     * same listener.
     */
    static Dialog ShowDlg(View v, final Runnable onDismiss)
    {
        final DDMActivity activity = DDMActivity.sInstance;
        Dialog dlg = new Dialog(activity, R.style.PopupDialog);
        dlg.setCancelable(true);
        dlg.setCanceledOnTouchOutside(true);
        dlg.setContentView(v);

        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                onDismiss.run();
            }
        });

        dlg.show();

        Window dlgWin = dlg.getWindow();
        if(dlgWin!=null) {
            dlgWin.setDimAmount(0.6f);

            WindowManager.LayoutParams layout = dlgWin.getAttributes();
            layout.gravity = Gravity.CENTER;
            Point size = activity.GetScreenSize();

            // Relative to the activity's screen size, for example a 1080x1920 screen gives an
            // 864x1728 window.
            layout.width = (int) (size.x * 0.8f);
            layout.height = (int) (size.y * 0.9f);
            dlgWin.setAttributes(layout);
        }

        return dlg;
    }

    /**
     * Entry point for native code. It loads the authorize page in a fresh WebView and reports back
     * only through nativeOnSuccess or nativeOnDismiss.
     */
    public static void RequestSignIn() {
        final DDMActivity activity = DDMActivity.sInstance;
        WebView wv = new WebView(activity);
        wv.setHorizontalScrollBarEnabled(false);
        wv.setVerticalScrollBarEnabled(false);
        wv.setWebViewClient(new AppleLoginWebViewClient());
        // evaluateJavascript in the client only returns a value when JavaScript is enabled.
        wv.getSettings().setJavaScriptEnabled(true);
        wv.loadUrl(getAuthUrl());
        // Cleared before the dialog exists so that any close not started by the client counts as a
        // user cancel.
        requestedDismiss = false;

        loginDialog = ShowDlg(wv, new Runnable() {
            @Override
            public void run() {

                // The user closed the dialog before a result arrived, so native code is told of
                // the dismissal here.
                if(!requestedDismiss) {
                    Log.w("TAG", "onDismiss");

                    nativeOnDismiss();
                }
                else{
                    // The client already reported success or dismissal before closing; the flag is
                    // reset so the next close is judged afresh.
                    requestedDismiss = false;
                }
            }
        });
    }

    static native void nativeOnSuccess(String token);
    static native void nativeOnDismiss();

    /**
     * Acts only on the redirect page, and treats its visible body text as the JSON result.
     */
    private static class AppleLoginWebViewClient extends WebViewClient{

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            if (url.startsWith(redirectUrl)){
                view.evaluateJavascript(
                        "(function() { return (document.getElementsByTagName('body')[0].innerText); })();",
                        new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String s) {

                                // evaluateJavascript hands back the body text as a JSON string
                                // literal, for example "{\"code\":\"abc\"}". Unescaping and then
                                // stripping the outer quotes leaves {"code":"abc"} for JSONObject.
                                String code = StringEscapeUtils.unescapeJava(s);
                                //remove extra " from json string returned by WebView.evaluateJavascript
                                if (code.startsWith("\"") && code.endsWith("\"")){
                                    code = code.substring(1, code.length() -1);
                                }

                                try {
                                    JSONObject json = new JSONObject(code);
                                    // A body that parses but has no "code" key counts as a dismiss.
                                    if(json.has("code")){
                                        String token = json.getString("code");
                                        // Native callbacks from this helper are made while holding
                                        // the activity's shared threadLock.
                                        synchronized (DDMActivity.threadLock) {
                                            nativeOnSuccess(token);
                                        }
                                    }
                                    else {
                                        synchronized (DDMActivity.threadLock) {
                                            nativeOnDismiss();
                                        }
                                    }
                                }catch (JSONException e){
                                    // A body that is not JSON, such as an error page, is also
                                    // reported as a dismissal.
                                    nativeOnDismiss();
                                }

                                // Must be set before dismiss() so that the listener does not send
                                // a second nativeOnDismiss for this close.
                                requestedDismiss = true;
                                loginDialog.dismiss();

                            }
                        });
            }
        }
    }
}
