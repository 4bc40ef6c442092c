/*
 * Schedules a synthetic press and release at one point of a view by posting two prebuilt motion
 * events to the view's message queue.
 */
package com.fennenia.frameworkV3.view;

import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class ViewHacker 
{    
    // program a touch event at some point in the near future 
    public static void SimulateTouch(final View view, final float x, final float y, final int delay)
    {
        Log.w("simulateTouch", "simulateTouch");
        
        long cur_time = SystemClock.uptimeMillis();
        final MotionEvent downEvent = MotionEvent.obtain(cur_time + delay, cur_time + delay + 100, MotionEvent.ACTION_DOWN, x, y, 0);
        final MotionEvent upEvent = MotionEvent.obtain(cur_time + delay + 200, cur_time + delay + 200, MotionEvent.ACTION_UP, x, y, 0);
        
        Runnable runDown = new Runnable()
        {
            @Override
            public void run() 
            {
                view.dispatchTouchEvent(downEvent);
            }
        };
        
        Runnable runUp = new Runnable()
        {
            @Override
            public void run()
            {
                view.dispatchTouchEvent(upEvent);
            }    
        };
        
        // Both runnables run on the view's thread. With a delay of 500, the down is dispatched
        // after 600 ms and the up after 700 ms, so the up is posted to follow the down.
        view.postDelayed(runDown, delay+100);
        view.postDelayed(runUp, delay+200);
    }
    
}
