package com.fennenia.frameworkV3.view;

import android.graphics.PointF;

import com.airbnb.lottie.value.LottieFrameInfo;
import com.airbnb.lottie.value.LottieValueCallback;

/**
 * Interpolates linearly between keyframe values and remembers the last result so it can be read
 * afterwards.
 */
class PointFCallback extends LottieValueCallback<PointF> {
    private Object[] m_cache = new Object[1];
    /**
     * Returns null until getValue has run at least once.
     */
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
        PointF st = frameInfo.getStartValue();
        PointF ed = frameInfo.getEndValue();
        float rate = frameInfo.getLinearKeyframeProgress();
        // For example, start (0,0), end (10,20) and progress 0.5 give (5,10).
        float x = st.x + (ed.x - st.x) * rate;
        float y = st.y + (ed.y - st.y) * rate;
        PointF value = new PointF(x, y);
        m_cache[0] = value;
        return value;
    }
}
