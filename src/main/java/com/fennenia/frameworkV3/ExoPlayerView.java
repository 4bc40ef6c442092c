/*
 * Shows an ExoPlayer video inside an absolute layout that holds a single TextureView, and reports
 * player events back through integer callback ids passed to
 * DDMActivity.sInstance.DoThreadCallback. Callers pick a source with SetUri, then drive playback
 * with Play, Pause, SeekTo and Stop. A list of stop times from SetVideoStops is checked with
 * delayed runnables on this view, and each stop reached pauses playback and hands the position to
 * native code. Once the first frame has rendered, mReady is set, which lets buffering callbacks
 * fire and stop monitoring start. The static sCurPlayer and sPausedByAndroid let the app's pause
 * and resume act on the last player started.
 */
package com.fennenia.frameworkV3;

import android.content.Context;
import android.net.Uri;
import android.view.TextureView;
import android.view.View;
import android.widget.AbsoluteLayout;

import com.fennenia.frameworkV3.view.ViewTag;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.video.VideoSize;

public class ExoPlayerView extends AbsoluteLayout {
	/**
	 * The player most recently started by Play on any view. The static onPause and onResume act
	 * only on this player.
	 */
	public static ExoPlayer sCurPlayer;
	/**
	 * True only when onPause actually paused a playing player, so onResume never restarts playback
	 * that the app had paused itself.
	 */
	public static boolean sPausedByAndroid;

	/**
	 * Milliseconds: a stop counts as reached once it is less than 50 ms ahead of the current
	 * position.
	 */
	static int tolerance = 50;

	ExoPlayer player;
	boolean mReady = false;
	TextureView textureView;
	private int readyCallback = -1;
	private int errorCallback = -1;
	private boolean completed = false;
	private int completeCallback = -1;
	private int bufferStatusChangedCallback = -1;
	private boolean mBuffering = false;
	private boolean hasError = false;
	/**
	 * Stays at 0 or 1, so the activity's wake lock is acquired at most once per view before a
	 * Pause or Stop releases it.
	 */
	int wakeLockCount = 0;
	/**
	 * Stop times in milliseconds, in the order given to SetVideoStops.
	 */
	int[] mStops = null;
	boolean monitoring = false;
    /**
     * Index into mStops of the next stop to wait for. -1 means it has not been chosen yet.
     */
    int targetIndex = -1;

	/**
	 * Opaque handle given back to nativeOnVideoStop.
	 */
	private final long mNativeObject;

	public static ExoPlayerView CreateVideoPlayer(int x, int y, long nativeObject) {
		return new ExoPlayerView(DDMActivity.sInstance, nativeObject);
	}

	public ExoPlayerView(Context context, long nativeObject) {
		super(context);
		setTag(new ViewTag());
		mNativeObject = nativeObject;

		textureView = new TextureView(context);
        LayoutParams myLayoutParams = new LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT, 0, 0);
		addView(textureView, myLayoutParams);


		// Buffers at least 3000 ms and at most 6000 ms, starts after 1000 ms (3000 ms after a
		// rebuffer), and lets the time limits win over byte limits. Memory is allocated in 64 KB
		// segments.
		player = new ExoPlayer.Builder(context, new DefaultRenderersFactory(context)).setLoadControl(new DefaultLoadControl.Builder()
				.setAllocator(new DefaultAllocator(true, 64 * 1024))
				.setBufferDurationsMs(3000, 6000, 1000, 3000)
				.setPrioritizeTimeOverSizeThresholds(true)
				.build()).build();

		// The second argument lets the player handle audio focus for media/music usage.
		player.setAudioAttributes(new AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build(), true);
		player.setVideoTextureView(textureView);
		player.addListener(new Player.Listener() {

			@Override
			public void onVideoSizeChanged(VideoSize videoSize) {
				// Letterboxes the video by its aspect ratio. Example: a 1920x1080 view with
				// 1440x1080 video gives wRatio 1.33 and hRatio 1.0, so the width becomes 1440 and
				// x becomes 240. If the ratios are within 0.05 of each other, the texture keeps
				// its current layout.
				LayoutParams layoutParams = (LayoutParams) ExoPlayerView.this.getLayoutParams();
				float wRatio = layoutParams.width / (float) videoSize.width;
				float hRatio = layoutParams.height / (float) videoSize.height;
				if(wRatio > hRatio + 0.05f) {
					int width = videoSize.width * layoutParams.height / videoSize.height;
					int x = (layoutParams.width - width) / 2;
					textureView.setLayoutParams(new LayoutParams(width, layoutParams.height, x, 0));
				}else if(hRatio > wRatio + 0.05f) {
					int height = videoSize.height * layoutParams.width / videoSize.width;
					int y = (layoutParams.height - height) / 2;
					textureView.setLayoutParams(new LayoutParams(layoutParams.width, height, 0, y));
				}
			}

			@Override
			public void onRenderedFirstFrame() {
				// Fires the ready callback only once. It also starts stop checks, which
				// detectProcess skips until mReady is true.
				if (!mReady) {
					if (readyCallback != -1) {
						DDMActivity.sInstance.DoThreadCallback(readyCallback);
					}
					mReady = true;
					detectProcess();
				}
			}

			@Override
			public void onPlaybackStateChanged(int playbackState) {
				switch (playbackState) {
					case ExoPlayer.STATE_BUFFERING:
						// The same callback id is used for entering and leaving buffering.
						// mBuffering only changes while that callback is set, and only after the
						// first frame.
						if(mReady) {
							if (bufferStatusChangedCallback != -1 && !mBuffering) {
								mBuffering = true;
								DDMActivity.sInstance.DoThreadCallback(bufferStatusChangedCallback);
							}
						}
						break;
					case ExoPlayer.STATE_READY:
						if(mReady) {
							if (bufferStatusChangedCallback != -1 && mBuffering) {
								mBuffering = false;
								DDMActivity.sInstance.DoThreadCallback(bufferStatusChangedCallback);
							}
						}
						break;
					case ExoPlayer.STATE_ENDED:
						// The completed flag ensures the completion callback fires once per view.
						if (!completed) {
							completed = true;
							if (completeCallback != -1) {
								DDMActivity.sInstance.DoThreadCallback(completeCallback);
							}
						}
						break;
				}

			}

			@Override
			public void onPlayerError(PlaybackException e) {
				// Marks the view as buffering and errored so that the next Play re-prepares. If no
				// error callback is set, the completion callback is used instead.
				mBuffering = true;
				hasError = true;
				if (errorCallback != -1) {
					DDMActivity.sInstance.DoThreadCallback(errorCallback);
				} else if (completeCallback != -1) {
					DDMActivity.sInstance.DoThreadCallback(completeCallback);
				}
			}
		});
	}

	public void SetUri(String uri) {
		// Anything starting with "http" is passed through unchanged. A path starting with "/" is
		// placed under the app's files directory unless it already contains that path, so
		// "/v/a.mp4" becomes filesDir + "/v/a.mp4". Any other string is read as an APK asset.
		if (uri.startsWith("http")) {
			// remote URLs are used as they are
		} else if (uri.startsWith("/")) {
			if (!uri.contains(DDMActivity.sInstance.getFilesDir().getAbsolutePath())) {
				uri = DDMActivity.sInstance.getFilesDir().getAbsolutePath() + uri;
			}
		} else {
			uri = "asset:///" + uri;
		}
		MediaItem mediaItem = MediaItem.fromUri(Uri.parse(uri));
		player.setMediaItem(mediaItem);
		// Only prepares the media; playback waits for Play.
		player.prepare();
	}

	public void SeekTo(int seekTime) {
		if (player != null) {
			player.seekTo(seekTime);
		}
	}

	public void SetVolume(float volume) {
		if (player != null) {
			player.setVolume(volume);
		}
	}

	public boolean IsPlaying() {
		if (player == null) {
			return false;
		}
		// Reports the play-when-ready flag, so this is also true while buffering.
		return player.getPlayWhenReady();
	}

	public boolean IsFinished() {
		if (player == null) {
			return true;
		}
		return completed;
	}

	public void Play() {
		if (player != null) {
			// After an error this call only re-prepares; it does not set play-when-ready or make
			// this the current player.
			if (hasError) {
				hasError = false;
				player.prepare();
			} else {
				player.setPlayWhenReady(true);
				sCurPlayer = player;
			}
		}
		if (wakeLockCount == 0) {
			wakeLockCount += 1;
			DDMActivity.sInstance.acquireWakeLock();
		}
	}

	public void Pause() {
		if (player != null) {
			player.setPlayWhenReady(false);
		}
		if (wakeLockCount > 0) {
			wakeLockCount -= 1;
			DDMActivity.sInstance.releaseWakeLock();
		}
	}

	public void Stop() {
		if (player != null) {
			player.stop();
			// Once released, the player field is set to null. Every other method checks for null,
			// so later calls do nothing or return defaults.
			player.release();
			// Another view's player may be the current one; it keeps following the app's pause.
			if (sCurPlayer == player)
				sCurPlayer = null;
			player = null;
			readyCallback = -1;
			completeCallback = -1;
			errorCallback = -1;
			bufferStatusChangedCallback = -1;
		}
		if (wakeLockCount > 0) {
			wakeLockCount -= 1;
			DDMActivity.sInstance.releaseWakeLock();
		}
		cancelMonitor();
	}


	public void SetCompletedCallback(int completedCallback) {
		completeCallback = completedCallback;
	}

	public void SetReadyCallback(int readyCallback) {
		this.readyCallback = readyCallback;
	}

	public void SetErrorCallback(int errorCallback) {
		this.errorCallback = errorCallback;
	}

	public void SetBufferStatusChangedCallback(int bufferStatusChangedCallback) {
		this.bufferStatusChangedCallback = bufferStatusChangedCallback;
	}

	public boolean IsBuffering(){
		return mBuffering;
	}

	public float getDuration() {
		if(player != null){
			long duration = player.getDuration();
			// A negative value (an unknown duration) is reported as 0. Milliseconds are converted
			// to seconds.
			if(duration < 0) return 0;
			return duration / 1000f;
		}
		return 0;
	}

	public float getPosition() {
		if(player != null){
			return player.getCurrentPosition() / 1000f;
		}
		return 0;
	}

	public float getBufferedPosition() {
		if(player != null){
			return player.getBufferedPosition() / 1000f;
		}
		return 0;
	}

	public static void onPause() {
		// Cleared first so that a stale true from an earlier pause cannot make onResume restart
		// playback.
		sPausedByAndroid = false;
		if (sCurPlayer != null) {
			try {
				if (sCurPlayer.getPlayWhenReady()) {
					sCurPlayer.setPlayWhenReady(false);
					sPausedByAndroid = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static void onResume() {
		// Restarts only the player that onPause itself paused.
		if (sPausedByAndroid && sCurPlayer != null) {
			try {
				sCurPlayer.setPlayWhenReady(true);
				return;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	native void nativeOnVideoStop(long nativeObject, int pos);

	/**
	 * Pauses first, then reads the position under DDMActivity.threadLock and sends it to native
	 * code. The player is checked again under the lock because it may have been cleared while
	 * waiting.
	 */
	void onVideoStop() {
		if (player == null) {
			return;
		}
		player.setPlayWhenReady(false);
		synchronized (DDMActivity.threadLock) {
			if (player == null) {
				return;
			}
			int curPos = (int)player.getCurrentPosition();
			nativeOnVideoStop(mNativeObject, curPos);
		}
	}

	//=======================================video stop view ===================================
	public void SetVideoStops(float[] stops) {
		// Seconds become milliseconds, so 1.25 becomes 1250. A null or empty array stops
		// monitoring and clears the list.
		if (stops != null && stops.length > 0) {
			mStops = new int[stops.length];
			for (int i = 0; i < stops.length; i++) {
				mStops[i] = (int) (stops[i] * 1000);
			}
			startMonitor();
		} else {
			cancelMonitor();
			mStops = null;
		}
	}

	void startMonitor() {
		// A new list starts from its own first stop, with no earlier check still pending.
		removeCallbacks(detectTask);
		targetIndex = -1;
		monitoring = true;
		// Does nothing until the first frame renders; onRenderedFirstFrame calls it again then.
		detectProcess();
	}

	void detectProcess() {
		if (!monitoring || !mReady || player == null)	{
			return;
		}
		long curPos = player.getCurrentPosition();
		// Picks the first stop at or after the current position. If every stop is already behind,
		// targetIndex stays -1.
		if (targetIndex == -1) {
			for (int i = 0; i < mStops.length; i++) {
				if (mStops[i] >= curPos) {
					targetIndex = i;
					break;
				}
			}
		}
		if (!monitoring) {
			return;
		}
		if (mStops == null) {
			return;
		}
        // Example: with stops [2000, 5500] and a position of 1200, the target is 0 and the next
        // check runs in 800 ms. Near 2000 the video pauses and the target moves to 1. At the last
        // stop, or with no target, it pauses and no further check is posted.
        if (targetIndex < 0 || (curPos >= 0 && mStops[targetIndex] - curPos < ExoPlayerView.tolerance)) {
			onVideoStop();
			if (targetIndex < 0 || targetIndex == mStops.length - 1) {
				return;
			}
            targetIndex++;
        }
        try {
            int pos = mStops[targetIndex];
            // Waits exactly until the target stop. A stop under 30 ms is polled after 5 ms
            // instead.
            long delay = (pos < 30 ? 5 : pos - curPos);
            postDelayed(detectTask, delay);
        }catch (Exception e){
        }
	}

	/**
	 * Drops the pending check.
	 */
	void cancelMonitor() {
		// Clearing the flag also makes a check that is already running return early.
		monitoring = false;
		removeCallbacks(detectTask);
	}

	/**
	 * A single instance, so that removeCallbacks can find and drop the pending check.
	 */
	final Runnable detectTask = new Runnable() {
		@Override
		public void run() {
			detectProcess();
		}
	};

	public View GetContainerView() {
		return this;
	}

}
