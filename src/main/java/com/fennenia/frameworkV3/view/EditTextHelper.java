/*
 * A static bridge that creates EditTextWithClose views and configures them. Each setter takes the
 * view as Object, casts it to EditTextWithClose and mostly acts on its inner editText. Integer
 * codes from the caller are mapped onto Android input types, gravity flags and IME actions. Font
 * sizes are multiplied by DDMActivity.sFontScale. The three native methods carry focus,
 * text-change and before-clear events back to the native side, keyed by the view's native id.
 */
package com.fennenia.frameworkV3.view;

import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.fennenia.frameworkV3.DDMActivity;

public class EditTextHelper {
	
	static public View CreateEditText(long nativeId)
	{
		// The activity singleton serves as the context, so it must exist before any field is
		// created.
		return new EditTextWithClose(DDMActivity.sInstance, nativeId);
	}
		
	static public String GetText(Object view){
		EditTextWithClose v = (EditTextWithClose)view;
		return v.editText.getText().toString();
	}	
	
	static public String GetPlaceHolder(Object view){
		EditTextWithClose v = (EditTextWithClose)view;
		return v.editText.getHint().toString();
	}
	
	static public void SetAutoCorrection(Object view, boolean auto){
		EditTextWithClose v = (EditTextWithClose)view;
		// Only the no-suggestions bit is toggled; the class and every other flag keep their
		// values.
		int type = v.editText.getInputType();
		if (!auto) {
			type |= InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
		} else {
			type &= ~InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
		}
		v.editText.setInputType(type);
	}
	
	/**
	 * Acts only on text-class or class-less input types; number or phone fields are left as they
	 * are.
	 */
	static public void SetAutocapitalizationType(EditText editText, int type){
		int flags = editText.getInputType();
		int inputClass = InputType.TYPE_MASK_CLASS & flags;
		// only plain text fields get capitalization flags
		if((inputClass == InputType.TYPE_CLASS_TEXT) ||
			   inputClass == InputType.TYPE_NULL)
		{
			// A class-less type is promoted to plain text before the capitalization flags are
			// applied.
			flags = InputType.TYPE_CLASS_TEXT | flags;
			// All three capitalization flags are cleared first, so at most one remains after the
			// switch.
			flags = ~(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
					| InputType.TYPE_TEXT_FLAG_CAP_WORDS
					| InputType.TYPE_TEXT_FLAG_CAP_SENTENCES) & flags;
			// Type 0, or any code outside 1 to 3, leaves no capitalization. For example, 2 on a
			// plain text field yields TEXT plus CAP_SENTENCES.
			switch(type)
			{
				case 1: // words
					flags = InputType.TYPE_TEXT_FLAG_CAP_WORDS|flags; break;
				case 2: // sentences
					flags = InputType.TYPE_TEXT_FLAG_CAP_SENTENCES|flags; break;
				case 3: // all characters
					flags = InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS|flags; break;
			}

			editText.setInputType(flags);			
		}
	}
	
	static public void SetAutocapitalizationType(Object view, int autoCapType){
		EditTextWithClose v = (EditTextWithClose)view;
		SetAutocapitalizationType(v.editText, autoCapType);
	}
	
	/**
	 * The whole input type is replaced, so flags set earlier, such as no-suggestions, password or
	 * capitalization, are dropped.
	 */
	static public void SetNumericOnly(Object view, boolean numericOnly){
		EditTextWithClose v = (EditTextWithClose)view;
		if (numericOnly) {
			v.editText.setInputType(InputType.TYPE_CLASS_NUMBER);
		} else {
			v.editText.setInputType(InputType.TYPE_CLASS_TEXT);
		}
	}
	
	static public void SetSecureTextEntry(Object view, boolean secure){
		EditTextWithClose v = (EditTextWithClose)view;
		// The selection is saved before the input type changes and restored after it, so the
		// cursor keeps its place when masking toggles.
		int start = v.editText.getSelectionStart();
		int end = v.editText.getSelectionEnd();
		if (secure){
			v.editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		} else {
			v.editText.setInputType(InputType.TYPE_CLASS_TEXT);
		}
		v.editText.setSelection(start, end);
	}

	static public void SetInputType(Object view, int input){
		EditTextWithClose v = (EditTextWithClose)view;
		// Codes 1 to 4 replace the type outright; any other code writes the current type back
		// unchanged.
		int type = v.editText.getInputType();
		switch (input) {
		case 1:
			type = InputType.TYPE_CLASS_NUMBER;
			break;
		case 2:
			type = InputType.TYPE_CLASS_PHONE;
			break;
		case 3:
			type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
			break;
		case 4:
			type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME;
			break;
		default:
			break;
		}
		v.editText.setInputType(type);
	}
		
	static public void SetBackgroundColor(Object view, int color){		
		EditTextWithClose v = (EditTextWithClose) view;
		// Colours the container, not the inner field.
		v.setBackgroundColor(color);

	}

	static public void SetDoneCallback(Object view, final int callbackId){
		EditTextWithClose v = (EditTextWithClose) view;
		// A Done action is added only while the IME options are still at a default value, so a
		// return key chosen by SetReturnKeyType is kept.
		if (v.editText.getImeOptions() == EditorInfo.IME_NULL || v.editText.getImeOptions() == EditorInfo.IME_FLAG_NO_FULLSCREEN) {
			v.editText.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN|EditorInfo.IME_ACTION_DONE);
		}
		v.editText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {				
				// The keyboard is hidden on every editor action. The callback fires only for a
				// focused, visible field, and returning false lets the default action handling
				// still run.
				InputMethodManager imm = (InputMethodManager) DDMActivity.sInstance.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				if (view.isFocused() && view.getVisibility() == View.VISIBLE){
					DDMActivity.sInstance.DoCallback(callbackId);
				}
		        
		        return false;
			}
		});							  
	}
	
	static public void SetFont(Object view, String font, int size){
		EditTextWithClose v = (EditTextWithClose)view;
		// The compound multiply truncates to int. For example, 15 at scale 1.5 gives 22.
		size *= DDMActivity.sFontScale;
		v.editText.SetFontSize(size);
		FontHelper.SetTextViewFont(v.editText, font);
	}
	
	static public void SetMinimumFontSize(Object view, int size)
	{
		EditTextWithClose v = (EditTextWithClose)view;
		size *= DDMActivity.sFontScale;
		v.editText.SetMinimumFontSize(size);
	}
	
	static public void SetHint(Object view, String hint){
		EditTextWithClose v = (EditTextWithClose)view;
		v.editText.setHint(hint);
		// Every hint gets a fixed light grey colour, replacing any previous hint colour.
		v.editText.setHintTextColor(Color.rgb(228, 228, 228));
	}
	
	static public void SetText(Object view, String text){
		EditTextWithClose v = (EditTextWithClose)view;

		v.editText.SetText(text);
	}

	/**
	 * 0 maps to start and 2 to end; 1 and every other code map to centre.
	 */
	static public int MapTextHorizontalAlignment(int alignment){
		switch (alignment) {
			case 0:
				return Gravity.START;
			case 2:
				return Gravity.END;
			default:
				return Gravity.CENTER_HORIZONTAL;
		}
	}

	/**
	 * Codes 1 to 3 pick top, bottom or fill; 0 and every other code map to vertical centre.
	 */
	static public int MapTextVerticalAlignment(int alignment){
		switch (alignment) {
			case 1:
				return Gravity.TOP;
			case 2:
				return Gravity.BOTTOM;
			case 3:
				return Gravity.FILL_VERTICAL;
			default:
				return Gravity.CENTER_VERTICAL;
		}
	}

	static public void SetAlignment(Object view, int horizontalAlignment, int verticalAlignment){
		EditTextWithClose v = (EditTextWithClose)view;
		// The vertical and horizontal gravity flags are ORed into one value.
		v.editText.setGravity(MapTextVerticalAlignment(verticalAlignment) | MapTextHorizontalAlignment(horizontalAlignment));
	}
	
	static public void SetBorderStyle(Object view, int bdType){
		EditTextWithClose v = (EditTextWithClose)view;
	}

	static native void nativeOnFocusChanged(long nativeId, boolean focused);
	static native void nativeOnTextChanged(long nativeId);
	static native void nativeBeforeTextCleared(long nativeId);
	
	static public void SetTextColor(Object view, int color){
		EditTextWithClose v = (EditTextWithClose)view;
		v.editText.setTextColor(color);
	}
	
	static public void ShowKeyboard(Object view){
		EditTextWithClose v = (EditTextWithClose)view;
		v.editText.requestFocus();
		InputMethodManager imm = (InputMethodManager) DDMActivity.sInstance.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Focus is requested first, and SHOW_FORCED opens the keyboard even when the system would
		// not show it by itself.
		imm.showSoftInput(v.editText, InputMethodManager.SHOW_FORCED);
	}
	
	static public void SetTextLimit(Object view, int length){
		EditTextWithClose v = (EditTextWithClose)view;
		v.editText.SetTextLimit(length);
	}

	static public void SetAllowEmoji(Object view, boolean allow){
		EditTextWithClose v = (EditTextWithClose)view;
		v.editText.SetAllowEmoji(allow);
	}
	
	static public void SetEditable(Object view, boolean editable){
		EditTextWithClose v = (EditTextWithClose)view;
		// Enabling re-evaluates the clear button from the cached text, focus and mode; disabling
		// always hides it.
		v.editText.setEnabled(editable);
		if (editable)
			v.updateClearButton();
		else
			v.hideClearButton();
	}

	/**
	 * Code 0 and unknown codes give IME_ACTION_NONE.
	 */
	static int MapReturnKeyType(int keyType) {
		switch (keyType) {
			case 1:
				return EditorInfo.IME_ACTION_GO;
			case 2:
				return EditorInfo.IME_ACTION_SEARCH;
			case 3:
				return EditorInfo.IME_ACTION_DONE;
			case 4:
				return EditorInfo.IME_ACTION_NEXT;
			default:
				return EditorInfo.IME_ACTION_NONE;
		}
	}

	static public void SetReturnKeyType(Object view, int keyType) {
		EditTextWithClose v = (EditTextWithClose)view;
		// Replaces all earlier IME options, always keeping no-fullscreen.
		v.editText.setImeOptions(MapReturnKeyType(keyType) | EditorInfo.IME_FLAG_NO_FULLSCREEN);
	}

	static public void DisableInputOnTouch(Object view, boolean disable) {
		EditTextWithClose v = (EditTextWithClose)view;
		v.editText.DisableInputOnTouch(disable);
	}
	
	static public void SetClearButtonMode(Object view, int mode) {
		EditTextWithClose v = (EditTextWithClose)view;
		v.SetClearButtonMode(mode);
	}
}
