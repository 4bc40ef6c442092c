/*
 * Exercises the GL-backed views under Robolectric with native graphics. Each test creates a view
 * with an engine handle, frames it, adds it to the root view and then drives it directly, because
 * the host has no EGL. Engine traffic is checked through Running.lastCalls and EngineLog, which
 * record each native call with its arguments. The tests cover the init, resize, render and destroy
 * sequence, pausing and resuming the producer thread, textures made from bitmaps, files and
 * assets, saving GL pixels, and the snapshot that draws the engine's saved picture in the view's
 * place. Each test begins with Running.start().
 */
package com.fennenia.frameworkV3.opengl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.fennenia.frameworkV3.DDMActivity;
import com.fennenia.frameworkV3.Running;
import com.fennenia.frameworkV3.view.ViewGroupHelper;
import com.fennenia.frameworkV3.view.ViewHelper;

import org.evlaren.android.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import engine.EngineLog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OpenglTest {

    /**
     * Builds a GL view for the given engine handle, frames it and attaches it to the root view;
     * the handle shows up as the first argument of every native call logged for this view, and
     * each test passes its own number (5, 6, 7).
     */
    static DDMOpenglView placedGlView(long viewData) {
        DDMOpenglView view = DDMOpenglView.CreateInstance(viewData);
        ViewHelper.SetFrame(view, 300, 200, 200, 150);
        ViewGroupHelper.AddView(DDMActivity.sRootView, view);
        return view;
    }

    @Test
    public void glViewInitialisesResizesRendersAndStops() {
        Running.start();
        // App scale 2 is handed to nativeInit and also divides the size given to init before it
        // reaches nativeResize.
        DDMActivity.sAppScale = 2;
        DDMOpenglView view = placedGlView(5);
        // The host has no EGL: the GL thread's set-up is skipped, and the surface is marked there.
        view.surfaceAvailable = true;
        // With scale 2 the test expects 601 by 400 to reach nativeResize as 300 by 200, so the odd
        // width is truncated rather than rounded up.
        view.init(601, 400);
        view.drawView();
        assertEquals("[nativeInit(5, 2.0), nativeResize(5, 300, 200), nativeRender(5)]",
                Running.lastCalls(3));

        // After OnDestroy a further drawView must not render, so the render count stays at the
        // single call made before, and the view must have left the static textureViews list.
        view.OnDestroy();
        view.drawView();
        assertEquals(1, EngineLog.calls("nativeRender").size());
        assertFalse(DDMTextureView.textureViews.contains(view));
    }

    /** A texture view whose frames are counted; the host has no EGL to draw them with. */
    static class CountingView extends DDMTextureView {
        /**
         * Incremented on the GL producer thread and read on the test thread, hence atomic.
         */
        final AtomicInteger frames = new AtomicInteger();
        /**
         * Counted down once when the producer thread tears GL down, so the test can wait on it
         * with a timeout.
         */
        final CountDownLatch stopped = new CountDownLatch(1);

        CountingView() {
            super(DDMActivity.sInstance);
        }

        /**
         * Overridden empty so nothing happens at set-up; the test only observes drawFrame and
         * destoryGL.
         */
        @Override
        public void init() {
        }

        @Override
        public void drawFrame() {
            frames.incrementAndGet();
        }

        @Override
        public void destoryGL() {
            stopped.countDown();
        }
    }

    @Test
    public void glThreadDrawsFramesUntilPausedAndStopsOnDestroy() throws Exception {
        Running.start();
        CountingView view = new CountingView();
        // The thread is built and started by hand, and frames are then counted over wall-clock
        // sleeps: more than three frames in 200 ms is expected.
        view.thread = new GLProducerThread(view);
        view.thread.start();
        Thread.sleep(200);
        assertTrue(view.frames.get() > 3);

        // DDMActivity's pause reaches every texture view.
        Running.controller.pause();
        // The 100 ms wait lets a frame already under way finish before the count is taken; the
        // count must then not move over the next 200 ms.
        Thread.sleep(100);
        int paused = view.frames.get();
        Thread.sleep(200);
        assertEquals(paused, view.frames.get());
        Running.controller.resume();
        Thread.sleep(200);
        assertTrue(view.frames.get() > paused);

        // OnDestroy must lead the thread to call destoryGL within two seconds, which releases the
        // latch.
        view.OnDestroy();
        assertTrue(view.stopped.await(2, TimeUnit.SECONDS));
    }

    @Test
    public void texturesFromBitmapsFilesAndAssets() throws Exception {
        MainActivity activity = Running.start();
        DDMOpenglView view = placedGlView(6);
        view.init(300, 200);

        // Texture ids are expected to be positive and consecutive, so the file and asset textures
        // below get first + 1 and first + 2.
        int first = view.CreateTexture(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888), 64, 64);
        assertTrue(first > 0);
        File file = new File(activity.getFilesDir(), "tile.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(12, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The path-based CreateTexture returns {id, width, height}, and the 12 by 8 PNG written
        // above reports its own size.
        int[] fromFile = view.CreateTexture(file.getPath());
        assertEquals(first + 1, fromFile[0]);
        assertEquals(12, fromFile[1]);
        assertEquals(8, fromFile[2]);
        int[] fromAsset = view.CreateTexture("images/pages.png");
        assertArrayEquals(new int[]{first + 2, 40, 20}, fromAsset);
        // A name that cannot be opened gives {0, 0, 0} rather than throwing.
        assertArrayEquals(new int[]{0, 0, 0}, view.CreateTexture("images/none.png"));
    }

    @Test
    public void savingTheGlPictureAndTheEnginesSavedPng() throws Exception {
        MainActivity activity = Running.start();
        DDMOpenglView view = placedGlView(7);
        String png = activity.getFilesDir() + "/shot.PNG";
        // The region is 300 by 200 but the output is 150 by 100, and the saved PNG is expected at
        // the output size; with false as the last argument the file is readable as soon as the
        // call returns.
        view.SaveGLPixelsToFile(0, 0, 300, 200, 150, 100, png, false);
        Bitmap saved = BitmapFactory.decodeFile(png);
        assertEquals(150, saved.getWidth());
        assertEquals(100, saved.getHeight());

        String jpg = activity.getFilesDir() + "/shot.jpg";
        // With true the JPEG appears later, so the loop polls up to 200 times, 10 ms apart, idling
        // the main looper until the file has content.
        view.SaveGLPixelsToFile(0, 0, 300, 200, 300, 200, jpg, true);
        File written = new File(jpg);
        for (int i = 0; i < 200 && written.length() == 0; i++) {
            Thread.sleep(10);
            Running.idle();
        }
        assertEquals(300, BitmapFactory.decodeFile(jpg).getWidth());

        // A ".jpeg" extension is expected to produce no file at all, while ".PNG" in upper case
        // was accepted above.
        view.SaveGLPixelsToFile(0, 0, 30, 20, 30, 20, activity.getFilesDir() + "/shot.jpeg", false);
        assertFalse(new File(activity.getFilesDir(), "shot.jpeg").exists());

        // Before any answer is set the engine call yields an empty string; both lookups reach the
        // engine with handle 7.
        assertEquals("", view.getSavedPngFilePath());
        EngineLog.answer("nativeGetSavedPngFilePath", png);
        assertEquals(png, view.getSavedPngFilePath());
        assertEquals("[nativeGetSavedPngFilePath(7), nativeGetSavedPngFilePath(7)]", EngineLog.calls("nativeGetSavedPngFilePath").toString());
    }

    @Test
    public void snapshotShowsTheEnginesPictureInPlaceOfTheTextureView() throws Exception {
        MainActivity activity = Running.start();
        String png = activity.getFilesDir() + "/engine.png";
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap red = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
            red.eraseColor(Color.RED);
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Makes the engine name the red PNG as its saved picture, which the snapshot is expected
        // to draw where the texture view sits.
        EngineLog.answer("nativeGetSavedPngFilePath", png);

        android.view.ViewGroup group = ViewGroupHelper.Create(true);
        ViewHelper.SetFrame(group, 400, 300, 200, 150);
        ViewGroupHelper.AddView(DDMActivity.sRootView, group);
        DDMOpenglView view = DDMOpenglView.CreateInstance(8);
        ViewHelper.SetFrame(view, 100, 100, 250, 150);
        ViewGroupHelper.AddView(group, view);
        // Runs pending main-thread work so the views are laid out before the snapshot.
        Running.idle();

        // Pixel (250, 150) falls on the GL view and must read red from the engine's PNG, while
        // (50, 50) lies outside it and stays fully transparent.
        Bitmap snapshot = ViewHelper.SaveAsRawImg(group);
        assertEquals(Color.RED, snapshot.getPixel(250, 150));
        assertEquals(0, Color.alpha(snapshot.getPixel(50, 50)));
        // The helper views are gone after the snapshot.
        assertEquals(1, group.getChildCount());
    }
}
