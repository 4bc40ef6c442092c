/*
 * Part of the engine stand-in (stubs/engine): records the calls into the engine. See EngineLog.
 */
package engine;

import com.fennenia.frameworkV3.VideoPlayerTextureView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(VideoPlayerTextureView.class)
public class ShadowVideoPlayerTextureView extends ShadowViewGroup {
    @Implementation
    protected void nativeOnVideoStop(long nativeObject, int pos) {
        EngineLog.record("nativeOnVideoStop", nativeObject, pos);
    }
}
