/*
 * Part of the engine stand-in (stubs/engine): records the calls into the engine. See EngineLog.
 */
package engine;

import com.fennenia.frameworkV3.utils.ShakeManager;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ShakeManager.class)
public class ShadowShakeManager {
    @Implementation
    protected void nativeOnShakeBegin(long nativeId) {
        EngineLog.record("nativeOnShakeBegin", nativeId);
    }

    @Implementation
    protected void nativeOnShakeEnd(long nativeId) {
        EngineLog.record("nativeOnShakeEnd", nativeId);
    }
}
