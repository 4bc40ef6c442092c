/*
 * Callback for keyboard visibility changes, with a height value.
 */
package com.fennenia.frameworkV3;

public interface KeyboardVisibilityChangeListener {
	void OnKeyboardVisiblityChnaged(boolean visible, int height);
}
