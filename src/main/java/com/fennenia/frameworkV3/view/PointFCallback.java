/*
 * Lottie value callback that places a PointF linearly between the keyframe's start and end values
 * and keeps the latest result for getLast, which returns null before the first frame. For example,
 * start (0,0), end (10,20) and progress 0.5 give (5,10).
 */
package com.fennenia.frameworkV3.view;

import android.graphics.PointF;

import com.airbnb.lottie.value.LottieFrameInfo;
import com.airbnb.lottie.value.LottieValueCallback;

class PointFCallback extends LottieValueCallback<PointF> {
    private Object[] m_cache = new Object[1];
    public PointF getLast() {
        Object value = m_cache[0];
        if (value != null) return (PointF) value;
        return null;
    }
    public PointFCallback()
    {
    }

    @Override
    public PointF getValue(
            LottieFrameInfo<PointF> frameInfo) {
        PointF start = frameInfo.getStartValue();
        PointF end = frameInfo.getEndValue();
        // The linear progress is used, so the keyframe's easing is not applied.
        float progress = frameInfo.getLinearKeyframeProgress();
        float x = start.x + (end.x - start.x) * progress;
        float y = start.y + (end.y - start.y) * progress;
        PointF value = new PointF(x, y);
        m_cache[0] = value;
        return value;
    }
}
