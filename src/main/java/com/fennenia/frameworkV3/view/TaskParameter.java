/*
 * Bundles an image view, a scale factor and an input stream so they travel together as one task
 * argument.
 */
package com.fennenia.frameworkV3.view;

import java.io.InputStream;

class TaskParameter {
    public DDMImageView view;
    public float scale;
    public InputStream is;

    public TaskParameter(DDMImageView view, float scale, InputStream is) {
        this.view = view;
        this.scale = scale;
        this.is = is;
    }
}
