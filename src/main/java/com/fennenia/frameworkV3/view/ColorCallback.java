package com.fennenia.frameworkV3.view;

import android.graphics.Color;

import com.airbnb.lottie.value.LottieFrameInfo;
import com.airbnb.lottie.value.LottieValueCallback;

class ColorCallback extends LottieValueCallback<Integer>
{
	/**
	 * Last interpolated color for getLast; getLast returns 0 before the first frame.
	 */
	private Integer[] m_cache = new Integer[1];
	
	/**
	 * Once set, it overrides the animated value in getValue and getLast; nothing here clears it.
	 */
	Integer solidValue = null;
	
	public void setSolidValue(int v)
	{
		solidValue = v;
	}
	
	public int getLast()
	{
		if ( null != solidValue )
			return	solidValue;
		
		Integer c = m_cache[0];
		if ( c == null )
			return 0;
		return c;
	}
	
	
	public ColorCallback()
	{
	}
	
	@Override
	public Integer getValue(LottieFrameInfo<Integer> frameInfo)
	{
		if ( null != solidValue )
			return	solidValue;
		
		Integer start = frameInfo.getStartValue();
		Integer end = frameInfo.getEndValue();
		
		float progress = frameInfo.getLinearKeyframeProgress();

		int result = Color.argb(255, 255, 0, 00);
		
		// Missing keyframe values return null and leave the cache unchanged.
		if ( start == null || end == null)
			return	null;
		
		result = start;
		int startA = Color.alpha(result);
		int startR = Color.red(result);
		int startG = Color.green(result);
		int startB = Color.blue(result);
		
		int end_color = end;
		int endA = Color.alpha(end_color);
		int endR = Color.red(end_color);
		int endG = Color.green(end_color);
		int endB = Color.blue(end_color);
		
		// Per-channel linear mix, truncated, e.g. alpha 0 to 255 at progress 0.5 gives 127.
		int a = (int) ((float)startA + ((float)(endA - startA)) * progress);
		int r = (int) ((float)startR + ((float)(endR - startR)) * progress);
		int g = (int) ((float)startG + ((float)(endG - startG)) * progress);
		int b = (int) ((float)startB + ((float)(endB - startB)) * progress);
		
		result = Color.argb(a, r, g, b);
		
		m_cache[0] = result;
		
		return result;
	}

}
