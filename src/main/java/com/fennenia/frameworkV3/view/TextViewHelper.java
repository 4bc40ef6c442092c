/*
 * Static entry points for native code to create and style DDMTextView labels. Sizes from native
 * code are multiplied by DDMActivity.sFontScale before reaching Android. Alignment codes 0, 1 and
 * 2 are mapped to and from gravity values. SetBoldFont only records a font and size on the view;
 * SetTextWithSpans reads them when it applies bold spans, so SetBoldFont must come first.
 */
package com.fennenia.frameworkV3.view;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import com.fennenia.frameworkV3.DDMActivity;

public class TextViewHelper
{

	public static TextView Create()
	{
		return new DDMTextView( DDMActivity.sInstance );
	}

	public static void SetFont( TextView text_view, String font_name, int size )
	{
		( ( DDMTextView )text_view ).font = font_name;
		FontHelper.SetTextViewFont( text_view, font_name );
		text_view.setTextSize( TypedValue.COMPLEX_UNIT_PX, size * DDMActivity.sFontScale );
		// A negative top padding of a tenth of the scaled size raises the text. Example: size 20
		// with sAppScale 2 gives -4 px.
		text_view.setPadding(0, (int)(size * DDMActivity.sAppScale / -10), 0, 0);
	}

	public static void SetBoldFont( TextView text_view, String font_name, int size )
	{
		( ( DDMTextView )text_view ).boldSize = size * DDMActivity.sFontScale;
		( ( DDMTextView )text_view ).boldFont = font_name;
	}

	public static void SetText( TextView text_view, String text )
	{
		text_view.setText( text, BufferType.SPANNABLE );
	}

	public static String GetText( TextView text_view )
	{
		return text_view.getText().toString();
	}

	public static int GetLineCount( TextView text_view )
	{
		int count = text_view.getLineCount();
		// getLineCount gives 0 when no layout exists yet; 1 is returned instead.
		return ( count > 0 ) ? count : 1;
	}

	public static void SetTextAlignment( TextView text_view, int alignment )
	{
		text_view.setGravity( MapTextAlignment( alignment ) );
	}

	public static int GetTextAlignment( TextView text_view )
	{
		return UnMapTextAlignment( text_view.getGravity() );
	}

	public static void SetTextColor( TextView text_view, int color )
	{
		text_view.setTextColor( color );
	}

	public static void SetMultipleLines( TextView text_view, boolean multi_line )
	{
		( ( DDMTextView )text_view ).SetMultipleLines( multi_line );
	}

	public static void SetLineSpace( TextView text_view, float line_space )
	{
		// Adds line_space × sFontScale pixels between lines with a multiplier of 1.
		text_view.setLineSpacing( line_space * DDMActivity.sFontScale,1 );
	}

	public static void SetUnderLine( TextView text_view, boolean under_line )
	{
		// Underlining is set on the paint, so it covers the whole text, not a range.
		TextPaint tp = text_view.getPaint();
		if ( tp != null )
		{
			tp.setUnderlineText( under_line );
		}
	}

	public static int[] SizeToFit( TextView text_view )
	{
		return ( ( DDMTextView )text_view ).sizeToFit();
	}

	public static int[] GetTextSize( TextView text_view, int max_width )
	{
		return ( ( DDMTextView )text_view ).GetTextSize( max_width );
	}

	/**
	 * Swaps the red and blue channels and keeps alpha and green. Example: alpha FF, red 00, green
	 * 00, blue FF becomes alpha FF, red FF, green 00, blue 00.
	 */
	static int BGRA2RGBA( int color )
	{
		return Color.argb( Color.alpha( color ), Color.blue( color ), Color.green( color ), Color.red( color ) );
	}

	//input format: start,end,style,color,... per span, end is inclusive
	public static void SetTextWithSpans( TextView text_view, String text, int attributes[] )
	{
		SpannableStringBuilder textBuilder = new SpannableStringBuilder( text );

		// Entries come in groups of four; a trailing group shorter than four is skipped by the
		// integer division.
		for ( int i = 0; i < attributes.length / 4 ; i++ )
		{
			int start  = attributes[ i * 4 ];
			int end = attributes[ i * 4 + 1 ];
			int spanStyle = attributes[ i * 4 +2 ];
			int color = attributes[ i * 4 + 3 ];
			CharacterStyle cs = null ;
			switch (spanStyle) {
				// Style 1 colours the text, 2 colours the background, 3 applies the bold font and
				// 4 the italic font; other values add no span.
				case 1:
					cs = new ForegroundColorSpan(BGRA2RGBA(color));
					break;
				case 2:
					cs = new BackgroundColorSpan(BGRA2RGBA(color));
					break;
				case 4:
				case 3:
					DDMTextView bv = ( DDMTextView )text_view;
					if (spanStyle == 3) {
						float textSize = bv.getTextSize(); //pixel
						// A size span is added only when the bold size differs from the current
						// text size by more than 1 px.
						if(Math.abs( bv.boldSize - textSize ) > 1 ) {
							AbsoluteSizeSpan absoluteSizeSpan = new AbsoluteSizeSpan((int)bv.boldSize);
							textBuilder.setSpan(absoluteSizeSpan, start, end + 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
						}
					}
					cs = new MyTypefaceSpan(spanStyle == 3 ? bv.boldFont : bv.italicFont() );
					break;
			}
			if (cs != null) {
				// end + 1 turns the inclusive end into setSpan's exclusive one; for example, start
				// 0 and end 4 cover characters 0 to 4.
				textBuilder.setSpan(cs, start, end + 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			}

		}

		text_view.setText( textBuilder, BufferType.SPANNABLE );
	}

	public static void AdjustsFontSizeToFitWidth( TextView text_view )
	{
		( ( DDMTextView )text_view ).AdjustsFontSizeToFitWidth();
	}

	static int MapTextAlignment( int text_alignment )
	{
		// Code 0 gives start, 2 gives end, and 1 or any other value gives centre, all vertically
		// centred.
		int result = Gravity.CENTER;
		switch ( text_alignment )
		{
		case 0:
			result = Gravity.START | Gravity.CENTER_VERTICAL;
			break;
		case 1:
		default:
			result = Gravity.CENTER;
			break;
		case 2:
			result = Gravity.END | Gravity.CENTER_VERTICAL;
			break;
		}
		return result;
	}

	public static int UnMapTextAlignment( int gravity )
	{
		// Any gravity other than the three mapped ones is reported as 1, centre.
		int result = 1;
		switch ( gravity )
		{
		case Gravity.START | Gravity.CENTER_VERTICAL:
			result = 0;
			break;
		case Gravity.CENTER:
			result = 1;
			break;
		case Gravity.END | Gravity.CENTER_VERTICAL:
			result = 2;
			break;
		}
		return result;
	}

}
