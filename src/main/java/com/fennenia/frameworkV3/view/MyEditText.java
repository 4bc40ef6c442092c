/*
 * Single-line, centered text field that reports focus changes, Back-key release and text edits to
 * its container and to native code keyed by nativeID, always taking DDMActivity.threadLock around
 * the native calls. Once a minimum font size is set, each change of text, size or font runs
 * adjustFontSize, which binary-searches the largest pixel size at which the text fits the
 * container's layout box. SetTextLimit and SetAllowEmoji both rebuild the input filters from the
 * current settings. On focus it also shows the soft keyboard after a short delay.
 */
package com.fennenia.frameworkV3.view;

import android.content.Context;
import android.text.InputFilter;
import android.text.TextPaint;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.fennenia.frameworkV3.DDMActivity;

import java.util.ArrayList;

class MyEditText extends EditText {
    long nativeID;
    EditTextWithClose container;
    int minimumFontSize = -1;
    int fontSizeSet = -1;
    String text;
    int lastFontSize;
    boolean mDisableInputOnTouch = false;
    int maxLength = 0;
    boolean emojiAllowed = true;
    public MyEditText(Context context, long nativeId, EditTextWithClose container) {
        super(context);
        this.container = container;
        setGravity(Gravity.CENTER);
        setSingleLine();
        setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
        setPadding(0, 0, 0, 0);
        setBackground(null);
        setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                container.OnFocusChanged(hasFocus);
                synchronized (DDMActivity.threadLock) {
                    EditTextHelper.nativeOnFocusChanged(nativeID, hasFocus);
                }
                if (hasFocus) {
                    DDMActivity.sLastFocusedChangeTime = System.currentTimeMillis();
                    // The keyboard request waits 100 ms and runs only if the field still has
                    // focus, so a focus that is lost quickly opens no keyboard.
                    postDelayed(new Runnable() {
                        public void run() {
                            if (isFocused()) {
                                InputMethodManager imm = (InputMethodManager) DDMActivity.sInstance
                                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.showSoftInput(MyEditText.this, InputMethodManager.SHOW_FORCED);
                            }
                        }
                    }, 100);
                }
            }
        });

        // The initial size is in raw pixels, the same unit used by SetFontSize and the fitting
        // code.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, DDMActivity.sTextDefaultSize);
        nativeID = nativeId;
    }

    public void SetText(String text) {
        this.text = text;
        setText(text);
        adjustFontSize();
    }

    public void SetFontSize(int size) {
        fontSizeSet = size;
        setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        adjustFontSize();
    }

    public void SetMinimumFontSize(int size) {
        minimumFontSize = size;
        adjustFontSize();
    }
    void adjustFontSize() {
        // With no minimum set (the default is -1) or no text, the size is left as it is.
        if (minimumFontSize <= 0) return;
        if (text == null || text.length() == 0) return;
        // Without an explicit size the upper bound is twice the minimum, e.g. a minimum of 12
        // searches 12..24; the result never falls below the minimum, even if the text does not fit
        // at that size.
        int max = fontSizeSet > 0 ? fontSizeSet : minimumFontSize * 2;
        adjustFontSize(minimumFontSize, max);
    }

    /**
     * Measures against the field's layout-param box minus compound padding, using a copy of the
     * paint so the trial sizes never touch the view's own paint.
     */
    void adjustFontSize(int mini, int max) {
        ViewGroup.LayoutParams lay = container.getLayoutParams();
        mini = getAdjustedFontSize(
                mini, max, new TextPaint(getPaint()), lay.width - getCompoundPaddingLeft() - getCompoundPaddingRight(), lay.height - getCompoundPaddingBottom() - getCompoundPaddingTop());
        Log.d("adjustFontSize to", "" + mini);
        setTextSize(TypedValue.COMPLEX_UNIT_PX, mini);
    }

    // Binary search for the largest size whose text still fits the given box
    int getAdjustedFontSize(int mini, int max, TextPaint paint, int width, int height) {
        // Worked example: mini 10, max 20 tries 15 (fits), then 18 (too big), then 16 (fits), then
        // 17 (too big) and returns 16 once mini equals max.
        if (mini >= max) return mini;
        // Rounding up matters: with mini 16 and max 17 the test is 17, not 16, so a fitting test
        // always raises mini and the recursion ends.
        int test = (mini + max + 1) / 2;
        paint.setTextSize(test);
        int twidth = (int) (paint.measureText(text) + 1);
        int h = paint.getFontMetricsInt(null);
        if (twidth > width || h > height) return getAdjustedFontSize(mini, test - 1, paint, width, height);
        return getAdjustedFontSize(test, max, paint, width, height);
    }
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Only a real size change refits the text.
        if (w ==oldw && h == oldh) return;
        adjustFontSize();
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start,
                                 final int lengthBefore, final int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // The null and zero checks cover calls made by the EditText constructor before this
        // constructor has set container and nativeID.
        this.text = text.toString();
        if (container != null)
            container.OnTextChanged(this.text);
        adjustFontSize();
        synchronized (DDMActivity.threadLock) {
            if (nativeID != 0) EditTextHelper.nativeOnTextChanged(nativeID);
        }
    }


    public void DisableInputOnTouch(boolean disable) {
        mDisableInputOnTouch = disable;
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While the field is unfocused and input-on-touch is disabled, the touch is not consumed,
        // so it passes on to other views.
        if (mDisableInputOnTouch && !isFocused()) return false;
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        boolean result = super.onKeyPreIme(keyCode, event);
        // Only the release of Back reports a focus loss to native; the result of the superclass is
        // returned unchanged.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            synchronized (DDMActivity.threadLock) {
                if (nativeID != 0) EditTextHelper.nativeOnFocusChanged(nativeID, false);
            }
        }
        return result;
    }

    public void SetTextLimit(int limit) {
        maxLength = limit;
        UpdateFilters();
    }

    public void SetAllowEmoji(boolean allow) {
        emojiAllowed = allow;
        UpdateFilters();
    }

    /**
     * Both filters are rebuilt together, so changing one setting keeps the other's filter; a
     * maxLength of 0 means no length limit, and an empty list clears all filters.
     */
    private void UpdateFilters() {
        ArrayList<InputFilter> list = new ArrayList<>();
        if (!emojiAllowed) list.add(new EmojiFilter());
        if (maxLength > 0) list.add(new InputFilter.LengthFilter(maxLength));
        setFilters(list.toArray(new InputFilter[list.size()]));
    }
}
