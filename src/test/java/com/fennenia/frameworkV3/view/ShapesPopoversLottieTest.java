/*
 * Robolectric tests in native graphics mode, so views really draw and their pixels can be read
 * back. drawn() frames a view at the origin and captures it. anchor() and content() build the
 * inputs for the two popover paths. lottie() waits for an animation to load, and advance() runs
 * the looper clock so it plays. The checks cover pixels, layout params and the callbacks logged by
 * EngineLog, including that a dismissed popover or a destroyed animation sends nothing more.
 */
package com.fennenia.frameworkV3.view;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.AbsoluteLayout;
import android.widget.LinearLayout;

import com.fennenia.frameworkV3.DDMActivity;
import com.fennenia.frameworkV3.Running;

import org.evlaren.android.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import engine.EngineLog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShapesPopoversLottieTest {

    static <T extends View> Bitmap drawn(T v, float w, float h) {
        // Centring at half the size puts the view's top-left at (0, 0), so bitmap pixels match
        // view coordinates.
        ViewHelper.SetFrame(v, w, h, w / 2, h / 2);
        return ViewHelper.SaveAsRawImg(v);
    }

    @Test
    public void shapesAndSpinner() {
        Running.start();
        ArcView arc = ArcView.Create();
        arc.SetFillColor(Color.RED);
        // Angles are radians: 0 to π/2 is a quarter turn clockwise from 3 o'clock, filling the
        // lower-right quadrant around the centre (50, 50).
        arc.SetArc(0, (float) Math.PI / 2);
        Bitmap pie = drawn(arc, 100, 100);
        // A quarter from 3 o'clock clockwise: the lower right is filled, the upper left is not.
        assertEquals(Color.RED, pie.getPixel(70, 70));
        assertEquals(0, Color.alpha(pie.getPixel(30, 30)));

        LineView line = LineView.Create();
        line.SetLineColor(Color.BLUE);
        line.SetLineWidth(4);
        // A horizontal line along y = 50; 4 px wide, it misses (50, 40), which is 10 px away.
        line.SetLine(0, 50, 100, 50);
        Bitmap stroke = drawn(line, 100, 100);
        assertEquals(Color.BLUE, stroke.getPixel(50, 50));
        assertEquals(0, Color.alpha(stroke.getPixel(50, 40)));

        ArrowView arrow = new ArrowView(DDMActivity.sInstance, ArrowView.ArrowLEFT);
        // The test gives the directly built arrow a ViewTag itself before styling it.
        arrow.setTag(new ViewTag());
        arrow.SetColor(Color.GREEN);
        Bitmap left = drawn(arrow, 100, 50);
        // A left-pointing arrow paints near its left tip, at (10, 25), and leaves the far right
        // end clear.
        assertEquals(Color.GREEN, left.getPixel(10, 25));
        assertEquals(0, Color.alpha(left.getPixel(95, 25)));

        DDMWaitingIndicator spinner = DDMWaitingIndicator.CreateInstance();
        assertEquals(48, spinner.getDrawable().getIntrinsicWidth());
        spinner.StartAnimation();
        Animation turning = spinner.getAnimation();
        assertEquals(1200, turning.getDuration());
        assertEquals(Animation.INFINITE, turning.getRepeatCount());
        spinner.StopAnimation();
        assertNull(spinner.getAnimation());
        // A second stop, with no animation left, must not throw.
        spinner.StopAnimation();
    }

    static LinearLayout content(int w, int h) {
        LinearLayout content = new LinearLayout(DDMActivity.sInstance);
        // Popovers size their panel from these layout params.
        content.setLayoutParams(new ViewGroup.LayoutParams(w, h));
        return content;
    }

    static View anchor(float x, float y) {
        View anchor = ViewHelper.Create();
        // A 40x40 anchor centred at (x, y); for (500, 100) it spans x 480–520 and y 80–120.
        ViewHelper.SetFrame(anchor, 40, 40, x, y);
        ViewGroupHelper.AddView(DDMActivity.sRootView, anchor);
        Running.idle();
        return anchor;
    }

    @Test
    public void popoverPanelBesideTheAnchor() {
        Running.start();
        // 1024x768 window at scale 1: gaps and border 10 px, arrow 40 px.
        View top = anchor(500, 100);
        PopoverView.PopView(top, content(200, 100), true);
        PopoverView pop = PopoverView.sPop;
        assertSame(DDMActivity.sRootRelative, pop.getParent());
        assertEquals(2, pop.direction);
        AbsoluteLayout.LayoutParams arrow = (AbsoluteLayout.LayoutParams) pop.getChildAt(1).getLayoutParams();
        AbsoluteLayout.LayoutParams panel = (AbsoluteLayout.LayoutParams) pop.getChildAt(0).getLayoutParams();
        // The arrow is centred on the anchor, at 500 − 20. Its top is 110, 10 px up from the
        // anchor's bottom edge at 120.
        assertEquals(480, arrow.x);
        assertEquals(110, arrow.y);
        assertEquals(390, panel.x);
        // The panel sits on the arrow's 40 px (110 + 40 = 150). It is 200 + 2·10 border = 220
        // wide, centred at 500 − 110 = 390.
        assertEquals(150, panel.y);
        assertEquals(220, panel.width);
        assertTrue(pop.getChildAt(0).getBackground() instanceof GradientDrawable);

        // A tap on the scrim dismisses it, once.
        pop.performClick();
        assertNull(pop.getParent());
        PopoverView.DismissPopover(null);
        // The click already dismissed it, so the extra DismissPopover(null) adds no second
        // callback.
        assertEquals(1, EngineLog.calls("nativeOnDismiss").size());

        // Near the right edge, a side popover goes left of the anchor and is kept on screen.
        View right = anchor(1000, 740);
        PopoverView.PopView(right, content(200, 100), false);
        pop = PopoverView.sPop;
        assertEquals(3, pop.direction);
        panel = (AbsoluteLayout.LayoutParams) pop.getChildAt(0).getLayoutParams();
        // The panel's right edge, 730 + 220 = 950, plus the 40 px arrow and the 10 px gap, reaches
        // the anchor's centre x of 1000.
        assertEquals(1000 - 10 - 40 - 220, panel.x);
        // The panel is 100 + 20 = 120 tall, held 10 px above the 768 bottom instead of being
        // centred on y = 740.
        assertEquals(768 - 120 - 10, panel.y);
        PopoverView.DismissPopover(null);
        assertEquals(2, EngineLog.calls("nativeOnDismiss").size());

        // In the lower half, with no room below, the panel goes above and stands on its arrow.
        PopoverView.PopView(anchor(500, 700), content(200, 100), true);
        pop = PopoverView.sPop;
        assertEquals(1, pop.direction);
        arrow = (AbsoluteLayout.LayoutParams) pop.getChildAt(1).getLayoutParams();
        panel = (AbsoluteLayout.LayoutParams) pop.getChildAt(0).getLayoutParams();
        assertEquals(650, arrow.y);
        // Here the panel's bottom edge is exactly the arrow's y.
        assertEquals(arrow.y, panel.y + panel.height);
    }

    @Test
    public void popupWindowPopover() {
        Running.start();
        View top = anchor(500, 20);
        LinearLayout content = content(100, 60);
        PopoverHelper.PopoverView(top, content);
        assertTrue(PopoverHelper.sPopWindow.isShowing());
        WindowManager.LayoutParams window = (WindowManager.LayoutParams) content.getRootView().getLayoutParams();
        // The anchor spans y 0–40; the window is centred on x 500 (500 − 100/2 = 450) and starts
        // at the anchor's bottom, y 40.
        assertEquals(450, window.x);
        assertEquals(40, window.y);
        PopoverHelper.DismissPopover(content);
        assertNull(PopoverHelper.sPopWindow);
        // A second dismiss, with no window left, must not throw.
        PopoverHelper.DismissPopover(content);
    }

    /** A 30-frame, one-second animation: layer "Box" turns from 0 to 90 degrees, filled red. */
    static final String ANIMATION = "{\"v\":\"5.5.2\",\"fr\":30,\"ip\":0,\"op\":30,\"w\":100,\"h\":100,\"nm\":\"t\",\"ddd\":0,\"assets\":[],"
            + "\"layers\":[{\"ddd\":0,\"ind\":1,\"ty\":4,\"nm\":\"Box\",\"sr\":1,\"ip\":0,\"op\":30,\"st\":0,\"bm\":0,"
            + "\"ks\":{\"o\":{\"a\":0,\"k\":100},\"r\":{\"a\":1,\"k\":[{\"i\":{\"x\":[1],\"y\":[1]},\"o\":{\"x\":[0],\"y\":[0]},\"t\":0,\"s\":[0]},{\"t\":30,\"s\":[90]}]},"
            + "\"p\":{\"a\":0,\"k\":[50,50,0]},\"a\":{\"a\":0,\"k\":[0,0,0]},\"s\":{\"a\":0,\"k\":[100,100,100]}},"
            + "\"shapes\":[{\"ty\":\"gr\",\"nm\":\"Group\",\"it\":[{\"ty\":\"rc\",\"nm\":\"Rect\",\"d\":1,\"s\":{\"a\":0,\"k\":[40,40]},\"p\":{\"a\":0,\"k\":[0,0]},\"r\":{\"a\":0,\"k\":0}},"
            + "{\"ty\":\"fl\",\"nm\":\"Fill\",\"c\":{\"a\":0,\"k\":[1,0,0,1]},\"o\":{\"a\":0,\"k\":100},\"r\":1},"
            + "{\"ty\":\"tr\",\"p\":{\"a\":0,\"k\":[0,0]},\"a\":{\"a\":0,\"k\":[0,0]},\"s\":{\"a\":0,\"k\":[100,100]},\"r\":{\"a\":0,\"k\":0},\"o\":{\"a\":0,\"k\":100}}]}]}]}";

    static LottieView lottie(String json) throws InterruptedException {
        // The composition loads in the background, so the loop below polls for up to about 3 s,
        // idling the main looper between tries.
        LottieView view = LottieView.Create(json, 51);
        ViewHelper.SetFrame(view, 100, 100, 50, 50);
        ViewGroupHelper.AddView(DDMActivity.sRootView, view);
        for (int i = 0; i < 300 && view.getComposition() == null; i++) {
            Thread.sleep(10);
            Running.idle();
        }
        assertNotNull(view.getComposition());
        return view;
    }

    static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void lottiePlaysPausesStopsAndReportsCompletion() throws Exception {
        Running.start();
        LottieView view = lottie(ANIMATION);
        assertTrue(view.isStopped());
        assertFalse(view.isLooping());
        // Starting from halfway, the pause is reached with progress still between 0.3 and 0.7.
        view.setProgress(0.5f);
        view.play();
        assertTrue(view.isPlaying());
        view.pause();
        Running.idle();
        assertTrue(view.isPaused());
        // A pause is told as a completion that was not cancelled.
        assertEquals("[onPlayCompletion(51, false)]", EngineLog.calls("onPlayCompletion").toString());
        assertTrue(view.getRealtimeAnimationProgress() > 0.3 && view.getRealtimeAnimationProgress() < 0.7);

        view.play();
        // One second covers the rest of the 30-frame, 30 fps animation.
        advance(1000);
        Running.idle();
        assertFalse(view.isPlaying());
        // Played to its end: not cancelled.
        assertEquals("onPlayCompletion(51, false)", EngineLog.calls("onPlayCompletion").get(1).toString());
        // It ends at progress 1, and stop() below resets it to 0.
        assertEquals(1, view.getRealtimeAnimationProgress(), 0.001);

        view.stop();
        assertTrue(view.isStopped());
        assertEquals(0, view.getRealtimeAnimationProgress(), 0);

        // After onDestroy nothing reaches the engine.
        int reported = EngineLog.calls("onPlayCompletion").size();
        view.play();
        view.onDestroy();
        // Time runs a full second after onDestroy, yet no completion is logged.
        advance(1000);
        Running.idle();
        assertEquals(reported, EngineLog.calls("onPlayCompletion").size());
    }

    @Test
    public void lottieLayersAreReadAndRecoloured() throws Exception {
        Running.start();
        LottieView view = lottie(ANIMATION);
        view.setProgress(0.5f);
        // The frame is drawn before the layer values are read.
        ViewHelper.SaveAsRawImg(view);
        // Halfway through, frame 15 of 30, the linear keyframes from 0 to 90 give 45 degrees.
        assertEquals(45, view.getLayerRotation("Box", 0.5), 1);
        assertArrayEquals(new float[]{100, 100}, view.getLayerScale("Box", 0.5), 0.01f);
        float density = LottieView.s_scale;
        // The position is reported as the layer's 50, 50 divided by LottieView.s_scale.
        assertArrayEquals(new float[]{50 / density, 50 / density}, view.getLayerPosition("Box", 0.5), 0.01f);
        assertArrayEquals(new float[]{0, 0}, view.getLayerAnchor("Box", 0.5), 0.01f);
        // An unknown layer name answers 0.
        assertEquals(0, view.getLayerRotation("Nothing", 0.5), 0);

        view.setLayerColor("Box.Group.Fill", Color.BLUE);
        assertEquals(Color.BLUE, view.getLayerColor("Box.Group.Fill", 0.5));
        view.setProgress(0);
        Bitmap blue = ViewHelper.SaveAsRawImg(view);
        // At progress 0 the box is unrotated: 40x40 at (50, 50), it covers x and y 30–70, so (60,
        // 60) is inside.
        assertEquals(Color.BLUE, blue.getPixel(60, 60));
        view.setLayerOpacity("Box", 0);
        Bitmap hidden = ViewHelper.SaveAsRawImg(view);
        assertEquals(0, Color.alpha(hidden.getPixel(60, 60)));

        // A layer that fades from 100 to 0 answers the opacity drawn at the current frame.
        LottieView fading = lottie(ANIMATION.replace("\"ks\":{\"o\":{\"a\":0,\"k\":100}",
                "\"ks\":{\"o\":{\"a\":1,\"k\":[{\"i\":{\"x\":[1],\"y\":[1]},\"o\":{\"x\":[0],\"y\":[0]},\"t\":0,\"s\":[100]},{\"t\":30,\"s\":[0]}]}"));
        fading.setProgress(0.25f);
        Bitmap faded = ViewHelper.SaveAsRawImg(fading);
        assertEquals(75, fading.getLayerOpacity("Box", 0.25), 1);
        // Linear from 100 to 0, a quarter of the way gives 75, and the drawn pixel's alpha is
        // about 255 × 0.75 ≈ 191.
        assertEquals(255 * 0.75, Color.alpha(faded.getPixel(50, 50)), 4);
    }

    static String png(File dir, String name, int color) throws Exception {
        // Writes a 10x10 PNG of one solid colour into dir and returns its path; a repeated name
        // overwrites the file.
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(color);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    /** An image layer of the given asset, 50 wide, its left edge at x. */
    static String imageLayer(String id, int x) {
        // The index x + 2 gives 2 and 52 for the two image layers, apart from each other and from
        // the shape layer's 1. The layer's position is (x, 0).
        return "{\"ddd\":0,\"ind\":" + (x + 2) + ",\"ty\":2,\"nm\":\"" + id + "\",\"refId\":\"" + id + "\",\"sr\":1,\"ip\":0,\"op\":30,\"st\":0,\"bm\":0,"
                + "\"ks\":{\"o\":{\"a\":0,\"k\":100},\"r\":{\"a\":0,\"k\":0},\"p\":{\"a\":0,\"k\":[" + x + ",0,0]},\"a\":{\"a\":0,\"k\":[0,0,0]},\"s\":{\"a\":0,\"k\":[100,100,100]}}},";
    }

    @Test
    public void lottieImagesComeFromFilesByTheGivenMap() throws Exception {
        MainActivity activity = Running.start();
        File dir = activity.getFilesDir();
        String withImages = ANIMATION.replace("\"assets\":[]", "\"assets\":[{\"id\":\"hero-1.png\",\"w\":50,\"h\":100,\"u\":\"\",\"p\":\"hero-1.png\"},"
                        + "{\"id\":\"hero-2.png\",\"w\":50,\"h\":100,\"u\":\"\",\"p\":\"hero-2.png\"}]")
                .replace("\"layers\":[{", "\"layers\":[" + imageLayer("hero-1.png", 0) + imageLayer("hero-2.png", 50) + "{");
        LottieView view = lottie(withImages);
        Map<String, String> files = new HashMap<>();
        files.put("hero-1.png", png(dir, "red.png", Color.RED));
        files.put("hero-2.png", png(dir, "red.png", Color.RED));
        files.put("villain-1.png", png(dir, "green.png", Color.GREEN));
        files.put("villain-2.png", png(dir, "green.png", Color.GREEN));
        // With an empty key map, each asset id is looked up directly in files, so both hero ids
        // load red.png.
        view.setImageMap(Collections.emptyMap(), files);
        Bitmap frame = ViewHelper.SaveAsRawImg(view);
        assertEquals(Color.RED, frame.getPixel(5, 5));
        // (5, 5) lies in the first image and (95, 5) in the second; the box, at y 30–70, covers
        // neither.
        assertEquals(Color.RED, frame.getPixel(95, 5));

        // "hero" is mapped to "villain": both images under that key come anew from its files.
        view.setImageMap(Collections.singletonMap("hero", "villain"), files);
        frame = ViewHelper.SaveAsRawImg(view);
        assertEquals(Color.GREEN, frame.getPixel(5, 5));
        assertEquals(Color.GREEN, frame.getPixel(95, 5));
    }
}
