/*
 * A SurfaceView that wraps one MediaPlayer and sits inside an AbsoluteLayout built by the
 * constructor, which callers reach through GetContainerView. SetUri resets the player, picks a
 * data source and prepares it synchronously. onPrepared then applies any seek, start request and
 * volume stored before preparation, and marks the player prepared. Play, SeekTo and SetVolume act
 * at once when prepared and otherwise record the request for onPrepared. Completion, or a video
 * with zero size, is reported by passing the integer callback id to
 * DDMActivity.sInstance.DoThreadCallback.
 */
package com.fennenia.frameworkV3;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.AbsoluteLayout;

import com.fennenia.frameworkV3.view.ViewTag;

import java.io.File;

public class VideoPlayer extends SurfaceView implements SurfaceHolder.Callback, MediaPlayer.OnPreparedListener,MediaPlayer.OnCompletionListener {

	
	private MediaPlayer mediaPlayer;
	/**
	 * Defaults to 1 ms in the constructor; onPrepared always seeks here, so a SeekTo made before
	 * preparation takes effect there.
	 */
	private int seekToMiliSeconds;
	private boolean prepared;
	/**
	 * Set by Play while unprepared; onPrepared starts playback and clears it.
	 */
	private boolean startAfterPrepared;
	private boolean finished;
	/**
	 * Id passed to DDMActivity.sInstance.DoThreadCallback; -1 means none is registered.
	 */
	private int callback;
	private float mVolume;
	private SurfaceHolder mHolder;
	
	AbsoluteLayout mRoot;
	public static VideoPlayer CreateVideoPlayer(int left,int top){
		return new VideoPlayer(DDMActivity.sInstance, left, top);
	}
	public VideoPlayer(Context context,int left,int top) {
		super(context);
		prepared = false;
		startAfterPrepared = false;
		seekToMiliSeconds = 1;
		finished = false;
		mVolume = 1.0f;
		
		mHolder = getHolder();
		mHolder.addCallback(this);
		// Push-buffer surfaces are required for MediaPlayer output on old Android versions; newer
		// versions set this type automatically.
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(this);
		// After this call the view's parent is the container that GetContainerView returns.
		CreateControllerView(left, top);
		
		callback = -1;
	}
	
	public void SetUri(String uri){
		
		try{
			// reset returns the player to the idle state so a new data source can be set; prepared
			// stays false until onPrepared runs.
			mediaPlayer.reset();
			prepared = false;
			// URL schemes are matched anywhere in the string, so this branch is checked before the
			// absolute-path branch.
			if( uri.contains("http://") || uri.contains("https://")){
				mediaPlayer.setDataSource(uri);
			}else if(uri.startsWith("/")){
				// An absolute path that does not contain the app's files directory is placed under
				// it, e.g. "/v.mp4" becomes filesDir + "/" + "/v.mp4".
				if(!uri.contains(DDMActivity.sInstance.getFilesDir().getAbsolutePath())){
					uri = DDMActivity.sInstance.getFilesDir().getAbsolutePath()+File.separator+uri;
				}
				mediaPlayer.setDataSource(uri);
			}
			else if(!uri.contains("/")){
				// A bare name maps to an asset under raw/: "My-Clip.MP4" lowercases to
				// "my-clip.mp4", becomes "my__clip.mp4", and ends as "my__clip".
				String key = uri.toLowerCase().replace("-", "__").replace(".mp4","");
				AssetFileDescriptor afd = getContext().getAssets().openFd("raw/"+key);
				mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
			}else{
				// Unrecognised strings are only logged; prepare is still called below with no data
				// source set.
				Log.e("VideoPlayer.SetUri", "unknow uri: "+uri);
			}
			mediaPlayer.prepare();
		}
		
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public void Play(){
		// Raises the surface above the window so the video is visible; Stop and onCompletion lower
		// it again.
		setZOrderOnTop(true);
		if(prepared ){
			mediaPlayer.start();
			startAfterPrepared = false;
		}
		else{
			startAfterPrepared = true;
		}
		finished = false;
	}
	public void Pause(){		
		mediaPlayer.pause();
	}
	
	public boolean IsPlaying(){
		if(mediaPlayer == null)return false;
		return mediaPlayer.isPlaying();
	}
	
	public boolean IsFinished(){
		// Once Close has dropped the player, it reports finished.
		if(mediaPlayer == null)return true;
		return finished;
	}
	public void SeekTo(int ms){
		if(prepared && mediaPlayer != null){
			mediaPlayer.seekTo(ms);
		}
		else{
			seekToMiliSeconds = ms;
		}
	}
	public void SetVolume(final float volume){
		mVolume = volume;
		if(prepared && mediaPlayer != null)
			mediaPlayer.setVolume(volume, volume);
	}
	
	public void Stop(){
		if(mediaPlayer != null){
			// stop then reset leaves the player idle so SetUri can load it again, whereas Close
			// frees it permanently.
			mediaPlayer.stop();
			mediaPlayer.reset();
			prepared = false;
		}
		setZOrderOnTop(false);
	}
	
	public void Close(){
		if(mediaPlayer != null){
			// IsPlaying, IsFinished, SeekTo, SetVolume and Stop check for the null left here.
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try{
			// Attaches player output to this view's surface once the surface exists; errors are
			// only logged.
			mediaPlayer.setDisplay(mHolder);

		}
		catch(Exception e){
			Log.e("mediaPlayer", "error", e);
		}
		
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		
		int videoWidth = mp.getVideoWidth();  
	    int videoHeight = mp.getVideoHeight();  
	    // A zero width or height, as with audio-only media, skips the deferred settings, leaves
	    // prepared false and fires the completion callback instead.
	    if (videoHeight != 0 && videoWidth != 0) {         
	    	mp.seekTo(seekToMiliSeconds);
	    	if(startAfterPrepared ){
	    		mp.start();
	    		startAfterPrepared = false;
	    	}
	    	// Volume is applied only when it differs from the default, since 1.0 needs no change.
	    	if(mVolume != 1.0f){
	    		mp.setVolume(mVolume, mVolume);
	    	}
	    	prepared = true;
		}
		 else{
			 if(callback != -1)
				 DDMActivity.sInstance.DoThreadCallback(callback);
		 }
	}

	/**
	 * Z-order is changed through runOnUiThread, which requires the context to be a DDMActivity;
	 * the callback and the finished flag follow directly.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		((DDMActivity)getContext()).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				setZOrderOnTop(false);
			}
		});
		if(callback != -1)
			 DDMActivity.sInstance.DoThreadCallback(callback);
		finished = true;
	}
	
	public View GetContainerView(){
		return mRoot;
	}
	
	public void SetCompletedCallback(int callback) {
		this.callback = callback;
	}
	View CreateControllerView(int left,int top) {

		AbsoluteLayout root = new AbsoluteLayout(getContext());
		// The red background shows through wherever the video surface does not cover the
		// container.
		root.setBackgroundColor(Color.RED);
		root.setTag(new ViewTag());
		
		// The surface fills the container at its origin, so the container's own layout params set
		// the video's position and size.
		root.addView(this, new AbsoluteLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
																	android.view.ViewGroup.LayoutParams.MATCH_PARENT,
																	0,
																	0));

		mRoot = root;
		return root;
	}
}
