/*
 * Part of the engine stand-in (stubs/engine): records the calls into the engine. See EngineLog.
 */
package engine;

import com.fennenia.frameworkV3.Text2SpeechMgr;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Text2SpeechMgr.class)
public class ShadowText2SpeechMgr {
    @Implementation
    protected static void nativeSpeechSupported(boolean support) {
        EngineLog.record("nativeSpeechSupported", support);
    }

    @Implementation
    protected void nativeOnTTSDone() {
        EngineLog.record("nativeOnTTSDone");
    }
}
