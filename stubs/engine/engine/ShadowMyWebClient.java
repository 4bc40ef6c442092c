/*
 * Part of the engine stand-in (stubs/engine): records the calls into the engine. See EngineLog.
 */
package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.fennenia.frameworkV3.view.MyWebClient")
public class ShadowMyWebClient {
    @Implementation
    protected void nativeWebViewLoaded(long id) {
        EngineLog.record("nativeWebViewLoaded", id);
    }

    @Implementation
    protected boolean nativeWebViewShouldLoad(long id, String url) {
        EngineLog.record("nativeWebViewShouldLoad", id, url);
        return true;
    }
}
