/*
 * Plays a YouTube video inside a WebView for a native owner identified by nativeId. Create sets
 * nativeId and calls Init, which fills an HTML asset template with the video code, start and end,
 * then loads the page 100 ms later. The page reports back through the hostApp JavaScript bridge
 * (onVideoReadyForPlay, onVideoStatusChanged, onVideoError), and those callbacks reach native code
 * on the UI thread under DDMActivity.threadLock. Control calls such as Play are sent as
 * javascript: URLs and are dropped while nativeId is 0. If no duration or error arrives within
 * about four seconds, checkPlay clears the page and YoutubeWebClient's about:blank callback
 * reloads it once.
 */
package com.fennenia.frameworkV3.videoplayer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.fennenia.frameworkV3.DDMActivity;
import com.fennenia.frameworkV3.DDMCommon;
import com.fennenia.frameworkV3.view.DDMViewInterface;
import com.fennenia.frameworkV3.view.ViewTag;

public class YoutubeVideoPlayer extends WebView implements DDMViewInterface
{
	/**
	 * Handle of the native owner; 0 means none, and then JavaScript commands, checkPlay and native
	 * callbacks are skipped. OnDestroy sets it back to 0.
	 */
	long nativeId = 0;
	/**
	 * Player state codes as reported by the YouTube IFrame API; only StateEnded is acted on here.
	 */
	static final int StateUnstarted = -1;
	static final int StateEnded = 0;
	static final int StatePlaying = 1;
	static final int StatePaused = 2;
	static final int StateBuffering = 3;
	static final int StateVideoCued = 5;
	
	// javascript interface management
	String videoHtml;
	volatile String errState;	// null when no errors, the error code if any error happened
	/**
	 * Written by onVideoReadyForPlay on the bridge thread and read on the UI thread; 0 means the
	 * page has not reported a loaded video, which checkPlay, Reset and OnDestroy rely on.
	 */
	volatile float durationInSec = 0;
	String retValue;
	
	/**
	 * Read once when the class loads; each player works on its own copy with placeholders
	 * replaced, so the shared template is never changed.
	 */
	private static final String htmlTemplate = DDMCommon.LoadAsset("youtube_if.html");

	/**
	 * Name under which this object is visible to page scripts as window.hostApp; CallJsWithReturn
	 * builds its callback call from it.
	 */
	static String jsInterfaceName = "hostApp";
	
	// native callbacks
	native void nativeOnReady(long nativeId);
	native void nativeOnEnd(long nativeId);
	
	public static YoutubeVideoPlayer Create(long nativeId, String curUrl, float start, float end)
	{
		// Uses the activity singleton as context; nativeId is set before Init because CallJs and
		// checkPlay test it.
		YoutubeVideoPlayer player = new YoutubeVideoPlayer(DDMActivity.sInstance);
		player.nativeId = nativeId;
		
		player.Init(curUrl, start, end);
		
		return	player;
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	public YoutubeVideoPlayer(Context context)
	{
		super(context);
		
		setWebViewClient(new YoutubeWebClient());
		setWebChromeClient(new WebChromeClient());
		
		// Exposes this object's @JavascriptInterface methods to the page; it is registered before
		// the first load so the page can see hostApp.
		addJavascriptInterface(this, jsInterfaceName);
		
		WebSettings settings = getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setPluginState(WebSettings.PluginState.ON);
		settings.setBuiltInZoomControls(false);
		settings.setAllowFileAccess(true);
		settings.setDisplayZoomControls(false);
		// Lets the Play issued from onVideoReadyForPlay start without a user tap.
		settings.setMediaPlaybackRequiresUserGesture(false);
		
		setPadding(0, 0, 0, 0);
		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(false);
		setBackgroundColor(Color.BLACK);
		
		setTag(new ViewTag());
	}

	public void Init(String videoCode)
	{
		Init(videoCode, 0, 0);
	}
	
	public void Init(String videoCode, float start, float end)
	{
		// Only the first Init builds the page; later calls on the same player return without
		// reloading.
		if ( ( null != videoHtml ) && (videoHtml.length()) > 0 )
			return;

		// Floats are concatenated with a decimal point: Init("abc", 10, 0) gives
		// "abc?start=10.0&end=0.0", which replaces the video_template placeholder.
		String para = videoCode + "?start=" + start + "&end=" + end;
		videoHtml = htmlTemplate.replace("video_template", para);
		
		// load the page after a short delay, sized from the layout params
		postDelayed( new Runnable()
		{
			public void run()
			{
				// Layout params are read here, 100 ms after Init, and converted from pixels to
				// density-independent units: a height of 600 px at density 2 becomes "300".
				ViewGroup.LayoutParams params = getLayoutParams();
				
				DisplayMetrics dm = getContext().getResources().getDisplayMetrics();

				videoHtml = videoHtml.replace("REPLACE_HEIGHT", "" + (int)(params.height / dm.density));
				videoHtml = videoHtml.replace("REPLACE_WIDTH", "" + (int)(params.width / dm.density));
				
				loadData(videoHtml, "text/html", "");
				
				// Four seconds after the load, checkPlay looks for a reported duration or error.
				postDelayed( new Runnable()
				{
					@Override
					public void run()
					{
						checkPlay();
					}
				}, 4000);
			}
		}, 100);
	}
	
	void checkPlay()
	{
		// A reported duration or error means the page loaded far enough, so nothing is retried.
		if ( ( 0 != durationInSec ) || ( null != errState ) )
			return;

		if ( 0 == nativeId )
			return;
		
		Log.w("checkPlay", "checkPlay");
		
		// Clearing the page makes YoutubeWebClient.onPageFinished see about:blank and call
		// onPageCleared, which loads videoHtml again; that reload schedules no further check.
		loadUrl("about:blank");
	}
	
	// the callback when webview finished a cleaning all page, happens after the loadUrl("about:blank")
	void onPageCleared()
	{
		// videoHtml already has its size placeholders filled from the first load.
		loadData(videoHtml, "text/html", "");
	}
	
	public float GetDuration()
	{
		return	durationInSec;
	}

	public void Play()
	{
		CallJs("player.playVideo()");
	}
	
	public void Pause()
	{
		CallJs("player.pauseVideo()");
	}
	
	public void Stop()
	{
		CallJs("player.stopVideo()");
	}
	
	/**
	 * Acts only after the video reported ready; zeroing durationInSec lets a later
	 * onVideoReadyForPlay report it again.
	 */
	public void Reset()
	{
		if ( durationInSec > 0 )
		{
			CallJs("player.stopVideo();player.clearVideo()");
			durationInSec = 0;
		}
	}
	
	public float GetCurrentPlayingTime()
	{
		return	0;
	}
	
	@Override
	public void OnDestroy()
	{
		// The stop command is sent before nativeId is cleared, because CallJs drops every command
		// once nativeId is 0.
		if ( durationInSec > 0 )
			CallJs("player.stopVideo();player.clearVideo()");
		
		nativeId = 0;
		
		this.destroy();
	}
	
	// the result is delivered later to retValue through setJsRetValue
	void CallJsWithReturn(String command)
	{
		Log.w("CallJsWithReturn", command);
		
		// Wraps the expression in a function so a thrown error yields '' instead, and passes the
		// result to setJsRetValue; "player.getCurrentTime()" becomes a call returning that value
		// or ''.
		final String jsCode = "javascript:" + "window." + jsInterfaceName + ".setJsRetValue((function(){try{return " + command + ";}catch(js_eval_err){return '';}})());";
		// Cleared first so reading retValue before the callback arrives gives "" rather than an
		// older result.
		retValue = "";
		loadUrl(jsCode);
	}
	
	// js interface
    @JavascriptInterface
    public void setJsRetValue(final String value)
    {
    	// Called on the WebView's JavaScript bridge thread, not on the UI thread.
    	retValue = value;
    	Log.d("setJsRetValue", value);
    }

	void CallJs(String command)
	{
		Log.w("CallJs", command);
		
		if ( !command.startsWith("javascript:"))
			command = "javascript:" + command;
		
		// Commands are dropped while no native owner is attached: before Create sets nativeId or
		// after OnDestroy.
		if ( 0 == nativeId )
			return;
		
		loadUrl(command);
	}
	
    @JavascriptInterface
	public void onVideoReadyForPlay(String durationSec)
	{
		// Parsed on the bridge thread; a non-numeric string throws NumberFormatException and
		// nothing is posted.
		durationInSec = Float.parseFloat(durationSec);
		
		// called from the javascript bridge, notify native on the ui thread
		post( new Runnable()
		{
			@Override
			public void run()
			{
				synchronized (DDMActivity.threadLock)
				{
					// Skips the native call when nativeId is 0, for example after OnDestroy.
					if ( 0 != nativeId )
						nativeOnReady(nativeId);
				}
				
				// Playback starts automatically once ready; when nativeId is 0, CallJs drops it.
				Play();
			}
		});
		
		Log.w("onVideoReadyForPlay", durationSec);
	}
	
	// player states
    @JavascriptInterface
	public void onVideoStatusChanged(String state)
	{
		Log.w("onVideoStatusChanged", state);
		
		// A non-numeric state throws NumberFormatException on the bridge thread; states other than
		// ended are only logged.
		int iState = Integer.parseInt(state);

		if ( iState == StateEnded )
		{
			post( new Runnable()
			{
				@Override
				public void run()
				{
					synchronized (DDMActivity.threadLock)
					{
						if ( 0 != nativeId )
							nativeOnEnd(nativeId);
					}
				}
			});
		}
	}
    
    @JavascriptInterface
	public void onVideoError(String err)
	{
    	// Once set, errState stops checkPlay from reloading the page.
    	errState = err;
		Log.e("onVideoError", err);
	}
    
    void disableScroll()
    {
    	// Consuming only ACTION_MOVE keeps the WebView from scrolling while down and up events
    	// still reach it for taps.
    	setOnTouchListener(new OnTouchListener()
		{
			int mode;
			
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				mode = event.getAction();
				return mode == MotionEvent.ACTION_MOVE;
			}

		});
    }
}
