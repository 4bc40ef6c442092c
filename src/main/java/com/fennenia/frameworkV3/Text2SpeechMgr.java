/*
 * Drives the platform text-to-speech engine for native code in a fixed order. The constructor asks
 * the platform to check TTS voice data and expects the activity result to be passed to
 * OnTTSCheckActivityResult. That method either creates the TextToSpeech engine or reports no
 * support and may offer a data install. Only after the engine's init callback succeeds is
 * mInitialized set; until then, speaking, stopping and querying do nothing, while language and
 * speed requests are remembered and applied in onInit. Support changes and finished utterances go
 * back to native code.
 */
package com.fennenia.frameworkV3;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class Text2SpeechMgr {
    /**
     * Request codes that tell the voice data check result apart from the install request in
     * activity results.
     */
    static final int TTS_DATA_CHECK_CODE = 2010;
    static final int TTS_INSTALL_DATA = 2011;
    public static Text2SpeechMgr sInstance;
    TextToSpeech mTts;
    boolean mInitialized;
    ArrayList<String> availableVoices;
    int nextSpeechId = 1;
    public boolean checkingTTS;
    boolean mActivityReturned = false;
    boolean mEnabled = true;
    String mCurLanguage = null;
    float mSpeed = 1.0f;

    public static void Init()
    {
        new Text2SpeechMgr();
    }

    public Text2SpeechMgr()
    {
        // sInstance is set before the check activity starts, so GetInstance already returns this
        // object while the check is pending.
        DDMActivity.sInstance.setText2SpeechMgr(this);
        sInstance = this;
        try {
            checkingTTS = true;
            Intent intent = new Intent();
            intent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
            DDMActivity.sInstance.startActivityForResult(intent, TTS_DATA_CHECK_CODE);
        }
        catch (Exception e)
        {
            // If the check activity cannot be started, native code is told speech is unsupported
            // and no engine is created.
            checkingTTS = false;
            nativeSpeechSupported(false);
        }
    }

    public static Text2SpeechMgr GetInstance() {
        return sInstance;
    }

    public void OnTTSCheckActivityResult(int requestCode, int resultCode, Intent data){
        if (requestCode == TTS_DATA_CHECK_CODE) {
            if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                checkingTTS = false;
                availableVoices = data.getStringArrayListExtra(TextToSpeech.Engine.EXTRA_AVAILABLE_VOICES);
                if (availableVoices != null)
                {
                    Log.d("availableVoices", availableVoices.toString());
                }
                // The engine initializes asynchronously, and mTtsInitListener sets mInitialized
                // later, so speech calls made in between are ignored.
                mTts = new TextToSpeech(DDMActivity.sInstance, mTtsInitListener);
                mTts.setOnUtteranceProgressListener(mProgressListener);
                nativeSpeechSupported(true);
            } else {
                if (mEnabled) {
                    nativeSpeechSupported(false);
                    // Limits install prompts through a stored counter: counts 0, 1 and 2 each
                    // launch a prompt and raise the counter by one. Once it reaches 3 this returns
                    // early, which also leaves mActivityReturned unset.
                    if (PreferenceState.GetInstance().getInt("keyInstallTTSCount", 0) > 2) {
                        checkingTTS = false;
                        return;
                    }
                    PreferenceState.GetInstance().saveInt("keyInstallTTSCount", PreferenceState.GetInstance().getInt("keyInstallTTSCount", 0)+1);
                    Intent intent = new Intent();
                    intent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                    // If no activity handles the install intent, the check ends without a prompt.
                    if (DDMActivity.sInstance.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) == null) {
                        checkingTTS = false;
                    }
                    else
                    {
                        try {
                            DDMActivity.sInstance.startActivityForResult(intent, TTS_INSTALL_DATA);
                        } catch (Exception e) {
                            checkingTTS = false;
                            e.printStackTrace();
                        }
                    }
                }
            }
            // Records that a check result came back; Enable uses this to decide whether to offer a
            // data install.
            mActivityReturned = true;
        }
        else {
            checkingTTS = false;
            Log.e("TTS", "" + resultCode);
        }
    }
    public void Enable()
    {
        // Offers the install screen only when a check result has arrived but no engine exists,
        // meaning the voice data check did not pass.
        if (mTts == null && mActivityReturned)
        {
            try {
                Intent intent = new Intent();
                intent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                DDMActivity.sInstance.startActivity(intent);
            }
            catch (Exception e)
            {
            }
        }
        mEnabled = true;
    }
    public void SetLocale(Locale locale) {
        try {
            if (mTts!= null) {
                mTts.setLanguage(locale);
            }
        }
        catch (Exception e)
        {
            nativeSpeechSupported(false);
        }

    }
    public void SetLanguage(String lan)
    {
        try {
            // Before initialization only mCurLanguage is updated, and onInit applies it later.
            // Non-negative isLanguageAvailable results mean the language is available in some
            // form; negative ones mean missing data or no support.
            if (mInitialized) {
                Locale loc = new Locale(lan);
                if (mTts.isLanguageAvailable(loc) >= 0) {
                    SetLocale(loc);
                } else {
                    Toast.makeText(DDMActivity.sInstance, "Sorry! Language you selected is not supported now", Toast.LENGTH_LONG).show();
                }
            }
            mCurLanguage = lan;
        }
        catch (Exception e)
        {
            nativeSpeechSupported(false);
        }
    }

    public void PlaySpeach(String sentence) {
        if (mInitialized) {
            HashMap<String, String> params = new HashMap<String, String>();
            // Tags each utterance with a fresh id (id1, id2, ...) so progress callbacks can
            // identify it; QUEUE_FLUSH drops anything still queued.
            params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "id" + nextSpeechId++);
            mTts.stop();
            mTts.speak(sentence, TextToSpeech.QUEUE_FLUSH, params);

        }
    }

    public void StopSpeech()
    {
        if (mInitialized) {
            mTts.stop();
        }
    }

    public boolean Playing() {
        if (mInitialized) {
            return mTts.isSpeaking();
        } else {
            return false;
        }
    }
    public void SetSpeed(int speed) {
        // Speed is given in percent, so 150 becomes a rate of 1.5; it is kept in mSpeed so onInit
        // can apply it if the engine is not ready yet.
        float sp = speed / 100.0f;
        try {
            mSpeed = sp;
            if (mInitialized) {
                mTts.setSpeechRate(sp);
            }
        }
        catch (Exception e)
        {
            nativeSpeechSupported(false);
        }
    }
    public String[] GetAllLanguages()
    {
        // Without a voice list from the check result, an empty array is returned rather than null.
        if (availableVoices == null) {
            return new String[0];
        }
        String[] languages = new String[availableVoices.size()];
        return availableVoices.toArray(languages);
    }
    // stops and releases the TTS engine
    public void ShutDown()
    {
        // Any exception is swallowed, including the one thrown when no engine was ever created.
        try {
            mTts.stop();
            mTts.shutdown();
            mInitialized = false;
        }
        catch (Exception e)
        {
        }
    }

    public static native void nativeSpeechSupported(boolean support);
    private native void nativeOnTTSDone();

    /** Called whenever an utterance is done */
    private final UtteranceProgressListener mProgressListener = new UtteranceProgressListener() {
        public void onStart(String utteranceId){
        }

        @Override
        public void onError(String utteranceId) {
            Log.w("UtteranceonError", utteranceId);
        }

        public void onDone(String utteranceId){
            // Progress callbacks can arrive off the UI thread, so the native notification is
            // posted to the UI thread and run while holding DDMActivity.threadLock.
            DDMActivity.sInstance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (DDMActivity.threadLock) {
                        nativeOnTTSDone();
                    }
                }
            });

        }
    };



    private final TextToSpeech.OnInitListener mTtsInitListener = new TextToSpeech.OnInitListener() {
        public void onInit(int status) {
            // On failure mInitialized stays false, so every speaking call remains a no-op.
            if (status != TextToSpeech.SUCCESS) {
                // initialization failed.
                Log.e("Text2SpeechMgr", "onInit error:" + status);
                Toast.makeText(DDMActivity.sInstance, "Sorry! Text To Speech failed to initialize", Toast.LENGTH_LONG).show();
                return;
            } else {
                mInitialized = true;

                // Applies a language or speed requested before the engine was ready, or falls back
                // to the engine's default language.
                if (mCurLanguage != null && mCurLanguage.length() > 0) {
                    SetLanguage(mCurLanguage);
                } else {
                    mTts.setLanguage(mTts.getDefaultLanguage());
                }
                mTts.setSpeechRate(mSpeed);
            }
        }
    };
}
