/*
 * Part of the engine stand-in (stubs/engine): records the calls into the engine. See EngineLog.
 */
package engine;

import com.fennenia.frameworkV3.view.CarouselView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(CarouselView.class)
public class ShadowCarouselView extends ShadowViewGroup {
    @Implementation
    protected void nativeCarouselIndexChanged(long handle, int index) {
        EngineLog.record("nativeCarouselIndexChanged", handle, index);
    }

    @Implementation
    protected void nativeCarouselItemSelected(long handle, int index) {
        EngineLog.record("nativeCarouselItemSelected", handle, index);
    }
}
