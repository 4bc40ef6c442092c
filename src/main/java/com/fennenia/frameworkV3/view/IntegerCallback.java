package com.fennenia.frameworkV3.view;

import com.airbnb.lottie.value.LottieFrameInfo;
import com.airbnb.lottie.value.LottieValueCallback;

/**
 * Keeps the last integer value drawn (a layer's opacity, 0-100); getLast returns 0 until the
 * first frame.
 */
class IntegerCallback extends LottieValueCallback<Integer> {
	private Integer[] m_cache = new Integer[1];

	public int getLast(){
		Integer vl = m_cache[0];
		return ( vl != null ) ? vl : 0;
	}

	@Override
	public Integer getValue(LottieFrameInfo<Integer> frameInfo) {
		Integer start = frameInfo.getStartValue();
		Integer end = frameInfo.getEndValue();
		if ( start == null || end == null )
			return null;
		// The keyframe's own easing is kept, e.g. 100 to 0 at eased progress 0.5 gives 50.
		int value = (int) ( start + (end - start) * frameInfo.getInterpolatedKeyframeProgress() );
		m_cache[0] = value;
		return value;
	}
}
