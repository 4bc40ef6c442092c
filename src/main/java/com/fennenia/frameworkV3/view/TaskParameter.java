package com.fennenia.frameworkV3.view;

import java.io.InputStream;

/**
 * Groups the view, scale and input stream passed together as one task argument.
 */
class TaskParameter {
    public DDMImageView view;
    public float scale;
    public InputStream is;

    public TaskParameter(DDMImageView slf, float f, InputStream istream) {
        this.view = slf;
        this.scale = f;
        this.is = istream;
    }
}
