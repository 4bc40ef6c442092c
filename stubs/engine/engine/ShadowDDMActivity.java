/*
 * Part of the engine stand-in (stubs/engine): records the calls into the engine. See EngineLog.
 */
package engine;

import com.fennenia.frameworkV3.DDMActivity;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(DDMActivity.class)
public class ShadowDDMActivity extends ShadowActivity {
    @Implementation
    protected void nativeStart() {
        EngineLog.record("nativeStart");
    }

    @Implementation
    protected void nativeOnPause() {
        EngineLog.record("nativeOnPause");
    }

    @Implementation
    protected void nativeOnResume() {
        EngineLog.record("nativeOnResume");
    }

    @Implementation
    protected void nativeUpdate() {
        EngineLog.record("nativeUpdate");
    }

    /**
     * Only the id is logged and no callback code runs, so a test can check just that this id was
     * passed.
     */
    @Implementation
    protected void nativeDoCallback(int id) {
        EngineLog.record("nativeDoCallback", id);
    }

    @Implementation
    protected void nativeReleaseCallback(int id) {
        EngineLog.record("nativeReleaseCallback", id);
    }

    @Implementation
    protected void nativeUpdateDeviceInfo(String deviceName) {
        EngineLog.record("nativeUpdateDeviceInfo", deviceName);
    }
}
