/*
 * Robolectric tests that drive the framework's web view helpers and check two sides: what reached
 * the platform WebView, read through ShadowWebView, and what reached the engine, read through
 * EngineLog. Each test first starts the app with Running.start. It then builds a view bound to a
 * numeric handle and places it in the root view. Next it calls the static helpers, or fires the
 * WebViewClient and WebChromeClient callbacks by hand. Delayed work runs only when the main looper
 * is advanced, so each check that depends on a delay comes after an idle call.
 */
package com.fennenia.frameworkV3.view;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.widget.AbsoluteLayout;

import com.fennenia.frameworkV3.DDMActivity;
import com.fennenia.frameworkV3.Running;

import org.evlaren.android.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import engine.EngineLog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebViewsTest {

    /**
     * The handle becomes the first argument of the engine calls this view makes, for example 71 in
     * nativeWebViewShouldLoad(71, ...) below.
     */
    static DDMWebView webView(long handle) {
        DDMWebView web = (DDMWebView) WebViewHelper.Create(handle);
        ViewHelper.SetFrame(web, 400, 300, 200, 150);
        // Every caller runs Running.start before this, so the root view already exists when the
        // web view is added.
        ViewGroupHelper.AddView(DDMActivity.sRootView, web);
        return web;
    }

    @Test
    public void webViewPagesScriptsHistoryAndEngine() {
        Running.start();
        DDMWebView web = webView(71);
        ShadowWebView shadow = shadowOf(web);
        // The view registers itself as the page's JavaScript interface under the name DDMWebView,
        // and pages answer through setJsRetValue on that bridge.
        assertSame(web, shadow.getJavascriptInterface("DDMWebView"));

        WebViewHelper.SetHtml(web, "");
        // An empty string loads nothing, so no load data is recorded.
        assertNull(shadow.getLastLoadData());
        WebViewHelper.SetHtml(web, "<p>hi</p>");
        assertEquals("<p>hi</p>", shadow.getLastLoadData().data);
        WebViewHelper.SetUrl(web, "https://example.org/a b.html");
        // An ordinary URL is passed through untouched, with its space left unencoded.
        assertEquals("https://example.org/a b.html", shadow.getLastLoadedUrl());
        WebViewHelper.Navigate(web, " https://example.org/doc.PDF ");
        // The PDF check ignores case and the surrounding spaces. The untrimmed text is still what
        // gets encoded into the viewer's url parameter, so the spaces appear in it as %20.
        assertEquals("https://docs.google.com/viewer?embedded=true&url=" + Uri.encode(" https://example.org/doc.PDF "), shadow.getLastLoadedUrl());
        WebViewHelper.SetUrl(web, "https://example.org/doc.pdf");
        assertTrue(shadow.getLastLoadedUrl().startsWith("https://docs.google.com/viewer?embedded=true&url=https%3A%2F%2F"));

        // The helper returns an empty string at once, while the script text goes to
        // evaluateJavascript unchanged.
        assertEquals("", WebViewHelper.EvaluateJavaScript(web, "1+1"));
        assertEquals("1+1", shadow.getLastEvaluatedJavascript());
        web.setJsRetValue("from page");
        assertEquals("from page", web.retValue);
        // The page hands its document over the bridge; the script's own null result does not replace it.
        web.GetDocument();
        web.setJsRetValue("<html><p>hi</p></html>");
        // The callback is read back and checked for null before use; either way, the bridge value
        // set above must be the one that remains.
        ValueCallback<String> result = shadow.getLastEvaluatedJavascriptCallback();
        if (result != null)
            result.onReceiveValue("null");
        assertEquals("<html><p>hi</p></html>", web.retValue);

        shadow.pushEntryToHistory("https://example.org/1");
        shadow.pushEntryToHistory("https://example.org/2");
        assertTrue(WebViewHelper.CanGoBack(web));
        assertFalse(WebViewHelper.CanGoForward(web));
        WebViewHelper.GoBack(web);
        assertTrue(WebViewHelper.CanGoForward(web));
        WebViewHelper.GoForward(web);
        // Each helper call reached the WebView exactly once: one back and one forward.
        assertEquals(1, shadow.getGoBackInvocations());
        assertEquals(1, shadow.getGoForwardInvocations());

        WebViewHelper.SetScrollEnabled(web, false);
        // Turning scrolling off also turns the built-in zoom controls off. A move event is still
        // reported as handled.
        assertFalse(web.getSettings().getBuiltInZoomControls());
        assertTrue(web.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 5, 5, 0)));

        // Each navigation asks the engine; a finished page is reported 100 ms later.
        assertFalse(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "https://example.org/next"));
        // Two finishes are fired, and the one for a javascript: URL is not reported. After the 100
        // ms idle, only one nativeWebViewLoaded(71) appears in the log.
        shadow.getWebViewClient().onPageFinished(web, "https://example.org/next");
        shadow.getWebViewClient().onPageFinished(web, "javascript:void(0)");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("[nativeWebViewShouldLoad(71, https://example.org/next)]", EngineLog.calls("nativeWebViewShouldLoad").toString());
        assertEquals("[nativeWebViewLoaded(71)]", EngineLog.calls("nativeWebViewLoaded").toString());

        ViewHelper.Destroy(web);
        assertTrue(shadow.wasDestroyCalled());
        // Destroy clears the handle on both the view and its client.
        assertEquals(0, web.nativeId);
        assertEquals(0, web.mClient.nativeId);
        // With a zero handle, the client returns true for every URL, so the WebView does not load
        // it.
        assertTrue(web.mClient.shouldOverrideUrlLoading(web, "https://example.org/later"));
    }

    @Test
    public void mailLinkStartsTheEmailApp() {
        MainActivity activity = Running.start();
        DDMWebView web = webView(72);
        // A mailto link is consumed: returning true means the WebView does not load it. It becomes
        // an ACTION_SEND intent in which the address, subject, body and cc map to the extras
        // checked below.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:kids@example.org?subject=Hi&body=Hello&cc=parent@example.org"));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"kids@example.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Hello", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertArrayEquals(new String[]{"parent@example.org"}, mail.getStringArrayExtra(Intent.EXTRA_CC));

        // No email app on the device: the link does nothing, and the page stays.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:kids@example.org"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** A page's request for the camera. */
    static class CameraRequest extends PermissionRequest {
        /**
         * The fields record which answer the chrome client gave to the page.
         */
        String[] granted;
        boolean denied;

        @Override
        public Uri getOrigin() {
            return Uri.parse("https://example.org");
        }

        @Override
        public String[] getResources() {
            // The page asks only for video capture, which the app maps to the CAMERA permission
            // asked for below.
            return new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE};
        }

        @Override
        public void grant(String[] resources) {
            granted = resources;
        }

        @Override
        public void deny() {
            denied = true;
        }
    }

    /** The user's answer, handed back the way the system returns it to the activity. */
    static void answer(MainActivity activity, ShadowActivity.PermissionsRequest asked, int result) {
        // The names and results arrays are built the way the platform returns them. Only one
        // result is given, so this fits a request for a single permission.
        Intent data = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result});
        // dispatchRequestPermissionsResult is not part of the public Activity API, so it is
        // reached by reflection. That lets the activity's own result handling run.
        ReflectionHelpers.callInstanceMethod(android.app.Activity.class, activity, "dispatchRequestPermissionsResult",
                ReflectionHelpers.ClassParameter.from(int.class, asked.requestCode), ReflectionHelpers.ClassParameter.from(Intent.class, data));
    }

    @Test
    public void cameraRequestFollowsTheUsersAnswer() {
        MainActivity activity = Running.start();
        DDMWebView web = webView(73);
        ShadowActivity shadowActivity = shadowOf(activity);

        CameraRequest refused = new CameraRequest();
        shadowOf(web).getWebChromeClient().onPermissionRequest(refused);
        ShadowActivity.PermissionsRequest asked = shadowActivity.getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, asked.requestedPermissions);
        answer(activity, asked, PackageManager.PERMISSION_DENIED);
        // A refusal ends in deny() on the page's request.
        assertTrue(refused.denied);

        CameraRequest allowed = new CameraRequest();
        shadowOf(web).getWebChromeClient().onPermissionRequest(allowed);
        asked = shadowActivity.getLastRequestedPermission();
        answer(activity, asked, PackageManager.PERMISSION_GRANTED);
        // Consent hands the request's own resources to grant().
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE}, allowed.granted);

        // Once the app holds the camera permission, no one is asked.
        shadowOf(activity).grantPermissions(Manifest.permission.CAMERA);
        CameraRequest again = new CameraRequest();
        shadowOf(web).getWebChromeClient().onPermissionRequest(again);
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE}, again.granted);
        // The last request is still the earlier one, which shows that no new permission prompt was
        // made.
        assertSame(asked, shadowActivity.getLastRequestedPermission());
    }

    @Test
    public void clearCookieThenCallback() {
        Running.start();
        CookieManager.getInstance().setCookie("https://example.org", "session=1");
        // ClearCookie clears every cookie and then reports callback 64 to the engine. Running.idle
        // lets that queued work finish before the checks.
        WebViewHelper.ClearCookie(64);
        Running.idle();
        assertNull(CookieManager.getInstance().getCookie("https://example.org"));
        assertEquals("[nativeDoCallback(64)]", EngineLog.calls("nativeDoCallback").toString());
    }

    static MapWebView placedMap() {
        MapWebView map = MapWebView.Create();
        ViewHelper.SetFrame(map, 600, 400, 300, 200);
        ViewGroupHelper.AddView(DDMActivity.sRootView, map);
        return map;
    }

    @Test
    public void mapPageHidesItsBarsThenFreesTheTouchArea() {
        Running.start();
        MapWebView map = placedMap();
        map.SetUrl("https://maps.example.org/");
        ShadowWebView page = shadowOf(map.webView);
        assertEquals("https://maps.example.org/", page.getLastLoadedUrl());
        // Before the page is ready, the touch blocker covers the map's whole height.
        assertEquals(AbsoluteLayout.LayoutParams.MATCH_PARENT, map.blockView.getLayoutParams().height);

        // The page is not ready: the script answers "catch" and is run again each second.
        page.getWebViewClient().onPageFinished(map.webView, "https://maps.example.org/");
        // The first finish runs a script that hides the page's navigation bar.
        assertTrue(page.getLastEvaluatedJavascript().contains("navbar.style.display='none'"));
        // The callback value is the JSON string "catch", which marks the page as not ready. A
        // second later the script is run again through a javascript: URL.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("\"catch\"");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(page.getLastLoadedUrl().startsWith("javascript:"));
        page.getWebViewClient().onPageFinished(map.webView, page.getLastLoadedUrl());
        map.webView.setJsRetValue("catch");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // The finish of that javascript: URL does not end the waiting. The bridge answer "catch"
        // schedules another run, so the blocker stays full height.
        assertEquals(AbsoluteLayout.LayoutParams.MATCH_PARENT, map.blockView.getLayoutParams().height);

        // Then it answers, and the touch blocker shrinks to the bottom strip.
        map.webView.setJsRetValue("");
        Running.idle();
        AbsoluteLayout.LayoutParams block = (AbsoluteLayout.LayoutParams) map.blockView.getLayoutParams();
        // An empty answer stops the retries. The strip is blockHeight tall, and its top is 400
        // minus blockHeight, where 400 is the second value given to SetFrame in placedMap.
        assertEquals(MapWebView.blockHeight, block.height);
        assertEquals(400 - MapWebView.blockHeight, block.y);
        // Three runs in all: the first after the page finished, then one after each of the two
        // "catch" answers.
        assertEquals(3, map.webView.tried);

        // A document that holds the word catch is a document, not the page's "catch" answer.
        map.webView.loadUrl("about:blank");
        map.webView.GetDocument();
        map.webView.setJsRetValue("<html><script>try{}catch(e){}</script></html>");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // A document that contains the word catch starts no retry, so after a second the last URL
        // is still about:blank.
        assertEquals("about:blank", page.getLastLoadedUrl());
        assertEquals("<html><script>try{}catch(e){}</script></html>", map.webView.retValue);
    }

    @Test
    public void mapPageGivesUpAfterTenTries() {
        Running.start();
        MapWebView map = placedMap();
        // Ten "catch" answers are given in a row, and no page is ever loaded.
        for (int i = 0; i < 10; i++)
            map.webView.setJsRetValue("catch");
        Running.idle();
        // After the tenth try the code stops waiting and shrinks the blocker anyway.
        assertEquals(MapWebView.blockHeight, map.blockView.getLayoutParams().height);
        assertEquals(10, map.webView.tried);
    }
}
