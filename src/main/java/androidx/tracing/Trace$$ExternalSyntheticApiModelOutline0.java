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
    public static /* synthetic */ void m(EditorInfo editorInfo, String[] strArr) {
        // Stores the caller's array reference itself, so later edits to strArr show in editorInfo.
        editorInfo.contentMimeTypes = strArr;
    }

    public static /* synthetic */ AudioFocusRequest.Builder m(int i) {
        // i is the focus-gain value the new builder starts with.
        return new AudioFocusRequest.Builder(i);
    }

    public static /* synthetic */ AudioFocusRequest.Builder m(AudioFocusRequest audioFocusRequest) {
        // Starts a builder pre-filled from an existing request.
        return new AudioFocusRequest.Builder(audioFocusRequest);
    }

    public static /* synthetic */ MediaSessionManager.RemoteUserInfo m(String str, int i, int i2) {
        return new MediaSessionManager.RemoteUserInfo(str, i, i2);
    }

    public static /* synthetic */ AccessibilityNodeInfo.TouchDelegateInfo m(Map map) {
        return new AccessibilityNodeInfo.TouchDelegateInfo(map);
    }

    /**
     * Empty body; calling it has no effect.
     */
    public static /* synthetic */ void m() {
    }
}
