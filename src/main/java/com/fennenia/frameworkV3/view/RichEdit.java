/*
 * An Android multi-line editor that keeps rich formatting as character spans and reports focus,
 * text, cursor-style and end-of-edit events to a native peer known by the handle mNativeData,
 * making those calls under DDMActivity.threadLock. UpdateStyle closes the matching span at the
 * cursor with StopSpanAtPosition, then places a zero-width inclusive span there so the next typed
 * text picks it up. OnCursorChanged reads the spans around the cursor back into a per-type feature
 * array for the native side. GetFormatedString and SetFormatedString turn text, spans and gravity
 * into a semicolon-separated string and back. A toolbar is placed at the bottom of the shared root
 * layout and kept above the soft keyboard; when the keyboard could cover the editor, native focus
 * is faked and the keyboard simulated before real focus arrives.
 */
package com.fennenia.frameworkV3.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.fennenia.frameworkV3.DDMActivity;
import com.fennenia.frameworkV3.KeyboardVisibilityChangeListener;

public class RichEdit extends EditText implements KeyboardVisibilityChangeListener, DDMViewInterface 
{
    /**
     * Single-bit feature flags, plus composite masks (Font, Decorate, TextAlignment, TextColor,
     * Paragraph, All) that are unions of them. SetDefaultStyle and UpdateStyle test single
     * features with ==, but alignment with &, so any value with an alignment bit takes the gravity
     * path.
     */
    public static final int TextViewFeatureNone                                 = 0;
    public static final int TextViewFeatureFontName                             = 1 << 0;
    public static final int TextViewFeatureFontSize                             = 1 << 1;
    public static final int TextViewFeatureBold                                 = 1 << 2;
    public static final int TextViewFeatureItalic                               = 1 << 3;
    public static final int TextViewFeatureFont                                 = TextViewFeatureFontName | TextViewFeatureFontSize | TextViewFeatureBold | TextViewFeatureItalic;
    public static final int TextViewFeatureUnderline                            = 1 << 4;
    public static final int TextViewFeatureStrikeThrough                        = 1 << 5;
    public static final int TextViewFeatureDecorate                             = TextViewFeatureUnderline | TextViewFeatureStrikeThrough;
    public static final int TextViewFeatureTextAlignmentLeft                    = 1 << 6;
    public static final int TextViewFeatureTextAlignmentCenter                   = 1 << 7;
    public static final int TextViewFeatureTextAlignmentRight                   = 1 << 8;
    public static final int TextViewFeatureTextAlignmentJustified               = 1 << 9;
    public static final int TextViewFeatureTextAlignment                        = TextViewFeatureTextAlignmentLeft | TextViewFeatureTextAlignmentCenter | TextViewFeatureTextAlignmentRight | TextViewFeatureTextAlignmentJustified;
    public static final int TextViewFeatureTextForegroundColor                  = 1 << 10;
    public static final int TextViewFeatureTextBackgroundColor                  = 1 << 11;
    public static final int TextViewFeatureTextColor                            = TextViewFeatureTextForegroundColor | TextViewFeatureTextBackgroundColor;
    public static final int TextViewFeatureParagraphIndentation                 = 1 << 12;
    public static final int TextViewFeatureParagraphOutdentation                = 1 << 13;
    public static final int TextViewFeatureParagraphFirstLineIndentation        = 1 << 14;
    public static final int TextViewFeatureParagraph                            = TextViewFeatureParagraphIndentation | TextViewFeatureParagraphOutdentation | TextViewFeatureParagraphFirstLineIndentation;
    public static final int TextViewFeatureAll                                  = TextViewFeatureFont | TextViewFeatureDecorate | TextViewFeatureTextAlignment | TextViewFeatureTextColor | TextViewFeatureParagraph;

    /**
     * Span type numbers, used as indexes into the SpanTypeCount-sized arrays in OnCursorChanged
     * and as the type field written by GetFormatedString and read back by SetFormatedString;
     * SpanTypeCount must stay one past the last index.
     */
    public static final int SpanFontName= 0;
    public static final int SpanFontSize = 1;
    public static final int SpanFontStyle = 2;
    public static final int SpanUnderLine = 3;
    public static final int SpanStrikeThrough= 4;
    public static final int SpanForgroundColor= 5;
    public static final int SpanBackgroundColor= 6;
    public static final int SpanTypeCount = 7;

    /**
     * Current Typeface bold/italic bits. SetDefaultStyle and UpdateStyle fold them into one
     * StyleSpan, and OnCursorChanged reloads them from the StyleSpan at the cursor.
     */
    int typeFaceStyle = Typeface.NORMAL;
    
    /**
     * Set to 0 by OnDestroy, after which OnEndEdit, OnTextChanged and OnCursorChanged skip their
     * native calls.
     */
    long mNativeData;
    ViewGroup toolbar;
    
    /**
     * Timestamps that keep programmatic setText calls from looking like user input:
     * onSelectionChanged ignores changes within 300 ms of either, and onTextChanged skips native
     * notification within 100 ms of lastSetTextTime.
     */
    long lastEditTime = System.currentTimeMillis();
    long lastSetTextTime = System.currentTimeMillis();
    /**
     * Stays false while the constructor's setText runs, so the selection change it causes does not
     * reach OnCursorChanged before the view is set up.
     */
    boolean initialized = false;
    /**
     * When false, UpdateStyle styles the whole text, and StopSpanAtPosition only removes spans at
     * the cursor instead of splitting them.
     */
    boolean multiFormatEnabled = true;
    
	public RichEdit(Context context, long nativeData) 
	{
		super(context);
		
		mNativeData = nativeData;
	    
		// IME_FLAG_NO_FULLSCREEN keeps the editor itself on screen instead of a full-screen
		// extract editor, and suggestions are turned off.
		setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_DONE);
		setInputType(getInputType() | EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		
		setBackgroundDrawable(null);
		setGravity(Gravity.TOP | Gravity.START);
		setSingleLine(false);
		setPadding(0, 0, 0, 0);
		
		// Later code casts getText() to SpannableStringBuilder, which relies on the Editable being
		// a SpannableStringBuilder.
		setText(new SpannableStringBuilder(""));
		DDMActivity.sInstance.editInstanceCount++;
		// On gain, this editor is moved to the top of the keyboard listeners, its toolbar is shown
		// and the soft keyboard is forced. On loss, the toolbar, keyboard and system UI are hidden
		// and the edit is ended; editing mirrors the focus state.
		setOnFocusChangeListener(new OnFocusChangeListener()
		{
			public void onFocusChange(View v, boolean hasFocus)
			{
				if(hasFocus && toolbar != null)
				{
					DDMActivity.sInstance.BringKeyboardVisibilityChangeListenerToTop(RichEdit.this);
					toolbar.setVisibility(View.VISIBLE);
				}
				else if(!hasFocus && toolbar != null)
				{
					toolbar.setVisibility(View.GONE);
				}
				
				InputMethodManager imm = (InputMethodManager) DDMActivity.sInstance.getSystemService(Context.INPUT_METHOD_SERVICE);
				if(hasFocus)
				{
		        	DDMActivity.sLastFocusedChangeTime = System.currentTimeMillis();
					imm.showSoftInput(RichEdit.this, InputMethodManager.SHOW_FORCED);
				}
				else
				{
					imm.hideSoftInputFromWindow(RichEdit.this.getWindowToken(), 0);
					DDMActivity.sInstance.hideSystemUI();
					EndEdit();
				}
				editing = hasFocus;
				synchronized (DDMActivity.threadLock)
    			{
    				// If native was already told of focus through a faked focus, the real gain is
    				// not reported a second time; a loss is always reported, and fakedFocus is
    				// cleared in both cases.
    				if(!fakedFocus || !hasFocus)
    					nativeOnFocusChanged(mNativeData, hasFocus);	
    				fakedFocus = false;
    			}
			}
		});
		setTag(new ViewTag());
		initialized = true;
	}
	
	/**
	 * Only stores the flag; spans already in the text are left as they are, and a non-empty text
	 * is logged as an error.
	 */
	void SetMultiFormatEnabled(boolean enabled)
	{
		multiFormatEnabled = enabled;
		
		Editable text = getText();
		
		if(text != null && text.toString().length() > 0)
		{
			Log.e("SetMultiFormatEnabled", "With text: " + text.toString());
		}
	}
	
	/**
	 * When set, touches on an editor that is neither really nor fakedly focused are not consumed.
	 */
	boolean mDisableInputOnTouch = false;
	public void DisableInputOnTouch(boolean disable)
	{
		mDisableInputOnTouch = disable;
	}
	
	/**
	 * If the bottom of the view plus the largest keyboard height passes the bottom of the visible
	 * area, native is told of focus first (marked faked), the keyboard is simulated, and then real
	 * focus is requested, or the keyboard is forced if focus is already held. For example, bottom
	 * 900 plus keyboard 400 against a visible bottom of 1200 gives 1300 > 1200, so this path is
	 * taken.
	 */
	public boolean TextViewRequestFocus()
	{
		Rect r = new Rect();
		getGlobalVisibleRect(r);
        
        if(toolbar != null)
        {
        	DDMActivity.sInstance.BringKeyboardVisibilityChangeListenerToTop(this);
        }
        
		if(r.bottom + DDMActivity.maxKeyboardHeight > DDMActivity.sVisibleRect.bottom)	//the keyboard may cover this view
        {
        	if(!hasFocus())
        	{
        		synchronized (DDMActivity.threadLock)
    			{
        			nativeOnFocusChanged(mNativeData, true);	
        			fakedFocus = true;
    			}
        	}
        	DDMActivity.sInstance.simulateKeyboardShown();
        	if(!hasFocus())
        	{
        		requestFocus();
        	}
        	else
        	{
        		InputMethodManager imm = (InputMethodManager) DDMActivity.sInstance.getSystemService(Context.INPUT_METHOD_SERVICE);
        		imm.showSoftInput(this, InputMethodManager.SHOW_FORCED);
        	}
        	return true;
        }
		return super.requestFocus(); 
	}
	
    /**
     * True while native has been told of focus the view does not really have yet; isFocused
     * reports it, and the focus listener clears it.
     */
    boolean fakedFocus = false;
	boolean editing = false;
    /**
     * Touch flow for an editor the keyboard could cover: its ACTION_DOWN is swallowed and
     * simulatedKeyboard is set. Moves until the matching ACTION_UP are consumed. On that UP, focus
     * is faked, the keyboard simulated, and focus requested; if focus is already held, the touch
     * is replayed instead.
     */
    public boolean onTouchEvent(MotionEvent event)
    {
    	if(mDisableInputOnTouch && !isFocused())
    		return false;

        final int action = event.getAction();
        int actionCode = action & MotionEvent.ACTION_MASK;
        
    	// Events of a replayed touch go straight to the base class until its ACTION_UP, so the
    	// replayed DOWN does not re-enter the cover check below.
    	if(simulatingKeyboard)
    	{
    		if(actionCode == MotionEvent.ACTION_UP)
        	{
        		simulatingKeyboard = false;
        	}
    		return super.onTouchEvent(event);
    	}
    	else if(actionCode == MotionEvent.ACTION_DOWN)
    	{
    		Rect r = new Rect();
    		getGlobalVisibleRect(r);
    		
    		Log.w("onTouchEvent", "" + r.bottom + "," + DDMActivity.maxKeyboardHeight + "," + DDMActivity.sVisibleRect.bottom);
    		
    		if(DDMActivity.sInstance.isBelowMaxKeyboard(r.bottom))
        	{
        		simulatedKeyboard = true;
        		return true;
        	}
    		else
    		{
    			return super.onTouchEvent(event);
    		}
    	}
    	else if(simulatedKeyboard)
    	{
    		if(actionCode == MotionEvent.ACTION_UP)
        	{
    			if(!hasFocus())
	        	{
	        		synchronized (DDMActivity.threadLock)
	    			{
	        			nativeOnFocusChanged(mNativeData, true);
	        			fakedFocus = true;
	    			}
	        	}
    			DDMActivity.sInstance.simulateKeyboardShown();
        		simulatedKeyboard = false;
        		if(!hasFocus())
    			{
        			requestFocus();
    			}
    			else
    			{
    				simulatingKeyboard = true;
    				// simulatingKeyboard is set before the replay so the events it produces take
    				// the pass-through branch above.
    				ViewHacker.SimulateTouch(this, event.getX(), event.getY(), 10);
    			}
        	}
    		return true;
    	}
    	else
    	{
    		return super.onTouchEvent(event);
    	}
    }

    /**
     * Also true during a faked focus, so the touch gate and the toolbar visibility treat the
     * editor as focused before real focus arrives.
     */
    public boolean isFocused()
    {
    	if(super.isFocused())
    	{
    		return true;
    	}
    	return fakedFocus;
    }
    
    /**
     * Stamping lastEditTime means the selection change from this call is not sent to
     * OnCursorChanged.
     */
    @Override
    public void selectAll()
    {
    	lastEditTime = System.currentTimeMillis();
    	super.selectAll();
		// The repeat runs 100 ms later, still inside onSelectionChanged's 300 ms window, so its
		// selection change is ignored as well.
		postDelayed(new Runnable()
    	{
			public void run()
			{
		    	RichEdit.super.selectAll();
			}
    	}, 100);
    }
    
    /**
     * simulatedKeyboard spans the swallowed ACTION_DOWN to its ACTION_UP and is also read by
     * OnKeyboardVisiblityChnaged; simulatingKeyboard spans a replayed touch.
     */
    boolean simulatedKeyboard = false;
    boolean simulatingKeyboard = false;
    
    @Override
    protected void onSelectionChanged(int selStart, int selEnd)
    {    	
    	super.onSelectionChanged(selStart, selEnd);
    	
    	long now = System.currentTimeMillis();
    	// Only cursor moves made more than 300 ms after an edit or a programmatic setText are
    	// reported; typing stamps lastEditTime, so the cursor moves that typing causes are skipped
    	// here.
    	if(now > lastEditTime + 300 && initialized && now > lastSetTextTime + 300)
    	{
    		Log.d("MyEditText", "selection changed:" + selStart + " " + selEnd);
    		OnCursorChanged(selStart);
    	}
    }

    /**
     * Stamps lastEditTime on every change. Clear, SetFormatedString and SetNormalText do not stamp
     * lastSetTextTime, so their changes are still reported to native.
     */
    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter)
    {
    	super.onTextChanged(text, start, lengthBefore, lengthAfter);
    	lastEditTime = System.currentTimeMillis();
    	
    	// SetDefaultStyle, UpdateStyle and AdjustFontSizeToFitViewSize stamp lastSetTextTime just
    	// before setText, so the change they cause is not reported to native.
    	if(lastEditTime < lastSetTextTime + 100)
    	{
        	return;
        }
    	OnTextChanged();
    	// After a deletion the spans touching the cursor may have changed, so the features are
    	// sent again even though onSelectionChanged is inside its quiet window.
    	if(lengthAfter < lengthBefore)
    	{
    		OnCursorChanged(getSelectionStart());
    	}
    }
    
    /**
     * The key is first dispatched through the base class, and its result is returned unchanged;
     * releasing BACK also ends the edit.
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) 
    {
    	boolean ret = super.dispatchKeyEvent(event);
    	if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) 
    	{
    		OnEndEdit();
    	}
    	return ret;
    }
    
    public void EndEdit()
    {
    	OnEndEdit();
    }
    
    void OnEndEdit()
    {
    	synchronized (DDMActivity.threadLock)
		{
    		// The editing flag makes this run at most once per focus session, whether it is
    		// reached from BACK or from focus loss.
    		if(mNativeData != 0 && editing)
    		{
    			editing = false;
    			nativeOnEndEdit(mNativeData);
    		}
		}
    }
    
    void OnTextChanged()
    {
    	synchronized (DDMActivity.threadLock)
		{
	    	if(mNativeData != 0)
	    	{
	    		nativeOnTextChanged(mNativeData);
	    	}
		}	
    }
    
    /**
     * The handle is zeroed first so the guarded native calls stop. The toolbar is removed only if
     * it is still a child of the root layout, and the listener is unregistered only when a toolbar
     * was set, matching SetToolBar.
     */
    public void OnDestroy()
    {
    	DDMActivity.sInstance.onEditTextDestroyed();
    	mNativeData = 0;
    	if(toolbar != null)
    	{
    		if(toolbar.getParent() == DDMActivity.sRootRelative)
	    	{
	    		DDMActivity.sRootRelative.removeView(toolbar);
	    	}
    		DDMActivity.sInstance.UnRegisteKeyboardVisibilityChangeListener(this);
    	}
    }
    
    /**
     * Pre-incremented, so the first toolbar added gets id 2.
     */
    private static int toolbarId = 1;
    /**
     * A toolbar with no parent must already carry layout params; their width and height are copied
     * into RelativeLayout params that pin it to the bottom of the shared root. The toolbar starts
     * GONE and is shown by the focus listener or the keyboard callback.
     */
    public void SetToolBar(ViewGroup tb)
    {
    	if(tb.getParent() == null)
    	{
	    	ViewGroup.LayoutParams lp = tb.getLayoutParams();
	    	RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(lp.width, lp.height);
	    	layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	    	layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
	    	
	    	tb.setId(++toolbarId);
	    	DDMActivity.sRootRelative.addView(tb, layoutParams);
    	}
    	DDMActivity.sInstance.RegisteKeyboardVisibilityChangeListener(this);
    	toolbar = tb;
    	toolbar.setVisibility(View.GONE);
    }
    
    /**
     * Applies only to an empty editor. With text present, the cursor moves to the end, the
     * features are refreshed and false is returned. Otherwise features is a flat list of pairs
     * [type, value, type, value, ...], and a trailing odd element is ignored.
     */
    boolean SetDefaultStyle(int[] features)
    {
    	Editable text = getText();
    	if(text != null && text.toString().length() > 0)
    	{
    		int pos = text.toString().length();
    		setSelection(pos);
    		// Called directly because onSelectionChanged may be inside its 300 ms quiet window.
    		OnCursorChanged(pos);
    		return false;
    	}
    	SpannableStringBuilder newText = new SpannableStringBuilder("");
    	
		for(int i = 0; i < features.length / 2; ++i)
		{
			CharacterStyle style = null;
			int type = features[2 * i];
			int value = features[2 * i + 1];
			// Alignment changes the view's gravity rather than adding a span.
			if((type & RichEdit.TextViewFeatureTextAlignment) != 0)
			{
				setGravity(Gravity.TOP | MapAlignment(type));
			}
			else if(type == RichEdit.TextViewFeatureBold || type == RichEdit.TextViewFeatureItalic)
			{
				// typeFaceStyle is not reset here, so bits from earlier calls carry over unless a
				// pair turns them off.
				int style_type = Typeface.BOLD;
				if(type == RichEdit.TextViewFeatureItalic)
				{
					style_type = Typeface.ITALIC;
				}
				if(value > 0)
				{
					typeFaceStyle |= style_type;
				}
				else
				{
					typeFaceStyle &= ~style_type;
				}
			}
			else if(type == RichEdit.TextViewFeatureUnderline)
			{
				if(value > 0)
				{
					style = new UnderlineSpan();
				}
			}
			else if(type == RichEdit.TextViewFeatureStrikeThrough)
			{
				if(value > 0)
				{
					style = new StrikethroughSpan();
				}
			}
			else if(type == RichEdit.TextViewFeatureTextForegroundColor)
			{
				style = new ForegroundColorSpan(value);
			}
			else if(type == RichEdit.TextViewFeatureTextBackgroundColor)
			{
				style = new BackgroundColorSpan(value);
			}
			else if(type == RichEdit.TextViewFeatureFontSize)
			{
				// Size in pixels is (20 + value * 5) * sFontScale; for example, value 2 at scale
				// 1.5 gives 30 * 1.5 = 45.
				style = new AbsoluteSizeSpan((int)((20 + value * 5) * DDMActivity.sFontScale));
			}
			else if(type == RichEdit.TextViewFeatureFontName && value > 0 && value < FontHelper.GetSupportedFonts().length)
			{
				String fontName = FontHelper.GetSupportedFonts()[value];			
				style = new TypefaceSpan(fontName);
			}
			if(style != null)
			{
				// A zero-width SPAN_INCLUSIVE_INCLUSIVE span at 0 grows over text typed there.
				newText.setSpan(style, 0, 0, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			}
		}
		// Bold and italic are emitted as one StyleSpan after the loop, e.g. both set gives
		// StyleSpan(BOLD_ITALIC).
		if(typeFaceStyle != Typeface.NORMAL)
		{
	    	StyleSpan style = new StyleSpan(typeFaceStyle);
	    	newText.setSpan(style, 0, 0, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		}
		lastSetTextTime = System.currentTimeMillis();
		setText(newText);
		return true;
    }
    
    /**
     * Styles the cursor position (selection start) only. Alignment just sets gravity and returns.
     * For every other feature, the span of the same class at the cursor is first closed off or
     * split with StopSpanAtPosition, and then the new span (if any) is placed.
     */
    public void UpdateStyle(int type, int value)
    {
    	Log.d("UpdateStyle", type + ": " + value);
        
    	if((type & TextViewFeatureTextAlignment) != 0)
        {
        	setGravity(Gravity.TOP | MapAlignment(type));
        	return;
        }
        SpannableStringBuilder myText = (SpannableStringBuilder)getText();
        int currentPos = getSelectionStart();
        CharacterStyle style = null;
        
        if(type == TextViewFeatureBold || type == TextViewFeatureItalic)
        {
            int style_type = Typeface.BOLD;
            if(type == TextViewFeatureItalic)
            {
                style_type = Typeface.ITALIC;
            }
            if(value > 0)
            {
            	typeFaceStyle |= style_type;
            }
            else
            {
            	typeFaceStyle &= ~style_type;
            }
            // Turning off the last bit leaves style null, so after the old StyleSpan is closed,
            // new text gets no style span at all.
            if(typeFaceStyle != Typeface.NORMAL)
            {
            	style = new StyleSpan(typeFaceStyle);
            }
			// StyleSpan is stopped even when one is added back, since the new span carries the
			// full combined bits, e.g. BOLD added to ITALIC gives BOLD_ITALIC.
			StopSpanAtPosition(myText, currentPos, StyleSpan.class, new StyleCopy()
			{
				@Override
				public CharacterStyle CopyStyle(CharacterStyle style)
				{
					return new StyleSpan(((StyleSpan)style).getStyle());
				}
			});
        }
        else if(type == TextViewFeatureUnderline)
        {
            if(value > 0)
            {
            	style = new UnderlineSpan();
            }
			StopSpanAtPosition(myText, currentPos, UnderlineSpan.class, new StyleCopy()
			{
				@Override
				public CharacterStyle CopyStyle(CharacterStyle style)
				{
					return new UnderlineSpan();
				}
			});
        }
        else if(type == TextViewFeatureStrikeThrough)
        {
            if(value > 0)
            {
            	style = new StrikethroughSpan();
            }
			StopSpanAtPosition(myText, currentPos, StrikethroughSpan.class, new StyleCopy()
			{
				@Override
				public CharacterStyle CopyStyle(CharacterStyle style)
				{
					return new StrikethroughSpan();
				}
			});
        }
        else if(type == TextViewFeatureTextForegroundColor)
        {
        	style = new ForegroundColorSpan(value);
			StopSpanAtPosition(myText, currentPos, ForegroundColorSpan.class, new StyleCopy()
			{
				@Override
				public CharacterStyle CopyStyle(CharacterStyle style)
				{
					return new ForegroundColorSpan(((ForegroundColorSpan)style).getForegroundColor());
				}
			});
        }
        else if(type == TextViewFeatureTextBackgroundColor)
        {
        	style = new BackgroundColorSpan(value);
			StopSpanAtPosition(myText, currentPos, BackgroundColorSpan.class, new StyleCopy()
			{
				@Override
				public CharacterStyle CopyStyle(CharacterStyle style)
				{
					return new BackgroundColorSpan(((BackgroundColorSpan)style).getBackgroundColor());
				}
			});
        }
        else if(type == TextViewFeatureFontSize)
        {
        	// Same scaling as SetDefaultStyle; value 0 at scale 1 gives 20 px.
        	style = new AbsoluteSizeSpan((int)((20 + value * 5) * DDMActivity.sFontScale));
			StopSpanAtPosition(myText, currentPos, AbsoluteSizeSpan.class, new StyleCopy()
			{
				@Override
				public CharacterStyle CopyStyle(CharacterStyle style)
				{
					return new AbsoluteSizeSpan(((AbsoluteSizeSpan)style).getSize());
				}
			});
        }
        else if(type == TextViewFeatureFontName)
        {
        	if(value > 0 && value < FontHelper.GetSupportedFonts().length)
        	{
	            String fontName = FontHelper.GetSupportedFonts()[value];			
	        	style = new TypefaceSpan(fontName);
        	}
			StopSpanAtPosition(myText, currentPos, TypefaceSpan.class, new StyleCopy()
			{
				@Override
				public CharacterStyle CopyStyle(CharacterStyle style)
				{
					return new TypefaceSpan(((TypefaceSpan)style).getFamily());
				}
			});
        }
		if(style != null)
		{
        	if(multiFormatEnabled)
        	{
				// A zero-width inclusive span at the cursor is picked up by the next typed
				// character.
				myText.setSpan(style, currentPos, currentPos, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			}
			else
			{
				// In single-format mode the span covers the whole text; StopSpanAtPosition has
				// already removed the spans of that class that touch the cursor.
				myText.setSpan(style, 0, myText.toString().length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			}
		}
		// The stamp keeps the change from setText out of onTextChanged's native report and keeps
		// the selection change from reaching OnCursorChanged, which would drop the zero-width span
		// just placed; the cursor is then restored to its earlier position.
		lastSetTextTime = System.currentTimeMillis();
        setText(myText);
        setSelection(currentPos);
    }
    
    /**
     * Returns a new span equal to the one given; StopSpanAtPosition needs it because a span object
     * can be attached only once, so a split needs a second one.
     */
    interface StyleCopy
    {
    	CharacterStyle CopyStyle(CharacterStyle style);
    }
    
    /**
     * Handles spans of the given class that touch position. An empty span is removed. A span
     * ending at position becomes end-exclusive, and one starting there becomes start-exclusive. A
     * span strictly around position is split into two, keeping the outer edge flags and making the
     * inner edges exclusive. For example, an underline 2..8 SPAN_INCLUSIVE_INCLUSIVE with the
     * cursor at 5 becomes 2..5 INCLUSIVE_EXCLUSIVE plus a copy 5..8 EXCLUSIVE_INCLUSIVE, so a
     * character typed at 5 gets neither.
     */
    public <T extends CharacterStyle> void StopSpanAtPosition(SpannableStringBuilder builder, int position, Class<T> clazz,
    		StyleCopy copy)
    {
    	T[] spans = builder.getSpans(position, position, clazz);
    	// In single-format mode the touching spans are removed outright.
    	if(!multiFormatEnabled)
    	{
    		for(T span : spans)
    		{
    			builder.removeSpan(span);
    		}
    		return;
    	}
    	for(T span : spans)
    	{
    		int from = builder.getSpanStart(span);
    		int to = builder.getSpanEnd(span);
    		int mark = builder.getSpanFlags(span);
    		Log.w("StopSpanAtPosition", "stop span " + clazz.toString() + " at " + position + " from " + from + " to " + to);
    		if(from == to)
    		{
    			builder.removeSpan(span);
    		}
    		else if(to == position)
    		{
    			// Spans already exclusive at their end are left unchanged.
    			if(mark == Spanned.SPAN_INCLUSIVE_INCLUSIVE)
    			{
    				builder.setSpan(span, from, to, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
    			}
    			else if(mark == Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
        		{
    				builder.setSpan(span, from, to, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        		}
    		}
    		else if(from == position)
    		{
    			if(mark == Spanned.SPAN_INCLUSIVE_INCLUSIVE)
    			{
    				builder.setSpan(span, from, to, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
    			}
    			else if(mark == Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        		{
    				builder.setSpan(span, from, to, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        		}
    		}
    		else
    		{
    			// The left part keeps the original start flag and ends exclusive at position.
    			if(mark == Spanned.SPAN_INCLUSIVE_INCLUSIVE || mark == Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
    			{
    				builder.setSpan(span, from, position, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
    			}
    			else
    			{
    				builder.setSpan(span, from, position, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    			}
    			// The right part is a fresh copy that starts exclusive at position and keeps the
    			// original end flag.
    			CharacterStyle newSpan = copy.CopyStyle(span);
    			if(mark == Spanned.SPAN_EXCLUSIVE_INCLUSIVE || mark == Spanned.SPAN_INCLUSIVE_INCLUSIVE)
    			{
    				builder.setSpan(newSpan, position, to, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
    			}
    			else
    			{
    				builder.setSpan(newSpan, position, to, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    			}
    		}
    	}
    }
    
    /**
     * lastSetTextTime is not stamped, so the change is reported to native.
     */
    public void Clear()
    {
    	setText(new SpannableStringBuilder());
    }

    public boolean HasText()
    {
    	return getText().toString().length() > 0;
    }
    
    /**
     * Format is "<textLength>;<text>;<spanCount>;" followed by "type;value;start;end;flags;" for
     * each span and then the gravity integer. For "Hi" underlined over 0..2 with flags 18
     * (SPAN_INCLUSIVE_INCLUSIVE), this gives "2;Hi;1;3;1;0;2;18;" plus the gravity. The length
     * prefix lets the text itself contain ';'.
     */
    public String GetFormatedString()
    {
    	SpannableStringBuilder text = (SpannableStringBuilder) getText();
		CharacterStyle[] spans = text.getSpans(0, text.length(), CharacterStyle.class);
		
		StringBuilder styleString = new StringBuilder();
		styleString.append(spans.length);
		styleString.append(";");
		for(CharacterStyle span : spans)
		{
			// Sizes are written unscaled and fonts as a FontHelper index; span classes not handled
			// by GetSpanTypeAndValue are written with type and value -1.
			int[] p = GetSpanTypeAndValue(span);
			int start = text.getSpanStart(span);
			int end = text.getSpanEnd(span);
			int mark = text.getSpanFlags(span);
			styleString.append(p[0] + ";" + p[1] + ";" + start + ";" + end + ";" + mark + ";");
		}
		styleString.append(getGravity());
		return text.toString().length() + ";" + text.toString() + ";" + styleString.toString();
    }
    
    /**
     * A string with no ';' is set as plain text.
     */
    public void SetFormatedString(String string)
    {
    	int pos = string.indexOf(';');
    	if(pos < 0)
    	{
    		setText(string);
    		return;
    	}
    	// The leading number, held in cursor, is the text length; it slices exactly that many
    	// characters after the first ';', and it also becomes the cursor position at the end of
    	// the text.
    	int cursor = Integer.parseInt(string.substring(0, pos));
    	int to = pos + cursor;
    	String normalText = string.substring(pos + 1, to + 1);
    	SpannableStringBuilder newText = new SpannableStringBuilder(normalText);
    	// Parsing resumes after the ';' that follows the text. For "2;Hi;1;3;1;0;2;18;G", pos=1
    	// and to=3, so the text is "Hi" and args is [1,3,1,0,2,18,G]; span i uses
    	// args[5i+1..5i+5], and gravity is args[count*5+1].
    	String[] args = string.substring(to + 2).split(";");
    	int count = Integer.parseInt(args[0]);
    	for(int i = 0; i < count; ++i)
    	{
    		int spanType = Integer.parseInt(args[i * 5 + 1]);
    		int value = Integer.parseInt(args[i * 5 + 2]);
    		int start = Integer.parseInt(args[i * 5 + 3]);
    		int end = Integer.parseInt(args[i * 5 + 4]);
    		int mark = Integer.parseInt(args[i * 5 + 5]);
    		CharacterStyle span = null;
    		switch(spanType)
    		{
	    		case RichEdit.SpanFontName:
	    		{
	    			span = new TypefaceSpan(FontHelper.GetSupportedFonts()[value]);
	    			break;
	    		}
	    		case RichEdit.SpanFontSize:
	    		{
	    			// Sizes are stored unscaled, so they are multiplied back by sFontScale.
	    			span = new AbsoluteSizeSpan((int)(value * DDMActivity.sFontScale));
	    			break;
	    		}
	    		case RichEdit.SpanFontStyle:
	    		{
	    			span = new StyleSpan(value);
	    			break;
	    		}
	    		case RichEdit.SpanUnderLine:
	    		{
	    			span = new UnderlineSpan();
	    			break;
	    		}
	    		case RichEdit.SpanStrikeThrough:
	    		{
	    			span = new StrikethroughSpan();
	    			break;
	    		}
	    		case RichEdit.SpanForgroundColor:
	    		{
	    			span = new ForegroundColorSpan(value);
	    			break;
	    		}
	    		case RichEdit.SpanBackgroundColor:
	    		{
	    			span = new BackgroundColorSpan(value);
	    			break;
	    		}
    		}
    		newText.setSpan(span, start, end, mark);
    	}
    	setText(newText);
    	setSelection(cursor);
    	// Called directly because the onTextChanged caused by setText stamps lastEditTime, which
    	// keeps onSelectionChanged quiet.
    	OnCursorChanged(cursor);
    	setGravity(Integer.parseInt(args[count * 5 + 1]));
    }
    
    /**
     * Replaces the text with unstyled text and puts the cursor at its end.
     */
    public void SetNormalText(String text)
    {
    	setText(new SpannableStringBuilder(text));
    	setSelection(length());
    	OnCursorChanged(length());
    }
    
    /**
     * Measures with the width capped at the layout width and the height unbounded.
     */
    public int[] GetTextSize()
    {
    	requestLayout();
		measure(MeasureSpec.makeMeasureSpec(getLayoutParams().width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, MeasureSpec.UNSPECIFIED));
		
    	int[] size = new int[2];
    	int width = getMeasuredWidth();
    	int height = getMeasuredHeight();
    	// The pixel size is divided by sAppScale and 1 is added, covering the truncation; for
    	// example, 301 px at scale 2 gives 150 + 1 = 151.
    	size[0] = (int)(width / DDMActivity.sAppScale) + 1;
    	size[1] = (int)(height / DDMActivity.sAppScale) + 1;
    	return size;
    }
    
    public int CalculateRowCount()
    {
    	return getLineCount();
    }
    
    /**
     * Returns false on empty text. Otherwise steps the whole-text font size by one pixel until the
     * measured height fits the layout height less 2*sAppScale, within minSize and maxSize (scaled
     * by sFontScale). The starting size comes from the AbsoluteSizeSpan at position 0 if present,
     * or else from the view's text size.
     */
    public boolean AdjustFontSizeToFitViewSize(int minSize, int maxSize, int width, int height, boolean adjustWidth)
    {
    	Editable text = getText();
    	if(text == null || text.toString().length() == 0)
    	{
    		return false;
    	}
    	int minSizePixels = (int)(minSize * DDMActivity.sFontScale);
    	int maxSizePixels = (int)(maxSize * DDMActivity.sFontScale);
    	int currentPos = getSelectionStart();
    	int currentSize = (int)getTextSize();
		SpannableStringBuilder myText = (SpannableStringBuilder)text;
	  	AbsoluteSizeSpan[] spans = myText.getSpans(0, 0, AbsoluteSizeSpan.class);
	  	if(spans.length > 0)
	  	{
	  		currentSize = spans[0].getSize();
	  	}
	  	AbsoluteSizeSpan span = spans.length > 0 ? spans[0] : null;
	  	int textLength = myText.toString().length();
	  	
	  	ViewGroup.LayoutParams lp = getLayoutParams();
	  	
	  	int maxHeight = (int) (lp.height - 2 * DDMActivity.sAppScale);
	  	int maxWidth = (int) (lp.width - 4 * DDMActivity.sAppScale);
	  	
		int direction = 0;
		boolean finish = false;
		do
		{
			measure(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, MeasureSpec.UNSPECIFIED));
			int currentHeight = getMeasuredHeight();
			if(direction == 0)
			{
				// The direction is fixed by the first measurement: shrink (-1) if the text is
				// taller than lp.height, otherwise grow (+1).
				direction = currentHeight > lp.height ? -1 : 1;
			}
	    	// When growing, the first size that overflows is stepped back by one, or clamped to
	    	// the maximum. For example, starting at 20, if 26 overflows, 25 is applied and the
	    	// loop ends.
	    	if(direction == 1 && (currentHeight > maxHeight || currentSize > maxSizePixels))
	    	{
	    		currentSize = currentSize > maxSizePixels ? maxSizePixels : currentSize - direction;
	    		currentSize = Math.max(currentSize, minSizePixels);
	    		finish = true;
	    	}
	    	else if(direction == -1 && (currentHeight <= maxHeight || currentSize <= minSizePixels))
	    	{
	    		currentSize = Math.max(currentSize, minSizePixels);
	    		finish = true;
	    	}
	    	else
	    	{
	    		currentSize += direction;
	    	}
		  	// Each step replaces the single whole-text size span and calls setText, so the next
		  	// measure sees the new size; lastSetTextTime keeps these steps from being reported to
		  	// native.
		  	if(span != null)
		  	{
		  		myText.removeSpan(span);
		  	}
	  		span = new AbsoluteSizeSpan(currentSize);
			myText.setSpan(span, 0, textLength, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			lastSetTextTime = System.currentTimeMillis();
			setText(myText);
		}while(!finish);
		
	  	// The cursor is restored after the repeated setText calls.
	  	setSelection(currentPos);
    	return true;
    }
    
    /**
     * Returns the size in unscaled units: the AbsoluteSizeSpan at position 0 overrides the view's
     * text size. For example, a 45 px span at sFontScale 1.5 returns 30.
     */
    public int GetFontSize()
    {
    	int currentSize = (int) (getTextSize() / DDMActivity.sFontScale);
    	
    	Editable text = getText();
    	if(text != null && text instanceof SpannableStringBuilder)
    	{
    		SpannableStringBuilder myText = (SpannableStringBuilder)text;
    	  	AbsoluteSizeSpan[] spans = myText.getSpans(0, 0, AbsoluteSizeSpan.class);
    	  	if(spans.length > 0)
    	  	{
    	  		currentSize = spans[0].getSize();
    	    	currentSize = (int) (currentSize / DDMActivity.sFontScale);
    	  	}
    	}
    	
    	return currentSize;
    }
    
	/**
	 * The toolbar is shown only while the keyboard is up and this editor has real or faked focus,
	 * or a swallowed touch is pending.
	 */
	@Override
	public void OnKeyboardVisiblityChnaged(boolean shown, int height)
	{
		if(toolbar == null)
			return;
		boolean show = shown && (isFocused() || simulatedKeyboard || fakedFocus);
    	toolbar.setVisibility(show ? View.VISIBLE : View.GONE);

        if(show)
    	{
    		// The cast requires the toolbar to sit in a RelativeLayout, as SetToolBar arranges for
    		// a toolbar that had no parent.
    		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)toolbar.getLayoutParams();
        	// The bottom margin equals the keyboard height so the toolbar sits on top of the
        	// keyboard; params are reset only when the height changes.
        	if(layoutParams.bottomMargin != height)
        	{
        		layoutParams.setMargins(0, 0, 0, height);
            	toolbar.setLayoutParams(layoutParams);
            	Log.e("setMargins", "" + height);
        	}
        	// sExtraKeyboardHeight holds the toolbar's height while it is shown and is set to 0
        	// otherwise.
        	DDMActivity.sExtraKeyboardHeight = layoutParams.height;
    	}
        else
        {
        	DDMActivity.sExtraKeyboardHeight = 0;
        }
	}
	
	/**
	 * Maps a span to {SpanX type, value}. Underline and strikethrough always give 1. Sizes are
	 * divided by sFontScale, and fonts become a FontHelper index. Any other span class gives {-1,
	 * -1}.
	 */
	int[] GetSpanTypeAndValue(CharacterStyle span)
	{
		int value = -1;
		int type = -1;
		if(span instanceof StyleSpan)
		{
			type = SpanFontStyle;
			value = ((StyleSpan)span).getStyle();
		}
		else if(span instanceof UnderlineSpan)
		{
			type = SpanUnderLine;
			value = 1;
		}
		else if(span instanceof StrikethroughSpan)
		{
			type = SpanStrikeThrough;
			value = 1;
		}
		else if(span instanceof ForegroundColorSpan)
		{
			type = SpanForgroundColor;
			value = ((ForegroundColorSpan)span).getForegroundColor();
		}
		else if(span instanceof BackgroundColorSpan)
		{
			type = SpanBackgroundColor;
			value = ((BackgroundColorSpan)span).getBackgroundColor();
		}
		else if(span instanceof AbsoluteSizeSpan)
		{
			type = SpanFontSize;
			value = (int)(((AbsoluteSizeSpan)span).getSize() / DDMActivity.sFontScale);
		}
		else if(span instanceof TypefaceSpan)
		{
			type = SpanFontName;
			value = FontHelper.GetFontIndex(((TypefaceSpan)span).getFamily());
		}
		return new int[]{type, value};
	}
    
	/**
	 * Builds one slot per SpanX type (-1 meaning not active for the next typed character) and
	 * sends it to native when a toolbar exists. Along the way it removes empty spans at pos,
	 * merges equal neighbours and adjusts span flags, so it changes the text's spans.
	 */
	public void OnCursorChanged(int pos)
	{
		int[] features = new int[SpanTypeCount];

		for(int i = 0; i < features.length; ++i)
		{
			features[i] = -1;
		}
		
		SpannableStringBuilder text = (SpannableStringBuilder) getText();
		CharacterStyle[] spans = text.getSpans(pos, pos, CharacterStyle.class);

		CharacterStyle leftSpan[] = new CharacterStyle[SpanTypeCount];
		CharacterStyle rightSpan[] = new CharacterStyle[SpanTypeCount];
		int leftValue[] = new int[SpanTypeCount];
		int rightValue[] = new int[SpanTypeCount];
		// Reset here and reloaded from the StyleSpan found at the cursor, so the next bold/italic
		// toggle in UpdateStyle starts from the style at the cursor.
		typeFaceStyle = 0;
		
		Log.w("OnCursorChanged begin", pos + "");
		
		//collect the styles around the cursor; empty spans are removed
        for(CharacterStyle span : spans)
        {
        	Log.w("OnCursorChanged", span.toString());
        	
			int start = text.getSpanStart(span);
    		int end = text.getSpanEnd(span);
    		
    		// An empty span is one placed at a cursor and never typed into. This is why
    		// UpdateStyle and SetDefaultStyle keep their own selection changes from reaching this
    		// method.
    		if(start == end)
    		{
    			text.removeSpan(span);
    			continue;
    		}
    		int[] p = GetSpanTypeAndValue(span);
    		if(p[0] >= 0)
    		{
        		//a conflict should never happen
        		if(features[p[0]] != -1)
        		{
        			Log.e("OnCursorChanged", "error conflict:" + p[0]);
        		}
        		// A span strictly around the cursor is active regardless of its flags; spans
        		// starting at pos are kept as right spans, and those ending at pos as left spans.
        		if(start < pos && end > pos)
        		{
        			features[p[0]] = p[1];
        		}
        		else if(start == pos)
        		{
        			if(rightSpan[p[0]] != null)
        			{
        				Log.e("OnCursorChanged", "error conflict right:" + p[0]);
        			}
        			rightSpan[p[0]] = span;
        			rightValue[p[0]] = p[1];
        		}
        		else
        		{
        			if(leftSpan[p[0]] != null)
        			{
        				Log.e("OnCursorChanged", "error conflict left:" + p[0]);
        			}
        			leftSpan[p[0]] = span;
	        		leftValue[p[0]] = p[1];
        		}
    		}
        }
        //merge the left span and the right one
    	for(int i = 0; i < SpanTypeCount; ++i)
        {
        	if(leftSpan[i] != null && rightSpan[i] != null)
        	{
        		int leftMark = text.getSpanFlags(leftSpan[i]);
        		int rightMark = text.getSpanFlags(rightSpan[i]);
        		// Equal neighbours are merged into the left span, from its start to the right
        		// span's end. The merged flags keep the left start's and the right end's
        		// inclusivity. For example, bold 0..3 INCLUSIVE_INCLUSIVE next to bold 3..6
        		// EXCLUSIVE_INCLUSIVE gives one bold 0..6 INCLUSIVE_INCLUSIVE.
        		if(leftValue[i] == rightValue[i])
        		{
            		features[i] = rightValue[i];
            		boolean leftInclusive = (leftMark == Spanned.SPAN_INCLUSIVE_INCLUSIVE || leftMark == Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            		boolean rightInclusive = (rightMark == Spanned.SPAN_INCLUSIVE_INCLUSIVE || rightMark == Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
					int newMark = Spanned.SPAN_EXCLUSIVE_EXCLUSIVE;
					if(leftInclusive && rightInclusive)
					{
			    		newMark = Spanned.SPAN_INCLUSIVE_INCLUSIVE;
					}
					else if(leftInclusive)
					{
		    			newMark = Spanned.SPAN_INCLUSIVE_EXCLUSIVE;
		    		}
					else if(rightInclusive)
					{
		    			newMark = Spanned.SPAN_EXCLUSIVE_INCLUSIVE;
					}
			  		int spanStart = text.getSpanStart(leftSpan[i]);
			  		int spanEnd = text.getSpanEnd(rightSpan[i]);
					text.removeSpan(rightSpan[i]);
		    		text.setSpan(leftSpan[i], spanStart, spanEnd, newMark);
        		}
        		else
        		{//handle left and right span with different values but same style type
	        		// With different values, a left span whose end is inclusive wins. If the right
	        		// span also starts inclusive, its start is made exclusive so that only the
	        		// left one grows; otherwise a start-inclusive right span supplies the value.
	        		boolean leftInclusive = (leftMark == Spanned.SPAN_EXCLUSIVE_INCLUSIVE || leftMark == Spanned.SPAN_INCLUSIVE_INCLUSIVE);
	        		boolean rightInclusive = (rightMark == Spanned.SPAN_INCLUSIVE_EXCLUSIVE || rightMark == Spanned.SPAN_INCLUSIVE_INCLUSIVE);
	        		if(leftInclusive)
	        		{
	        			features[i] = leftValue[i];
			    		if(rightInclusive)
			    		{
				  	  		int spanStart = text.getSpanStart(rightSpan[i]);
				  	  		int spanEnd = text.getSpanEnd(rightSpan[i]);
				  	  		if(rightMark == Spanned.SPAN_INCLUSIVE_INCLUSIVE)
					  	  	{
				  	  			text.setSpan(rightSpan[i], spanStart, spanEnd, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
					  	  	}
				  	  		else
				  	  		{
				  	  			text.setSpan(rightSpan[i], spanStart, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				  	  		}
		    			}
		    		}
	        		else if(rightInclusive)
	        		{
	            		features[i] = rightValue[i];
	        		}
        		}
        	}
        	else if(leftSpan[i] != null)
        	{
        		// A lone left span counts only if typing at the cursor would extend it, which
        		// means its end is inclusive.
        		int mark = text.getSpanFlags(leftSpan[i]);
        		if(mark == Spanned.SPAN_EXCLUSIVE_INCLUSIVE || mark == Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        		{
        			features[i] = leftValue[i];
        		}
        	}
        	else if(rightSpan[i] != null)
        	{
        		// A lone right span counts only if its start is inclusive.
        		int mark = text.getSpanFlags(rightSpan[i]);
        		if(mark == Spanned.SPAN_INCLUSIVE_EXCLUSIVE || mark == Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        		{
        			features[i] = rightValue[i];
        		}
        	}
        }
    	if(features[RichEdit.SpanFontStyle] != -1)
    	{
    		typeFaceStyle = features[RichEdit.SpanFontStyle];
    	}
        // Features are sent only when a toolbar is attached and the native handle is still set.
        if(toolbar != null)
        {
			synchronized (DDMActivity.threadLock)
			{
		    	if(mNativeData != 0)
		    	{
		    		nativeUpdateFeatures(mNativeData, features);
		    	}
			}	
        }
	}
	
	static native void nativeUpdateFeatures(long handle, int[] features);
	native void nativeOnTextChanged(long handle);	
	native void nativeOnFocusChanged(long handle, boolean focused);
	native void nativeOnEndEdit(long handle);
	
	/**
	 * Matches by equality only: center gives CENTER, right gives END, and everything else,
	 * including left, justified and combined masks, gives START.
	 */
	public int MapAlignment(int align)
	{
		if(align == TextViewFeatureTextAlignmentCenter)
    	{
    		return Gravity.CENTER;
    	}
    	else if(align == TextViewFeatureTextAlignmentRight)
    	{
    		return Gravity.END;
    	}
        return Gravity.START;
	}
}
