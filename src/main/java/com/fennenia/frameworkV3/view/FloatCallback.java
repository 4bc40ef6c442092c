/*
 * A Lottie value callback that interpolates linearly between keyframe values and caches the latest
 * result for getLast.
 */
package com.fennenia.frameworkV3.view;

import com.airbnb.lottie.value.LottieFrameInfo;
import com.airbnb.lottie.value.LottieValueCallback;

class FloatCallback extends LottieValueCallback<Float> {
	private Float[] m_cache;
	public FloatCallback(){
		m_cache = new Float[1];
	}

	public float getLast(){
		Float vl = m_cache[0];
		// Returns 0 until the first frame has been computed.
		if ( vl != null ) {
			return vl;
		} else {
			return 0.0f;
		}
	}

	@Override
	public Float getValue(LottieFrameInfo<Float> frameInfo) {
		Float start = frameInfo.getStartValue();
		Float end = frameInfo.getEndValue();
		float progress = frameInfo.getLinearKeyframeProgress();
		// For example, start 0, end 10 and progress 0.25 give 2.5.
		float value = start + (end - start) * progress;
		m_cache[0] = value;
		return value;
	}
}
