/*
 * An absolute layout that sizes itself from its own layout params and lets callers queue scroll
 * actions to run once layout has happened.
 */
package com.fennenia.frameworkV3.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

import java.util.ArrayList;

class ScrollViewContainer extends AbsoluteLayout {
    /**
     * Runnables added here run after the next layout pass, when child sizes and positions are set.
     * The list is then emptied, so each runs once.
     */
    public ArrayList<Runnable> scrollOperations = new ArrayList<>();
    public ScrollViewContainer(Context context) {
        super(context);

        addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (scrollOperations.isEmpty()) {
                    return;
                }
                for (Runnable runnable : scrollOperations) {
                    runnable.run();
                }
                scrollOperations.clear();
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        ViewGroup.LayoutParams lp = getLayoutParams();
        // The measured size comes from lp.width and lp.height resolved against the parent's specs,
        // not from the children, so larger content does not enlarge the container.
        setMeasuredDimension(    resolveSizeAndState( lp.width,  widthMeasureSpec, 0), resolveSizeAndState( lp.height,  heightMeasureSpec, 0));
    }
}
