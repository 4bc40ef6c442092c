/*
 * Part of the engine stand-in (stubs/engine): records the calls into the engine. See EngineLog.
 */
package engine;

import com.fennenia.frameworkV3.view.EditTextHelper;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(EditTextHelper.class)
public class ShadowEditTextHelper {
    /**
     * The focus change is only logged with the id and flag.
     */
    @Implementation
    protected static void nativeOnFocusChanged(long nativeId, boolean focused) {
        EngineLog.record("nativeOnFocusChanged", nativeId, focused);
    }

    @Implementation
    protected static void nativeOnTextChanged(long nativeId) {
        EngineLog.record("nativeOnTextChanged", nativeId);
    }

    @Implementation
    protected static void nativeBeforeTextCleared(long nativeId) {
        EngineLog.record("nativeBeforeTextCleared", nativeId);
    }
}
