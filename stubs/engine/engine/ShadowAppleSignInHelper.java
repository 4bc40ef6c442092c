/*
 * Part of the engine stand-in (stubs/engine): records the calls into the engine. See EngineLog.
 */
package engine;

import com.fennenia.frameworkV3.utils.AppleSignInHelper;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AppleSignInHelper.class)
public class ShadowAppleSignInHelper {
    @Implementation
    protected static void nativeOnSuccess(String token) {
        EngineLog.record("nativeOnSuccess", token);
    }

    @Implementation
    protected static void nativeOnDismiss() {
        EngineLog.record("nativeOnDismiss");
    }
}
