/*
 * WebViewClient for YoutubeVideoPlayer that keeps the WebView from following https links and, when
 * about:blank finishes loading, tells the player to reload its video page, completing the retry
 * started by checkPlay.
 */
package com.fennenia.frameworkV3.videoplayer;

import android.graphics.Bitmap;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class YoutubeWebClient extends WebViewClient
{
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url)
	{
		Log.d("YoutubeWebClient", "shouldOverrideUrlLoading:" + url);
        // Returning true cancels navigation to https URLs, so links inside the player page do not
        // replace it; other URLs load in the WebView.
        if (url.startsWith("https://"))
        {
        	return	true;
        }
        return false;
    }
	
	@Override
	public void onPageFinished(WebView view, String url)
	{
		Log.d("onPageFinished", url);
		super.onPageFinished(view, url);
		
		// The cast assumes the view is a YoutubeVideoPlayer, which sets this client in its
		// constructor.
		if ( url.equalsIgnoreCase("about:blank"))
		{
			((YoutubeVideoPlayer)view).onPageCleared();
		}
	}
	
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon)
	{
		Log.d("onPageStarted", url);
		super.onPageStarted(view, url, favicon);
	}
	
}
