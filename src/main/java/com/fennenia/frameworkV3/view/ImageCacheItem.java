/*
 * Cache entry pairing one shared decoded bitmap with the number of loads still holding it.
 */
package com.fennenia.frameworkV3.view;

import android.graphics.Bitmap;

class ImageCacheItem
{
    public Bitmap bmp;
    public int count;
}
