/*
 * Part of the engine stand-in (stubs/engine): records the calls into the engine. See EngineLog.
 */
package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(className = "com.fennenia.frameworkV3.view.DDMScrollView")
public class ShadowDDMScrollView extends ShadowViewGroup {
    /**
     * Each scroll event is only logged with its id.
     */
    @Implementation
    protected void nativeScrollEnd(long id) {
        EngineLog.record("nativeScrollEnd", id);
    }

    @Implementation
    protected void nativeScrollBegin(long id) {
        EngineLog.record("nativeScrollBegin", id);
    }

    @Implementation
    protected void nativeScrolling(long id) {
        EngineLog.record("nativeScrolling", id);
    }

    @Implementation
    protected void nativeScrollDragEnd(long id) {
        EngineLog.record("nativeScrollDragEnd", id);
    }
}
