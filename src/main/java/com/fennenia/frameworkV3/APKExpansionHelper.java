/*
 * Finds the full path of the app's main expansion file in the OBB directory and caches it in a
 * static field for later calls. When the activity reports isAmazon, an empty string is returned
 * instead.
 */
package com.fennenia.frameworkV3;

import java.io.File;

public class APKExpansionHelper {
    private static String obbFile = "";

    public static String getExpansionPathName() {

        if (DDMActivity.sInstance.isAmazon()) {
            return "";
        }

        // return the full path and filename to the expansion file
        if (APKExpansionHelper.obbFile.length() == 0) {
            // An empty cached value means no file has been found yet, so the directory is scanned
            // again on every call until a match appears. Any exception leaves the result empty.
            try {
                String appName = DDMActivity.sInstance.getPackageName();
                File dir = DDMActivity.sInstance.getObbDir();
                if (dir.exists()) {
                    for (String fileName : dir.list()) {
                        // A file matches when its name starts with main and contains the package
                        // name. If several files match, the last one listed wins.
                        if (fileName.startsWith("main") && fileName.contains(appName)) {
                            APKExpansionHelper.obbFile = dir.getAbsolutePath() + File.separator + fileName;
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
        return APKExpansionHelper.obbFile;
    }
}
