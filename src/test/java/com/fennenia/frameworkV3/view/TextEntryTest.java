/*
 * Checks, under Robolectric, that the single-line text field and the rich editor behave as
 * expected when driven through their static helper classes, reading both the Android view state
 * and the engine calls recorded by EngineLog. Most recorded calls carry, as their first argument,
 * the handle the view was created with. Every test first calls Running.start, then puts views on
 * DDMActivity.sRootView with place or richEdit, which set the frame, add the view and idle the
 * main looper. The keyboard is simulated by shrinking the display height, and timed editor
 * behaviour by advancing the main looper clock, through keyboard and later.
 */
package com.fennenia.frameworkV3.view;

import android.os.Looper;
import android.text.InputType;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.LinearLayout;

import com.fennenia.frameworkV3.DDMActivity;
import com.fennenia.frameworkV3.PreferenceState;
import com.fennenia.frameworkV3.Running;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDisplay;

import java.time.Duration;

import engine.EngineLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextEntryTest {

    /**
     * Sets the frame, then adds the view to the root, then idles the looper so the view has been
     * measured and laid out before the test reads it; the same view comes back typed as passed in.
     */
    static <T extends View> T place(T v, float w, float h, float x, float y) {
        ViewHelper.SetFrame(v, w, h, x, y);
        ViewGroupHelper.AddView(DDMActivity.sRootView, v);
        Running.idle();
        return v;
    }

    @Test
    public void singleLineField() {
        Running.start();
        // Handle 21 is what the engine calls below carry first, as in nativeOnFocusChanged(21,
        // true).
        EditTextWithClose field = place((EditTextWithClose) EditTextHelper.CreateEditText(21), 200, 40, 300, 100);
        // The count is read after creation so that Destroy at the end can be checked to lower it
        // by exactly one.
        int edits = DDMActivity.sInstance.editInstanceCount;
        MyEditText edit = field.editText;

        EditTextHelper.SetText(field, "Hello");
        assertEquals("Hello", EditTextHelper.GetText(field));
        // Text set by the helper still reaches the engine: at least one nativeOnTextChanged call
        // carries handle 21 as a long.
        assertTrue(EngineLog.calls("nativeOnTextChanged").stream().anyMatch(c -> c.args.get(0).equals(21L)));
        EditTextHelper.SetHint(field, "Name");
        assertEquals("Name", EditTextHelper.GetPlaceHolder(field));
        EditTextHelper.SetFont(field, "Lato-Regular", 15);
        assertEquals(15f, edit.getTextSize(), 0f);
        assertSame(FontHelper.GetTypeface("Lato-Regular"), edit.getTypeface());
        EditTextHelper.SetTextColor(field, 0xFF112233);
        assertEquals(0xFF112233, edit.getCurrentTextColor());
        // The alignment pair 0, 1 gives START | TOP gravity on the inner edit text.
        EditTextHelper.SetAlignment(field, 0, 1);
        assertEquals(Gravity.START | Gravity.TOP, edit.getGravity());

        EditTextHelper.SetAutocapitalizationType(field, 1);
        assertTrue((edit.getInputType() & InputType.TYPE_TEXT_FLAG_CAP_WORDS) != 0);
        EditTextHelper.SetAutoCorrection(field, false);
        assertTrue((edit.getInputType() & InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS) != 0);
        // Secure entry replaces the whole input type; the exact equality shows that the cap-words
        // and no-suggestions flags set just above are gone.
        EditTextHelper.SetSecureTextEntry(field, true);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, edit.getInputType());
        // Input type 3 gives the email address variation, which again replaces the earlier bits.
        EditTextHelper.SetInputType(field, 3);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, edit.getInputType());
        // Numeric-only switches to the number class, and it is turned off again before the text
        // appends below.
        EditTextHelper.SetNumericOnly(field, true);
        assertEquals(InputType.TYPE_CLASS_NUMBER, edit.getInputType());
        EditTextHelper.SetNumericOnly(field, false);

        // With a limit of 6 and emoji barred, the emoji append is dropped and " world" is cut
        // after its space: "Hello" is 5 characters plus " " makes 6.
        EditTextHelper.SetTextLimit(field, 6);
        EditTextHelper.SetAllowEmoji(field, false);
        edit.getText().append("\uD83D\uDE00");
        edit.getText().append(" world");
        assertEquals("Hello ", EditTextHelper.GetText(field));

        // The smallest size set is kept when the text is too long for the box at any size.
        EditTextHelper.SetMinimumFontSize(field, 10);
        // Short text keeps the 15 set by SetFont, so the minimum only comes into play when the
        // text does not fit.
        EditTextHelper.SetText(field, "Hi");
        assertEquals(15f, edit.getTextSize(), 0f);
        // The limit is set to 0 before the long text. The font then shrinks to the 10 minimum and
        // no further.
        EditTextHelper.SetTextLimit(field, 0);
        EditTextHelper.SetText(field, "A very long name that fits no box of this size at all");
        assertEquals(10f, edit.getTextSize(), 0f);

        assertTrue(ViewHelper.SetFocus(field, true));
        assertTrue(ViewHelper.IsFocused(field));
        assertEquals("[nativeOnFocusChanged(21, true)]", EngineLog.calls("nativeOnFocusChanged").toString());
        // Callback id 77 is what nativeDoCallback receives when the IME done action fires on the
        // inner edit text.
        EditTextHelper.SetDoneCallback(field, 77);
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("[nativeDoCallback(77)]", EngineLog.calls("nativeDoCallback").toString());

        // The "X" button tells the engine before it empties the field.
        EditTextHelper.SetClearButtonMode(field, EditTextWithClose.TextFieldViewModeWhileEditing);
        // In while-editing mode the button shows because the field holds focus here; once the
        // click has emptied the text, it goes GONE.
        Button clear = field.closeButton;
        assertEquals(View.VISIBLE, clear.getVisibility());
        clear.performClick();
        assertEquals("[nativeBeforeTextCleared(21)]", EngineLog.calls("nativeBeforeTextCleared").toString());
        assertEquals("", EditTextHelper.GetText(field));
        assertEquals(View.GONE, clear.getVisibility());

        ViewHelper.SetFocus(field, false);
        assertFalse(ViewHelper.IsFocused(field));
        // Losing focus logs a second nativeOnFocusChanged call for handle 21, now with false.
        assertEquals("nativeOnFocusChanged(21, false)", EngineLog.calls("nativeOnFocusChanged").get(1).toString());
        ViewHelper.Destroy(field);
        assertEquals(edits - 1, DDMActivity.sInstance.editInstanceCount);
    }

    /**
     * Each rich editor is 300x100 and centred at 300,200; the keyboard test moves one of them
     * lower.
     */
    static RichEdit richEdit(long handle) {
        return place(RichEditHelper.Create(handle), 300, 100, 300, 200);
    }

    /**
     * Covers the default style, which is given as feature/value pairs, and styles applied from the
     * cursor. It also checks the length-prefixed formatted string, which round-trips into a second
     * editor.
     */
    @Test
    public void richEditorTextStylesAndFormattedRoundTrip() throws Exception {
        Running.start();
        RichEdit edit = richEdit(31);
        assertFalse(RichEditHelper.HasText(edit));
        // The array holds feature, value pairs: underline with 1 and centre alignment with 0. The
        // alignment shows at once as TOP | CENTER_HORIZONTAL gravity, and an empty array returns
        // false, as checked below.
        assertTrue(RichEditHelper.SetDefaultStyle(edit, new int[]{RichEdit.TextViewFeatureUnderline, 1, RichEdit.TextViewFeatureTextAlignmentCenter, 0}));
        assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, edit.getGravity());
        // Runs the clock past the editor's timed mute so that the append below is handled as
        // typing and takes the default underline.
        later();
        edit.getText().append("Hi you");
        assertTrue(RichEditHelper.HasText(edit));
        assertEquals("Hi you", RichEditHelper.GetText(edit));
        assertTrue(EngineLog.calls("nativeOnTextChanged").size() > 0);
        Spanned text = edit.getText();
        // The underline from the default style spans all six typed characters.
        assertEquals(6, text.getSpanEnd(text.getSpans(0, 6, UnderlineSpan.class)[0]));
        assertFalse(RichEditHelper.SetDefaultStyle(edit, new int[0]));

        // Bold from the cursor on: what is typed next is bold, what came before is not.
        edit.setSelection(6);
        // The style change at cursor 6 applies to what is typed next. later() again lets the
        // append count as typing, so bold covers only 6..8.
        RichEditHelper.UpdateStyle(edit, RichEdit.TextViewFeatureBold, 1);
        later();
        edit.getText().append("!!");
        StyleSpan bold = edit.getText().getSpans(6, 8, StyleSpan.class)[0];
        assertEquals(6, edit.getText().getSpanStart(bold));
        assertEquals(8, edit.getText().getSpanEnd(bold));

        // The formatted text starts with the text's length, 8 for "Hi you!!", followed by the text
        // and a ';'.
        String formatted = RichEditHelper.GetFormatedText(edit);
        assertTrue(formatted.startsWith("8;Hi you!!;"));
        // Handle 32 takes the string and returns an identical one, so the styles survive the round
        // trip.
        RichEdit copy = richEdit(32);
        RichEditHelper.SetFormatedText(copy, formatted);
        assertEquals(formatted, RichEditHelper.GetFormatedText(copy));
        // The leading count 3 says how many characters belong to the text, which lets "a;b" keep
        // its own semicolon; the last field sets END | TOP gravity.
        RichEditHelper.SetFormatedText(copy, "3;a;b;0;" + (Gravity.END | Gravity.TOP));
        assertEquals("a;b", RichEditHelper.GetText(copy));
        assertEquals(Gravity.END | Gravity.TOP, copy.getGravity());

        // Plain text set afterwards keeps the END | TOP gravity and has 0 in the field after the
        // text.
        RichEditHelper.SetText(copy, "plain");
        assertEquals("5;plain;0;" + (Gravity.END | Gravity.TOP), RichEditHelper.GetFormatedText(copy));
        RichEditHelper.Clear(copy);
        assertFalse(RichEditHelper.HasText(copy));

        // With one format for the whole text, a style covers all of it.
        RichEditHelper.SetMultiFormatEnabled(copy, false);
        // With multi-format off, an underline set after the text covers all 9 characters rather
        // than starting at the cursor.
        RichEditHelper.SetText(copy, "all of it");
        RichEditHelper.UpdateStyle(copy, RichEdit.TextViewFeatureUnderline, 1);
        assertEquals(9, copy.getText().getSpanEnd(copy.getText().getSpans(0, 9, UnderlineSpan.class)[0]));
    }

    /**
     * Filters act on each append in turn: a limit of 8, no repeated spaces and no emoji. The test
     * also covers input classes, measuring and fitting the font.
     */
    @Test
    public void richEditorFiltersSizesAndInputType() throws Exception {
        Running.start();
        RichEdit edit = richEdit(33);
        RichEditHelper.SetTextLimit(edit, 8);
        RichEditHelper.SetContinousSpacesEnabled(edit, false);
        RichEditHelper.SetAllowEmoji(edit, false);
        // "a " is kept, the second space is dropped as a run, and the emoji is dropped.
        // "bcdefghij" is then cut to "bcdefg", so the total is 2 + 6 = 8.
        edit.getText().append("a ");
        edit.getText().append(" ");
        edit.getText().append("\uD83D\uDE00");
        edit.getText().append("bcdefghij");
        assertEquals("a bcdefg", RichEditHelper.GetText(edit));

        // Numeric mode changes only the class bits; leaving it restores the text class together
        // with the multi-line flag.
        RichEditHelper.SetNumericOnly(edit, true);
        assertEquals(InputType.TYPE_CLASS_NUMBER, edit.getInputType() & InputType.TYPE_MASK_CLASS);
        RichEditHelper.SetNumericOnly(edit, false);
        assertEquals(InputType.TYPE_CLASS_TEXT, edit.getInputType() & InputType.TYPE_MASK_CLASS);
        assertTrue((edit.getInputType() & InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0);

        // The limit also applies to text set by the helper: 17 characters are cut to 8.
        RichEditHelper.SetText(edit, "longer than eight");
        assertEquals("longer t", RichEditHelper.GetText(edit));
        // The limit is raised so the long sentence below is kept whole for measuring.
        RichEditHelper.SetTextLimit(edit, 1000);
        RichEditHelper.SetFont(edit, "Lato-Regular", 20);
        assertEquals(20, RichEditHelper.GetFontSize(edit));
        RichEditHelper.SetText(edit, "one two three four five six seven eight nine ten eleven twelve");
        // GetTextSize returns width, then height. The wrapped twelve words stay within the 300 px
        // box width, with 301 allowing one pixel, and take more than 30 px of height.
        int[] size = RichEditHelper.GetTextSize(edit);
        assertTrue(size[0] <= 301 && size[1] > 30);
        // Only checks that the row count is not negative.
        assertTrue(RichEditHelper.CalculateRowCount(edit) >= 0);
        // The font is fitted to the box between the limits it is given, in font units.
        assertTrue(RichEditHelper.AdjustFontSizeToFitViewSize(edit, 300, 100, 8, 12, true));
        int fitted = RichEditHelper.GetFontSize(edit);
        assertTrue(fitted >= 8 && fitted <= 12);
        // Once the editor is cleared there is no text to fit, so the call returns false.
        RichEditHelper.Clear(edit);
        assertFalse(RichEditHelper.AdjustFontSizeToFitViewSize(edit, 300, 100, 8, 12, true));
    }

    /**
     * A plain 400x50 bar with no parent yet; SetToolbar moves it under the activity's relative
     * root and hides it.
     */
    static ViewGroup toolbar() {
        LinearLayout bar = new LinearLayout(DDMActivity.sInstance);
        bar.setLayoutParams(new ViewGroup.LayoutParams(400, 50));
        return bar;
    }

    /**
     * The toolbar follows focus. It shows on focus, and it hides on focus loss, which also sends
     * nativeOnEndEdit.
     */
    @Test
    public void richEditorFocusToolbarAndFeatures() throws Exception {
        Running.start();
        RichEdit edit = richEdit(34);
        ViewGroup bar = toolbar();
        RichEditHelper.SetToolbar(edit, bar);
        assertSame(DDMActivity.sRootRelative, bar.getParent());
        assertEquals(View.GONE, bar.getVisibility());

        // Near the top, the keyboard cannot cover it: focus is taken at once.
        assertTrue(ViewHelper.SetFocus(edit, true));
        assertEquals("[nativeOnFocusChanged(34, true)]", EngineLog.calls("nativeOnFocusChanged").toString());
        assertEquals(View.VISIBLE, bar.getVisibility());
        RichEditHelper.SetText(edit, "abc");
        // Setting text while focused sends one feature update for handle 34, in which all seven
        // entries are -1 in this case.
        assertEquals("[nativeUpdateFeatures(34, [-1, -1, -1, -1, -1, -1, -1])]", EngineLog.calls("nativeUpdateFeatures").toString());

        ViewHelper.SetFocus(edit, false);
        assertEquals("[nativeOnFocusChanged(34, true), nativeOnFocusChanged(34, false)]", EngineLog.calls("nativeOnFocusChanged").toString());
        assertEquals("[nativeOnEndEdit(34)]", EngineLog.calls("nativeOnEndEdit").toString());
        assertEquals(View.GONE, bar.getVisibility());
    }

    /**
     * The source is 200x40 and centred at 200,60, so its top is at 40 and its bottom at 80; the
     * content is 120x80.
     */
    @Test
    public void popoverAboveOrBelowTheSource() {
        Running.start();
        View source = place(ViewHelper.Create(), 200, 40, 200, 60);
        LinearLayout content = new LinearLayout(DDMActivity.sInstance);
        content.setLayoutParams(new ViewGroup.LayoutParams(120, 80));
        RichEditHelper.PopoverView(source, content);
        assertTrue(RichEditHelper.sPopWindow.isShowing());
        WindowManager.LayoutParams window = (WindowManager.LayoutParams) content.getRootView().getLayoutParams();
        // Not room above (y 40 - 80 < 0): below the source, centred on it.
        assertEquals(140, window.x);
        assertEquals(80, window.y);

        // Closing from code clears sPopWindow and reports no dismissal to the engine.
        RichEditHelper.DismissPopover(content);
        assertNull(RichEditHelper.sPopWindow);
        assertEquals(0, EngineLog.calls("nativeOnPopoverDismissed").size());

        // This source, centred at y 400, has its top at 380. Since 380 - 80 = 300 leaves room, the
        // content goes above it, with y 300.
        View lower = place(ViewHelper.Create(), 200, 40, 200, 400);
        RichEditHelper.PopoverView(lower, content);
        window = (WindowManager.LayoutParams) content.getRootView().getLayoutParams();
        assertEquals(300, window.y);
        // Dismissed by the user.
        RichEditHelper.sPopWindow.dismiss();
        // A dismissal by the user, unlike DismissPopover, is reported once, and the content keeps
        // its 120 width.
        assertEquals(1, EngineLog.calls("nativeOnPopoverDismissed").size());
        assertEquals(120, content.getLayoutParams().width);
    }

    /** The device's keyboard takes the bottom of the 768 px high window: the visible frame shrinks. */
    static void keyboard(int height) {
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(768 - height);
        // Global layout is dispatched by hand so the activity's listeners read the new display
        // height at once.
        DDMActivity.sInstance.getWindow().getDecorView().getViewTreeObserver().dispatchOnGlobalLayout();
    }

    /** Lets the host's clock run, as the editor's mutes after a set text are timed by it. */
    static void later() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(110));
    }

    /**
     * Two editors are used: the first centred at y 200, the second at y 500 with a 70 px toolbar.
     * The stored keyboard height is the largest keyboard seen plus the toolbar height of the
     * focused editor.
     */
    @Test
    public void keyboardListenersToolbarAndLargestHeight() {
        Running.start();
        RichEdit first = richEdit(35);
        RichEdit second = place(RichEditHelper.Create(36), 300, 100, 300, 500);
        ViewGroup firstBar = toolbar();
        ViewGroup secondBar = toolbar();
        secondBar.setLayoutParams(new ViewGroup.LayoutParams(400, 70));
        RichEditHelper.SetToolbar(first, firstBar);
        RichEditHelper.SetToolbar(second, secondBar);

        first.requestFocus();
        keyboard(300);
        // The 300 px keyboard plus the first toolbar's 50 gives 350, which is stored both in the
        // preferences and in the activity's static field.
        assertEquals(300 + 50, PreferenceState.GetInstance().getMaxKeyboardHeight());
        assertEquals(350, DDMActivity.maxKeyboardHeight);
        assertEquals(View.VISIBLE, firstBar.getVisibility());
        // The toolbar sits just above the keyboard, with a bottom margin equal to the 300 px
        // keyboard height.
        assertEquals(300, ((android.widget.RelativeLayout.LayoutParams) firstBar.getLayoutParams()).bottomMargin);
        // Only the focused editor's toolbar is shown.
        assertEquals(View.GONE, secondBar.getVisibility());
        keyboard(0);
        assertEquals(View.GONE, firstBar.getVisibility());

        // Lower down, the keyboard would cover the second editor: its toolbar shows before the
        // keyboard does, at the largest height seen.
        assertTrue(DDMActivity.sInstance.isBelowMaxKeyboard(((AbsoluteLayout.LayoutParams) second.getLayoutParams()).y + 100));
        // The second editor's bottom edge, its layout y plus its 100 px height, counts as below
        // the stored keyboard height; y 100 does not.
        assertFalse(DDMActivity.sInstance.isBelowMaxKeyboard(100));
        // Focus is granted at once. The toolbar is placed at the stored 350 margin before any
        // keyboard appears, and its 70 px height is kept in sExtraKeyboardHeight.
        assertTrue(ViewHelper.SetFocus(second, true));
        assertEquals(View.VISIBLE, secondBar.getVisibility());
        assertEquals(350, ((android.widget.RelativeLayout.LayoutParams) secondBar.getLayoutParams()).bottomMargin);
        assertEquals(70, DDMActivity.sExtraKeyboardHeight);
        assertTrue(EngineLog.calls("nativeOnFocusChanged").toString().contains("nativeOnFocusChanged(36, true)"));
        // A smaller keyboard later does not lower the stored height.
        keyboard(200);
        assertEquals(350, PreferenceState.GetInstance().getMaxKeyboardHeight());
    }
}
