/*
 * Shows an array of child views as a horizontal carousel centred on a current index and moves
 * between items by dragging, flinging, tapping or calls from native code. onLayout places the
 * current item at the centre, shifted by the drag or animation offset mLastMoveX - mStartMoveX,
 * and fills outwards with neighbours. getChildStaticTransformation gives each child a 3D camera
 * transform and keeps its matrix for tap hit testing. Animations run on a java.util.Timer whose
 * ticks are applied on the UI thread. Index changes and taps on the current item are reported to
 * native code through the stored handle while holding DDMActivity.threadLock.
 */
package com.fennenia.frameworkV3.view;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Transformation;

import com.fennenia.frameworkV3.DDMActivity;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class CarouselView extends ViewGroup 
{
	Camera mCamera = new Camera();
	
	/**
	 * Children are added in array order, so an index into mViews is also the child index used by
	 * the drawing order.
	 */
	View[]mViews;
	/**
	 * Indexed by child id; SetViews gives ids 1..n, so the array holds n+1 matrices.
	 */
	Matrix[]mMatrixs;
	/**
	 * Scratch array used by onLayout to mark which indices were placed in the current pass.
	 */
	int[] visibilities;
	/**
	 * Indices into mViews, nearest to the current item first; getChildDrawingOrder reads it in
	 * reverse.
	 */
	int[] drawingOrder;
	
	int mCurrentIndex;
	int mItemWidth;
	int mItemHeight;
	int mItemMove;
	int mHalfItemWidth;
	int mHalfItemHeight;
	boolean mBMoving = false;
	/**
	 * mLastMoveX and mStartMoveX are both -1 when idle; their difference is the horizontal offset
	 * that getTransfer feeds to onLayout.
	 */
	int mLastMoveX;
	int mStartMoveX;
	int mDownX;
	int mType = CarouselTypeRotary;
	boolean mWraps = false;
	int mSpacing = 0;
	long mNativeData;
	VelocityTracker velocity;
	
	final int mTouchSlop;
	int mMinimumVelocity;
	int mMaximumVelocity;
	
	/**
	 * Shared by every instance; it allows only one UI-thread update to be pending at a time.
	 */
	static AtomicBoolean sUpdated = new AtomicBoolean(true);
	/**
	 * Number of item widths passed during the running animation; positive when moving towards
	 * previous items.
	 */
	int flipedPage = 0;
	
	boolean mBDraging = false;
	
	Timer timer;
	
	static final int CarouselTypeCoverFlow = 1;
	static final int CarouselTypeRotary = 2;
	static final int CarouselTypeLinear = 3;

	/**
	 * Uses the activity singleton as the context and keeps the native handle for the callbacks.
	 */
	static public CarouselView CreateInstance(long handle)
	{
		return new CarouselView(DDMActivity.sInstance, handle);
	}
	   public CarouselView(Context context, long handle) 
		{
			super(context);
			// Enables getChildStaticTransformation and getChildDrawingOrder.
			setStaticTransformationsEnabled(true);
			mLastMoveX = -1;
			mStartMoveX = -1;
			setChildrenDrawingOrderEnabled(true);
		
			mNativeData = handle;
		    final ViewConfiguration configuration = ViewConfiguration.get(context);
		    mTouchSlop = configuration.getScaledTouchSlop();		    
		    mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
	        mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();

	        setTag(new ViewTag());
		}
     @Override
     protected int getChildDrawingOrder(int childCount, int i) 
     {
    	 // Drawing step 0 takes the farthest item and the last step takes drawingOrder[0], so the
    	 // current item is drawn on top.
    	 return drawingOrder[childCount-1-i ];
     }
	
     /**
      * Native code is notified only when the index actually changes, but the drawing order is
      * always rebuilt.
      */
     void onCurrentIndexChanged(int index)
     {
    	 if( mCurrentIndex != index )
    	 {
    		 mCurrentIndex = index;
    		 synchronized(DDMActivity.threadLock)
				{
	    		 nativeCarouselIndexChanged(CarouselView.this.mNativeData, CarouselView.this.mCurrentIndex);
				} 
    	 }
		// The order alternates previous and next items and always wraps. With 5 views and index 0
		// it becomes [0,4,1,3,2].
		drawingOrder[0] = index;
		int next = index;
		for(int k=1;k<mViews.length;k++)
		{
			if( k%2 == 1)
			{
				index--;
				if( index < 0 )
					index = mViews.length-1;
				drawingOrder[k] = index;
			}
			else
			{
				next++;
				if(next>=mViews.length)
					next = 0;
				drawingOrder[k] = next;
			}
		}
     }
     
     void animatePosition(int from, int to)
     {
    	 // Derives a speed from the distance. With sAppScale 1, 300 px gives l=100 and
    	 // 300*1000/100 = 3000 px/s. 3000 px clamps l to 500 and gives 6000 px/s.
    	 int l  = (int) (Math.abs(from-to)/3/DDMActivity.sAppScale);
    	 if( l > 500 )
		l = 500;
    	 if( l < 1 )
		l = 1;
    	 animatePosition(from, to,(int)( Math.abs(from-to)*1000/l*DDMActivity.sAppScale ));
     }
     
     /**
      * Returns -1 past the first item unless wrapping is on.
      */
     int getPrevious(int i)
     {
    	 i--;
    	 if( i<0 && this.mWraps )
    		 i = mViews.length-1;
    	 return i;
     }
     /**
      * Returns -1 past the last item unless wrapping is on, otherwise 0.
      */
     int getNext(int i)
     {
    	 i++;
    	 if( i>=mViews.length )
    		 if(this.mWraps )
    			 i = 0;
    		 else
    			 i = -1;
    	 return i;
     }
   
     /**
      * Ignored while a drag or an animation is in progress, or when the index is already current.
      */
     void scrollToIndex(int newIndex)
     {
    	 if( this.mBMoving )
    		 return;
    	 if( newIndex == this.mCurrentIndex )
    		 return;
    	 ScrollToIndex(newIndex);
     }
     
     /**
      * Cancels any running animation and animates from the view centre. newIndex must be within
      * 0..length-1, because with wrapping an out-of-range value never matches and the step loops
      * do not end.
      */
     public void ScrollToIndex(int newIndex)
     {
    	 if(timer != null)
    	 {
 	    	timer.cancel();
 	    	timer = null;
 	    	mStartMoveX= -1;
 	    	mLastMoveX = -1;
 	    	mBMoving = false;
    	 }
    	 mStartMoveX = getWidth()/2;
    	 
    	 // Counts steps in each direction; Integer.MAX_VALUE marks a direction that cannot reach the
    	 // target without wrapping. The shorter way wins, and ties go forward. With 5 wrapping
    	 // views, moving from 0 to 4 takes 1 step back, so the content moves right by one
    	 // mItemMove.
    	 int steps0 = 0;
    	 int i=mCurrentIndex;
    	 while( newIndex != i )
    	 {
    		 i = getNext(i);
    		 if( i < 0 )
    		 {
    			 steps0 = Integer.MAX_VALUE;
    			 break;
    		 }
    		 steps0++;
    	 }
    	 
    	 int steps1 = 0;
    	 i=mCurrentIndex;
    	 while( newIndex != i )
    	 {
    		 i = getPrevious(i);
    		 if( i < 0 )
    		 {
    			 steps1 = Integer.MAX_VALUE;
    			 break;
    		 }
    		 steps1++;
    	 }
    	 

    	 int newStartX = mStartMoveX;
    	 if( steps0 <= steps1 )
    	 {
    		 for(i=0;i<steps0;i++)
    			 newStartX -= mItemMove;
    	 }
    	 else
    	 {
    		 for(i=0;i<steps1;i++)
				 newStartX += mItemMove;    		 
    	 }
    	 
    	 animatePosition(mStartMoveX,  newStartX);
     }
    
     /**
      * speed is in pixels per second. flipedPage restarts at 0 because it counts only the items
      * passed by this animation.
      */
     void animatePosition(int from, int to, int speed)
     {
    	 // The interpreter produces the positions; doUpdateAnimateion reads them with Next and
    	 // Cur.
    	 interpreter = new AnimationInterpreter(from, to, speed);
    	 flipedPage = 0;
    	 mBMoving = true;
    	 mLastMoveX = from;
    	 // Ticks start after 20 ms and repeat every 20 ms; a tick is skipped while the previous
    	 // update has not yet run on the UI thread.
    	 timer = new Timer(false);
     	sUpdated.set(true);
     	TimerTask task = new TimerTask()
     	{
     			public void run() 
     			{
     					if( sUpdated.get() )
     					{
     						sUpdated.set(false);
     						doUpdateAnimateion();
     					}
     			}
     	};
     	timer.schedule(task, 20, 20);

     }

     AnimationInterpreter interpreter;
     /**
      * Applies one animation step on the UI thread and re-arms sUpdated when it finishes.
      */
     public void doUpdateAnimateion()
     {
    	 DDMActivity.sInstance.runOnUiThread(new Runnable()
    	 {
    		 public void run()
    		 {
    		// The timer was cancelled by a touch or by ScrollToIndex after this update was posted.
    		if( timer == null)
    		{
    			sUpdated.set(true);
    			return;
    		}
    		boolean running = interpreter.Next();
    		// Each page passed moves the reference point by one item. With mItemMove 100, start
    		// 200 and Cur 260, the offset is 60, which exceeds 50, so the loop steps to the
    		// previous index and sets flipedPage to 1, leaving an offset of -40.
    		mLastMoveX = (int) interpreter.Cur() - flipedPage * mItemMove;
    		int newIndex = -1;
    		// The new index is chained from step to step and reported once after the loop.
    		while( Math.abs(mLastMoveX-mStartMoveX) > mItemMove/2 )
    		{
    			if( mLastMoveX > mStartMoveX )
    			{
    				newIndex = getPrevious(newIndex<0?mCurrentIndex:newIndex);
    				flipedPage++;
    				mLastMoveX = (int) interpreter.Cur() - flipedPage * mItemMove;
    			}
    			else
    			{
    				newIndex = getNext(newIndex<0?mCurrentIndex:newIndex);
    				flipedPage--;
    				mLastMoveX = (int) interpreter.Cur() - flipedPage * mItemMove;
    			}
    		}
    		// Resetting both values to -1 makes getTransfer return 0, so the item settles at the
    		// centre.
    		if( !running)
    		{
    			timer.cancel();
    			timer = null;
    			mStartMoveX = mLastMoveX = -1;
    	    	mBMoving = false;
    		}
    		if( newIndex >= 0 )
    			onCurrentIndexChanged(newIndex);
    		CarouselView.this.requestLayout();
    		CarouselView.sUpdated.set(true);
    		 }});
     }
     
     @Override
     public boolean onTouchEvent(MotionEvent event)
     {
         final int action = event.getAction();
         switch (action) 
         {
         case MotionEvent.ACTION_MOVE:
         {
         	velocity.addMovement(event);
        	
        	// A drag starts only once the finger has moved past the touch slop from the down
        	// position; after that the parent may no longer intercept.
        	if( !this.mBDraging )
        	{
        		int xDiff = (int)event.getX()-mDownX;
        		if( Math.abs(xDiff) > mTouchSlop)
        		{
        			this.mBDraging = true;
    				ViewParent parent = this.getParent();
    				if (parent != null)
    				    parent.requestDisallowInterceptTouchEvent(true);
        		}
        	}
 					
            	
        	// Takes over from a running animation and keeps its current offset relative to the
        	// finger.
        	if( timer != null )
        	{
        		timer.cancel();
        		Log.w("cancel timer", "at 2");
        		timer = null;
        		
        		int w = this.mLastMoveX - this.mStartMoveX;
            	mStartMoveX = (int) event.getX(); 
            	mLastMoveX = mStartMoveX + w;
        	}
        	else if( this.mBMoving)
            	mLastMoveX = (int) event.getX(); 
        	else if( this.mBDraging)
        	{
            	mStartMoveX = (int) event.getX(); 
            	mLastMoveX = (int) event.getX(); 
            	mBMoving = true;
        	}
            // Passing half an item makes the neighbour current and moves the start by one item.
            // With mItemMove 100, start 200 and finger 260, the start becomes 300 and the offset
            // becomes -40. At an edge without wrapping, the start is clamped so the offset stays
            // at half an item.
            if( Math.abs(mLastMoveX-mStartMoveX) > mItemMove/2 )
            {
            	if( mLastMoveX > mStartMoveX )
            	{
            		int p = getPrevious(mCurrentIndex);
            		if( p < 0 )
            			mStartMoveX = this.mLastMoveX-mItemMove/2;
            		else
            		{
            			mStartMoveX += mItemMove;
            			onCurrentIndexChanged(p);
            		}
            	}
            	else
            	{
            		int p = getNext(mCurrentIndex);
            		if( p < 0 )
            			mStartMoveX = this.mLastMoveX+mItemMove/2;
            		else
            		{
            			mStartMoveX -= mItemMove;
	            		onCurrentIndexChanged(p);
            		}
            	}
            }
            requestLayout();
        	break;
         }
         case MotionEvent.ACTION_UP:
 		case MotionEvent.ACTION_CANCEL:
 		{
 			// On CANCEL the velocity stays 0, so the item snaps back.
 			float finalV = 0;
 			if( event.getAction() == MotionEvent.ACTION_UP )
 			{
 				velocity.computeCurrentVelocity(1000, mMaximumVelocity);
 				finalV = velocity.getXVelocity();
 			}
 			if( velocity != null )
 			{
 				velocity.clear();
 				velocity.recycle();
 				velocity = null;
 			}
 			if( this.mBDraging )
 			{
 				if( mLastMoveX != mStartMoveX )
 				{
 					// A slow release snaps back to the current item. A fast one moves one item
 					// further in the fling direction, when the offset points that way and a
 					// neighbour exists, at the fling speed.
 					if (Math.abs(finalV) < this.mMinimumVelocity*2)
 						animatePosition(mLastMoveX, mStartMoveX);
 					else
 						if( finalV>0 )
 						{
 							if ((mStartMoveX <= mLastMoveX) && (mWraps || (getPrevious(mCurrentIndex)>=0)))
 								animatePosition(mLastMoveX, mStartMoveX + mItemMove,(int)finalV);
 							else
 								animatePosition(mLastMoveX, mStartMoveX, (int)finalV);
 						}
 						else
 						{
 							if ((mStartMoveX > mLastMoveX) && (mWraps || (getNext(mCurrentIndex)>=0)))
 								animatePosition(mLastMoveX, mStartMoveX - mItemMove,(int) Math.abs(finalV));
 							else
 								animatePosition(mLastMoveX, mStartMoveX ,(int) Math.abs(finalV));
 						}
 					
 				}
 				else
 					this.mBMoving = false;
 				mBDraging = false;
 				requestLayout();
 			}
 			else
 			{
 				// A tap: items are tested nearest first, so the one drawn on top wins.
 				if( event.getAction() == MotionEvent.ACTION_UP )
	 				for(int k=0;k<mViews.length;k++)
	 				{
	 					View v = mViews[ drawingOrder[k] ];
	 					if( v.getVisibility() != View.VISIBLE )
	 						continue;
	 					RectF rect = new RectF(0, 0, CarouselView.this.mItemWidth, CarouselView.this.mItemHeight);
	 					// Maps the item bounds through the matrix saved while drawing. For the
	 					// linear type that matrix stays identity.
	 					mMatrixs[v.getId()].mapRect(rect);
	 					rect.offset(v.getLeft(), v.getTop());
	 					if( rect.contains((int)event.getX(), (int)event.getY()) )
	 					{
	 						int newIndex = drawingOrder[k];
	 						if( newIndex == mCurrentIndex )
	 				  		{
	 				  			synchronized(DDMActivity.threadLock)
							    {
	 				  			nativeCarouselItemSelected(mNativeData, newIndex);
	 				  			}
	 				  		}
	 						else
	 				  			scrollToIndex(newIndex);
	 				  		break;
	 					}
	 				}
 			}
 		  	break;
 		}
 		case MotionEvent.ACTION_DOWN:
 		{
            	// mDownX serves only for the touch-slop test.
            	mDownX=(int) event.getX();
            	// While an animation runs, the first move rebases the start from its real offset.
            	if( timer == null )
            	{
            		mStartMoveX = (int) event.getX(); 
            		mLastMoveX = (int) event.getX(); 
            	}
            	
            	if( velocity == null )
            		velocity = VelocityTracker.obtain();
            	
            	velocity.addMovement(event);
             break;
 		}
         
         }
     	return true;
     }

     
     /**
      * Before a drag starts, events are passed to onTouchEvent so the gesture is tracked while
      * children still receive them. Once dragging, the events are taken from the children.
      */
     @Override  
     public boolean onInterceptTouchEvent(MotionEvent event)   
     {    
    	 if( this.mBDraging )
    		 return true;
    	 onTouchEvent(event);
    	 return false;
     }  
	
     /**
      * Needs at least one view, and the first view must have layout params with pixel sizes.
      */
     public void SetViews(View[] views)
     {
     	mMatrixs = new Matrix[views.length+1];
     	for(int k=0;k<views.length+1;k++)
     	{
     		mMatrixs[k] = new Matrix();
     	}
     	mViews = views;
     	removeAllViews();
     	int k=1;
         for(View v:views)
         {
         	v.setVisibility(View.VISIBLE);
         	addView(v);
         	v.setId(k++);
         }

	    // All items are assumed to have the size of the first one.
	    ViewGroup.LayoutParams p = views[0].getLayoutParams();
	    mItemWidth = p.width;
	    mItemHeight = p.height;
	    // mItemMove depends on mType only here, so a later SetType changes gap and transforms but
	    // not the step size.
	    switch( mType )
	    {
	    case CarouselTypeCoverFlow:
	    	mItemMove = mItemWidth/3;
	    	break;
	    case CarouselTypeRotary:
	    	mItemMove = mItemWidth;
	    	break;
	    case CarouselTypeLinear:
	    	mItemMove = mItemWidth + (int)(DDMActivity.sAppScale*10);
	    	break;
	    default:
	    	mItemMove = mItemWidth;
	    	break;
	    		
	    }
	    mHalfItemWidth = mItemWidth / 2;
	    mHalfItemHeight = mItemHeight / 2;
	    visibilities = new int[views.length];
	    for(int i=0;i<views.length;i++)
	    	visibilities[i] = View.VISIBLE;
	    
	    drawingOrder = new int[views.length];
	    
	    // Builds the drawing order. Because mCurrentIndex starts at 0, the first call does not
	    // notify native code.
	    onCurrentIndexChanged(0);
     }
     
     public void SetType(int type)
     {
    	 if( type != mType )
    	 {
    		mType = type;
    		requestLayout();
    	 }
     }
     
     public void SetCurrentIndex(int index)
     {
    	 onCurrentIndexChanged(index);    	
    	 requestLayout();
     }
     
     public int GetCurrentIndex()
     {
    	 return mCurrentIndex;
     }
	/**
	 * The width is the sum of non-gone children's widths and the height is the tallest child, both
	 * with padding, then resolved against the specs. Items hidden as INVISIBLE still count.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
	    int count = this.getChildCount();
	    int maxHeight = 0;
	    int maxWidth = 0;

	    for (int i = 0; i < count; i++) 
	    {
	        final View child = this.getChildAt(i);
	        if (child.getVisibility() != GONE) 
	        {
	            this.measureChild(child, widthMeasureSpec, heightMeasureSpec);
	            maxWidth += child.getMeasuredWidth();
	            maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
	        }
	    }

	    // Check against our minimum height and width
	    maxHeight += (this.getPaddingTop() + this.getPaddingBottom());
	    maxWidth += (this.getPaddingLeft()+this.getPaddingRight());
	    maxHeight = Math.max(maxHeight, this.getSuggestedMinimumHeight());
	    maxWidth = Math.max(maxWidth, this.getSuggestedMinimumWidth());

	    this.setMeasuredDimension(resolveSize(maxWidth, widthMeasureSpec), resolveSize(maxHeight, heightMeasureSpec));

	}


     
     /**
      * The cover flow gap is negative, so neighbours overlap by half an item.
      */
     int getGap()
     {
 	    switch( mType )
 	    {
 	    case CarouselTypeCoverFlow:
 	    	return -mItemWidth/2;
 	    case CarouselTypeLinear:
 	    case CarouselTypeRotary:
 	    	return mSpacing;
 	    default:
 	    	return 0;
 	    }    	 
     }
     
     /**
      * Returns the current drag or animation offset in pixels; it is 0 when idle.
      */
     int getTransfer()
     {
 	    switch( mType )
 	    {
 	    case CarouselTypeLinear:
 	    case CarouselTypeRotary:
  	    	return mLastMoveX-mStartMoveX;
 	    case CarouselTypeCoverFlow:
 	    	return mLastMoveX-mStartMoveX;
 	    default:
 	    	return 0;
 	    }    	 
     }
     
	/**
	 * Example: width 1000, item 200, gap 0 and no offset put the current item at 400..600, then
	 * 200..400, 600..800, 0..200 and 800..1000. The next checks hit both edges, so 5 items are
	 * shown.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) 
	{
		if(mViews == null )
			return;
		for(int k=0;k<mViews.length;k++)
		{
			visibilities[k] = View.INVISIBLE;
		}
		
		// Children are placed in this view's own coordinates.
		int center = (right-left)/2;
		int enlarge = mItemWidth/2;
		
		int l0;
		// Items are centred vertically.
		int t0 = (bottom - top - mItemHeight)/2;
		int r0;
		int b0 = t0 + mItemHeight;


		int transfer = getTransfer();
		
		l0 = center - enlarge + transfer;
		r0 = center + enlarge + transfer;
		mViews[mCurrentIndex].layout(l0,t0,r0,b0);
		if( mViews[mCurrentIndex].getVisibility() != View.VISIBLE )
			mViews[mCurrentIndex].setVisibility(View.VISIBLE);
		visibilities[mCurrentIndex] = View.VISIBLE;
		
		int leftIndex = mCurrentIndex;
		int rightIndex = mCurrentIndex;
		
		boolean bLeft = true;
		boolean bRight = true;
		
		
		int gap = getGap();
		
		// Alternate left and right neighbours while both sides have room, then go on with the side
		// that has; stop once both sides have run out
		for(int k=1;bLeft || bRight;k++)
		{
			// The loop ends because each pass either places an item not yet placed or closes a
			// side.
			boolean placeLeft = bLeft && (!bRight || (k%2)==1);
			if( placeLeft )
			{
				leftIndex = getPrevious(leftIndex);
				// A side stops when it has no neighbour, when its last placed edge has reached the
				// border, or when it meets an item already placed from the other side under
				// wrapping.
				if( leftIndex < 0 || l0 -gap <= 0 || visibilities[leftIndex] == View.VISIBLE )
				{
					if( !bRight )
						break;
					bLeft = false;
					continue;
				}
				mViews[leftIndex].layout(l0-mItemWidth-gap, t0, l0-gap, b0);
				l0 -= mItemWidth+gap;
				if( mViews[leftIndex].getVisibility() != View.VISIBLE )
					mViews[leftIndex].setVisibility(View.VISIBLE);
				visibilities[leftIndex] = View.VISIBLE;
			}
			else
			{
				rightIndex = getNext(rightIndex);
				if( rightIndex < 0 || r0+ gap >= right-left || visibilities[rightIndex] == View.VISIBLE )
				{
					if( !bLeft )
						break;
					bRight = false;
					continue;
				}
				mViews[rightIndex].layout(r0+gap, t0, r0+mItemWidth+gap, b0);
				r0 += mItemWidth+gap;
				if( mViews[rightIndex].getVisibility() != View.VISIBLE )
					mViews[rightIndex].setVisibility(View.VISIBLE);
				visibilities[rightIndex] = View.VISIBLE;
			}
		}
		// Unplaced items become INVISIBLE, not GONE.
		for(int k=0;k<mViews.length;k++)
		{
			if( visibilities[k] == View.INVISIBLE )
			{
				if( mViews[k].getVisibility() == View.VISIBLE )
					mViews[k].setVisibility(View.INVISIBLE);
			}
		}
		
	}
	
	/**
	 * Called for each child while drawing. The linear type gets no transform.
	 */
	@Override
		protected boolean getChildStaticTransformation(View child,
				Transformation t) 
	{
		if( mType == CarouselTypeLinear )
			return false;
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN )
		child.invalidate();
	
		float off = calculateOffsetOfCenter(child);
		t.clear();
		if( mType != CarouselTypeCoverFlow )
			t.setTransformationType(Transformation.TYPE_BOTH);
		else
			t.setTransformationType(Transformation.TYPE_MATRIX);
		mCamera.save();
		final Matrix matrix = t.getMatrix();
		// Cover flow: the offset is clamped to ±0.6, the item is pushed back by up to 0.36 item
		// widths and turned by -90*off degrees. At off 0.3 that is -27°.
		if( mType == CarouselTypeCoverFlow )
		{
			if( off > 0.6f )
				off = 0.6f;
			if( off < -0.6f )
				off = -0.6f;
			mCamera.translate(0, 0, mItemWidth*0.6f*Math.abs(off));
			mCamera.rotateY((int)(-90*off));
		}
		else
		{
			// Other types: the offset is clamped to ±0.5, the item is pushed back by up to a sixth
			// of its width, and alpha falls to no less than 0.75.
			if( off > 0.5f )
				off = 0.5f;
			if( off < -0.5f )
				off = -0.5f;
			mCamera.translate(0, 0, mItemWidth*Math.abs(off)/3);
			t.setAlpha(1f-Math.abs(off)/2);
		}
		mCamera.getMatrix( matrix );
		// Makes the camera transform pivot about the item's centre instead of its top-left corner.
		matrix.preTranslate(-mHalfItemWidth, -mHalfItemHeight);
		matrix.postTranslate(mHalfItemWidth, mHalfItemHeight);
		
		// Kept for the tap hit test in onTouchEvent.
		mMatrixs[child.getId()].set(matrix);

		// Restoring undoes this child's camera changes so the next child starts from the same
		// state.
		mCamera.restore();
		
		return true;
	}
	/**
	 * Normalises the item centre against the view centre to -1..1. With width 1000 and item 200, a
	 * left edge of 600 gives (600+100-500)/500 = 0.4.
	 */
	protected float calculateOffsetOfCenter(View child)
	{
		int halfWidth = getWidth() >> 1;
		float off = (child.getLeft() + mHalfItemWidth - halfWidth) / (float)halfWidth;
		if( off > 1 )
			off = 1f;
		if( off < -1 )
			off = -1f;
		return off;
	}
	
	public void SetWraps(boolean wraps)
	{
		mWraps = wraps;
	}
	
	/**
	 * Values of 1 or more are reduced by 1. With item width 200, a spacing of 1.25 gives 50 px.
	 * Because the item width is used, call this after SetViews.
	 */
	public void SetSpacing(float spacing)
	{
		if( spacing >= 1 )
			spacing -= 1;
		mSpacing = (int) (spacing*this.mItemWidth);
		requestLayout();
	}
	
    private native void nativeCarouselIndexChanged(long handle, int index);
    private native void nativeCarouselItemSelected(long handle, int index);
 }
