/*
 * Plays sounds with one Android MediaPlayer per sound, keyed by the int id that CreateSound
 * returns from GetMagic. Each SoundItem creates its player lazily on the first play, volume,
 * duration or speed request. The player is released on stop, completion or ReleaseSound, and
 * recreated on the next use. A loudness level from 0 to 10 comes from AudioVolumeHelper when it
 * initializes, and otherwise from a Visualizer attached to the player's audio session. The static
 * s_instance gives completion handlers access to the activity.
 */
package com.fennenia.frameworkV3;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.media.audiofx.Visualizer;
import android.util.Log;
import android.util.SparseArray;

public class MediaplayerManager extends SoundManagerBase {

    /**
     * Callers hold the item's monitor around prepare and any player access, so player creation and
     * release do not interleave.
     */
    class SoundItem implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
        int mCaptureSize = 0;
        byte[] mWaveData;
        Visualizer mVisualizer;
        boolean mVolumeDetectEnabled = false;
        AudioVolumeHelper mHelper = null;
        int callback = -1;
        /**
         * Set only when pause actually paused a playing player, so resume restarts nothing else.
         */
        boolean needResume = false;
        /**
         * Cached once positive; a duration of zero or less is read again on the next call.
         */
        public int duration = 0;
        public MediaPlayer player = null;
        String name;
        boolean completed;
        
        public SoundItem(String soundName)
        {
            name = GetFullPathForName(soundName);
            completed = false;
        }
        
        void play(boolean isLoop)
        {
            // An empty name leaves the item silent. Otherwise a player is built on demand, and
            // completed is reset for each play.
            synchronized (this) {
                if (player == null) {
                    if (this.name.length() == 0) {
                        return;
                    }                        
                    this.prepare();
                }
                completed = false;
                player.setLooping(isLoop);
                player.start();
            }
        }
        
        public int getDuration()
        {
            // May create a player just to read its length. That player stays allocated until stop
            // or release.
            if (duration > 0) {
                return duration;
            }
            if (this.name.length() == 0) {
                return 0;
            }
            synchronized (this) {
                if (player == null) {
                    this.prepare();
                }
                duration = player.getDuration();
            }
            return duration;
        }
        
        public int getCurrentTime()
        {
            synchronized (this) {
                if (player == null) {
                    return 0;
                }
                return player.getCurrentPosition();
            }
        }
        
        public void setVolume(float vol)
        {
            synchronized (this) {
                if (player == null) {
                    if (this.name.length() == 0) {
                        return;
                    }                        
                    this.prepare();
                }
                player.setVolume(vol, vol);
            }
        }
        
        public boolean playing()
        {
            synchronized (this) {
                if (player != null) {
                    return player.isPlaying();
                }
            }
            return false;
        }
        
        /**
         * Frees only the player; the callback and Visualizer stay, so a later play starts fresh
         * with the same settings.
         */
        public void stop()
        {
            synchronized (this) {
                if (player != null) {
                    ReleaseMediaPlayer(player);
                    this.player = null;
                }
            }
        }
        
        /**
         * Unlike stop, this also frees the Visualizer and clears the completion callback.
         */
        public void release()
        {
            if (mVisualizer != null) {
                mVisualizer.release();
                mVisualizer = null;
            }
            synchronized (this) {
                if (player != null) {
                    ReleaseMediaPlayer(player);
                    this.player = null;
                }
            }
            callback = -1;
        }
        
        /**
         * Callers hold this item's monitor. When detection is enabled, it is restarted on every
         * call because a new player has a new audio session.
         */
        void prepare()
        {
            if (player == null) {
                completed = false;
                player = AllocMediaPlayer();
                player.setOnPreparedListener(this);
                player.setOnCompletionListener(this);
                PrepareMediaPlayer(player, this.name);
            }
            // This runs even when the player already existed.
            if(mVolumeDetectEnabled) {
            	startVolumeDetect();
            }
        }

        @Override
        public void onPrepared(MediaPlayer mp)
        {
        }
        
        /**
         * Without a player the session id is 0, so only the flag is set. The next prepare starts
         * detection for real.
         */
        public void startVolumeDetect() {
            mVolumeDetectEnabled = true;
            if (mVisualizer != null) {
                mVisualizer.release();
                mVisualizer = null;
            }
            int vSessionId = 0;
            synchronized (this) {
            	if(player != null)
            		vSessionId = player.getAudioSessionId();
            }
            // A separate AudioVolumeHelper on the file is tried first. If it fails to initialize,
            // a Visualizer on the player's session is used.
            if (vSessionId != 0) {
                mHelper = new AudioVolumeHelper(this.name);
                if (mHelper.mInitialized) {
                    mHelper.startVolumeDetect();
                } else {
                    mHelper = null;
                    mVisualizer = new Visualizer(vSessionId);
                    mCaptureSize = FindCaptureSizeForVisualizer(Visualizer.getCaptureSizeRange());
                    mVisualizer.setCaptureSize(mCaptureSize);
                    mVisualizer.setScalingMode(Visualizer.SCALING_MODE_NORMALIZED);
                    mVisualizer.setEnabled(true);
                    mWaveData = new byte[mCaptureSize];
                }
            }
        }
        
        /**
         * Returns the largest listed size that is at most 2048, or range[0] if none is larger.
         * Example: [128, 1024] gives 1024; [128, 4096] gives 128.
         */
        int FindCaptureSizeForVisualizer(int[] range)
        {
            //not too big
            int choice = range[0];
            for (int i = 0; i < range.length; i++) {
                int size = range[i];
                if (size <= 2048 && size > choice) {
                    choice = size;
                    if (size == 2048) {
                        break;
                    }
                }
            }
            return choice;
        }
        
        public int getCurrentVolumeLevel()
        {
            int vol;
            if(mHelper != null) {
            	vol = mHelper.GetVolumeAtPosition();
            }else {
            	vol = GetWaveFormEnergy();
            }
            // Values above 10 are logged and capped at 10.
            if (vol > 10) {
                Log.w("MediaplayerManager", "getCurrentVolumeLevel larger than 10: " + vol);
                return 10;
            }
            return vol;
        }
        
        private int GetWaveFormEnergy()
        {
            if (mVisualizer != null) {
                if (mVisualizer.getWaveForm(mWaveData) != Visualizer.SUCCESS) {
                    return 0;
                }
                int maxValue = 0;
                for (int i = 0; i < mCaptureSize; i++) {
                    // Waveform bytes are unsigned 8-bit samples centred on 128, so v is the
                    // sample's height above centre, up to 127.
                    int v = (mWaveData[i] & 0xFF) - 128;
                    if (maxValue < v) {
                        maxValue = v;
                    }
                }
                // Example: a peak of 70 gives 60/12 = 5, and a peak of 127 gives 9. A peak under
                // 22 gives 0, since integer division truncates toward zero.
                return (maxValue - 10) / 12;
            }
            return 0;
        }
        
        @Override
        public void onCompletion(MediaPlayer mp)
        {
            // The callback fires before release, and release then resets it to -1. A new callback
            // must be set to be told about the next completion.
            completed = true;            
            if (callback != -1) {
                ((DDMActivity)s_instance.GetContext()).DoThreadCallback(callback);
            }
            this.release();
        }
        
        public void pause()
        {
            synchronized (this) {
                // playing() takes the same monitor again, which is allowed because Java monitors
                // are reentrant.
                if (this.playing()) {
                    needResume = true;
                    player.pause();
                }
            }
        }

        public void resume()
        {
            // If stop or release ran after the pause, there is no player to restart and needResume
            // stays set.
            if (needResume) {
                if (player != null) {
                    player.start();
                    needResume = false;
                }
            }
        }
    }
    
    /**
     * Maps sound ids to items; 30 is only the initial capacity.
     */
    SparseArray<SoundItem> soundMap = new SparseArray<SoundItem>(30);
    /**
     * Set by the constructor; onCompletion uses it to reach the activity.
     */
    static MediaplayerManager s_instance;

    MediaplayerManager(Context ctx)
    {
        super(ctx);
        s_instance = this;
    }
    
    Context GetContext()
    {
        return mContext;
    }
    
    public void ReleaseMediaPlayer(MediaPlayer player)
    {
        player.release();
    }
    
    public MediaPlayer AllocMediaPlayer()
    {
        MediaPlayer player = new MediaPlayer();
        // Plays on the music stream.
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        return player;
    }
    
    @Override
    public int CreateSound(String name)
    {
        // The item has no player yet; one is created on first use.
        int id = GetMagic();
        SoundItem itm = new SoundItem(name);
        this.soundMap.put(id, itm);
        return id;
    }
    
    @Override
    public void DoPlaySound(int sound, boolean bLoop)
    {
        SoundItem itm = soundMap.get(sound);
        if (itm != null) {
            itm.play(bLoop);
        } else {
            Log.w("MediaplayerManager", "PlaySound not exist:" + sound);
        }
    }
    
    @Override
    public boolean DoIsSoundPlaying(int sound)
    {
        SoundItem itm = soundMap.get(sound);
        if (itm != null) {
            return itm.playing();
        } else {
            Log.w("MediaplayerManager", "IsSoundPlaying not exist:" + sound);
        }
        return false;
    }
    
    @Override
    public int GetSoundDuration(int sound)
    {
        SoundItem itm = soundMap.get(sound);
        if (itm != null) {
            return itm.getDuration();
        } else {
            Log.w("MediaplayerManager", "GetsoundDuration not exist:" + sound);
        }
        return 0;
    }

    
    public void SetVolume(int sound, float vol)
    {
        SoundItem itm = soundMap.get(sound);
        if (itm != null) {
            itm.setVolume(vol);
        } else {
            Log.w("SetVolume not exist", "" + sound);
        }
    }

    public void SetPlaySpeed(int sound, float playSpeed)
    {
        SoundItem itm = soundMap.get(sound);
        if (itm != null) {
            // Locks the item like the SoundItem methods do, and prepares a player if needed before
            // applying the speed.
            synchronized (itm) {
                if (itm.player == null) {
                    if (itm.name.length() == 0) {
                        return;
                    }                        
                    itm.prepare();
                }
                PlaybackParams param = itm.player.getPlaybackParams(); 
                param = param.setSpeed(playSpeed);  
                itm.player.setPlaybackParams(param);
            }
        }
    }
    
    @Override
    public int GetCurrentTime(int sound)
    {
        SoundItem itm = soundMap.get(sound);
        if (itm != null) {
            return itm.getCurrentTime();
        } else {
            Log.w("MediaplayerManager", "GetCurrentTime not exist:" + sound);
        }
        return 0;
    }
    
    @Override
    public void DoStopSound(int sound)
    {
        SoundItem itm = soundMap.get(sound);
        if (itm != null) {
            itm.stop();
        }
    }
    
    @Override
    public void ReleaseSound(int sound)
    {
        SoundItem itm = soundMap.get(sound);
        if (itm != null) {
            // Releases the player first, then forgets the id; later calls with it only log or do
            // nothing.
            itm.release();
            soundMap.remove(sound);
        }
    }
    
    @Override
    public void SetCompletedCallback(int sound, int callback)
    {
        SoundItem itm = soundMap.get(sound);
        if (itm != null) {
            // Setting -1 disables the completion callback.
            itm.callback = callback;
        }
    }
    
    @Override
    public void PauseSound(final int sound)
    {
        SoundItem itm = soundMap.get(sound);
        if (itm != null) {
            itm.pause();
        }
    }
    
    @Override
    public void ResumeSound(int sound)
    {
        SoundItem itm = soundMap.get(sound);
        if (itm != null) {
            itm.resume();
        }
    }
    
    public void StartVolumeDetect(int sound)
    {
        SoundItem itm = soundMap.get(sound);
        if (itm != null) {
            itm.startVolumeDetect();
        }
    }
    
    public int GetCurrentVolumeLevel(int sound)
    {
        SoundItem itm = soundMap.get(sound);
        if (itm != null) {
            return itm.getCurrentVolumeLevel();
        }
        return 0;
    }    
}
