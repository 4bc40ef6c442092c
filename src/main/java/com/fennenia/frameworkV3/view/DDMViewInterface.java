package com.fennenia.frameworkV3.view;

/**
 * A view that frees its own resources when the engine destroys it through ViewHelper.Destroy.
 */
public interface DDMViewInterface {
	void OnDestroy();
}
