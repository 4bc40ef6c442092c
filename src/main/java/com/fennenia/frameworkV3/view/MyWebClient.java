/*
 * WebViewClient that asks native code, keyed by nativeId and under DDMActivity.threadLock, whether
 * each navigation may load, sends mailto links to an email app, and tells native 100 ms after a
 * page finishes. A nativeId of 0 blocks every navigation and silences the load notices.
 */
package com.fennenia.frameworkV3.view;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fennenia.frameworkV3.DDMActivity;

class MyWebClient extends WebViewClient {
    long nativeId;
    int nanCount = 0;
    public MyWebClient(long nativeID) {
        nativeId = nativeID;
    }
    private Intent newEmailIntent(Context context, String address, String subject, String body, String cc) {
        // ACTION_SEND with the message/rfc822 type targets apps that accept email messages.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
        intent.putExtra(Intent.EXTRA_TEXT, body);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_CC, new String[]{cc});
        intent.setType("message/rfc822");
        return intent;
    }
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Log.d("MyWebClient", "shouldOverrideUrlLoading:" + url);
        synchronized (DDMActivity.threadLock) {
            // Returning true cancels the navigation in the WebView.
            if (nativeId == 0) return true;
            if (!nativeWebViewShouldLoad(nativeId, url)) return true;
            if (url.startsWith("mailto:")) {
                DDMActivity a = DDMActivity.sInstance;
                // With no activity available the WebView is left to handle the mailto URL itself.
                if (a == null) return false;
                MailTo mt = MailTo.parse(url);
                Intent i = newEmailIntent(a, mt.getTo(), mt.getSubject(), mt.getBody(), mt.getCc());
                try {
                    a.startActivity(i);
                } catch (ActivityNotFoundException e) {
                    // No app handles mail: the link does nothing.
                    Log.w("MyWebClient", "no email app for " + url);
                }
                return true;
            }
        }
        return false;
    }
    public void onPageFinished(WebView wv, final String url) {
        super.onPageFinished(wv, url);
        Log.d("onPageFinished", url);
        // javascript: URLs are not page loads, so they do not notify native.
        if (url.startsWith("javascript:")) return;
        wv.postDelayed(new Runnable() {
            public void run() {
                synchronized (DDMActivity.threadLock) {
                    // nativeId is read again when the delayed task runs.
                    if (nativeId != 0) nativeWebViewLoaded(nativeId);
                }
            }
        }, 100);
    }

    @Override
    public void onPageStarted(WebView wv, String url, Bitmap favicon) {
        Log.d("onPageStarted", url);
        super.onPageStarted(wv, url, favicon);
    }
    public native void nativeWebViewLoaded(long id);
    public native boolean nativeWebViewShouldLoad(long id, String url);
}
