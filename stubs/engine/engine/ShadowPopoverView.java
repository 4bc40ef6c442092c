/*
 * Part of the engine stand-in (stubs/engine): records the calls into the engine. See EngineLog.
 */
package engine;

import com.fennenia.frameworkV3.view.PopoverView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(PopoverView.class)
public class ShadowPopoverView extends ShadowViewGroup {
    @Implementation
    protected static void nativeOnDismiss() {
        EngineLog.record("nativeOnDismiss");
    }
}
