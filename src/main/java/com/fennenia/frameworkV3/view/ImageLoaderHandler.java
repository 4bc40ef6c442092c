/*
 * Runs on the load thread's looper. For each message it takes the TaskParameter from obj and
 * decodes that view's stream there, off the caller's thread.
 */
package com.fennenia.frameworkV3.view;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class ImageLoaderHandler extends Handler
{
    public ImageLoaderHandler(Looper looper)
    {
        super(looper);
    }
    @Override
    public void handleMessage(Message msg)
    {
        TaskParameter param = (TaskParameter)msg.obj;
        ImageViewHelper.DecodeImageInThread(param.view, param.is, param.scale);
    }
}
