/*
 * Part of the engine stand-in (stubs/engine): records the calls into the engine. See EngineLog.
 */
package engine;

import com.fennenia.frameworkV3.ExoPlayerView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(ExoPlayerView.class)
public class ShadowExoPlayerView extends ShadowViewGroup {
    @Implementation
    protected void nativeOnVideoStop(long NativeObject, int pos) {
        EngineLog.record("nativeOnVideoStop", NativeObject, pos);
    }
}
