/*
 * Vertical inner scroller for DDMScrollView holding one ScrollViewContainer that carries the
 * actual children. Touches and offset changes are forwarded to the owning DDMScrollView, which
 * turns them into native scroll events. scrollToRect scrolls to a target in app units, either at
 * once when laid out or by queuing on the container until then; while a target is pending, touches
 * are ignored and GetCachedPoint can report it.
 */
package com.fennenia.frameworkV3.view;

import android.content.Context;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.fennenia.frameworkV3.DDMActivity;

class DDMVerticalScrollView extends ScrollView implements DDMScrollViewInterface
{
    ScrollViewContainer container;
    DDMScrollView scrollView;

    public DDMVerticalScrollView(Context context, DDMScrollView scroll, ScrollViewContainer scrollViewContainer)
    {
        super(context);
        // A null container means a fresh one; a passed container comes from a scroller being
        // replaced and has already been detached from it.
        if(scrollViewContainer == null)
            scrollViewContainer = new ScrollViewContainer(context);
		container = scrollViewContainer;
        scrollView = scroll;
        addView(container);
        setScrollBarSize(0);
        setVerticalScrollBarEnabled(false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent)
    {
        // Touches are dropped while a scrollToRect target is pending, so a drag cannot compete
        // with the queued scroll.
        if(cachedScroll)
            return false;
        boolean result = super.onTouchEvent(motionEvent);
        // The owner sees each event after this scroller has handled it, including the up event
        // that ends the drag.
        scrollView.onChildTouchEvent(motionEvent);
        return result;
    }

    public void addSub(View child, int index, ViewGroup.LayoutParams params) {
        container.addView(child, index, params);
    }

    public void removeSub(View child) {
		container.removeView(child);
    }

    public void setContentSize(int width, int height) {
        ViewGroup.LayoutParams params = container.getLayoutParams();
        // Width and height are already in pixels; an unchanged size skips the relayout.
        if(params.width != width || params.height != height)
        {
            params.width = width;
            params.height = height;
            container.setLayoutParams(params);
            container.requestLayout();
        }
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params)
    {
        super.setLayoutParams(params);
    }

    public boolean hasSub()
    {
        return container.getChildCount() > 0;
    }

    public ScrollViewContainer getContent()
    {
        return container;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt)
    {
        super.onScrollChanged(l, t, oldl, oldt);
        scrollView.onScrollerScrolling();
    }

    boolean cachedScroll = false;
    int cachedX;
    int cachedY;
    boolean cachedAnimated;
    boolean scrolled = false;
    public void scrollToRect(final int x, final int y, final boolean animated){

        // The target stays cached until the runnable runs, so GetCachedPoint can report it
        // meanwhile.
        cachedScroll = true;
        cachedAnimated = animated;
        cachedX = x;
        cachedY = y;

        // Runs immediately if laid out, otherwise deferred until the container is laid out
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                int oldY = getScrollY();
                // Nothing to do when already at the top and asked for the top or above it.
                if(oldY == 0 && y <= 0) {
                    cachedScroll = false;
                    return;
                }
                if(getChildCount() == 0) {
                    cachedScroll = false;
                    return;
                }
                final int availableHeight = getHeight() - getPaddingBottom() - getPaddingTop();
                final int childHeight = getChildAt(0).getHeight();
                // Example: view 600 high and content 1000 high give maxScroll 400, so a scaled
                // target of 500 clamps to 400; the clamped value only decides whether the move is
                // under 2 px, while the scroll calls below use the unclamped scaled x and y.
                int maxScroll = Math.max(0, childHeight - availableHeight);
                int targetY = (int)(y * DDMActivity.sAppScale);
                if(targetY < 0) {
                    targetY = 0;
                }
                if(targetY > maxScroll)
                    targetY = maxScroll;
                if(Math.abs(oldY - targetY) < 2) {
                    cachedScroll = false;
                    return;
                }
                if(animated)
                {
                    // Clearing scrollByTouch keeps the owner's poll from snapping this
                    // programmatic scroll to a page, while still letting it report the scroll end
                    // to native.
                    scrollView.scrollByTouch = false;
                    scrollView.detectScrollEnd(DDMVerticalScrollView.this);
                    DDMVerticalScrollView.this.smoothScrollTo((int)(x * DDMActivity.sAppScale), (int)(y * DDMActivity.sAppScale));
                }
                else {
                    // The jump comes first, so the following smoothScrollTo starts at its own
                    // target and adds no animation.
                    DDMVerticalScrollView.this.scrollTo((int)(x * DDMActivity.sAppScale), (int)(y * DDMActivity.sAppScale));
                    DDMVerticalScrollView.this.smoothScrollTo((int)(x * DDMActivity.sAppScale), (int)(y * DDMActivity.sAppScale));
                }
                scrolled = true;
                cachedScroll = false;
            }
        };
        // isLaidOut is true once this view has been through a layout pass; otherwise the runnable
        // waits in the container's scrollOperations.
        if(isLaidOut())
            runnable.run();
        else
            container.scrollOperations.add(runnable);
    }

    public Point GetCachedPoint()
    {
        // Only a pending non-animated target is reported; otherwise the result is null.
        if(!cachedScroll || cachedAnimated)
            return null;
        return new Point(cachedX, cachedY);
    }
}
