package com.fennenia.frameworkV3.camera;

/**
 * Told when a video recording has stopped and its file is complete.
 */
public interface DDMCameraVideoFinishListener {
	void OnVideoFinished();
}
