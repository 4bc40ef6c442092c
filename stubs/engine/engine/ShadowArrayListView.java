/*
 * Part of the engine stand-in (stubs/engine): records the calls into the engine. See EngineLog.
 */
package engine;

import com.fennenia.frameworkV3.view.ArrayListView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowListView;

@Implements(ArrayListView.class)
public class ShadowArrayListView extends ShadowListView {
    @Implementation
    protected void nativeSelectedItem(long data) {
        EngineLog.record("nativeSelectedItem", data);
    }
}
