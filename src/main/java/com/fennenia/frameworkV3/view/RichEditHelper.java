/*
 * Exposes static entry points through which native code drives a RichEdit text field; each takes
 * the field as its first argument, and most forward to it. Input rules are set by rebuilding the
 * field's InputFilter array. A LengthFilter holds the letter limit. A single RichEditFilter
 * carries both the space-collapsing flag and the emoji flag, so later calls find that filter and
 * change it in place. One popover at a time is tracked in static fields: PopoverView shows it, and
 * DismissPopover or an outside touch closes it. Native code is told of a dismissal only when it
 * did not come through DismissPopover.
 */
package com.fennenia.frameworkV3.view;

import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;

import com.fennenia.frameworkV3.DDMActivity;
import com.fennenia.frameworkV3.utils.EmojiHelper;

public class RichEditHelper
{
	/**
	 * The field is built on the activity held in DDMActivity.sInstance, and the native pointer is
	 * passed through unchanged.
	 */
	public static RichEdit Create( long native_pointer )
	{
		return new RichEdit( DDMActivity.sInstance, native_pointer );
	}

	public static void SetMultiFormatEnabled( RichEdit pRichEdit, boolean enable )
	{
		pRichEdit.SetMultiFormatEnabled( enable );
	}

	public static void SetToolbar( RichEdit pRichEdit, ViewGroup toolbar )
	{
		pRichEdit.SetToolBar( toolbar );
	}

	public static boolean SetDefaultStyle( RichEdit pRichEdit , final int[] styles )
	{
		return pRichEdit.SetDefaultStyle( styles );
	}

	public static void UpdateStyle( RichEdit pRichEdit , int begin, int end)
	{
		pRichEdit.UpdateStyle(begin , end );
	}

	public static void Clear( RichEdit pRichEdit )
	{
		pRichEdit.Clear();
	}

	public static boolean HasText( RichEdit pRichEdit )
	{
		return pRichEdit.HasText();
	}

	public static String GetText( RichEdit pRichEdit )
	{
		// toString yields the plain characters without spans; GetFormatedText is the accessor for
		// the styled form.
		return pRichEdit.getText().toString();
	}

	public static void SetText( RichEdit pRichEdit, String text )
	{
		pRichEdit.SetNormalText( text );
	}

	public static String GetFormatedText( RichEdit pRichEdit )
	{
		return pRichEdit.GetFormatedString();
	}

	public static void SetFormatedText( RichEdit pRichEdit, String formated_text )
	{
		pRichEdit.SetFormatedString( formated_text );
	}

	public static int[] GetTextSize( RichEdit pRichEdit )
	{
		return pRichEdit.GetTextSize();
	}

	public static int CalculateRowCount( RichEdit pRichEdit )
	{
		return pRichEdit.CalculateRowCount();
	}

	public static boolean AdjustFontSizeToFitViewSize( RichEdit pRichEdit, int width, int height, int min_font_size, int max_font_size, boolean multi_line )
	{

		// The wrapper takes width and height before the font bounds, while RichEdit's method takes
		// the bounds first, so the arguments are reordered here.
		return pRichEdit.AdjustFontSizeToFitViewSize( min_font_size, max_font_size, width, height, multi_line );
	}
	public static int GetFontSize( RichEdit pRichEdit)
	{

		return pRichEdit.GetFontSize();
	}

	public static void SetEditable( RichEdit pRichEdit, boolean edit_able )
	{
		// Editability is switched through setEnabled, so a non-editable field is also a disabled
		// view.
		pRichEdit.setEnabled( edit_able );
	}

	public static void SetTextLimit( RichEdit pRichEdit, int max_letters )
	{
		// Replaces the filter array with a new LengthFilter, followed by at most one other filter:
		// the last non-length filter found in the old array. Example: {LengthFilter(10), A, B}
		// becomes {LengthFilter(max_letters), B}.
		InputFilter[] filters = pRichEdit.getFilters();
		InputFilter other_filter = null;
		if ( filters != null )
		{
			for ( int i = 0; i < filters.length; i++ )
			{
				if ( !( filters[ i ] instanceof InputFilter.LengthFilter ) )
				{
					other_filter = filters[ i ];
				}
			}
		}
		if ( other_filter != null )
		{
			InputFilter.LengthFilter len_filter = new InputFilter.LengthFilter( max_letters );
			InputFilter[] new_filters =  {len_filter, other_filter};
			pRichEdit.setFilters( new_filters);
		}
		else
		{
			InputFilter.LengthFilter len_filter = new InputFilter.LengthFilter( max_letters );
			InputFilter[] new_filters =  {len_filter};
			pRichEdit.setFilters( new_filters );
		}
	}

	public static void SetContinousSpacesEnabled( RichEdit pRichEdit, boolean enable )
	{
		InputFilter[] filters = pRichEdit.getFilters();
		RichEditFilter rich_filter = null;
		if ( filters != null )
		{
			for ( int i = 0; i < filters.length; i++ )
			{
				if ( filters[ i ] instanceof RichEditFilter)
				{
					rich_filter = ( RichEditFilter )filters[ i ];
				}
			}
		}
		// A RichEditFilter is created only when spaces are being disabled, because a new filter's
		// default already allows continuous spaces.
		if ( enable == false && rich_filter == null )
		{
			rich_filter = new RichEditFilter();
			rich_filter.continousSpacesEnabled = false;
			if( filters != null && filters.length != 0  ) {
				// The new array keeps just the first old filter, which is where SetTextLimit puts
				// the LengthFilter, and appends the rich filter after it.
				InputFilter[] new_filters = {filters[0], rich_filter};
				pRichEdit.setFilters(new_filters);
			}
			else
			{
				InputFilter[] new_filters = {rich_filter};
				pRichEdit.setFilters(new_filters);
			}
		}
		// An existing filter is changed in place, so the emoji flag on the same object is kept.
		if( rich_filter != null )
		{
			rich_filter.continousSpacesEnabled = enable;
		}
	}

	public static void SetAllowEmoji( RichEdit pRichEdit, boolean allowEmoji )
	{
		InputFilter[] filters = pRichEdit.getFilters();
		RichEditFilter rich_filter = null;
		if ( filters != null )
		{
			for ( int i = 0; i < filters.length; i++ )
			{
				if ( filters[ i ] instanceof RichEditFilter)
				{
					rich_filter = ( RichEditFilter )filters[ i ];
				}
			}
		}
		// The shared filter is updated in place, keeping its space setting.
		if ( rich_filter != null )
		{
			rich_filter.allowEmoji = allowEmoji;
			return;
		}

		// A new filter starts with continuous spaces allowed, and, as in
		// SetContinousSpacesEnabled, only the first old filter is kept in front of it.
		RichEditFilter new_filter = new RichEditFilter();
		new_filter.allowEmoji = allowEmoji;
		if ( filters != null && filters.length != 0 )
		{
			InputFilter[] new_filters =  {filters[0], new_filter};
			pRichEdit.setFilters( new_filters);
		}
		else
		{
			InputFilter[] new_filters =  {new_filter};
			pRichEdit.setFilters( new_filters);
		}
	}

	public static void SetNumericOnly( RichEdit pRichEdit, boolean enabled )
	{
		// Only the class bits of the input type are replaced; flag bits outside TYPE_MASK_CLASS,
		// such as autocapitalization set earlier, are kept.
		int flags = pRichEdit.getInputType() & ~InputType.TYPE_MASK_CLASS;
		pRichEdit.setInputType( flags | ( enabled ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT ) );
	}

	public static void SetAutocapitalizationType(RichEdit pRichEdit, int autocapitalizationType)
	{
		EditTextHelper.SetAutocapitalizationType( pRichEdit, autocapitalizationType );
	}

	public static void SetFont( RichEdit pRichEdit, String font_name, int font_size )
	{
		FontHelper.SetTextViewFont( pRichEdit, font_name );
		// The size is given in pixels after scaling by DDMActivity.sFontScale; for example, 16
		// with a scale of 1.5 becomes 24 px.
		pRichEdit.setTextSize( TypedValue.COMPLEX_UNIT_PX, font_size * DDMActivity.sFontScale );
	}

	public static void SetTextColor( RichEdit pRichEdit , int color )
	{
		pRichEdit.setTextColor(color);
	}

	public static void DisableInputOnTouch( RichEdit pRichEdit , boolean disable )
	{
		pRichEdit.DisableInputOnTouch(disable);
	}

	public static void SelectAll( RichEdit pRichEdit )
	{
		pRichEdit.selectAll();
	}

	public static void SetPlaceholder( RichEdit pRichEdit, String text )
	{
		pRichEdit.setHint( text );
	}

	public static void SetPlaceholderColor( RichEdit pRichEdit, int color )
	{
		pRichEdit.setHintTextColor( color );
	}

	/**
	 * One instance is shared per field, and its public flags change after it is installed, so
	 * filter reads them on every edit. Returning "" drops the inserted text, returning a string
	 * replaces it, and returning null accepts it unchanged.
	 */
	public static class RichEditFilter implements InputFilter
	{
		public boolean continousSpacesEnabled = true;
		public boolean allowEmoji = false;
		long lastRemoveSpaceTime = 0;
		@Override
		public CharSequence filter( CharSequence source, int start, int end, Spanned dest, int dstart, int dend )
		{
			if( continousSpacesEnabled == false )
			{
				if( dest.length() > 0 )
				{
					// The check looks at the last character of the whole text, wherever the edit
					// happens.
					char c = dest.charAt( dest.length() - 1 );
					if( c == ' ' || c == '\t')
					{
						//pre char is a space
						if( source.length() == 1 && ( source.charAt( 0 ) == ' ' || source.charAt( 0 ) == '\t' ) )
						{
							//remove new char
							return "";
						}
						// A one-character deletion at the very end of whitespace-ending text is
						// let through, but its time is recorded for the period rule below.
						if( source.length() == 0 && dend - dstart == 1 && dend == dest.length() )
						{
							//a trailing space is being removed, remember when
							lastRemoveSpaceTime = System.currentTimeMillis();
							return  null;
						}
					}
					else
					{
						//". " within 1000ms after a trailing space was removed becomes " "
						if( source.length() == 2 && source.charAt( 0 ) == '.' && source.charAt( 1 ) == ' ' )
						{
							// Example: a trailing space deleted at 5000 ms and ". " arriving at
							// 5600 ms gives a 600 ms gap, so a single space is inserted; at 6200
							// ms the pair passes unchanged.
							if( System.currentTimeMillis() - lastRemoveSpaceTime < 1000 )
							{
								return  " ";
							}
						}
					}
				}

			}
			// The emoji test runs on the whole inserted string, so a multi-character paste is
			// dropped entirely when EmojiHelper.IsEmoji returns true for it.
			if (allowEmoji == false)
			{
				if( source.length() > 0 )
				{
					String new_char = source.toString();
					if( EmojiHelper.IsEmoji( new_char ) )
					{
						return "";
					}
				}
			}
			return null; //null keeps the input unchanged
		}
	}

	public static boolean sDismissManually = false;//set when the popover is dismissed by DismissPopover()
	public static PopupWindow	sPopWindow = null;
	public static ViewGroup	sPopover = null;
	/**
	 * Copy of the content view's width and height, taken before the window is shown; the dismiss
	 * listener puts it back on the view.
	 */
	public static LayoutParams sPopParams = null;
	public static void PopoverView(View pSourceView , final ViewGroup pContentView )
	{
		// A popover still showing is closed first, as DismissPopover does, so its dismiss cannot
		// clear the new one's state later.
		DismissPopover(pContentView);
		Rect sourceRect = new Rect();
		pSourceView.getGlobalVisibleRect(sourceRect);//get global coodination

		LayoutParams lp = pContentView.getLayoutParams();
		sPopParams = new LayoutParams( lp.width , lp.height );
		// The popover is centred above the source and moved below it if it would go off the top.
		// Example: left 100, width 200 and popover width 120 give x = 100 + 100 - 60 = 140. Top 50
		// and popover height 80 give y = -30, so y becomes the source's bottom.
		int x  = sourceRect.left + sourceRect.width()/2 - lp.width/2;
		int y = sourceRect.top - lp.height;
		if( y < 0 )
		{
			y = sourceRect.bottom;
		}
		// The flag is cleared after DismissPopover set it, so an outside-touch dismiss of this
		// popover reaches native code.
		sDismissManually = false;
		sPopover = pContentView;
		sPopWindow = new PopupWindow( pContentView, lp.width, lp.height );
		sPopWindow.setOutsideTouchable(true);
		sPopWindow.setTouchable(true);
		sPopWindow.setBackgroundDrawable( new BitmapDrawable() );//make the outsidetouch work
		sPopWindow.setOnDismissListener(new OnDismissListener() {
			public void onDismiss() {
				// Guarding on sPopover makes the restore and the native notification happen once
				// per popover.
				if (sPopover != null && sPopParams != null) {
					sPopover.setLayoutParams(sPopParams);
					sPopParams = null;
					sPopover = null;

					//notify native side only when dismissed by the user
					if (sDismissManually == false) {
						// The native callback runs while holding DDMActivity.threadLock.
						synchronized (DDMActivity.threadLock) {
							nativeOnPopoverDismissed();
						}
					}
				}
				// Clearing the window makes a later DismissPopover do nothing until a new popover
				// is shown.
				sPopWindow = null;
			}
		});
		// START|TOP gravity makes x and y offsets from the window's top-left corner, matching the
		// global rect read above.
		sPopWindow.showAtLocation(DDMActivity.sRootRelative, Gravity.START | Gravity.TOP , x,y );
	}


	public static void DismissPopover(final ViewGroup pContentView)
	{
		if( sPopWindow != null )
		{
			// The flag must be set before dismiss(), because the listener reads it during that
			// call.
			sDismissManually = true;
			sPopWindow.dismiss();
		}
	}

	public static String[] GetSupportedFonts()
	{
		return FontHelper.GetSupportedFonts();
	}

    native static void nativeOnPopoverDismissed();
}
