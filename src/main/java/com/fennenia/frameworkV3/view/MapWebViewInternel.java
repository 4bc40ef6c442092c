/*
 * Loads a page that, once it has finished, gets a script that hides its 'navbar', moves
 * 'main-page' to the top and empties a nested element under 'viewer'. If emptying fails, the step
 * is retried once a second through a javascript: URL, and the result comes back through the
 * setJsRetValue bridge method. When the step succeeds, or the try count reaches MAX_TRY_TIMES, the
 * owning MapWebView is told to shrink its touch blocker. retValue and tried are shared between the
 * evaluateJavascript callbacks and the bridge.
 */
package com.fennenia.frameworkV3.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

@SuppressLint("SetJavaScriptEnabled")
class MapWebViewInternel extends WebView {
    MapWebView mapWebView;
    /**
     * Counts the answers received; it is compared with MAX_TRY_TIMES in OnJsFinished.
     */
    int tried = 0;
    final static int MAX_TRY_TIMES = 10;

    public MapWebViewInternel(Context context, MapWebView mapWebView) {
        super(context);
        this.mapWebView = mapWebView;
        setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.d("onPageFinished", url);
                // The retry scripts are loaded as javascript: URLs, and skipping them here keeps a
                // retry from starting the load steps again.
                if(!url.startsWith("javascript:")) {
                    OnLoaded();
                }
            }
        });
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // nothing
            }
        });
        WebSettings webSetting = this.getSettings();
        webSetting.setJavaScriptEnabled(true);
        webSetting.setBuiltInZoomControls(true);
        webSetting.setAllowFileAccess(true);
        webSetting.setPluginState(WebSettings.PluginState.ON);
        // Exposes this object's @JavascriptInterface methods to page scripts as
        // window.MapWebViewInternel.
        addJavascriptInterface(this, jsInterfaceName);
        setTag(new ViewTag());
    }

    static String jsInterfaceName = "MapWebViewInternel";
    String retValue;

    /**
     * Runs a script and stores its JSON-encoded result in retValue when it arrives; unlike
     * OnLoaded, this does not start OnJsFinished.
     */
    public void CallJs(String script) {
        Log.w("CallJs", script);
        evaluateJavascript(script, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                retValue = value;
            }
        });
    }

    public void GetDocument() {
        // The result arrives through setJsRetValue, not through the evaluateJavascript callback,
        // whose null is not kept.
        evaluateJavascript("window."+jsInterfaceName+".setJsRetValue('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');", null);
    }

    // JS call this method
    @JavascriptInterface
    public void setJsRetValue(String retValue) {
        this.retValue = retValue;
        Log.d("setJsRetValue", retValue);
        OnJsFinished();
    }

    void OnJsFinished() {
        // Counted before the check: answers 1 to 9 that report catch are retried, and the tenth
        // answer ends the cycle, whatever it is.
        tried++;
        // The answer is "catch", from the bridge, or "\"catch\"", JSON-encoded by
        // evaluateJavascript; a document that holds the word is no such answer. While it reports
        // catch, the script is retried every 1000 ms.
        if((retValue.equals("catch") || retValue.equals("\"catch\"")) && tried < MAX_TRY_TIMES) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    String script = "javascript:"+
                            "var errorMsg=''; " +
                            "try {document.getElementById('viewer').children[0].children[0].children[1].innerHTML=''}"+
                            " catch(e){errorMsg='catch'}"+
                            " window."+ jsInterfaceName +".setJsRetValue(errorMsg);";
                    loadUrl(script);
                }
            }, 1000);
        } else {
            mapWebView.OnFinishLoad();
        }
    }

    /**
     * Run after each page load; the script's last expression, errorMsg, becomes the value handed
     * to the callback.
     */
    public void OnLoaded() {
        String javascript = "var navbar = document.getElementById('navbar'); " +
                "if(navbar) navbar.style.display='none'; " +
                "var mainPage = document.getElementById('main-page'); " +
                "if(mainPage) mainPage.style.top='0'; " +
                "var errorMsg=''; "+
                "try {document.getElementById('viewer').children[0].children[0].children[1].innerHTML=''}"+" catch(e){errorMsg='catch'} errorMsg";
        evaluateJavascript(javascript, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                Log.d("CallJsReturn", value);
                retValue = value;
                OnJsFinished();
            }
        });
    }
}
