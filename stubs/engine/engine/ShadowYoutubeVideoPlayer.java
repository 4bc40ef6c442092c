/*
 * Part of the engine stand-in (stubs/engine): records the calls into the engine. See EngineLog.
 */
package engine;

import com.fennenia.frameworkV3.videoplayer.YoutubeVideoPlayer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(YoutubeVideoPlayer.class)
public class ShadowYoutubeVideoPlayer extends ShadowWebView {
    @Implementation
    protected void nativeOnReady(long nativeId) {
        EngineLog.record("nativeOnReady", nativeId);
    }

    @Implementation
    protected void nativeOnEnd(long nativeId) {
        EngineLog.record("nativeOnEnd", nativeId);
    }
}
