/*
 * Callback for a file-browse request: failure, cancellation, or the chosen file's Uri.
 */
package com.fennenia.frameworkV3;

import android.net.Uri;

public interface BrowseListener {
    void OnFailed();

    void OnCanceled();

    void OnFinishedBrowse(Uri fileURI);

}
