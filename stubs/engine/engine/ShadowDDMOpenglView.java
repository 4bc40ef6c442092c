/*
 * Part of the engine stand-in (stubs/engine): records the calls into the engine. See EngineLog.
 */
package engine;

import com.fennenia.frameworkV3.opengl.DDMOpenglView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextureView;

@Implements(DDMOpenglView.class)
public class ShadowDDMOpenglView extends ShadowTextureView {
    @Implementation
    protected void nativeInit(long viewData, float appScale) {
        EngineLog.record("nativeInit", viewData, appScale);
    }

    @Implementation
    protected void nativeResize(long viewData, int width, int height) {
        EngineLog.record("nativeResize", viewData, width, height);
    }

    @Implementation
    protected void nativeRender(long viewData) {
        EngineLog.record("nativeRender", viewData);
    }

    /** The PNG that the engine saved of this view: none unless EngineLog.answer names one. */
    @Implementation
    protected String nativeGetSavedPngFilePath(long viewData) {
        EngineLog.record("nativeGetSavedPngFilePath", viewData);
        return (String) EngineLog.answerFor("nativeGetSavedPngFilePath", "");
    }
}
