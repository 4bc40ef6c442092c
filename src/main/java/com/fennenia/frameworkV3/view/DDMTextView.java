/*
 * Text label whose measured sizes are converted between pixels and app units through
 * DDMActivity.sAppScale. sizeToFit and GetTextSize measure the text and return width and height
 * divided by the scale plus a small margin, while AdjustsFontSizeToFitWidth finds by binary search
 * the largest font size up to the current one that fits the layout params.
 */
package com.fennenia.frameworkV3.view;

import android.content.Context;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.fennenia.frameworkV3.DDMActivity;

class DDMTextView extends TextView
{
	public String font;
    /**
     * Mirrors setSingleLine so sizeToFit knows which measuring rule to use.
     */
    boolean singleLine = true;

	public DDMTextView(Context context)
	{
		super(context);
		setPadding(0, 0, 0, 0);
		setSingleLine(true);
		setGravity(Gravity.CENTER);
		setImeOptions(EditorInfo.IME_ACTION_DONE);
		setTextSize(TypedValue.COMPLEX_UNIT_PX, DDMActivity.sTextDefaultSize);
        setTag(new ViewTag());
	}

    public void SetMultipleLines(boolean enabled)
    {
        singleLine = !enabled;
        setSingleLine(!enabled);
    }

    public int[] sizeToFit()
    {
        ViewGroup.LayoutParams params = getLayoutParams();
        if(singleLine)
        {
            measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        }
        else
        {
            measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            // When unconstrained text overflows the layout params, it is re-measured wrapped at
            // the set width; a result under 1.6 times the text size is treated as one line and
            // measured unconstrained again.
            if(getMeasuredWidth() > params.width || getMeasuredHeight() > params.height)
            {
                measure(View.MeasureSpec.makeMeasureSpec(params.width, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                if(getMeasuredHeight() < getTextSize()*1.6)
                    measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            }
        }
        // Converts pixels back to app units with a margin for truncation: 301 px at scale 2 gives
        // 150 + 2 = 152.
        return new int[]{(int)(getMeasuredWidth() / DDMActivity.sAppScale) + 2, (int) (getMeasuredHeight() / DDMActivity.sAppScale) + 2};
    }

    public void AdjustsFontSizeToFitWidth()
    {
        ViewGroup.LayoutParams params = getLayoutParams();
        TextPaint paint = new TextPaint(getPaint());
        // Available space is the layout params size minus compound padding on each side.
        final int maxWidth = params.width - getCompoundPaddingLeft() - getCompoundPaddingRight();
        final int maxHeight = params.height - getCompoundPaddingBottom() - getCompoundPaddingTop();
        // The result lies between 6 and the current size, or is 6 when the current size is smaller
        // than that.
        int size = getAdjustedFontSize(6, (int)getTextSize(), paint, maxWidth, maxHeight, getText().toString());
        setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    // Binary search for the largest text size that fits within width and height
    int getAdjustedFontSize(int lowerSize, int upperSize, TextPaint paint, int width, int height, String string)
    {
        if(lowerSize >= upperSize)
            return lowerSize;
        // The midpoint is rounded up so each step narrows the range: with bounds 6 and 7 it tries
        // 7, returning 7 if that fits and 6 if not.
        int size = (lowerSize + upperSize + 1) / 2;
        paint.setTextSize(size);
        final int textW = (int) (paint.measureText(string) + 1);
        // The font's line spacing is checked against the available height, so the text must fit on
        // a single line.
        int lineSpacing = paint.getFontMetricsInt(null);
        if(textW > width || lineSpacing > height)
            return getAdjustedFontSize(lowerSize, size - 1, paint, width, height, string);
        return getAdjustedFontSize(size, upperSize, paint, width, height, string);
    }

    public int[] GetTextSize(int maxWidth) {
        // maxWidth is in app units; adding 0.9 before truncation rounds most fractions up, so 100
        // at scale 1.505 gives 150.5 + 0.9, truncated to 151.
        measure(View.MeasureSpec.makeMeasureSpec((int) (maxWidth * DDMActivity.sAppScale + 0.9), View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return new int[]{(int) (getMeasuredWidth() / DDMActivity.sAppScale) + 1, (int) (getMeasuredHeight() / DDMActivity.sAppScale) + 1};
    }
    public String boldFont;
    public float boldSize;
    /**
     * Returns one specific italic name for a single matched font and a default italic name for
     * every other font, including null.
     */
    public String italicFont()
    {
        if(font != null && font.equals("EleFuturTBoo*"))
            return "EleFuturTBooObl*";
        return "FredokaLightModified-Italic";
    }
}
