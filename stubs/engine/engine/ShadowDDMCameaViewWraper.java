/*
 * Part of the engine stand-in (stubs/engine): records the calls into the engine. See EngineLog.
 */
package engine;

import com.fennenia.frameworkV3.camera.DDMCameaViewWraper;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(DDMCameaViewWraper.class)
public class ShadowDDMCameaViewWraper extends ShadowViewGroup {
    @Implementation
    protected void nativePrepared() {
        EngineLog.record("nativePrepared");
    }

    /**
     * Only the path is logged; nothing is done with the file here.
     */
    @Implementation
    protected void nativeFinished(String filePathName) {
        EngineLog.record("nativeFinished", filePathName);
    }

    @Implementation
    protected void nativeCanceled() {
        EngineLog.record("nativeCanceled");
    }
}
