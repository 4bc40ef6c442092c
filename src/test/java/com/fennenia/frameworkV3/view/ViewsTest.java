/*
 * Checks the static view helpers under Robolectric: creating and destroying views, child order in
 * containers, frame maths under the app scale, transforms, backgrounds and borders, focus, touch
 * forwarding, snapshots and masks. Frames are given in app units as a size and, by default, a
 * centre point. They come out in the AbsoluteLayout params as a pixel size and a top-left corner,
 * multiplied by DDMActivity.sAppScale, as frames traces with scale 2. Small helpers build views on
 * the root, format their params as "WxH@x,y" and report child order. Each test starts with
 * Running.start, and engine calls are read back through EngineLog and Running.lastCalls.
 */
package com.fennenia.frameworkV3.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Transformation;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;

import com.fennenia.frameworkV3.DDMActivity;
import com.fennenia.frameworkV3.Running;

import org.evlaren.android.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import engine.EngineLog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsTest {

    /**
     * No idle follows, unlike TextEntryTest.place; tests that need layout call Running.idle
     * themselves.
     */
    static View view(float w, float h, float x, float y) {
        View v = ViewHelper.Create();
        ViewHelper.SetFrame(v, w, h, x, y);
        ViewGroupHelper.AddView(DDMActivity.sRootView, v);
        return v;
    }

    static AbsoluteLayout.LayoutParams params(View v) {
        return (AbsoluteLayout.LayoutParams) v.getLayoutParams();
    }

    static String frame(View v) {
        AbsoluteLayout.LayoutParams p = params(v);
        return p.width + "x" + p.height + "@" + p.x + "," + p.y;
    }

    /**
     * Each child appends its index in views, so "201" means children c, a, b from first to last,
     * that is from back to front in drawing order; a child that is not listed would append -1.
     */
    static String order(ViewGroup group, View... views) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < group.getChildCount(); i++)
            sb.append(Arrays.asList(views).indexOf(group.getChildAt(i)));
        return sb.toString();
    }

    /**
     * Destroy detaches the view and drops its ViewTag. The view then stops taking touches, even
     * though touch had been turned on for it.
     */
    @Test
    public void createAndDestroy() {
        Running.start();
        View plain = view(10, 10, 5, 5);
        assertTrue(plain.getTag() instanceof ViewTag);
        ViewHelper.SetVisibility(plain, false);
        assertEquals(View.INVISIBLE, plain.getVisibility());
        ViewHelper.SetVisibility(plain, true);
        assertEquals(View.VISIBLE, plain.getVisibility());
        ViewHelper.SetTouchEnabled(plain, true, 1);
        ViewHelper.Destroy(plain);
        assertNull(plain.getTag());
        assertNull(plain.getParent());
        assertTrue(plain.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0)) == false);

        // A view of the engine's own kind frees itself; a web view is destroyed.
        RichEdit edit = RichEditHelper.Create(3);
        // This editor is never added to a parent, yet Destroy still lowers the instance count by
        // one.
        int edits = DDMActivity.sInstance.editInstanceCount;
        ViewHelper.Destroy(edit);
        assertEquals(edits - 1, DDMActivity.sInstance.editInstanceCount);
        WebView web = new WebView(DDMActivity.sInstance);
        ViewHelper.Destroy(web);
        assertTrue(shadowOf(web).wasDestroyCalled());
    }

    @Test
    public void containers() {
        Running.start();
        ViewGroup plain = ViewGroupHelper.Create(false);
        ViewGroup ddm = ViewGroupHelper.Create(true);
        assertTrue(plain instanceof AbsoluteLayout && !(plain instanceof DDMViewGroup));
        assertTrue(ddm instanceof DDMViewGroup && ddm.getTag() instanceof ViewTag);
        assertFalse(plain.getClipChildren());
        ViewGroupHelper.SetClipping(plain, true);
        assertTrue(plain.getClipChildren());

        View a = ViewHelper.Create(), b = ViewHelper.Create(), c = ViewHelper.Create(), d = ViewHelper.Create();
        ViewGroupHelper.AddView(plain, a);
        // A view added before it has a frame is not added, so the group stays empty. d never gets
        // a frame, so its insert below is dropped as well and it never shows up in order.
        assertEquals(0, plain.getChildCount());
        for (View v : new View[]{a, b, c})
            ViewHelper.SetFrame(v, 10, 10, 0, 0);
        ViewGroupHelper.AddView(plain, a);
        ViewGroupHelper.AddView(plain, b);
        // Inserting at 0 puts c first, giving c, a, b, which reads "201".
        ViewGroupHelper.InsertSubViewAtIndex(plain, c, 0);
        ViewGroupHelper.InsertSubViewAtIndex(plain, d, 0);
        assertEquals("201", order(plain, a, b, c));
        // To front means last child, giving a, b, c; to back then moves b first, giving b, a, c.
        ViewGroupHelper.MoveSubViewToFront(plain, c);
        assertEquals("012", order(plain, a, b, c));
        ViewGroupHelper.MoveSubViewToBack(plain, b);
        assertEquals("102", order(plain, a, b, c));
        // Behind a puts c just before a, giving b, c, a; in front of a then puts b just after a,
        // giving c, a, b.
        ViewGroupHelper.MoveSubViewBehind(plain, c, a);
        assertEquals("120", order(plain, a, b, c));
        ViewGroupHelper.MoveSubViewInFrontOf(plain, b, a);
        assertEquals("201", order(plain, a, b, c));
        ViewGroupHelper.RemoveView(plain, a);
        assertEquals("21", order(plain, a, b, c));
    }

    @Test
    public void frames() {
        Running.start();
        DDMActivity.sAppScale = 2;
        View v = view(100, 50, 200, 100);
        // At scale 2 the size 100x50 becomes 200x100. The centre 200,100 minus half the size gives
        // a top-left of 150,75, which times 2 is 300,150.
        assertEquals("200x100@300,150", frame(v));
        assertEquals(2f, ViewHelper.GetScale(v), 0f);
        // An explicit scale of 1 overrides the app scale for this frame, giving 100x50 at 150,75;
        // the next call sets scale 2 back.
        ViewHelper.SetFrame(v, 1, 100, 50, 200, 100);
        assertEquals("100x50@150,75", frame(v));
        ViewHelper.SetFrame(v, 2, 100, 50, 200, 100);

        // The new centre 50,60 keeps the size: (50 - 50) × 2 = 0 and (60 - 25) × 2 = 70.
        ViewHelper.SetXY(v, 50, 60);
        assertEquals("200x100@0,70", frame(v));
        // The size changes about the same centre. Width is 20 × 2 = 40 and x is (50 - 10) × 2 =
        // 80; the 0.4 px height comes out as 1 and y as 120.
        ViewHelper.SetSize(v, 20, 0.2f);
        assertEquals("40x1@80,120", frame(v));
        ViewHelper.SetSize(v, 100, 50);
        // Anchor 0,0 makes 50,60 the top-left corner, which is 100,120 in pixels, and moves the
        // pivot to the left edge.
        ViewHelper.SetAnchor(v, 0, 0);
        assertEquals("200x100@100,120", frame(v));
        assertEquals(0f, v.getPivotX(), 0f);
        ViewHelper.SetZ(v, 3);
        assertEquals(3f, v.getZ(), 0f);

        View w = view(30, 20, 40, 40);
        // w is 30x20 centred at 40,40, so its top-left of 25,30 times 2 gives 50,60.
        assertEquals("60x40@50,60", frame(w));
        // In app units v covers x 50..150 and y 60..110, while w covers x 25..55 and y 30..50; the
        // gaps -5 and -80 are measured between these edges.
        assertEquals(-5, ViewHelper.GetGapOf(v, w, 1));
        assertEquals(-80, ViewHelper.GetGapOf(v, w, 4));
        // Each call moves one axis onto an edge of v: first w's x goes to 300, v's right edge in
        // pixels, then its y goes to 220, v's bottom edge.
        ViewHelper.SetAlignTo(w, v, 1);
        assertEquals("60x40@300,60", frame(w));
        ViewHelper.SetAlignTo(w, v, 3);
        assertEquals("60x40@300,220", frame(w));
        // w centred at 160,70 starts at x 290, overlapping v's right edge at 300; SetCloseTo moves
        // it out to 300.
        ViewHelper.SetXY(w, 160, 70);
        ViewHelper.SetCloseTo(w, v);
        assertEquals(300, params(w).x);

        Running.idle();
        int[] world = ViewHelper.GetWorldXY(v);
        assertArrayEquals(new int[]{100, 85}, world);
        // A view inside a FrameLayout is only resized.
        FrameLayout holder = new FrameLayout(DDMActivity.sInstance);
        View inside = ViewHelper.Create();
        holder.addView(inside, new FrameLayout.LayoutParams(5, 5));
        // Inside a FrameLayout only the size is applied, 10 × 2 = 20. The centre 99,99 is ignored,
        // and the params stay FrameLayout params.
        ViewHelper.SetFrame(inside, 10, 10, 99, 99);
        assertEquals(20, inside.getLayoutParams().width);
        assertTrue(inside.getLayoutParams() instanceof FrameLayout.LayoutParams);
    }

    /**
     * Landscape 1536x1152 dp at mdpi gives an app scale of 1.5. A group not yet in a parent still
     * takes the position, and its zero size makes the centre 100,100 also its corner, which is
     * 150,150 in pixels.
     */
    @Test
    @Config(qualifiers = "w1536dp-h1152dp-land-mdpi")
    public void aNewGroupPlacedBeforeItIsAddedLandsAtTheScaledPoint() {
        Running.start();
        assertEquals(1.5f, DDMActivity.sAppScale, 0f);
        ViewGroup group = ViewGroupHelper.Create(true);
        ViewHelper.SetXY(group, 100, 100);
        assertEquals("0x0@150,150", frame(group));
    }

    @Test
    public void transforms() {
        Running.start();
        View v = view(100, 50, 60, 40);
        ViewHelper.SetAlpha(v, 0.5f);
        ViewHelper.SetScale(v, 2, 3);
        ViewHelper.SetAngle(v, 45);
        assertEquals(0.5f, v.getAlpha(), 0f);
        assertEquals(3f, v.getScaleY(), 0f);
        assertEquals(45f, v.getRotation(), 0f);

        DDMViewGroup group = (DDMViewGroup) ViewGroupHelper.Create(true);
        View child = ViewHelper.Create();
        ViewHelper.SetFrame(child, 100, 60, 50, 30);
        ViewGroupHelper.AddView(group, child);
        // An angle of -π/3 is 60 degrees, and with it the group reports a static transformation
        // for the child.
        ViewHelper.SetFlipBoardTransformWithAngle(child, (float) -Math.PI / 3);
        Transformation t = new Transformation();
        assertTrue(group.getChildStaticTransformation(child, t));
        // The right edge folds in to cos(60 degrees) of the width.
        float[] corner = {100, 0};
        t.getMatrix().mapPoints(corner);
        assertEquals(50f, corner[0], 0.01f);
        // The top-right corner moves up by a third of the 60 px height times sin 60 degrees.
        assertEquals(-60 * Math.sin(Math.PI / 3) / 3, corner[1], 0.01f);
        // Angle 0 removes the fold, so there is no static transformation.
        ViewHelper.SetFlipBoardTransformWithAngle(child, 0);
        assertFalse(group.getChildStaticTransformation(child, new Transformation()));
    }

    @Test
    public void coloursAndBorders() {
        Running.start();
        View v = view(40, 40, 20, 20);
        // A plain colour gives a ColorDrawable.
        ViewHelper.SetColor(v, Color.RED);
        assertEquals(Color.RED, ((ColorDrawable) v.getBackground()).getColor());
        // Transparency keeps the RGB and zeroes the alpha; turning it off brings red back at full
        // alpha.
        ViewHelper.SetTransparent(v, true);
        assertEquals(Color.argb(0, 255, 0, 0), ((ColorDrawable) v.getBackground()).getColor());
        ViewHelper.SetTransparent(v, false);
        assertEquals(Color.RED, ((ColorDrawable) v.getBackground()).getColor());

        // A corner radius swaps in a GradientDrawable with the same red fill. Later SetColor calls
        // change that drawable's fill instead of replacing it.
        ViewHelper.SetCornerRadius(v, 8);
        GradientDrawable gd = (GradientDrawable) v.getBackground();
        assertEquals(8f, gd.getCornerRadius(), 0f);
        assertEquals(Color.RED, gd.getColor().getDefaultColor());
        ViewHelper.SetColor(v, Color.GREEN);
        assertEquals(Color.GREEN, gd.getColor().getDefaultColor());
        assertSame(gd, ViewHelper.GetViewGradient(v));
        // With a 4 px blue border, pixel 20,1 lies in the top border band and 20,20 in the green
        // fill.
        ViewHelper.SetBorderColorAndWidth(v, Color.BLUE, 4);
        Bitmap drawn = ViewHelper.SaveAsRawImg(v);
        assertEquals(Color.BLUE, drawn.getPixel(20, 1));
        assertEquals(Color.GREEN, drawn.getPixel(20, 20));
        // The dashed yellow border replaces the solid one, and pixel 3,1 is yellow in this
        // drawing.
        ViewHelper.SetDashBorder(v, 4, 0, 6, 4, Color.YELLOW);
        drawn = ViewHelper.SaveAsRawImg(v);
        assertEquals(Color.YELLOW, drawn.getPixel(3, 1));
        assertEquals(Color.GREEN, drawn.getPixel(20, 20));

        // A bitmap background is not swapped for a gradient: the colour shows through the clear
        // 4x4 bitmap, and GetViewGradient returns null.
        View image = view(40, 40, 20, 20);
        Bitmap clear = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        image.setBackground(new BitmapDrawable(DDMActivity.sInstance.getResources(), clear));
        ViewHelper.SetColor(image, Color.MAGENTA);
        assertEquals(Color.MAGENTA, ViewHelper.SaveAsRawImg(image).getPixel(20, 20));
        assertNull(ViewHelper.GetViewGradient(image));
        // A dashed border leaves a bitmap background as it is, as the other border setters do.
        Drawable picture = image.getBackground();
        ViewHelper.SetDashBorder(image, 4, 0, 6, 4, Color.YELLOW);
        assertSame(picture, image.getBackground());

        TextureView texture = new TextureView(DDMActivity.sInstance);
        // For a TextureView, transparency makes the view non-opaque.
        ViewHelper.SetTransparent(texture, true);
        assertFalse(texture.isOpaque());
    }

    @Test
    public void focus() {
        Running.start();
        View v = view(10, 10, 5, 5);
        v.setFocusableInTouchMode(true);
        assertTrue(ViewHelper.SetFocus(v, true));
        assertTrue(ViewHelper.IsFocused(v));
        // Clearing focus passes it to DDMActivity.sFocusView and still returns true.
        assertTrue(ViewHelper.SetFocus(v, false));
        assertFalse(ViewHelper.IsFocused(v));
        assertTrue(DDMActivity.sFocusView.isFocused());
    }

    static MotionEvent event(int action, float x, float y) {
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
    }

    /**
     * Builds two pointers with ids 0 and 1; callers put the changed pointer's index into the
     * action's index bits.
     */
    static MotionEvent twoFingers(int action, float x1, float y1, float x2, float y2) {
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        props[0].id = 0;
        props[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        coords[0].x = x1;
        coords[0].y = y1;
        coords[1].x = x2;
        coords[1].y = y2;
        return MotionEvent.obtain(0, 0, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * At scale 2 the view is 200x200 px. Pixel coordinates are halved before they reach the
     * engine, with handle 42 as the first argument.
     */
    @Test
    public void touchesReachTheEngineInAppUnits() {
        Running.start();
        DDMActivity.sAppScale = 2;
        View v = view(100, 100, 100, 100);
        ViewHelper.SetTouchEnabled(v, true, 42);
        // 41 / 2 = 20.5 is reported as 20.
        v.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 20, 41));
        v.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 30, 50));
        // While multi-touch is off the second finger is ignored, so nothing is logged between the
        // move and the end.
        v.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 30, 50, 80, 80));
        v.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 40, 60));
        v.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 2, 2));
        // The cancel is reported at the begin point 1,1, not at its own 4,4 / 2 = 2,2.
        v.dispatchTouchEvent(event(MotionEvent.ACTION_CANCEL, 4, 4));
        assertEquals("[nativeTouchBegin(42, 0, 10, 20), nativeTouchMove(42, 0, 15, 25), nativeTouchEnd(42, 0, 20, 30), "
                + "nativeTouchBegin(42, 0, 1, 1), nativeTouchCancel(42, 0, 1, 1)]", Running.lastCalls(5));

        View multi = view(100, 100, 100, 100);
        // The second argument is what turns multi-touch on.
        ViewHelper.SetMultiTouchEnabled(multi, true, true, 43);
        multi.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 20, 20));
        // The second finger, id 1, begins at 80,60 px and is reported as 40,30.
        multi.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 20, 20, 80, 60));
        assertEquals("[nativeTouchBegin(43, 1, 40, 30)]", Running.lastCalls(1));

        // The root view and destroyed views take no touches.
        ViewHelper.SetTouchEnabled(DDMActivity.sRootView, true, 44);
        ViewHelper.Destroy(multi);
        multi.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 20, 20));
        DDMActivity.sRootView.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 20, 20));
        // Apart from handle 42, only the two begins for handle 43 exist: the destroyed view and
        // the root, with handle 44, add none.
        assertEquals(2, EngineLog.calls("nativeTouchBegin").stream().filter(c -> !c.args.get(0).equals(42L)).count());

        // The point 60,80 px is halved as a real touch is, and idling for 250 ms lets both the
        // simulated begin and end run.
        ViewHacker.SimulateTouch(v, 60, 80, 10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertEquals("[nativeTouchBegin(42, 0, 30, 40), nativeTouchEnd(42, 0, 30, 40)]",
                Running.lastCalls(2));
    }

    @Test
    public void snapshots() throws Exception {
        MainActivity activity = Running.start();
        View v = view(40, 20, 20, 10);
        ViewHelper.SetColor(v, Color.BLUE);
        Pair<Bitmap, Boolean> drawn = ViewHelper.GetViewBitmap(v);
        // The pair's second value is true for this drawn blue view.
        assertTrue(drawn.second);
        assertEquals(Color.BLUE, drawn.first.getPixel(10, 10));
        assertEquals(40, ViewHelper.SaveAsRawImg(v).getWidth());
        // SaveAsImg scales the 40x20 snapshot to the given 20x10.
        Bitmap small = ViewHelper.SaveAsImg(v, 20, 10);
        assertEquals(20, small.getWidth());
        assertEquals(Color.BLUE, small.getPixel(5, 5));

        String jpg = activity.getFilesDir() + "/v.jpg";
        // Factor 0.5 halves the 40x20 view into a 20x10 JPEG. Bounds-only decoding reads just the
        // size and type.
        ViewHelper.SaveAsJpg(v, jpg, 0.5f);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(jpg, options);
        assertEquals("image/jpeg 20x10", options.outMimeType + " " + options.outWidth + "x" + options.outHeight);
        String png = activity.getFilesDir() + "/v.png";
        // A .png path yields a PNG, here 80x1 with these arguments.
        ViewHelper.SaveAsJpg(v, png, 80, 0, true);
        BitmapFactory.decodeFile(png, options);
        assertEquals("image/png 80x1", options.outMimeType + " " + options.outWidth + "x" + options.outHeight);

        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        ByteArrayOutputStream album = new ByteArrayOutputStream();
        // The stream is registered for row 1 under the images URI, where the saved JPEG is
        // expected to be written, so it can be decoded back.
        resolver.registerOutputStream(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath("1").build(), album);
        ViewHelper.SaveToPhotoAlbum(v, "snap");
        // The name is the given title plus ".jpg", and the image is stored at the full width of
        // 40.
        assertEquals("snap.jpg", resolver.getInsertStatements().get(0).getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals(40, BitmapFactory.decodeByteArray(album.toByteArray(), 0, album.size()).getWidth());

        // Half of this view is see-through.
        DDMImageView half = ImageViewHelper.Create();
        ViewHelper.SetFrame(half, 40, 20, 20, 10);
        ViewGroupHelper.AddView(DDMActivity.sRootView, half);
        ImageViewHelper.LoadImage(half, "images/mask.png", 1, 0);
        Running.idle();
        assertFalse(ViewHelper.IsTransparentAt(half, 5, 5));
        assertTrue(ViewHelper.IsTransparentAt(half, 30, 5));
        // Point 50,5 lies outside the 40 px width and counts as not transparent.
        assertFalse(ViewHelper.IsTransparentAt(half, 50, 5));
        // A region covers columns x to x + 5. 30..35 is all clear, while 20..25 and 37..42 are
        // not.
        assertTrue(ViewHelper.IsRegionTransparent(half, 30, 10, 5));
        assertFalse(ViewHelper.IsRegionTransparent(half, 20, 10, 5));
        assertFalse(ViewHelper.IsRegionTransparent(half, 37, 10, 5));
        // The region's last column counts: here it is the only opaque one.
        DDMViewGroup edge = redGroup();
        // The child now covers only x 20..40 of the group, so the group's columns left of 20 are
        // clear.
        ViewHelper.SetFrame(edge.getChildAt(0), 20, 20, 30, 10);
        Running.idle();
        // 14..19 holds only clear columns, while 15..20 ends on column 20, the first red one.
        assertTrue(ViewHelper.IsRegionTransparent(edge, 14, 10, 5));
        assertFalse(ViewHelper.IsRegionTransparent(edge, 15, 10, 5));
        assertTrue(new File(png).delete());
    }

    /**
     * Builds a 40x20 group filled by a red child with the same frame, then idles so both are laid
     * out before anything is drawn.
     */
    static DDMViewGroup redGroup() {
        DDMViewGroup group = (DDMViewGroup) ViewGroupHelper.Create(true);
        ViewHelper.SetFrame(group, 40, 20, 20, 10);
        ViewGroupHelper.AddView(DDMActivity.sRootView, group);
        View fill = ViewHelper.Create();
        ViewHelper.SetFrame(fill, 40, 20, 20, 10);
        ViewHelper.SetColor(fill, Color.RED);
        ViewGroupHelper.AddView(group, fill);
        Running.idle();
        return group;
    }

    /**
     * Returns the alpha of one pixel from a fresh snapshot of the whole group: 255 where drawn, 0
     * where cut.
     */
    static int alphaAt(ViewGroup group, int x, int y) {
        return Color.alpha(ViewHelper.SaveAsRawImg(group).getPixel(x, y));
    }

    @Test
    public void masksCutTheDrawnGroup() {
        Running.start();
        DDMViewGroup group = redGroup();
        assertEquals(255, alphaAt(group, 0, 0));

        // The circle mask cuts the corner 0,0 and keeps the centre 20,10; ClearMask restores full
        // coverage.
        ViewGroupHelper.SetCircleMask(group);
        assertEquals(0, alphaAt(group, 0, 0));
        assertEquals(255, alphaAt(group, 20, 10));
        ViewGroupHelper.ClearMask(group);
        assertEquals(255, alphaAt(group, 0, 0));

        // Radius 4 clears the corner pixel but leaves the top edge opaque at 20,0.
        ViewGroupHelper.SetRoundedCornersMask(group, 4);
        assertEquals(0, alphaAt(group, 0, 0));
        assertEquals(255, alphaAt(group, 20, 0));
        // With a border the top rows are cut as well: 20,1 is clear and 20,4 is opaque.
        ViewGroupHelper.SetRoundedCornersWithBorderMask(group, 2, 3);
        assertEquals(0, alphaAt(group, 20, 1));
        assertEquals(255, alphaAt(group, 20, 4));
        ViewGroupHelper.ClearMask(group);

        // An image mask given by asset path keeps 5,10 and cuts 35,10.
        ViewGroupHelper.SetMask(group, "images/mask.png");
        assertEquals(255, alphaAt(group, 5, 10));
        assertEquals(0, alphaAt(group, 35, 10));
        ViewGroupHelper.ClearMask(group);
        assertEquals(255, alphaAt(group, 35, 10));
    }

    /**
     * The same mask, copied into the files directory, is loaded from its absolute path and cuts
     * 35,10 in the same way.
     */
    @Test
    public void maskFromAFile() throws Exception {
        MainActivity activity = Running.start();
        File mask = new File(activity.getFilesDir(), "mask.png");
        try (java.io.OutputStream out = new java.io.FileOutputStream(mask);
             java.io.InputStream in = activity.getAssets().open("images/mask.png")) {
            // The try block closes both streams once the copy is done, so the file is complete
            // before SetMask reads it.
            in.transferTo(out);
        }
        DDMViewGroup group = redGroup();
        ViewGroupHelper.SetMask(group, mask.getPath());
        assertEquals(0, alphaAt(group, 35, 10));
    }
}
