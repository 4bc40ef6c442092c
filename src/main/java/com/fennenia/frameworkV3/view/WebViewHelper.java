/*
 * Static helpers that create a DDMWebView tied to a native id and then drive it. They load a URL
 * or HTML, move back and forward through history, toggle scrolling, run JavaScript and clear
 * cookies. PDF addresses are routed through a hosted viewer, and the content methods record on the
 * view whether anything has been loaded.
 */
package com.fennenia.frameworkV3.view;

import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.fennenia.frameworkV3.DDMActivity;

public class WebViewHelper 
{
    public static WebView Create(long nativeId)
    {
        return new DDMWebView(DDMActivity.sInstance, nativeId);
    }

    public static void ClearCookie(final int callbackKey)
    {
        try
        {
            // The callback key is run on the UI thread once removal finishes, and also when the
            // call throws, so the caller hears back either way.
            CookieManager.getInstance().removeAllCookies(
                new ValueCallback<Boolean>()
                {
                    @Override
                    public void onReceiveValue(Boolean res)
                    {
                        DDMActivity.sInstance.runOnUiThread(
                            new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    DDMActivity.sInstance.DoCallback(callbackKey);
                                }
                            }
                        );  
                    }
                });
        } 
        catch (Exception ex)
        {
            DDMActivity.sInstance.runOnUiThread(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        DDMActivity.sInstance.DoCallback(callbackKey);
                    }
                }
            );
        }
    }
    
    public static void SetUrl(WebView view, String url)
    {
        DDMWebView ddmView = (DDMWebView) view;
        ddmView.hasSetContent = true;
        
        view.loadUrl(EncodeUrl(url));
    }
    
    public static void SetHtml(WebView view, String html)
    {
        DDMWebView ddmView = (DDMWebView) view;
        // Empty HTML is skipped until some content has been set. After that, an empty string is
        // still loaded and replaces the page.
        if (html.length() > 0 || ddmView.hasSetContent)
        {
            ddmView.hasSetContent = true;
            view.loadData(html, "text/html", "");
        }
    }
    
    public static void Navigate(WebView view, String url)
    {
        view.loadUrl(EncodeUrl(url));
    }
    
    public static String EncodeUrl(String url)
    {
        // Only the test uses the trimmed, lower-cased copy; the original string is what gets
        // encoded. So " Guide.PDF" matches and is sent with its leading space.
        String lower = url.trim().toLowerCase();
        if (lower.endsWith(".pdf"))
        {
            String pdfViewerPrefix = "https://docs.google.com/viewer?embedded=true&url=";
            // Uri.encode escapes the whole address so that it fits inside the viewer's url
            // parameter.
            return pdfViewerPrefix + Uri.encode(url);
        }
        else
        {
            return url;
        }
    }
    
    public static String EvaluateJavaScript(WebView view, String js)
    {
        DDMWebView ddmView = (DDMWebView) view;
        ddmView.CallJs(js);
        // The method always returns an empty string, whatever the script yields.
        return "";
    }
    
    public static void SetScrollEnabled(WebView view, boolean enable)
    {
        WebSettings settings = view.getSettings();
        // Zoom controls follow the same flag.
        settings.setBuiltInZoomControls(enable);
        if (enable)
        {
            view.setOnTouchListener(null);
        }
        else
        {
            view.setOnTouchListener(
                new View.OnTouchListener()
                {

                    @Override
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        // Consuming ACTION_MOVE keeps drags from reaching the WebView while taps
                        // still pass through.
                        return (event.getAction() == MotionEvent.ACTION_MOVE);
                    }   
                }            
            );
        }
    }
    
    public static boolean CanGoBack(WebView view)
    {
        return view.canGoBack();
    }
    
    public static void GoBack(WebView view)
    {
        view.goBack();
    }
    
    public static boolean CanGoForward(WebView view)
    {
        return view.canGoForward();
    }
    
    public static void GoForward(WebView view)
    {
        view.goForward();
    }
}
