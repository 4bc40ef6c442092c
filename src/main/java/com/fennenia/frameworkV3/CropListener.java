/*
 * Callback for a crop operation: cancellation, or a finish either by the user or by code.
 */
package com.fennenia.frameworkV3;

interface CropListener {
    void OnCanceled();

    void OnCropedNormally();

    void OnCropedProgramly();
}
