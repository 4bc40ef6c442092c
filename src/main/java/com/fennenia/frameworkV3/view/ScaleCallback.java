/*
 * Supplies Lottie with a scale value for each frame by interpolating linearly between the
 * keyframe's start and end scales. It keeps the latest result so callers can read it back through
 * getLast.
 */
package com.fennenia.frameworkV3.view;

import com.airbnb.lottie.value.LottieFrameInfo;
import com.airbnb.lottie.value.LottieValueCallback;
import com.airbnb.lottie.value.ScaleXY;

class ScaleCallback extends LottieValueCallback<ScaleXY> {
    /**
     * One-slot holder for the last value from getValue; getLast returns null until Lottie has
     * asked for a value.
     */
    private Object[] m_cache = new Object[1];

    public ScaleCallback(){
    }

    public ScaleXY getLast(){
        Object obj = m_cache[0];
        if( obj != null ){
            return (ScaleXY)obj;
        }
        return null;
    }

    @Override
    public ScaleXY getValue(LottieFrameInfo<ScaleXY> frameInfo) {
        ScaleXY start = frameInfo.getStartValue();
        ScaleXY end = frameInfo.getEndValue();

        float progress = frameInfo.getLinearKeyframeProgress();
        // Example: start 1.0, end 2.0 and progress 0.25 give 1.0 + 1.0 × 0.25 = 1.25.
        float scaleX = start.getScaleX() + (end.getScaleX() - start.getScaleX()) * progress;
        float scaleY = start.getScaleY() + (end.getScaleY() - start.getScaleY()) * progress;

        ScaleXY ret = new ScaleXY(scaleX, scaleY);
        m_cache[0] = ret;

        return ret;
    }
}
