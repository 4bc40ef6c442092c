/*
 * Gives itself a looper and publishes a handler bound to it in ImageViewHelper.thisHandler.
 */
package com.fennenia.frameworkV3.view;

import android.os.Looper;

class ImageLoadThread extends Thread
{
    public void run()
    {
        Looper.prepare();
        ImageViewHelper.thisHandler = new ImageLoaderHandler(Looper.myLooper());
        Looper.loop();
    }
}
