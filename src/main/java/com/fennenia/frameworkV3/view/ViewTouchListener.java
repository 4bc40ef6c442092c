/*
 * Bridges a view's touch input to native code. onTouch hands raw events to a MultiTouchHandler,
 * which calls back the four OnTouch methods. Each of those scales the point and forwards it to the
 * native object named by mNativeId. A view whose tag is null counts as destroyed, and its touches
 * are logged instead of forwarded.
 */
package com.fennenia.frameworkV3.view;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.fennenia.frameworkV3.DDMActivity;

public class ViewTouchListener implements View.OnTouchListener, MultiTouchHandler.MultiTouchListener
{
    MultiTouchHandler mHandler;
    /**
     * Passed unchanged as the first argument of each native call.
     */
    long mNativeId;
    View mView;
    
    public ViewTouchListener(View view, long nativeId)
    {
        mView = view;
        mNativeId = nativeId;
        mHandler = new MultiTouchHandler(this);
    }
    
    @Override
    public boolean onTouch(View v, MotionEvent event) 
    {
        if (v.getTag() != null)
            return mHandler.onTouchEvent(event);
        else
        {
            Log.w("ViewTouchListener", "Touch event for destroyed view");
            // Returning true consumes the event even though nothing handles it.
            return true;
        }
    }

    @Override
    public boolean OnTouchBegin(int id, int x, int y) 
    {
        // Coordinates are divided by the app scale and truncated, so with a scale of 1.5 a touch
        // at 300 reaches native code as 200.
        x = (int) (x / DDMActivity.sAppScale);
        y = (int) (y / DDMActivity.sAppScale);
        
        // The tag check and the native call happen inside one hold of DDMActivity.threadLock, the
        // same lock the move, end and cancel handlers take.
        synchronized (DDMActivity.threadLock)
        {
            if (mView.getTag() != null)
                return nativeTouchBegin(mNativeId, id, x, y);
            else
            {
                Log.w("ViewTouchListener", "OnTouchBegin for destroyed view");
                return false;
            }
        }
    }

    @Override
    public void OnTouchMove(int id, int x, int y) 
    {  
         x = (int) (x / DDMActivity.sAppScale);
         y = (int) (y / DDMActivity.sAppScale);
         
         synchronized (DDMActivity.threadLock)
         {
             if (mView.getTag()  != null)
                 nativeTouchMove(mNativeId, id, x, y);
             else
                 Log.w("ViewTouchListener", "OnTouchMove for destroyed view");
         }
    }

    @Override
    public void OnTouchEnd(int id, int x, int y) 
    {
        x = (int) (x / DDMActivity.sAppScale);
        y = (int) (y / DDMActivity.sAppScale);

        synchronized (DDMActivity.threadLock)
        {
            if (mView.getTag()  != null)
                nativeTouchEnd(mNativeId, id, x, y);
            else
                Log.w("ViewTouchListener", "OnTouchEnd for destroyed view");
        }
    }
    
    @Override
    public void OnTouchCancel(int id, int x, int y) 
    {
        x = (int) (x / DDMActivity.sAppScale);
        y = (int) (y / DDMActivity.sAppScale);
        
        synchronized (DDMActivity.threadLock)
        {
            if (mView.getTag()  != null)
                nativeTouchCancel(mNativeId, id, x, y);
            else
                Log.w("ViewTouchListener", "OnTouchCancel for destroyed view");
        }
    }
    
    public void SetMultiTouchEnabled(boolean isEnabled)
    {
        mHandler.SetMultiTouchEnabled(isEnabled);
    }
    
    public native boolean nativeTouchBegin(long ptr, int id, int x, int y);
    
    public native void nativeTouchMove(long ptr, int id, int x, int y);
    
    public native void nativeTouchEnd(long ptr, int id, int x, int y);
    
    public native void nativeTouchCancel(long ptr, int id, int x, int y);
}
