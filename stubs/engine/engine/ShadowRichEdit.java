/*
 * Part of the engine stand-in (stubs/engine): records the calls into the engine. See EngineLog.
 */
package engine;

import com.fennenia.frameworkV3.view.RichEdit;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextView;

/**
 * Logs four rich-edit callbacks by handle; a features array is logged by reference, not copied.
 */
@Implements(RichEdit.class)
public class ShadowRichEdit extends ShadowTextView {
    @Implementation
    protected static void nativeUpdateFeatures(long handle, int[] features) {
        EngineLog.record("nativeUpdateFeatures", handle, features);
    }

    @Implementation
    protected void nativeOnTextChanged(long handle) {
        EngineLog.record("nativeOnTextChanged", handle);
    }

    @Implementation
    protected void nativeOnFocusChanged(long handle, boolean focused) {
        EngineLog.record("nativeOnFocusChanged", handle, focused);
    }

    @Implementation
    protected void nativeOnEndEdit(long handle) {
        EngineLog.record("nativeOnEndEdit", handle);
    }
}
