/*
 * An ImageView showing the waiting_indicator drawable that spins in place between StartAnimation
 * and StopAnimation; the running animation is kept in a field so it can be cancelled.
 */
package com.fennenia.frameworkV3.view;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.fennenia.frameworkV3.DDMActivity;
import com.fennenia.frameworkV3.R;

public class DDMWaitingIndicator extends ImageView {

    /**
     * Builds the indicator on DDMActivity.sInstance, so that activity must already exist.
     */
    public static DDMWaitingIndicator CreateInstance()
    {
        return new DDMWaitingIndicator(DDMActivity.sInstance);
    }

	RotateAnimation rotation;
		
	public DDMWaitingIndicator(Context context) {
		super(context);
		
        setImageResource(R.drawable.waiting_indicator);
		this.setTag(new ViewTag());		
	}

	public void StartAnimation()
	{
		// Pivots at half the view's own width and height, turning a full circle every 1200 ms at
		// constant speed and repeating without end.
		rotation = new RotateAnimation(0.0f, 360.0f,
				Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		rotation.setDuration(1200);
		rotation.setInterpolator(new LinearInterpolator());
		rotation.setRepeatMode(Animation.RESTART);
		rotation.setRepeatCount(Animation.INFINITE);
		this.startAnimation(rotation);
	}
	
	public void StopAnimation()
	{
		// Does nothing when no animation is held, so repeated calls have no effect.
		if (rotation != null)
		{
			this.clearAnimation();
			
			rotation.cancel();
			rotation.reset();
			rotation=null;
		}
	}
}
