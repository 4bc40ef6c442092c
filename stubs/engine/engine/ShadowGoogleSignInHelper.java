/*
 * Part of the engine stand-in (stubs/engine): records the calls into the engine. See EngineLog.
 */
package engine;

import com.fennenia.frameworkV3.utils.GoogleSignInHelper;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GoogleSignInHelper.class)
public class ShadowGoogleSignInHelper {
    @Implementation
    protected static void nativeOnSuccess(String token) {
        EngineLog.record("nativeOnSuccess", token);
    }

    @Implementation
    protected static void nativeOnError(String error) {
        EngineLog.record("nativeOnError", error);
    }
}
