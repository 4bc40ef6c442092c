/*
 * Part of the engine stand-in (stubs/engine): records the calls into the engine. See EngineLog.
 */
package engine;

import com.fennenia.frameworkV3.view.RichEditHelper;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(RichEditHelper.class)
public class ShadowRichEditHelper {
    @Implementation
    protected static void nativeOnPopoverDismissed() {
        EngineLog.record("nativeOnPopoverDismissed");
    }
}
