/*
 * Wraps the activity's default SharedPreferences as a process-wide instance and adds typed
 * accessors for a few app values. GetInstance builds the instance lazily from
 * DDMActivity.sInstance, and any direct construction replaces it. Use count, registration id with
 * its version code, and maximum keyboard height are read once into fields, where -1 or null means
 * not yet loaded. Each save commits synchronously and updates the cached field.
 */
package com.fennenia.frameworkV3;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferenceState {
    Context context;
    SharedPreferences settings;
    
    static PreferenceState sInstance;
    
    public static PreferenceState GetInstance() {
        if (sInstance == null) {
            // the constructor registers itself as sInstance
            new PreferenceState(DDMActivity.sInstance);
        }
        return sInstance;
    }
    
    public PreferenceState(Context context) {
        this.context = context;
        settings = PreferenceManager.getDefaultSharedPreferences(context);
        sInstance = this;
    }
    
    final static String    useCountKey               = "useCount3";
    
    public int getInt(String key, int defaultValue) {
        return settings.getInt(key, defaultValue);
    }
    
    public void saveInt(String key, int value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(key, value);
        // commit writes synchronously and blocks the calling thread until the value is stored.
        editor.commit();
    }

    

    public String getString(String key, String defaultValue) {
        return settings.getString(key, defaultValue);
    }

    public void saveString(String key, String value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        editor.commit();
    }

    private int useCount = -1;
    public int getUseCount() {
        if (useCount == -1) {
            useCount = getInt(useCountKey, 0);
        }
        return useCount;
    }
    public void saveUseCount(int count) {
        useCount = count;
        saveInt(useCountKey, count);
    }
    
    /**
     * Loads the stored count first if nothing is cached, so the increment starts from the saved
     * value and not from -1; for example, a stored 4 becomes 5 and is written back.
     */
    public void increaseUseCount() {
        if (useCount == -1) {
            useCount = getInt(useCountKey, 0);
            
        }
        useCount ++;
        saveInt(useCountKey, useCount);
    }

    final static String    registrationIdKey         = "registrationId";
    final static String    registrationIdVersionCodeKey = "registrationIdVersionCode";

    private int registrationIdVersionCode = -1;
    private String registrationId;

    public int getRegistrationIdVersionCode() {
        if( registrationIdVersionCode == -1 ) {
            registrationIdVersionCode = getInt(registrationIdVersionCodeKey, 0);
        }
        return registrationIdVersionCode;
    }

    public String getRegistrationId() {
        if( registrationId == null ) {
            registrationId = getString(registrationIdKey, null);
        }
        return registrationId;
    }

    /**
     * Returns the stored id only when it was saved for the same version code and returns null
     * otherwise, so an id saved under another version is never handed out.
     */
    public String getRegistrationIdForVersion(int versionCode) {

        if( versionCode == getRegistrationIdVersionCode() ) {
            return getRegistrationId();
        } else {
            return null;
        }
    }

    /**
     * Writes both keys in one commit so the id and its version code stay paired, then refreshes
     * the cached copies.
     */
    public void saveRegistrationIdForVersion(int versionCode, String id) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(registrationIdVersionCodeKey, versionCode);
        editor.putString(registrationIdKey, id);
        editor.commit();
        registrationIdVersionCode = versionCode;
        registrationId = id;
    }

    final static String    maxKeyboardHeightKey      = "maxKeyboardHeight";

    private int maxKeyboardHeight = -1;

    public int getMaxKeyboardHeight() {
        if (maxKeyboardHeight == -1) {
            maxKeyboardHeight = getInt(maxKeyboardHeightKey, 0);
        }
        return maxKeyboardHeight;
    }

    /**
     * Keeps a running maximum: a value is stored only when it is larger than the known one, so
     * with 300 saved, 250 is ignored and 320 replaces it.
     */
    public void saveMaxKeyboardHeight(int value) {
        if (value > getMaxKeyboardHeight()) {
            maxKeyboardHeight = value;
            saveInt(maxKeyboardHeightKey, value);
        }
    }

}
