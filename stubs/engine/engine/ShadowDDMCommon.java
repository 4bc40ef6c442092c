/*
 * Part of the engine stand-in (stubs/engine): records the calls into the engine. See EngineLog.
 */
package engine;

import com.fennenia.frameworkV3.DDMCommon;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(DDMCommon.class)
public class ShadowDDMCommon {
    @Implementation
    protected static boolean IsProdBuild() {
        EngineLog.record("IsProdBuild");
        return false;
    }

    /** The engine's server: a server on this machine, from the setting engine.serverUrl. */
    @Implementation
    protected static String ServerUrl() {
        EngineLog.record("ServerUrl");
        return System.getProperty("engine.serverUrl", "http://localhost:8080");
    }
}
