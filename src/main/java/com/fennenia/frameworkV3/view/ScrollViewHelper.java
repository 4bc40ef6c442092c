/*
 * Static entry points for native code to build and drive a two-level scroll view: an outer
 * DDMScrollView holds one inner scroller, which holds the content. SetScrollEnabled and
 * GetVisibleRect reach the inner scroller as child 0 and the content as its child 0, so SetContent
 * must have run first. Visible-rect values returned to native code are divided by
 * DDMActivity.sAppScale.
 */
package com.fennenia.frameworkV3.view;

import android.graphics.Point;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

import com.fennenia.frameworkV3.DDMActivity;

public class ScrollViewHelper
{

	public static ViewGroup Create( long native_pointer )
	{
		AbsoluteLayout ddm_scroll_view = new DDMScrollView( DDMActivity.sInstance, native_pointer );
		ddm_scroll_view.setPadding( 0, 0, 0, 0 );
		return ddm_scroll_view;
	}

	public static void SetContent( ViewGroup pScrollView, View content_view )
	{
		//if old content exist
		pScrollView.removeAllViews();

		ViewGroup.LayoutParams content_lp = content_view.getLayoutParams();
		ViewGroup.LayoutParams scroll_view_lp = pScrollView.getLayoutParams();

		// The inner scroller fills the outer view from its origin, taking the outer view's width
		// and height.
		AbsoluteLayout.LayoutParams alp = new AbsoluteLayout.LayoutParams( scroll_view_lp.width, scroll_view_lp.height, 0, 0 );

		if ( content_lp.height > scroll_view_lp.height && content_lp.width > scroll_view_lp.width )
		{
			Log.e( "ScrollViewHelper", "Both width and height are scrollable" );
		}

		// The inner scroller is the view's own kind, which ScrollToRect and GetVisibleRect read.
		ViewGroup inner_scroller;
		// Only one direction scrolls: if the content fits vertically a horizontal scroller is
		// used, otherwise a vertical one, which is also the case when both sizes overflow.
		// Example: outer 300x400 with content 900x400 gives horizontal; content 300x900 gives
		// vertical.
		if( scroll_view_lp.height >= content_lp.height ) {
			inner_scroller = new DDMHorizontalScrollView(DDMActivity.sInstance, ( DDMScrollView )pScrollView, null);
		}
		else {
			inner_scroller = new DDMVerticalScrollView(DDMActivity.sInstance, ( DDMScrollView )pScrollView, null);
		}
		inner_scroller.setPadding( 0, 0, 0, 0 );
		( ( DDMScrollViewInterface )inner_scroller ).addSub( content_view, -1, content_lp );

		( ( DDMScrollView )pScrollView ).addScroller( inner_scroller, alp );
	}

	public static void SetContentSize( ViewGroup scroll_view, int width, int height )
	{
		( ( DDMScrollView )scroll_view ).SetContentSize( width, height );
	}

	//relative to scrolled content view
	public static void ScrollToRect( ViewGroup scroll_view, int x , int y , int width , int height ,boolean animated )
	{
		View child = scroll_view.getChildAt( 0 );

		// Before SetContent there is no inner scroller, so the request is only logged.
		if( child == null )
		{
			Log.w( "ScrollToRect", "There is no child" ) ;
		}
		else
		{
			DDMScrollViewInterface scroller = ( DDMScrollViewInterface )child;
			scroller.scrollToRect( x , y , animated );
		}
	}

	public static void SetScrollEnabled( ViewGroup scroll_view, boolean enabled )
	{
		ViewGroup inner_scroller = ( ViewGroup )scroll_view.getChildAt( 0 );
		if( enabled )
		{
			inner_scroller.setOnTouchListener( null );
		}
		else
		{
			// A listener returning true consumes every touch before the scroller sees it, so the
			// user cannot drag.
			inner_scroller.setOnTouchListener(
				new View.OnTouchListener() {
					public boolean onTouch( View v, MotionEvent event ) {
						return true;
					}
				}
			);
		}
	}

	//relative to content view
	public static int[] GetVisibleRect( ViewGroup scroll_view )
	{
		ViewGroup inner_scroller = ( ViewGroup )scroll_view.getChildAt( 0 );
		View contentView = inner_scroller.getChildAt( 0 );
		ViewGroup.LayoutParams contentView_lp = contentView.getLayoutParams();
		ViewGroup.LayoutParams inner_scroller_lp = inner_scroller.getLayoutParams();

		int rect[] = new int[4];

		// A cached point, when present, is returned as is, without scaling or the added one.
		Point cachedScrollPoint = ( ( DDMScrollViewInterface )inner_scroller ).GetCachedPoint(); //cached scroll offset, if any

		if ( cachedScrollPoint == null )
		{
			// Example: scrollX 150 with sAppScale 1.5 gives 100, and the loop below makes it 101;
			// an offset of 0 stays 0.
			rect[ 0 ] = ( int )( inner_scroller.getScrollX() / DDMActivity.sAppScale );
			rect[ 1 ] = ( int )( inner_scroller.getScrollY() / DDMActivity.sAppScale );

			//add one to positive offsets
			for ( int i = 0; i < 2; i++ )
			{
				if ( rect[ i ] > 0 )
				{
					rect[ i ] += 1;
				}
			}
		}
		else
		{
			rect[ 0 ] = cachedScrollPoint.x;
			rect[ 1 ] = cachedScrollPoint.y;
		}
		// The width is the smaller of scroller and content, plus one, then scaled. Example:
		// scroller 300 and content 900 with scale 1.5 give (int)(301 / 1.5) = 200.
		if ( inner_scroller_lp.width < contentView_lp.width )
		{
			rect[ 2 ] = ( int )( ( inner_scroller_lp.width +1 )/ DDMActivity.sAppScale );//visible size is limited by the scroller
		}
		else
		{
			rect[ 2 ] = ( int )( ( contentView_lp.width+1 )/ DDMActivity.sAppScale );
		}
		if ( inner_scroller_lp.height < contentView_lp.height )
		{
			rect[ 3 ] = ( int )( ( inner_scroller_lp.height +1 ) / DDMActivity.sAppScale );
		}
		else
		{
			rect[ 3 ] = ( int )( ( contentView_lp.height + 1 ) / DDMActivity.sAppScale );
		}
		return rect;
	}


	public static void SetPagingEnabled( ViewGroup scroll_view, boolean enabled )
	{
		( ( DDMScrollView )scroll_view ).setPagingEnabled( enabled );
	}

	public static void DisableFocus( ViewGroup scroll_view )
	{
		Log.e( "DisableFocus", "DisableFocus" );
		if ( scroll_view.getChildCount() > 0 )
		{
			View inner_scroller = scroll_view.getChildAt( 0 );
			inner_scroller.setFocusable( false );
			inner_scroller.setFocusableInTouchMode( false );
		}
	}
}
