/*
 * An input filter that drops an inserted chunk when EmojiHelper calls it emoji; deletions and
 * other text pass unchanged.
 */
package com.fennenia.frameworkV3.view;

import android.text.InputFilter;
import android.text.Spanned;

import com.fennenia.frameworkV3.utils.EmojiHelper;

class EmojiFilter implements InputFilter {
	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
	{
		if( source.length() > 0 && EmojiHelper.IsEmoji(source.toString()) ) {
			return "";
		}
		return null;
	}
}
