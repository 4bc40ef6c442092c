/*
 * Callback that receives the width and height of each newly chosen camera preview size.
 */
package com.fennenia.frameworkV3.camera;

interface PreviewSizeChangedListener {
    void onNewPreviewSize(int previewW, int previewH);
}
