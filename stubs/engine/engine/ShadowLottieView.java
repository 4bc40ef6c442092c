/*
 * Part of the engine stand-in (stubs/engine): records the calls into the engine. See EngineLog.
 */
package engine;

import com.fennenia.frameworkV3.view.LottieView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowView;

@Implements(LottieView.class)
public class ShadowLottieView extends ShadowView {
    @Implementation
    protected void onPlayCompletion(long viewData, boolean cancelled) {
        EngineLog.record("onPlayCompletion", viewData, cancelled);
    }
}
