/*
 * Lottie value callback for colour properties: it either returns a fixed colour set by
 * setSolidValue or blends the keyframe start and end colours channel by channel, remembering the
 * last blend for getLast.
 */
package com.fennenia.frameworkV3.view;

import android.graphics.Color;

import com.airbnb.lottie.value.LottieFrameInfo;
import com.airbnb.lottie.value.LottieValueCallback;

class ColorCallback extends LottieValueCallback<Integer>
{
	/**
	 * Holds the most recent blended colour; it stays null until getValue blends once.
	 */
	private Integer[] m_cache = new Integer[1];
	
	Integer solidValue = null;
	
	public void setSolidValue(int v)
	{
		solidValue = v;
	}
	
	public int getLast()
	{
		// The solid colour wins over any cached blend; 0 is returned when neither exists.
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
		
		// Without both keyframe values there is nothing to blend, and the cache is left unchanged.
		if ( start == null || end == null)
			return	null;
		
		int startA = Color.alpha(start);
		int startR = Color.red(start);
		int startG = Color.green(start);
		int startB = Color.blue(start);
		
		int endA = Color.alpha(end);
		int endR = Color.red(end);
		int endG = Color.green(end);
		int endB = Color.blue(end);
		
		// Each channel is blended linearly and truncated: red 0 to 200 at progress 0.25 gives 50.
		int a = (int) (startA + (endA - startA) * progress);
		int r = (int) (startR + (endR - startR) * progress);
		int g = (int) (startG + (endG - startG) * progress);
		int b = (int) (startB + (endB - startB) * progress);
		
		int result = Color.argb(a, r, g, b);
		
		m_cache[0] = result;
		
		return result;
	}

}
