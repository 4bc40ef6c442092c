/*
 * Part of the engine stand-in (stubs/engine): records the calls into the engine. See EngineLog.
 */
package engine;

import com.fennenia.frameworkV3.view.ViewTouchListener;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Logs each touch phase with pointer id and coordinates; begin returns true whatever the
 * arguments.
 */
@Implements(ViewTouchListener.class)
public class ShadowViewTouchListener {
    @Implementation
    protected boolean nativeTouchBegin(long ptr, int id, int x, int y) {
        EngineLog.record("nativeTouchBegin", ptr, id, x, y);
        return true;
    }

    @Implementation
    protected void nativeTouchMove(long ptr, int id, int x, int y) {
        EngineLog.record("nativeTouchMove", ptr, id, x, y);
    }

    @Implementation
    protected void nativeTouchEnd(long ptr, int id, int x, int y) {
        EngineLog.record("nativeTouchEnd", ptr, id, x, y);
    }

    @Implementation
    protected void nativeTouchCancel(long ptr, int id, int x, int y) {
        EngineLog.record("nativeTouchCancel", ptr, id, x, y);
    }
}
