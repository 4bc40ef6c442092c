/*
 * Base for platform sound back ends. It resolves a sound name to a playable location, prepares a
 * MediaPlayer from that location and hands out integer ids, while subclasses implement creation,
 * playback and release per id. GetFullPathForName yields a URL starting with http, a path under
 * the app's files folder, or an asset name. PrepareMediaPlayer branches on the same prefixes, so
 * the two must stay in step. The public play, query and stop calls forward to the abstract Do
 * methods.
 */
package com.fennenia.frameworkV3;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public abstract class SoundManagerBase {
	protected AssetManager mAsset = null;
	protected Context mContext = null;
	
	SoundManagerBase(Context context) {
		mContext = context;
		mAsset = mContext.getAssets();
        filesFolder = this.mContext.getFilesDir().getAbsolutePath() + File.separator;
        filesFolderNoSep = this.mContext.getFilesDir().getAbsolutePath();
	}

	/**
	 * get a unique id
	 * @return sound Item Id
	 */
	private static int sSoundMagic = 1; 

	/**
	 * The counter is static, so all instances share it; it wraps from Integer.MAX_VALUE back to 1,
	 * and since it increments before returning, the first id handed out is 2.
	 */
	protected int GetMagic()
	{
		if (sSoundMagic != Integer.MAX_VALUE) {
			sSoundMagic ++;
		} else {
			sSoundMagic = 1;
		}
		return sSoundMagic;
	}

    private final String filesFolder;
	private final String filesFolderNoSep;
	protected String GetFullPathForName(String filename) {
        if (filename.startsWith("http")) {
            return filename;
        }

        // Absolute paths are treated as relative to the files folder unless they already lie
        // inside it, so "/a.mp3" becomes the files folder path followed by "/a.mp3".
        if (filename.startsWith("/")) {
	        if (! filename.startsWith(filesFolder)) {
		        filename = filesFolderNoSep + filename;
	        }

	        File file = new File(filename);
	        if (file.exists()) {
                return filename;
            }
        } else {
        	AssetFileDescriptor descriptor = null;
        	// Probes for an asset of that name: a descriptor that opens proves the asset exists,
        	// and it is closed again at once.
        	try {
				descriptor = mAsset.openFd(filename);
			} catch (Exception e) {
			}
        	if (descriptor != null) {
        		try {
        			descriptor.close();
        		} catch (IOException e) {
        		}
        		return filename;
        	}

		    // fall back to the app's private files folder
		    String filePath = filesFolder + filename;
		    File file = new File(filePath);
		    if (file.exists())
			    return filePath;
        }

		Log.e("soundItem", "failed to find sound:" + filename);
        // An empty string signals that the name was found in none of the locations.
        return "";
	}
	
	protected boolean PrepareMediaPlayer(MediaPlayer mediaPlayer, String filename) {
		try {
			if (filename.startsWith("http")) {
				mediaPlayer.setDataSource(filename);
				mediaPlayer.prepare();
			} else if (filename.startsWith(filesFolder)) {
				mediaPlayer.setDataSource(filename);
				mediaPlayer.prepare();
			} else {
				// The asset descriptor is closed right after setDataSource, which MediaPlayer
				// permits once that call returns; prepare then runs synchronously on the caller's
				// thread.
				try (AssetFileDescriptor afd = mAsset.openFd(filename)) {
					mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				}
				mediaPlayer.prepare();
			}
		} catch (Exception e) {
			if (filename.startsWith("http")) {
				Log.e("soundItem", "failed to prepare sound:" + filename);
			} else if (filename.startsWith(filesFolder)) {
				Log.e("soundItem", "failed to play sound from private folder:" + filename);
			} else{
				Log.e("soundItem", "failed to play sound from asset:" + filename);
			}
			return false;
		}
		return true;
	}

	// API for all
	public void PlaySound(int soundId, boolean pauseMusics) {
		DoPlaySound(soundId, pauseMusics);
	}
	
	public boolean IsSoundPlaying(int soundId) {
		return DoIsSoundPlaying(soundId);
	}
	
	public void StopSound(int soundId) {
		DoStopSound(soundId);
	}

	// device special
	public abstract int CreateSound(String filename);
	protected abstract void DoPlaySound(int soundId, boolean pauseMusics);
	public abstract boolean DoIsSoundPlaying(int soundId);
	public abstract void ResumeSound(int soundId);
	public abstract void PauseSound(int soundId);
	public abstract void DoStopSound(int soundId);
	public abstract void ReleaseSound(int soundId);
	public abstract int GetSoundDuration(int soundId);
	public abstract int GetCurrentTime(int soundId);
	public abstract void SetCompletedCallback(int soundId, int callback);

}
