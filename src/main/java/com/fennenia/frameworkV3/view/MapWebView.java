/*
 * Wraps a web page in an absolute layout with a transparent, clickable view on top of it, which
 * takes the touches meant for the area it covers. At first the overlay covers the whole page, so
 * the page cannot be touched while it prepares. When the inner WebView calls OnFinishLoad, the
 * overlay shrinks to a strip of blockHeight pixels at the bottom.
 */
package com.fennenia.frameworkV3.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

import com.fennenia.frameworkV3.DDMActivity;

public class MapWebView extends AbsoluteLayout {
    public static MapWebView Create() {
        return new MapWebView(DDMActivity.sInstance);
    }

    MapWebViewInternel webView;

    /**
     * Height in pixels of the bottom strip that stays blocked: the cover height plus one line of
     * 16 sp text.
     */
    static int blockHeight;
    View blockView;
    /**
     * Holds 55 points until the static block below replaces it with pixels.
     */
    static int coverHeight = 55;
    static int fontHeight = 16;

    static {
        Resources resources = DDMActivity.sInstance.getResources();
        // Example: with a horizontal dpi of 288, 55 pt becomes 220 px; with a scaled density of 2,
        // the 16 sp add 32 px, so blockHeight is 252.
        coverHeight = (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_PT, coverHeight, resources.getDisplayMetrics());
        blockHeight = coverHeight + (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_SP, fontHeight, resources.getDisplayMetrics());
    }

    public MapWebView(Context context) {
        super(context);
        webView = new MapWebViewInternel(context, this);
        addView(webView, new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0, 0));
        blockView = new View(context);
        AbsoluteLayout.LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0, 0);
        blockView.setLayoutParams(params);
        blockView.setBackgroundColor(Color.TRANSPARENT);
        blockView.setClickable(true);
        // Added after the web view, so it is drawn above it and gets touches first; while it is
        // clickable, touches on it do not reach the page.
        addView(blockView);
        setTag(new ViewTag());
    }

    public void SetUrl(String url) {
        webView.loadUrl(url);
    }

    public void OnFinishLoad() {
        // Posted because the call can come from the JavaScript bridge thread, and layout params
        // must be changed on the UI thread.
        post(new Runnable() {
            @Override
            public void run() {
                LayoutParams layoutParams = (LayoutParams)getLayoutParams();
                LayoutParams params = (LayoutParams)blockView.getLayoutParams();
                // Example: with this view 1000 px high and blockHeight 252, the overlay starts at
                // y 748. This assumes this view's layout params are AbsoluteLayout params with a
                // set height.
                params.y = layoutParams.height - blockHeight;
                params.height = blockHeight;
                blockView.setLayoutParams(params);
            }
        });
    }
}
