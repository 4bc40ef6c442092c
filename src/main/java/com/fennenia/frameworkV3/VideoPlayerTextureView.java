/*
 * Hosts a TextureView inside an AbsoluteLayout and plays one MediaPlayer into it, loading
 * asynchronously through SetUri. Start, seek and volume requests made before preparation are
 * stored and applied in onPrepared, which also fits the TextureView to the video's aspect ratio
 * and fires the ready callback. The static sCurMediaPlayer tracks the last started player, so the
 * static onPause and onResume can pause and resume it with the activity. SetVideoStops starts a
 * ProcessDetectThread that polls the position. When a stop is near, it calls onVideoStop, which
 * pauses on the UI thread and reports the position to native code through the stored handle.
 */
package com.fennenia.frameworkV3;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.AbsoluteLayout;

import com.fennenia.frameworkV3.view.ViewTag;

import java.io.File;

public class VideoPlayerTextureView extends AbsoluteLayout implements MediaPlayer.OnPreparedListener,
				MediaPlayer.OnCompletionListener, TextureView.SurfaceTextureListener {
	/**
	 * Set whenever an instance starts playback and cleared by Stop and Close; it is shared by all
	 * instances, so the most recent start wins.
	 */
	public static MediaPlayer sCurMediaPlayer;

	private MediaPlayer mediaPlayer;
	private TextureView textureView;
	private int seekToMiliSeconds;
	private boolean prepared;
	private boolean startAfterPrepared;
	private boolean finished;
	private int callback;
	private int readyCallback;
	private float mVolume;
	
	/**
	 * Stop times in milliseconds; the monitor walks them in index order from the first one at or
	 * after the current position.
	 */
	int[] mStops = null;

	/**
	 * Handle that is passed back unchanged to nativeOnVideoStop.
	 */
	private long mNativeObject;
	
	public static VideoPlayerTextureView CreateVideoPlayer(int left, int top, long nativeObject){
		return new VideoPlayerTextureView(DDMActivity.sInstance, nativeObject);
	}
	public VideoPlayerTextureView(Context context, long nativeObject) {
		super(context);
		
		prepared = false;
		startAfterPrepared = false;
		seekToMiliSeconds = 1;
		finished = false;
		mVolume = 1.0f;
		mNativeObject = nativeObject;
		
		textureView = new TextureView(context);
		textureView.setSurfaceTextureListener(this);
		LayoutParams lp = new LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.MATCH_PARENT, 0, 0);
		addView(textureView, lp);
		
		
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		
		callback = -1;
		readyCallback = -1;
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(this);
		setTag(new ViewTag());
	}
	
	/**
	 * True only when onPause itself paused a playing player, so onResume does not restart a player
	 * the app paused.
	 */
	public static boolean sPausedByAndroid;
	
	public static void onPause(){
		sPausedByAndroid = false;
		if (sCurMediaPlayer != null) {
			try {
				if (sCurMediaPlayer.isPlaying()) {
					sCurMediaPlayer.pause();
					sPausedByAndroid = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	public static void onResume(){
		if(sPausedByAndroid && sCurMediaPlayer != null){
			try {
				sCurMediaPlayer.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Asset names are opened as given, and prepareAsync returns at once; onPrepared later applies
	 * the pending state.
	 */
	public void SetUri(String uri) {

		try {
			mediaPlayer.reset();
			if (uri.contains("http://") || uri.contains("https://")) {
				mediaPlayer.setDataSource(uri);
			} else if (uri.startsWith("/")) {
				// Same joining rule as the SurfaceView player: "/a.mp4" becomes filesDir +
				// "//a.mp4".
				if (!uri.contains(DDMActivity.sInstance.getFilesDir().getAbsolutePath())) {
					uri = DDMActivity.sInstance.getFilesDir().getAbsolutePath() + File.separator + uri;
				}
				mediaPlayer.setDataSource(uri);
			} else if (!uri.contains("/")) {
				AssetFileDescriptor afd = getContext().getAssets().openFd(uri);
				mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
			} else {
				Log.e("VideoPlayer.SetUri", "unknow uri: " + uri);
			}
			
			mediaPlayer.prepareAsync();
		}

		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void Play() {
		if (prepared) {
			mediaPlayer.start();
			sCurMediaPlayer = mediaPlayer;

			startAfterPrepared = false;
		} else {
			startAfterPrepared = true;
		}
		finished = false;
	}

	public void Pause() {
		// Guarded so that pausing an idle, stopped or released player does nothing.
		if(mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
		}

	}

	public boolean IsPlaying() {
		if (mediaPlayer == null)
			return false;
		return mediaPlayer.isPlaying();
	}

	public boolean IsFinished() {
		if (mediaPlayer == null)
			return true;
		return finished;
	}
	private void seekTo(MediaPlayer mp, int timeMs) {
        // SEEK_CLOSEST, available from API 26, seeks to the exact frame instead of the nearest
        // sync frame.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mp.seekTo(timeMs, MediaPlayer.SEEK_CLOSEST);
        } else {
        	mp.seekTo(timeMs);
        }
    }
	public void SeekTo(int ms) {
		if (prepared && mediaPlayer != null) {
			seekTo(mediaPlayer, ms);
		} else {
			seekToMiliSeconds = ms;
		}
	}

	public void SetVolume(final float volume) {
		mVolume = volume;
		if (prepared && mediaPlayer != null)
			mediaPlayer.setVolume(volume, volume);
	}

	/**
	 * Releases the player, clears both callbacks and ends stop monitoring.
	 */
	public void Stop() {
		// Because the player is released, SetUri afterwards has no player to load into.
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
			prepared = false;
			sCurMediaPlayer = null;
			readyCallback = -1;
			callback = -1;
		}
		cancelMonitor();
	}

	/**
	 * Like Stop but without stop and reset, and the completion and ready callbacks stay
	 * registered.
	 */
	public void Close() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
			prepared = false;
			sCurMediaPlayer = null;
		}
		cancelMonitor();
	}

	public float getDuration() {
		if (mediaPlayer != null) {
			// MediaPlayer reports -1 when no duration is known, e.g. for live streams, and that
			// becomes 0; otherwise ms become seconds, so 90500 gives 90.5.
			long duration = mediaPlayer.getDuration();
			if (duration < 0) {
				return 0;
			}
			return 1.0f * duration / 1000;
		}

		return 0;
	}

	public float getPosition() {
		if (mediaPlayer != null) {
			return 1.0f * mediaPlayer.getCurrentPosition() / 1000;
		}

		return 0;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {

		int videoWidth = mp.getVideoWidth();
		int videoHeight = mp.getVideoHeight();
	    // Zero-size media skips preparation state, layout and the ready callback, and fires the
	    // completion callback instead.
	    if (videoHeight != 0 && videoWidth != 0) {         
	    	seekTo(mp, seekToMiliSeconds);
	    	if (startAfterPrepared) {
	    		mp.start();
	    		sCurMediaPlayer = mediaPlayer;
	    		startAfterPrepared = false;
	    	}
	    	if(mVolume != 1.0f){
	    		mp.setVolume(mVolume, mVolume);
	    	}
	    	prepared = true;
	    	
	    	// Letterboxes when the scales differ by more than 0.05. For a 1000x500 view and
	    	// 640x480 video, wScale is 1.5625 and hScale about 1.04, so the width becomes
	    	// 500*640/480 = 666 and left is (1000-666)/2 = 167. The cast requires AbsoluteLayout
	    	// params with pixel sizes.
	    	LayoutParams lp = (LayoutParams) getLayoutParams();
	    	float wScale = 1.0f*lp.width / videoWidth;
	    	float hScale = 1.0f*lp.height / videoHeight;
	    	if (wScale > hScale + 0.05f){
	    		int realWidth = lp.height * videoWidth / videoHeight;
	    		int left = (lp.width - realWidth) / 2;
	    		textureView.setLayoutParams(new LayoutParams(realWidth, lp.height, left, 0));
	    	}else if (hScale > wScale + 0.05f){
	    		int realHeight = lp.width * videoHeight / videoWidth;
	    		int top = (lp.height - realHeight) / 2;
	    		textureView.setLayoutParams(new LayoutParams(lp.width, realHeight, 0, top));
	    	}
	    	
	    	// The ready callback fires only after a successful preparation with a real video size.
	    	if(readyCallback != -1){
				 DDMActivity.sInstance.DoThreadCallback(readyCallback);
			}
		}
		 else{
			 if(callback != -1)
				 DDMActivity.sInstance.DoThreadCallback(callback);
		 }
	}
	
	@Override
	public void onCompletion(MediaPlayer mp) {
		if(callback != -1)
			 DDMActivity.sInstance.DoThreadCallback(callback);
		finished = true;
	}

	public void SetCompletedCallback(int callback) {
		this.callback = callback;
	}

	public void SetReadyCallback(int readyCallback){
		this.readyCallback = readyCallback;
	}
	
	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int w, int h) {
		// The player cannot render until it has this Surface, which wraps the texture and exists
		// only once the texture is available.
		mediaPlayer.setSurface(new Surface(surface));
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		// Returning false tells TextureView not to release the SurfaceTexture itself.
		return false;
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int w, int h) {
		
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
		
	}
	
	Surface mSurface;
	/**
	 * Milliseconds before a stop within which the monitor treats it as reached.
	 */
	static int tolerance = 50;
	
	/**
	 * Seconds become whole ms by truncation, e.g. {1.5, 3.25} gives {1500, 3250}; a null or empty
	 * array clears the list and ends monitoring.
	 */
	public void SetVideoStops(float[] array) {
		if (array != null && array.length > 0) {
			// A running monitor's target belongs to the old list.
			cancelMonitor();
			mStops = new int[array.length];
			for (int i = 0; i < array.length; i++) {
				this.mStops[i] = (int)(array[i] * 1000);
			}
			startMonitor();
		} else {
			cancelMonitor();
			mStops = null;
		}
	}
	
	ProcessDetectThread mDetectThread;
	/**
	 * At most one monitor runs; SetVideoStops cancels the old one first, so a fresh thread starts
	 * for the new list.
	 */
	void startMonitor(){
		if(mDetectThread == null && mStops != null){
			mDetectThread = new ProcessDetectThread();
			mDetectThread.start();
		}
	}
	
	/**
	 * cancel only sets a flag, so the thread exits at its next check, which may come after a sleep
	 * of up to a second.
	 */
	void cancelMonitor(){
		if (mDetectThread != null) {
            mDetectThread.cancel();
            mDetectThread = null;
        }
	}
	
	/**
	 * Posted to the UI thread; it pauses, reports to native code, then pauses again after 100 ms
	 * and after 500 ms.
	 */
	void onVideoStop() {
		post(new Runnable() {
			@Override
			public void run() {
				// Monitor thread is in a different thread from UI thread, so add synchronized here.
				synchronized (DDMActivity.threadLock) {
					if (mediaPlayer == null) {
						return;
					}
					final int pos = mediaPlayer.getCurrentPosition();
			        mediaPlayer.pause();
			        // Reports the position where playback actually halted, not the stop time
			        // itself.
			        nativeOnVideoStop(mNativeObject, pos);
			        postDelayed(new Runnable() {
						@Override
						public void run() {
							if (mediaPlayer != null) {
								mediaPlayer.pause(); // Second pause.
							}
						}
					}, 100);
			        postDelayed(new Runnable() {
						@Override
						public void run() {
							Pause();// Forbidden continue play
						}
					}, 500);
				}
			}
		});
	}

	// Polls the playback position and pauses the video at each stop.
	class ProcessDetectThread extends Thread {
        /**
         * Index of the next stop to wait for; -1 until the first pass picks one, and it stays -1
         * if every stop is already behind.
         */
        int targetIndex;
        /**
         * Volatile so that the flag cancel sets on the UI thread is seen by this loop.
         */
        volatile boolean canceled;
        ProcessDetectThread() {
            targetIndex = -1;
        }
        @Override
        public void run() {
            while (!canceled) {
                // Stop, Close and SetVideoStops may drop the player or the list on the UI thread.
                MediaPlayer player = mediaPlayer;
                int[] stops = mStops;
                if (player == null || stops == null) {
                	break;
                }
                int curPlayPos;
                try {
                	curPlayPos = player.getCurrentPosition();
                } catch (IllegalStateException released) {
                	break;
                }
                // On the first pass, with stops {1000, 5000} and position 2000, the target becomes
                // index 1.
                if (targetIndex == -1) {
                	for (int i = 0; i <  stops.length; i++) {
                		if (stops[i] >= curPlayPos) {
                			targetIndex = i;
                			break;
                		}
                	}
                }
                
                // avoid crash KKIDS-2957 
                if (canceled || mStops == null) {
                	// Returning here skips onVideoStop when the thread was cancelled or the list
                	// cleared during the scan.
                	Log.w("ProcessDetectThread", "avoid crash KKIDS-2957");
                	return;
                }
                
                // Fires when no stop lies ahead, or when playback is past 1 ms and the target is
                // under tolerance away: with stop 5000 and position 4960, 40 < 50, so it pauses.
                if (targetIndex < 0 || (curPlayPos > 1 && 
                		stops[targetIndex] - curPlayPos < tolerance)) {
                	onVideoStop();

                	// After the last stop, or when none lay ahead, the thread clears its own field
                	// so startMonitor can create another, then exits.
                	if (targetIndex < 0 || targetIndex == stops.length - 1) {
                		if (mDetectThread == this)
                			mDetectThread = null;
                		break;
                	}
                	
                	targetIndex++;
                }

                try {
                	// Sleeps until about the next stop, capped at 1 s, and polls every 5 ms for
                	// stops under 30 ms; stop 5000 at position 4200 sleeps 800 ms. A negative
                	// delay makes sleep throw, and the catch swallows it, so polling resumes at
                	// once.
                	int delay = stops[targetIndex] - curPlayPos;
                	if (stops[targetIndex] < 30) {
                		delay = 5;
                	}
                    Thread.sleep(Math.min(delay, 1000 /* No longer than one sec*/), 0);
                } catch (Exception e) {
                }
            }
        }
        void cancel() {
            canceled = true;
        }
    }

	/**
	 * Native method; receives the handle given at construction and the paused position in ms.
	 */
	native void nativeOnVideoStop(long nativeObject, int pos);
	
	/**
	 * The layout itself is the container that holds the TextureView.
	 */
	public View GetContainerView() {
		return this;
	}
}
