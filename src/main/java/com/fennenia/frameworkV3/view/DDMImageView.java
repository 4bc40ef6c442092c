/*
 * Image view for native code: an AbsoluteLayout holding one ImageView that fills it. OnImageLoaded
 * may be called from any thread and hands the bitmap to the UI thread, where it is shown or
 * dropped depending on deleted.
 */
package com.fennenia.frameworkV3.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import com.fennenia.frameworkV3.DDMActivity;

class DDMImageView extends AbsoluteLayout
{
	public String imageName;

	public ImageView imageView;
	
	float imageScale = 1.0f;

	boolean deleted = false;
	
	int callback;
	
	public DDMImageView(Context context)
	{
		super(context);
		
		setClipChildren(false);
		
		setTag(new ViewTag());
		
		imageView = new ImageView(context);
		// FIT_XY stretches the bitmap to the view without keeping its aspect ratio.
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		
		addView(imageView, new AbsoluteLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 0, 0));
	}
	
	public void OnImageLoaded(final Bitmap img)
	{
		DDMActivity.sInstance.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				synchronized (DDMActivity.threadLock)
				{
					// Checked under DDMActivity.threadLock on the UI thread; a deleted view only
					// releases its callback and never shows the bitmap.
					if ( deleted )
					{
						DDMActivity.sInstance.ReleaseCallback(callback);
						return;
					}
					
					imageView.setImageBitmap(img);

					// For each load, exactly one of DoOneTimeCallback or ReleaseCallback is called
					// with the same callback id.
					DDMActivity.sInstance.DoOneTimeCallback(callback);
				}
			}
		});

	}
}
