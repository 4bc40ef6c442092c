package com.fennenia.frameworkV3;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.RelativeLayout;

import com.fennenia.frameworkV3.opengl.DDMTextureView;
import com.fennenia.frameworkV3.utils.GoogleSignInHelper;
import com.fennenia.frameworkV3.utils.ShakeManager;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The activity that hosts the native engine: it loads the engine, builds the root views the engine
 * draws into, ticks the engine, forwards the lifecycle and hands results and callbacks back to it.
 * The app's MainActivity supplies its identity through the overridable getters.
 */
public abstract class DDMActivity extends Activity {
    public static DDMActivity sInstance;
    /** Held around every call into the engine. */
    public static final Object threadLock = new Object();
    /** Pixels per design unit. */
    public static float sAppScale = 1.0f;
    public static float sFontScale = 1.0f;
    /** Default text size in pixels. */
    public static float sTextDefaultSize = 20;
    /** The content view; popups and toolbars are added to it with RelativeLayout params. */
    public static RelativeLayout sRootRelative;
    /** The engine's root view, filling sRootRelative. */
    public static AbsoluteLayout sRootView;
    /** Takes the focus off the engine's views. */
    public static View sFocusView;
    /** The window's visible frame, kept current by the layout listener. */
    public static Rect sVisibleRect = new Rect();
    /** HandlerTimer sends a tick only while this is set; the tick sets it again. */
    public static AtomicBoolean sUpdated = new AtomicBoolean(false);
    public static long sLastFocusedChangeTime;
    /** Height of the toolbar that a RichEdit shows above the keyboard. */
    public static int sExtraKeyboardHeight;
    /** The largest keyboard height seen (toolbar included), kept in the preferences. */
    public static int maxKeyboardHeight;

    public interface RequestPermissionListener {
        void OnPermissionResult(boolean succeeded);
    }

    static final int MSG_UPDATE = 1;
    static final int UPDATE_INTERVAL = 16;
    static final int SELECT_FROM_ALBUM_CODE = 3001;
    static final int PERMISSION_REQUEST_CODE = 3002;
    public static final int GOOGLE_SIGN_IN_CODE = 104;

    public int editInstanceCount;

    boolean engineLoaded;
    boolean exitRequested;
    boolean keyboardShown;
    int wakeLockCount;
    HandlerTimer updateTimer;
    Text2SpeechMgr text2SpeechMgr;
    BrowseListener browseListener;
    RequestPermissionListener permissionListener;
    final ArrayList<KeyboardVisibilityChangeListener> keyboardListeners = new ArrayList<KeyboardVisibilityChangeListener>();
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_UPDATE) {
                synchronized (threadLock) {
                    nativeUpdate();
                }
                sUpdated.set(true);
            }
        }
    };

    public abstract String GetAppId();

    public abstract String GetAppName();

    public abstract int GetIcon();

    public abstract boolean isAmazon();

    public abstract boolean isLandscape();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sInstance = this;
        if (isLandscape())
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        sRootRelative = new RelativeLayout(this);
        sRootView = new AbsoluteLayout(this);
        sRootRelative.addView(sRootView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        sFocusView = new View(this);
        sFocusView.setFocusable(true);
        sFocusView.setFocusableInTouchMode(true);
        sRootRelative.addView(sFocusView, new RelativeLayout.LayoutParams(1, 1));
        setContentView(sRootRelative);

        try {
            System.loadLibrary("main");
            engineLoaded = true;
        } catch (UnsatisfiedLinkError e) {
            SystemHelper.OnFailedToLoadLibrary(e.getMessage());
        }

        DeviceResolutionManager.init(isLandscape());
        DisplayMetrics dm = getResources().getDisplayMetrics();
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getRealSize(size);
        if (size.x < size.y)
            size.set(size.y, size.x);
        int type = DeviceResolutionManager.FindDeviceType(size.x, size.y);
        sAppScale = DDMCommon.getScaleFactor(dm, size, DeviceResolutionManager.GetTypeWidth(type), DeviceResolutionManager.GetTypeHeight(type));
        sFontScale = sAppScale;
        sTextDefaultSize = 20 * sFontScale;

        maxKeyboardHeight = PreferenceState.GetInstance().getMaxKeyboardHeight();
        sRootRelative.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                detectKeyboard();
            }
        });

        if (engineLoaded) {
            sUpdated.set(true);
            updateTimer = new HandlerTimer(handler, MSG_UPDATE, UPDATE_INTERVAL);
            updateTimer.Start();
        }
        new MediaplayerManager(this);
        ShakeManager.GetInstance();
        if (engineLoaded) {
            synchronized (threadLock) {
                nativeStart();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (engineLoaded) {
            synchronized (threadLock) {
                nativeOnPause();
            }
        }
        ExoPlayerView.onPause();
        VideoPlayerTextureView.onPause();
        DDMTextureView.onPauseAll();
        ShakeManager.GetInstance().onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (engineLoaded) {
            synchronized (threadLock) {
                nativeOnResume();
            }
        }
        ExoPlayerView.onResume();
        VideoPlayerTextureView.onResume();
        DDMTextureView.onResumeAll();
        ShakeManager.GetInstance().onResume();
    }

    @Override
    protected void onDestroy() {
        if (updateTimer != null)
            updateTimer.Stop();
        if (text2SpeechMgr != null)
            text2SpeechMgr.ShutDown();
        super.onDestroy();
    }

    // ------------------------------------------------------------------ engine callbacks

    /** Fires the engine's callback id. */
    public void DoCallback(int id) {
        synchronized (threadLock) {
            nativeDoCallback(id);
        }
    }

    /** From any thread: fires the callback on the UI thread. */
    public void DoThreadCallback(final int id) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DoCallback(id);
            }
        });
    }

    /** Fires the callback, then frees it. The caller holds threadLock. */
    public void DoOneTimeCallback(int id) {
        nativeDoCallback(id);
        nativeReleaseCallback(id);
    }

    /** Frees the callback without firing it. */
    public void ReleaseCallback(int id) {
        synchronized (threadLock) {
            nativeReleaseCallback(id);
        }
    }

    // ------------------------------------------------------------------ system actions

    public void SendEmail(String subject, String body, String to) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log("No email app: " + e.getMessage());
        }
    }

    public void OpenAppInStore() {
        OpenAppInStore(isAmazon());
    }

    /** Opens the app's store page, or the store's web page when no store app is there. */
    public void OpenAppInStore(boolean amazon) {
        String pkg = getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse((amazon ? "amzn://apps/android?p=" : "market://details?id=") + pkg)));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse((amazon ? "https://www.amazon.com/gp/mas/dl/android?p=" : "https://play.google.com/store/apps/details?id=") + pkg)));
        }
    }

    public void RequestExit() {
        finish();
    }

    /**
     * Goes to the home screen. With exit, the app finishes once the engine has paused (the pause
     * that leaving the screen starts ends in OnNativePaused).
     */
    public void RequestHomeAndExit(boolean exit) {
        exitRequested = exit;
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(home);
    }

    /** The engine's answer to nativeOnPause: it has saved its state. */
    public void OnNativePaused() {
        if (exitRequested) {
            exitRequested = false;
            finish();
        }
    }

    /** Keeps the screen on while at least one wake lock is held. */
    public void acquireWakeLock() {
        wakeLockCount++;
        updateKeepScreenOn();
    }

    public void releaseWakeLock() {
        if (wakeLockCount > 0)
            wakeLockCount--;
        updateKeepScreenOn();
    }

    public void resetWakeLock() {
        wakeLockCount = 0;
        updateKeepScreenOn();
    }

    void updateKeepScreenOn() {
        final boolean keepOn = wakeLockCount > 0;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (keepOn)
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                else
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }

    public void Log(String message) {
        android.util.Log.d("DDMActivity", message);
    }

    public void hideSystemUI() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /** Hides the system bars after a popup or the keyboard has had time to show them. */
    public void PostHideSystemUI() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideSystemUI();
            }
        }, 300);
    }

    /** The display's size in pixels. */
    public Point GetScreenSize() {
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getRealSize(size);
        return size;
    }

    // ------------------------------------------------------------------ editing and keyboard

    public void onEditTextDestroyed() {
        editInstanceCount--;
    }

    public void RegisteKeyboardVisibilityChangeListener(KeyboardVisibilityChangeListener listener) {
        if (!keyboardListeners.contains(listener))
            keyboardListeners.add(listener);
    }

    public void UnRegisteKeyboardVisibilityChangeListener(KeyboardVisibilityChangeListener listener) {
        keyboardListeners.remove(listener);
    }

    /** The top listener is told last, so what it sets (sExtraKeyboardHeight) stands. */
    public void BringKeyboardVisibilityChangeListenerToTop(KeyboardVisibilityChangeListener listener) {
        keyboardListeners.remove(listener);
        keyboardListeners.add(listener);
    }

    void OnKeyboardVisiblityChnaged(boolean shown, int height) {
        for (KeyboardVisibilityChangeListener listener : new ArrayList<KeyboardVisibilityChangeListener>(keyboardListeners))
            listener.OnKeyboardVisiblityChnaged(shown, height);
    }

    /**
     * The keyboard is up when the visible frame has lost more than a quarter of the window. The
     * largest height seen, the toolbar above the keyboard included, is kept.
     */
    void detectKeyboard() {
        getWindow().getDecorView().getWindowVisibleDisplayFrame(sVisibleRect);
        int windowHeight = getWindow().getDecorView().getHeight();
        int height = windowHeight - sVisibleRect.bottom;
        boolean shown = height > windowHeight / 4;
        if (shown != keyboardShown) {
            keyboardShown = shown;
            OnKeyboardVisiblityChnaged(shown, shown ? height : 0);
            if (shown && height + sExtraKeyboardHeight > maxKeyboardHeight) {
                maxKeyboardHeight = height + sExtraKeyboardHeight;
                PreferenceState.GetInstance().saveMaxKeyboardHeight(maxKeyboardHeight);
            }
        }
    }

    /** Tells the listeners the keyboard is up before it shows, at the largest height seen. */
    public void simulateKeyboardShown() {
        OnKeyboardVisiblityChnaged(true, maxKeyboardHeight);
    }

    /** Whether the keyboard, at the largest height seen, may cover a view ending at bottom (px). */
    public boolean isBelowMaxKeyboard(int bottom) {
        return bottom + maxKeyboardHeight > sVisibleRect.bottom;
    }

    // ------------------------------------------------------------------ results and permissions

    /** Asks for the permissions that are not granted yet; the listener gets whether all are. */
    public void RequestPermission(String[] permissions, RequestPermissionListener listener) {
        ArrayList<String> missing = new ArrayList<String>();
        for (String permission : permissions) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
                missing.add(permission);
        }
        if (missing.isEmpty()) {
            listener.OnPermissionResult(true);
            return;
        }
        permissionListener = listener;
        requestPermissions(missing.toArray(new String[0]), PERMISSION_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != PERMISSION_REQUEST_CODE || permissionListener == null)
            return;
        boolean granted = grantResults.length > 0;
        for (int result : grantResults)
            granted &= result == PackageManager.PERMISSION_GRANTED;
        RequestPermissionListener listener = permissionListener;
        permissionListener = null;
        listener.OnPermissionResult(granted);
    }

    /** Lets the user pick a photo or a video from the album. */
    public void SelectPictureFromAlbum(boolean isPhoto, BrowseListener listener) {
        browseListener = listener;
        Intent intent = new Intent(Intent.ACTION_PICK, isPhoto ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        try {
            startActivityForResult(intent, SELECT_FROM_ALBUM_CODE);
        } catch (ActivityNotFoundException e) {
            browseListener = null;
            listener.OnFailed();
        }
    }

    public void setText2SpeechMgr(Text2SpeechMgr mgr) {
        text2SpeechMgr = mgr;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Text2SpeechMgr.TTS_DATA_CHECK_CODE || requestCode == Text2SpeechMgr.TTS_INSTALL_DATA) {
            if (text2SpeechMgr != null)
                text2SpeechMgr.OnTTSCheckActivityResult(requestCode, resultCode, data);
        } else if (requestCode == GOOGLE_SIGN_IN_CODE) {
            GoogleSignInHelper.HandleSignInResult(requestCode, data);
        } else if (requestCode == SELECT_FROM_ALBUM_CODE && browseListener != null) {
            BrowseListener listener = browseListener;
            browseListener = null;
            if (resultCode == RESULT_OK && data != null && data.getData() != null)
                listener.OnFinishedBrowse(data.getData());
            else if (resultCode == RESULT_CANCELED)
                listener.OnCanceled();
            else
                listener.OnFailed();
        }
    }

    // ------------------------------------------------------------------ the engine

    native void nativeStart();
    native void nativeOnPause();
    native void nativeOnResume();
    native void nativeUpdate();
    native void nativeDoCallback(int id);
    native void nativeReleaseCallback(int id);
    public native void nativeUpdateDeviceInfo(String deviceName);
}
