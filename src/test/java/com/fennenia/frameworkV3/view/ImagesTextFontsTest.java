/*
 * Tests the image, text and font helpers under Robolectric's native graphics, so bitmaps hold real
 * pixels that can be checked. Images load from assets and from files into DDMImageView instances
 * placed on the root view. Views that load the same name share one bitmap, which is recycled only
 * when the last of them unloads it. A non-zero callback handle makes the load report back to the
 * engine once it completes. Text views are checked for scaling by sAppScale and sFontScale,
 * alignment, measuring and styled spans. Fonts are checked for lookup, fallback to system families
 * and the name read from a TTF file.
 */
package com.fennenia.frameworkV3.view;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.fennenia.frameworkV3.DDMActivity;
import com.fennenia.frameworkV3.FontManager;
import com.fennenia.frameworkV3.Running;
import com.fennenia.frameworkV3.TTFAnalyzer;

import org.evlaren.android.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import engine.EngineLog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagesTextFontsTest {

    /**
     * Each call adds a new image view to the root view, always with the same frame.
     */
    static DDMImageView placedImage() {
        DDMImageView image = ImageViewHelper.Create();
        ViewHelper.SetFrame(image, 40, 20, 20, 10);
        ViewGroupHelper.AddView(DDMActivity.sRootView, image);
        return image;
    }

    /**
     * Reads the bitmap that the inner ImageView shows, which must be a BitmapDrawable.
     */
    static Bitmap shown(DDMImageView image) {
        return ((BitmapDrawable) image.imageView.getDrawable()).getBitmap();
    }

    @Test
    public void imagesLoadFromAssetsAndFilesShareAndRelease() throws Exception {
        MainActivity activity = Running.start();
        DDMImageView one = placedImage();
        DDMImageView two = placedImage();
        // The asset is expected to be 40 by 20, so scale 0.5 reports 20 by 10 and scale 2 reports
        // 80 by 40; with callback 0 the bitmap is already shown when the call returns.
        assertArrayEquals(new int[]{20, 10}, ImageViewHelper.LoadImage(one, "images/pages.png", 0.5f, 0));
        assertArrayEquals(new int[]{80, 40}, ImageViewHelper.LoadImage(two, "images/pages.png", 2, 0));
        Bitmap shared = shown(one);
        // Both views show the same bitmap object despite their different scales, and GetImageSize
        // reports each view's scaled size.
        assertSame(shared, shown(two));
        assertEquals(Color.RED, ImageViewHelper.GetPixelColor(one, 1, 1));
        assertEquals(Color.BLUE, ImageViewHelper.GetPixelColor(one, 100, 100));
        assertArrayEquals(new int[]{80, 40}, ImageViewHelper.GetImageSize(two));
        // The shared bitmap is recycled only when the second of its two users unloads it.
        ImageViewHelper.UnLoadImage(one, "images/pages.png");
        assertFalse(shared.isRecycled());
        ImageViewHelper.UnLoadImage(two, "images/pages.png");
        assertTrue(shared.isRecycled());

        File file = new File(activity.getFilesDir(), "photo.png");
        try (OutputStream out = new FileOutputStream(file)) {
            Bitmap green = Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888);
            green.eraseColor(Color.GREEN);
            green.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        DDMImageView three = placedImage();
        assertArrayEquals(new int[]{6, 4}, ImageViewHelper.LoadImage(three, file.getPath(), 1, 0));
        assertEquals(Color.GREEN, ImageViewHelper.GetPixelColor(three, 0, 0));
        // An asset that cannot be read gives {0, 0}, and GetAssetStream returns null for it, while
        // GetImageStream opens a plain file path.
        assertArrayEquals(new int[]{0, 0}, ImageViewHelper.LoadImage(placedImage(), "images/none.png", 1, 0));
        assertNull(ImageViewHelper.GetAssetStream("images/none.png"));
        try (InputStream in = ImageViewHelper.GetImageStream(file.getPath())) {
            assertNotNull(in);
        }

        DDMImageView cropped = placedImage();
        ImageViewHelper.LoadImage(cropped, "images/pages.png", 1, 0);
        // The 10 by 10 crop starts at x 20, halfway across the 40-wide asset, and is written back
        // into the same view; its first pixel reads blue.
        ImageViewHelper.CropFromImageView(cropped, cropped, 20, 0, 10, 10);
        assertEquals(10, shown(cropped).getWidth());
        assertEquals(Color.BLUE, ImageViewHelper.GetPixelColor(cropped, 0, 0));
        ImageViewHelper.SetColorFilter(cropped, Color.YELLOW);
        // SetColorFilter is expected to apply the colour in SRC_ATOP mode.
        assertEquals(new PorterDuffColorFilter(Color.YELLOW, PorterDuff.Mode.SRC_ATOP), cropped.imageView.getColorFilter());
        Bitmap replacement = Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888);
        ImageViewHelper.SetImage(cropped, replacement);
        assertSame(replacement, shown(cropped));

        View source = ViewHelper.Create();
        ViewHelper.SetFrame(source, 30, 16, 15, 8);
        ViewHelper.SetColor(source, Color.CYAN);
        // CreateFrom renders a view into a new image view of the same width, carrying the view's
        // colour in its pixels.
        DDMImageView copy = ImageViewHelper.CreateFrom(source);
        assertEquals(30, copy.getLayoutParams().width);
        assertEquals(Color.CYAN, ImageViewHelper.GetPixelColor(copy, 5, 5));
    }

    /**
     * Polls up to 300 times, 10 ms apart, idling the main looper each time, until the engine call
     * is logged at least the given number of times; on timeout it returns quietly and leaves the
     * next assertion to fail.
     */
    static void waitForEngine(String name, int calls) throws InterruptedException {
        for (int i = 0; i < 300 && EngineLog.calls(name).size() < calls; i++) {
            Thread.sleep(10);
            Running.idle();
        }
    }

    @Test
    public void imagesLoadOnTheLoaderThreadThenFireOrReleaseTheCallback() throws Exception {
        Running.start();
        DDMImageView image = placedImage();
        // The size comes back at once even with a callback, and the engine later hears
        // nativeDoCallback followed by nativeReleaseCallback with the same handle.
        assertArrayEquals(new int[]{20, 10}, ImageViewHelper.LoadImage(image, "images/pages.png", 0.5f, 61));
        waitForEngine("nativeDoCallback", 1);
        assertEquals("[nativeDoCallback(61), nativeReleaseCallback(61)]", Running.lastCalls(2));
        assertEquals(20, shown(image).getWidth());

        // Unloaded before the decoded image reached the UI thread: the callback is only freed.
        DDMImageView gone = placedImage();
        ImageViewHelper.LoadImage(gone, "images/mask.png", 1, 62);
        // Unloading right after the load, before the main looper is idled, must skip
        // nativeDoCallback and only release handle 62.
        ImageViewHelper.UnLoadImage(gone, "images/mask.png");
        waitForEngine("nativeReleaseCallback", 2);
        assertEquals("[nativeReleaseCallback(62)]", Running.lastCalls(1));
        assertEquals(1, EngineLog.calls("nativeDoCallback").size());

        // A scale that rounds to the image's own size shows a live bitmap.
        DDMImageView near = placedImage();
        // 40 × 1.001 = 40.04 and 20 × 1.001 = 20.02, and both round to the asset's own size.
        ImageViewHelper.LoadImage(near, "images/pages.png", 1.001f, 63);
        waitForEngine("nativeDoCallback", 2);
        assertFalse(shown(near).isRecycled());
        // A name that cannot be read reports no size, and the engine still hears of the load.
        assertArrayEquals(new int[]{0, 0}, ImageViewHelper.LoadImage(placedImage(), "images/none.png", 1, 64));
        waitForEngine("nativeDoCallback", 3);
        assertEquals("[nativeDoCallback(64), nativeReleaseCallback(64)]", Running.lastCalls(2));
    }

    @Test
    public void textViews() {
        Running.start();
        // Both scales are 2, so a font size of 20 becomes a text size of 40 and a line space of 3
        // becomes 6.
        DDMActivity.sAppScale = DDMActivity.sFontScale = 2;
        TextView text = TextViewHelper.Create();
        ViewHelper.SetFrame(text, 100, 20, 50, 10);
        ViewGroupHelper.AddView(DDMActivity.sRootView, text);
        assertEquals(DDMActivity.sTextDefaultSize, text.getTextSize(), 0f);

        TextViewHelper.SetFont(text, "Lato-Regular", 20);
        assertEquals(40f, text.getTextSize(), 0f);
        assertSame(FontHelper.GetTypeface("Lato-Regular"), text.getTypeface());
        assertEquals(-4, text.getPaddingTop());
        TextViewHelper.SetText(text, "Hello");
        assertEquals("Hello", TextViewHelper.GetText(text));
        assertEquals(1, TextViewHelper.GetLineCount(text));
        for (int alignment = 0; alignment < 3; alignment++) {
            TextViewHelper.SetTextAlignment(text, alignment);
            assertEquals(alignment, TextViewHelper.GetTextAlignment(text));
        }
        // An alignment outside 0 to 2 falls back to centred gravity.
        TextViewHelper.SetTextAlignment(text, 7);
        assertEquals(Gravity.CENTER, text.getGravity());
        TextViewHelper.SetTextColor(text, Color.RED);
        assertEquals(Color.RED, text.getCurrentTextColor());
        TextViewHelper.SetLineSpace(text, 3);
        assertEquals(6f, text.getLineSpacingExtra(), 0f);
        TextViewHelper.SetUnderLine(text, true);
        assertTrue(text.getPaint().isUnderlineText());

        // SizeToFit's width is expected to be one more than the width measured with a 1000 limit;
        // with multiple lines and a 100 limit, the wrapped text stays within 101 and is more than
        // twice the single-line height.
        int[] fit = TextViewHelper.SizeToFit(text);
        int[] measured = TextViewHelper.GetTextSize(text, 1000);
        assertTrue(fit[0] > 10 && fit[0] < 100);
        assertEquals(fit[0] - 1, measured[0]);
        TextViewHelper.SetMultipleLines(text, true);
        TextViewHelper.SetText(text, "A long sentence that wraps over several lines of the box");
        int[] wrapped = TextViewHelper.GetTextSize(text, 100);
        assertTrue(wrapped[0] <= 101 && wrapped[1] > fit[1] * 2);

        TextViewHelper.SetMultipleLines(text, false);
        // Fitting shrinks the size below 40 but keeps it at 6 or above.
        TextViewHelper.AdjustsFontSizeToFitWidth(text);
        assertTrue(text.getTextSize() < 40 && text.getTextSize() >= 6);
    }

    @Test
    public void textWithSpans() {
        Running.start();
        TextView text = TextViewHelper.Create();
        TextViewHelper.SetFont(text, "Lato-Regular", 20);
        TextViewHelper.SetBoldFont(text, "Lato-Bold", 30);
        // Colours come from the engine as BGRA: 0xFF0000FF is red.
        TextViewHelper.SetTextWithSpans(text, "Red blue bold slant", new int[]{
                0, 2, 1, 0xFF0000FF,
                4, 7, 2, 0xFFFF0000,
                9, 12, 3, 0,
                14, 18, 4, 0,
                0, 1, 9, 0});
        // The span array comes in groups of four ints: start, end, kind and colour. The end is
        // inclusive, so 0 to 2 yields a span ending at 3. Kind 1 colours the text, kind 2 its
        // background, and kind 3 is expected to apply the bold font's size of 30. The test expects
        // two typeface spans in all, and no underline from kind 9.
        Spanned spanned = (Spanned) text.getText();
        ForegroundColorSpan red = spanned.getSpans(0, 3, ForegroundColorSpan.class)[0];
        assertEquals(Color.RED, red.getForegroundColor());
        assertEquals(3, spanned.getSpanEnd(red));
        assertEquals(Color.BLUE, spanned.getSpans(4, 8, BackgroundColorSpan.class)[0].getBackgroundColor());
        assertEquals(30, spanned.getSpans(9, 13, AbsoluteSizeSpan.class)[0].getSize());
        MyTypefaceSpan[] faces = spanned.getSpans(0, spanned.length(), MyTypefaceSpan.class);
        assertEquals(2, faces.length);
        assertEquals(0, spanned.getSpans(0, 2, UnderlineSpan.class).length);
    }

    @Test
    public void fonts() throws Exception {
        MainActivity activity = Running.start();
        String[] fonts = FontHelper.GetSupportedFonts();
        // The list is expected to hold 16 names, one of them ending in an asterisk as it stands;
        // GetFontIndex gives 0 for an unknown or null name.
        assertEquals(16, fonts.length);
        assertTrue(Arrays.asList(fonts).contains("EleFuturTBooObl*"));
        assertEquals("Dosis-Bold", fonts[FontHelper.GetFontIndex("Dosis-Bold")]);
        assertEquals(0, FontHelper.GetFontIndex("NoSuchFont"));
        assertEquals(0, FontHelper.GetFontIndex(null));
        // "Dosis" without a style suffix still yields a typeface.
        assertNotNull(FontHelper.GetTypeface("Dosis"));

        // A name that is not one of the app's fonts falls back to the system family it names.
        Typeface fallback = FontHelper.GetTypeface("serif-bold-italic");
        // The "-bold-italic" suffix sets the style, and a second lookup returns the same Typeface
        // object; ParseFont splits "sans-serif-bold" into family and style.
        assertEquals(Typeface.BOLD_ITALIC, fallback.getStyle());
        assertSame(fallback, FontHelper.GetTypeface("serif-bold-italic"));
        assertEquals(Pair.create("sans-serif", Typeface.BOLD), FontHelper.ParseFont("sans-serif-bold"));

        TextView text = TextViewHelper.Create();
        FontHelper.SetTextViewFont(text, "Lato-Bold");
        assertSame(FontHelper.GetTypeface("Lato-Bold"), text.getTypeface());

        File font = new File(activity.getFilesDir(), "font.ttf");
        try (InputStream in = activity.getAssets().open("Fonts/Lato-Regular.ttf"); OutputStream out = new FileOutputStream(font)) {
            in.transferTo(out);
        }
        // TTFAnalyzer reads the name stored in the font data rather than the file name, so this
        // copy reports the name its data holds; a missing file gives null.
        assertEquals("DejaVu Sans Mono", new TTFAnalyzer().getTtfFontName(font.getPath()));
        assertNull(new TTFAnalyzer().getTtfFontName(new File(activity.getFilesDir(), "none.ttf").getPath()));
        // This host has no system font folders.
        assertNull(FontManager.enumerateFonts());
    }
}
