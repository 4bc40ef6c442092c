/*
 * Horizontal scroller owned by a DDMScrollView: children go into a ScrollViewContainer, and
 * touches and scroll changes are reported to the owner. scrollToRect scales app coordinates by
 * DDMActivity.sAppScale and scrolls at once or, before the first layout, queues the work on the
 * container. While a request is pending, cachedScroll leaves touches unhandled and GetCachedPoint
 * exposes the target.
 */
package com.fennenia.frameworkV3.view;

import android.content.Context;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import com.fennenia.frameworkV3.DDMActivity;

class DDMHorizontalScrollView extends HorizontalScrollView implements DDMScrollViewInterface
{
	ScrollViewContainer container;

	DDMScrollView scrollView;
	
	/**
	 * True from scrollToRect until its runnable finishes or returns early; while set, onTouchEvent
	 * refuses events.
	 */
	boolean cachedScroll = false;
	boolean cachedAnimated;
	
	int cachedX;
	int cachedY;
	
	public DDMHorizontalScrollView(Context context, DDMScrollView scrollView, ScrollViewContainer subContainer)
	{
		super(context);
		
		// Uses the given container or makes a new one; it is the only direct child, which
		// getChildAt(0) in scrollToRect relies on.
		this.container = subContainer == null ? new ScrollViewContainer(context) : subContainer;
		this.scrollView = scrollView;

		setScrollBarSize(0);
		setHorizontalScrollBarEnabled(false);
		
        addView(container);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
    {
		if ( cachedScroll )
		{
			return	false;
		}
		
		boolean ret = super.onTouchEvent(event);
		
		// The owner sees each event after this view has handled it.
		scrollView.onChildTouchEvent(event);
		
		return	ret;
	}

	public void addSub(View child, int index, ViewGroup.LayoutParams params)
	{
		container.addView(child, index, params);
	}
	
	public void removeSub(View child)
	{
		container.removeView(child);
	}
	
	@Override
	public void setContentSize(int w, int h)
	{
		ViewGroup.LayoutParams param = container.getLayoutParams();
		
		// Unchanged sizes return early, avoiding a relayout.
		if ( ( w == param.width ) && ( h == param.height ) )
			return;
			
		param.width = w;
		param.height = h;
		
		container.setLayoutParams(param);
		container.requestLayout();
	}
	
	@Override
	public void setLayoutParams(ViewGroup.LayoutParams params)
	{
		super.setLayoutParams(params);
	}
	
	public boolean hasSub()
	{
		return	container.getChildCount() > 0;
	}
	
	@Override
	public ScrollViewContainer getContent()
	{
		return	container;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt)
	{
		super.onScrollChanged(l, t, oldl, oldt);
		
		// Every scroll position change, by touch or by scrollToRect, is reported to the owner.
		scrollView.onScrollerScrolling();
	}

	@Override
	public void scrollToRect(final int x, final int y, final boolean animated)
	{
		cachedScroll = true;
		cachedAnimated = animated;
		cachedX = x;
		cachedY = y;
		
		Runnable r = new Runnable()
		{
			@Override
			public void run()
			{
				// edge case: cur is 0 and x is <= 0, don't do anything
				int cur = getScrollX();
				// Already at the left edge with a target at or left of it: nothing to do.
				if ( (0 == cur) && ( x <= 0 ) )
				{
					cachedScroll = false;
					return;
				}
				
				if ( 0 == getChildCount() )
				{
					cachedScroll = false;
					return;
				}

				// check edge
				int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();

				// Furthest scroll offset: child width 1000 and inner width 400 give 600; a
				// narrower child gives 0.
				int max =
					Math.max(0, getChildAt(0).getWidth() - viewWidth);
				
				// Target in pixels: x 350 with sAppScale 2 is 700, clamped to 600.
				int targetX = (int) (x * DDMActivity.sAppScale);
				if ( targetX < 0 )
					targetX = 0;
				else if ( targetX > max )
					targetX = max;
				
				// Within 2 pixels of the target counts as arrived, so no scroll is issued.
				if ( Math.abs(cur - targetX) < 2 )
				{
					cachedScroll = false;
					return;
				}
				
				// Marks the coming scroll as programmatic for the owner.
				scrollView.scrollByTouch = false;
				if ( animated )
				{
					// Registers for end detection before the smooth scroll starts.
					scrollView.detectScrollEnd(DDMHorizontalScrollView.this);
					
					smoothScrollTo((int) (x * DDMActivity.sAppScale), (int) (y * DDMActivity.sAppScale));
				}
				else
				{
					scrollTo((int) (x * DDMActivity.sAppScale), (int) (y * DDMActivity.sAppScale));
					smoothScrollTo((int) (x * DDMActivity.sAppScale), (int) (y * DDMActivity.sAppScale));
				}
				
				cachedScroll = false;
			}
		};

		// Before the first layout the sizes are unknown, so the runnable waits in the container's
		// scrollOperations list and cachedScroll stays true until it runs.
		if ( isLaidOut() )
		{
			r.run();
		}
		else
		{
			container.scrollOperations.add(r);
		}
	}
	
	public Point GetCachedPoint()
	{
		// Gives the pending target only for a non-animated request still waiting, in the unscaled
		// units passed to scrollToRect; otherwise null.
		if ( cachedScroll == false )
			return	null;
		
		if ( cachedAnimated )
			return null;
		
		return	new Point(cachedX, cachedY);
	}

}
