/*
 * Wraps one inner horizontal or vertical scroller inside an absolute layout and reports the scroll
 * lifecycle to native code through nativeId. Children added here go into the inner scroller's
 * content container, and SetContentSize moves that container into a scroller of the other kind
 * when the content no longer fits the current axis. requestDisallowInterceptTouchEvent marks a
 * drag start and records the start offsets, and onChildTouchEvent starts a 50 ms polling loop on
 * the handler when the finger lifts. Each poll either snaps to a page or, once the offset stops
 * changing, reports the scroll end. Native calls run under DDMActivity.threadLock and stop once
 * OnDestroy zeroes nativeId.
 */
package com.fennenia.frameworkV3.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;

import com.fennenia.frameworkV3.DDMActivity;

class DDMScrollView extends AbsoluteLayout implements DDMViewInterface
{
    /**
     * Offsets recorded when the last poll was scheduled; the handler compares against them to tell
     * whether the scroller has stopped moving.
     */
    private int lastScrollY = 0, lastScrollX = 0;
    /**
     * Set by setPagingEnabled; when true, drag-driven scrolls snap to whole multiples of the inner
     * scroller's width or height.
     */
    private boolean pageEnabled = false;
    /**
     * True from a finger lift until the first snap or end report, so only drag-driven scrolls are
     * snapped; the vertical scroller clears it before a programmatic animated scroll so that
     * scroll is never snapped.
     */
    boolean scrollByTouch = false;

    // Polls the scroller position to detect when scrolling stops, snapping to pages when paging is enabled
    Handler handler = new Handler()
    {
        public void handleMessage(Message message)
        {
            super.handleMessage(message);
            View v = (View)message.obj;
            switch (message.what)
            {
                case 1:
                    // Cleared first so that detectScrollEnd, called further down, can queue the
                    // next poll from inside this handler.
                    detectScrolling = false;
                    int scrollX = v.getScrollX();
                    int scrollY = v.getScrollY();
                    // An offset unchanged across one 50 ms interval counts as the scroller having
                    // come to rest.
                    if(lastScrollY == scrollY && lastScrollX == scrollX)
                    {
                        if(scrollByTouch && pageEnabled)
                        {
                            int pos = -1;
                            if(v instanceof DDMHorizontalScrollView)
                            {
                                int width = v.getWidth();
                                // Example with width 400 and start 800: coming to rest at 550
                                // moves 250, which is at least 200, so pos is 400 (the previous
                                // page); coming to rest at 700 moves only 100, so pos returns to
                                // 800.
                                if(startScrollX > scrollX)
                                {
                                    if(startScrollX - scrollX >= width / 2)
                                        pos = startScrollX - width;
                                    else
                                        pos = startScrollX;
                                }
                                else if(startScrollX < scrollX )
                                {
                                    if(scrollX - startScrollX >= width / 2)
                                        pos = startScrollX + width;
                                    else
                                        pos = startScrollX;
                                }
                                scrollByTouch = false;
                                // pos stays -1 when the scroller came to rest exactly at its start
                                // offset, and then no snap is made.
                                if(pos >= 0)
                                {
                                    // Rounds pos to the nearest page boundary, which also covers a
                                    // start offset that was not page-aligned: with width 400, pos
                                    // 390 becomes (390 + 200) / 400 * 400 = 400.
                                    pos = ((pos + width / 2) / width) * width;
                                    ((DDMHorizontalScrollView) v).smoothScrollTo(pos, (int) v.getY());
                                }
                            } else if(v instanceof DDMVerticalScrollView)
                            {
                                int height = v.getHeight();
                                if(startScrollY > scrollY)
                                {
                                    if(startScrollY - scrollY >= height / 2)
                                        pos = startScrollY - height;
                                    else
                                        pos= startScrollY;
                                }
                                else if(startScrollY < scrollY)
                                {
                                    if(scrollY - startScrollY >= height / 2)
                                        pos = startScrollY + height;
                                    else
                                        pos = startScrollY;
                                }
                                scrollByTouch = false;
                                if(pos >= 0)
                                {
                                    pos = ((pos + height / 2) / height) * height;
                                    ((DDMVerticalScrollView) v).smoothScrollTo((int) v.getX(), pos);
                                }
                            }
                            // Polling continues so the snap animation is also followed; on the
                            // next rest scrollByTouch is false, so the end branch reports to
                            // native.
                            detectScrollEnd(v);
                        }
                        else
                        {
                            synchronized(DDMActivity.threadLock)
                            {
                                scrollByTouch = false;
                                // cancelScrollDetect is set when a new drag began while this poll
                                // was pending, so no stale end is reported after
                                // nativeScrollBegin.
                                if (nativeId != 0 && !cancelScrollDetect)
                                {
                                    nativeScrollEnd(nativeId);
                                }
                            }
                        }
                    }
                    else if(pageEnabled && scrollByTouch)
                    {
                        // Still moving during a drag-driven scroll with paging: snap as soon as
                        // the scroller has travelled one full page from the start instead of
                        // waiting for it to stop.
                        if(v instanceof DDMHorizontalScrollView)
                        {
                            int width = v.getWidth();
                            int pos = 0;
                            boolean scroll = true;
                            // Example with width 400 and start 800: moving left snaps to 400 once
                            // scrollX is at most 400, moving right snaps to 1200 once scrollX is
                            // at least 1200, and equal offsets never snap here.
                            if(startScrollX > scrollX)
                            {
                                pos = startScrollX - width;
                                if(scrollX > pos)
                                    scroll = false;
                            } else if(startScrollX >= scrollX)
                                scroll = false;
                            else
                            {
                                pos = startScrollX + width;
                                if(scrollX < pos)
                                    scroll = false;
                            }
                            if (scroll)
                            {
                                scrollByTouch = false;
                                pos = ((pos + width / 2) / width) * width;
                                ((DDMHorizontalScrollView) v).smoothScrollTo(pos, (int) v.getY());
                            }
                        } else if(v instanceof DDMVerticalScrollView)
                        {
                            int height = v.getHeight();
                            int pos = 0;
                            boolean scroll = true;
                            if(startScrollY > scrollY)
                            {
                                pos = startScrollY - height;
                                if(scrollY > pos)
                                    scroll = false;
                            } else if(startScrollY >= scrollY)
                                scroll = false;
                            else
                            {
                                pos = startScrollY + height;
                                if(scrollY < pos)
                                    scroll = false;
                            }
                            if (scroll)
                            {
                                scrollByTouch = false;
                                pos = ((pos + height / 2) / height) * height;
                                ((DDMVerticalScrollView) v).smoothScrollTo((int) v.getX(), pos);
                            }
                        }
                        // Polling continues whether or not a snap was started.
                        detectScrollEnd(v);
                    }
                    else
                        detectScrollEnd(v);
                    break;
            }
        }
    };

    /**
     * id is the native handle passed to every native callback.
     */
    public DDMScrollView(Context context, long id)
    {
        super(context);
        nativeId = id;
        setTag(new ViewTag());
    }

    /**
     * cancelScrollDetect blocks new polls and end reports from a drag start until the finger
     * lifts; detectScrolling is true while a poll message is queued, so detectScrollEnd never
     * queues a second one.
     */
    boolean cancelScrollDetect = false;
    boolean detectScrolling = false;

    /**
     * Queues one check 50 ms ahead and records the offsets it will be compared with; does nothing
     * while a check is queued, while detection is cancelled, or after OnDestroy.
     */
    void detectScrollEnd(View v)
    {
        if(!cancelScrollDetect && !detectScrolling && nativeId != 0L)
        {
            detectScrolling = true;
            handler.sendMessageDelayed(handler.obtainMessage(1, v), 50);
            lastScrollY = v.getScrollY();
            lastScrollX = v.getScrollX();
        }
    }
    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params)
    {
        // Keeps the inner scroller the same size as this view, placed at the origin.
        if(getChildCount() > 0)
        {
            AbsoluteLayout.LayoutParams param = new AbsoluteLayout.LayoutParams(params.width, params.height, 0, 0);
            getChildAt(0).setLayoutParams(param);
        }
        super.setLayoutParams(params);
    }

    public void addView(View view) {
        addView(view, -1);
    }

    public void addView(View view, int index) {
        addView(view, index, view.getLayoutParams());
    }

    public void addView(View view, ViewGroup.LayoutParams layoutParams) {
        addView(view, -1, layoutParams);
    }

    /**
     * The first child decides the axis: content no taller than this view gets a horizontal
     * scroller, otherwise a vertical one; later children go into the existing scroller's
     * container, where index and params apply.
     */
    public void addView(View view, int index, ViewGroup.LayoutParams layoutParams) {
        if (getChildCount() == 0)
        {
            FrameLayout subView;
            // This view's own layout params must be set before the first child is added, and the
            // child must carry layout params too.
            ViewGroup.LayoutParams scrollerParam = getLayoutParams();
            AbsoluteLayout.LayoutParams param = new AbsoluteLayout.LayoutParams(scrollerParam.width, scrollerParam.height, 0,0);
            // Only a log is written when content exceeds both dimensions; the height test below
            // then picks a vertical scroller.
            if(layoutParams.height > scrollerParam.height && layoutParams.width > scrollerParam.width)
            {
                Log.e("ScrollViewHelper", "Both width and height are scrollable");
            }
            if (scrollerParam.height >= layoutParams.height)
            {
                subView = new DDMHorizontalScrollView(DDMActivity.sInstance, this, null);
            }
            else
            {
                subView = new DDMVerticalScrollView(DDMActivity.sInstance, this, null);
            }
            ((DDMScrollViewInterface)subView).addSub(view, index, layoutParams);
            super.addView(subView, -1, param);
        }
        else
        {
            DDMScrollViewInterface scrollerView = (DDMScrollViewInterface)getChildAt(0);
            scrollerView.addSub(view, index, layoutParams);
        }
    }
    /** Adds an inner scroller that already holds its content. */
    void addScroller(View scroller, ViewGroup.LayoutParams params) {
        super.addView(scroller, -1, params);
    }

    /**
     * Removing the last child also removes the inner scroller, so the next addView chooses the
     * axis again.
     */
    public void removeView(View view) {
        View scrollerView = getChildAt(0);
        if(scrollerView != null) {
            DDMScrollViewInterface scrollViewInterface = (DDMScrollViewInterface)scrollerView;
            scrollViewInterface.removeSub(view);
            if(!scrollViewInterface.hasSub())
            {
                super.removeView(scrollerView);
            }
        }
    }

    public void SetContentSize(int width, int height) {
        // Sizes arrive in app units and are scaled to pixels here before being compared with the
        // layout params, which are in pixels.
        width *= DDMActivity.sAppScale;
        height *= DDMActivity.sAppScale;
        ViewGroup.LayoutParams scrollerParam = getLayoutParams();

        ViewGroup scrollerView = (ViewGroup) getChildAt(0);
        if (scrollerView == null)
            return;
        if(height > scrollerParam.height && width > scrollerParam.width)
        {
            Log.e("ScrollViewHelper", "Both width and height are scrollable");
        }
        FrameLayout scrollView = null;
        if(scrollerView instanceof DDMHorizontalScrollView)
        {
            // A horizontal scroller is kept only while the content height fits; for example, a
            // view 500 high and content 800 high moves the container into a new vertical scroller.
            if(scrollerParam.height < height)
            {
                DDMScrollViewInterface scrollViewInterface = (DDMScrollViewInterface)scrollerView;
                ScrollViewContainer container = scrollViewInterface.getContent();
                // The container is detached from the old scroller before being handed to the new
                // one, keeping all its children.
                scrollerView.removeView(container);
                super.removeView(scrollerView);
                if (scrollerParam.height >= height)
                {
                    scrollView = new DDMHorizontalScrollView(DDMActivity.sInstance, this, container);
                }
                else
                {
                    scrollView = new DDMVerticalScrollView(DDMActivity.sInstance, this, container);
                }
                AbsoluteLayout.LayoutParams param = new AbsoluteLayout.LayoutParams(scrollerParam.width, scrollerParam.height, 0, 0);
                super.addView(scrollView, -1, param);
                scrollViewInterface = (DDMScrollViewInterface)scrollView;
                scrollViewInterface.setContentSize(width, height);
                return;
            }
        }
        else if(scrollerParam.width < width)
        {
            DDMScrollViewInterface scrollViewInterface = (DDMScrollViewInterface)scrollerView;
            ScrollViewContainer container = scrollViewInterface.getContent();
            scrollerView.removeView(container);
            super.removeView(scrollerView);
            if (scrollerParam.height >= height)
            {
                scrollView = new DDMHorizontalScrollView(DDMActivity.sInstance, this, container);
            }
            else
            {
                scrollView = new DDMVerticalScrollView(DDMActivity.sInstance, this, container);
            }
            AbsoluteLayout.LayoutParams param = new AbsoluteLayout.LayoutParams(scrollerParam.width, scrollerParam.height, 0, 0);
            super.addView(scrollView, -1, param);
            ((DDMScrollViewInterface)scrollView).setContentSize(width, height);
            return;
        }
        // The current axis still fits, so only the container is resized.
        DDMScrollViewInterface scrollViewInterface = (DDMScrollViewInterface)scrollerView;
        scrollViewInterface.setContentSize(width, height);
    }

    public void setPagingEnabled(boolean enabled) {
        pageEnabled = enabled;
    }

    /**
     * Static, so it is shared by all instances: when the super call walks up the parents into an
     * outer DDMScrollView, that outer view sees handling set and does not start a scroll of its
     * own.
     */
    static boolean handling = false;
    /**
     * True from a detected drag start until onChildTouchEvent sees the finger lift.
     */
    boolean scrollBegin = false;
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        // Nested calls while already handling do not start a new scroll
        boolean begin = disallowIntercept;
        if(handling)
            begin = false;
        handling = true;
        super.requestDisallowInterceptTouchEvent(disallowIntercept);
        handling = false;
        // Only the first disallow request of a gesture starts a scroll; if a poll from the
        // previous scroll is still queued, its end is reported now and cancelScrollDetect stops
        // that poll from reporting again.
        if(begin && !scrollBegin) {
            scrollBegin = begin;
            synchronized(DDMActivity.threadLock) {
                if (nativeId != 0L) {
                    if(detectScrolling)
                    {
                        nativeScrollEnd(nativeId);
                        cancelScrollDetect = true;
                    }
                    nativeScrollBegin(nativeId);
                }
                // The start offsets come from the inner scroller and feed the page snapping in the
                // handler; a child must exist at this point.
                startScrollX = getChildAt(0).getScrollX();
                startScrollY = getChildAt(0).getScrollY();
            }
        }
    }

    /**
     * With nativeId zero, every native callback is skipped and detectScrollEnd queues no polls.
     */
    public void OnDestroy() {
        nativeId = 0;
    }

    /**
     * Called by the inner scroller after it has handled each touch; ignored unless a drag start
     * was seen.
     */
    public void onChildTouchEvent(MotionEvent event)
    {
        if(!scrollBegin)
            return;
        int action = event.getAction();
        switch (action & MotionEvent.ACTION_MASK)
        {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The inner scroller is the last child, and it is the view the poll reads offsets
                // from.
                View view = getChildAt(getChildCount() - 1);
                onScrollerDragEnd();
                // Detection cancelled at the drag start is re-enabled before queuing the poll;
                // scrollByTouch is set in the same call, before the poll can run.
                cancelScrollDetect = false;
                detectScrollEnd(view);
                scrollByTouch = true;
                scrollBegin = false;
                break;
        }
    }

    private int startScrollX = 0;
    private int startScrollY = 0;

    /**
     * Native handle; 0 means destroyed or unset, and every native call checks it first.
     */
    long nativeId;

    private native void nativeScrollEnd(long id);
    private native void nativeScrollBegin(long id);
    private native void nativeScrolling(long id);
    private native void nativeScrollDragEnd(long id);

    /**
     * Called by the inner scroller on every offset change.
     */
    void onScrollerScrolling()
    {
        synchronized(DDMActivity.threadLock)
        {
            if (nativeId != 0L)
                nativeScrolling(nativeId);
        }
    }

    /**
     * Called when the finger lifts after a drag, before the end poll is queued.
     */
    void onScrollerDragEnd()
    {
        synchronized(DDMActivity.threadLock)
        {
            if (nativeId != 0L)
                nativeScrollDragEnd(nativeId);
        }
    }
}
