/*
 * Static helpers, each making exactly one Android framework call; they keep no state and need no
 * call order.
 */
package androidx.tracing;

import android.media.AudioFocusRequest;
import android.media.session.MediaSessionManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;

import java.util.Map;

public final /* synthetic */ class Trace$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ void m(EditorInfo editorInfo, String[] contentMimeTypes) {
        // Stores the caller's array reference itself, so later edits to contentMimeTypes show in
        // editorInfo.
        editorInfo.contentMimeTypes = contentMimeTypes;
    }

    public static /* synthetic */ AudioFocusRequest.Builder m(int focusGain) {
        return new AudioFocusRequest.Builder(focusGain);
    }

    public static /* synthetic */ AudioFocusRequest.Builder m(AudioFocusRequest audioFocusRequest) {
        // Starts a builder pre-filled from an existing request.
        return new AudioFocusRequest.Builder(audioFocusRequest);
    }

    public static /* synthetic */ MediaSessionManager.RemoteUserInfo m(String packageName, int pid, int uid) {
        return new MediaSessionManager.RemoteUserInfo(packageName, pid, uid);
    }

    public static /* synthetic */ AccessibilityNodeInfo.TouchDelegateInfo m(Map targetMap) {
        return new AccessibilityNodeInfo.TouchDelegateInfo(targetMap);
    }

    /**
     * Empty body; calling it has no effect.
     */
    public static /* synthetic */ void m() {
    }
}
