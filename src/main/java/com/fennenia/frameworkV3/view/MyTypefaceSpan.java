/*
 * Span that applies a typeface looked up by name through FontHelper to both drawing and measuring,
 * so the measured text widths match the drawn glyphs.
 */
package com.fennenia.frameworkV3.view;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

class MyTypefaceSpan extends MetricAffectingSpan {
    private final Typeface mTypeFace;

    public MyTypefaceSpan(String typefaceName) {
        mTypeFace = FontHelper.GetTypeface(typefaceName);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setTypeface(mTypeFace);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        paint.setTypeface(mTypeFace);
    }
}
