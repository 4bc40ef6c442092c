/*
 * Operations DDMScrollView needs from its inner scroller: managing children of the shared content
 * container, resizing and handing it over, and deferred programmatic scrolling.
 */
package com.fennenia.frameworkV3.view;

import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;

interface DDMScrollViewInterface
{
    void addSub(View child, int index, ViewGroup.LayoutParams params);
    void removeSub(View child);
    void setContentSize(int width, int height);
    boolean hasSub();
    ScrollViewContainer getContent();
    void scrollToRect(final int x, final int y, final boolean animated);
    Point GetCachedPoint();
}
