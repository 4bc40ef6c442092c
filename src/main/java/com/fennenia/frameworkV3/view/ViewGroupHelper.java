/*
 * Static helpers that build and manage container views on the shared activity instance. Create
 * makes either a DDMViewGroup or an AbsoluteLayout. The add and move methods reorder children by
 * index, and that index sets their drawing order. The mask methods cast their argument, so they
 * need a group created with useDDMSubViewLayout set to true.
 */
package com.fennenia.frameworkV3.view;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

import com.fennenia.frameworkV3.DDMActivity;

public class ViewGroupHelper 
{
    public static ViewGroup Create(boolean useDDMSubViewLayout) 
    {
        ViewGroup vg;
        if (useDDMSubViewLayout)
        {
            vg = new DDMViewGroup(DDMActivity.sInstance);
        }
        else
        {
            vg = new AbsoluteLayout(DDMActivity.sInstance);        
        }
        // Every group gets a fresh ViewTag, and ViewTouchListener treats a view whose tag is null
        // as destroyed.
        vg.setTag(new ViewTag());
        // Children may draw past the group's bounds until SetClipping turns clipping back on.
        vg.setClipChildren(false);
        return vg; 
    }

    public static void SetClipping(ViewGroup vg, boolean clip_contents) 
    {
        vg.setClipChildren(clip_contents);
    }

    public static void AddView(ViewGroup vg, View view) 
    {
        // A null view, or one without layout params, is logged and skipped rather than added.
        if (view == null || view.getLayoutParams() == null)
        {
            Log.e("AddView", "no layout");   
            return;
        }
        
        vg.addView(view);
    }

    public static void InsertSubViewAtIndex(ViewGroup vg, View view, int index) 
    {
        if (view == null || view.getLayoutParams() == null)
        {
            Log.e("InsertSubViewAtIndex", "no layout");   
            return;
        }
        
        vg.addView(view, index);
    }
    
    public static void RemoveView(ViewGroup vg, View view) 
    {
        AbsoluteLayout absVg = (AbsoluteLayout) vg;
        absVg.removeView(view);
    }

    public static void MoveSubViewToFront(ViewGroup vg, View view) 
    {
        view.bringToFront();
    }
    public static void MoveSubViewToBack(ViewGroup vg, View view) 
    {
        vg.removeView(view);
        // Index 0 is drawn first, so the view ends up behind all its siblings.
        vg.addView(view, 0);
    }
    
    public static void MoveSubViewBehind(ViewGroup vg, View view, View targetView) 
    {
        // A view or target that belongs to another parent is only logged, and the move still runs.
        if (view.getParent() != targetView.getParent() || vg != view.getParent())
        {
            Log.e("ViewGroupHelper", "MoveSubViewBehind");
        }
        
        vg.removeView(view);
        // The target's index is read after the removal, so inserting there puts the view just
        // before it. For example, children A, V, T become A, T and then A, V, T, with V drawn
        // behind T.
        vg.addView(view, vg.indexOfChild(targetView));
    }

    public static void MoveSubViewInFrontOf(ViewGroup vg, View view, View targetView) 
    {
        if (view.getParent() != targetView.getParent() || vg != view.getParent())
        {
            Log.e("ViewGroupHelper", "MoveSubViewInFrontOf");
        }
        
        vg.removeView(view);
        // Adding one places the view right after the target, so it is drawn on top of it.
        vg.addView(view, vg.indexOfChild(targetView)+1);
    }

    public static void SetMask(ViewGroup vg, String path) 
    {
        DDMViewGroup ddmVg = (DDMViewGroup) vg;
        ddmVg.SetMask(path);
    }
    
    public static void SetCircleMask(ViewGroup vg) 
    {
        DDMViewGroup ddmVg = (DDMViewGroup) vg;
        ddmVg.SetCircleMask();
    }

    public static void SetRoundedCornersMask(ViewGroup vg, int cornerRadiusInPixels) 
    {
        DDMViewGroup ddmVg = (DDMViewGroup) vg;
        ddmVg.SetRoundedCornersMask(cornerRadiusInPixels);
    }
    
    public static void SetRoundedCornersWithBorderMask(ViewGroup vg, int cornerRadiusInPixels, int borderWidthInPixels) 
    {
        DDMViewGroup ddmVg = (DDMViewGroup) vg;
        ddmVg.SetRoundedCornersWithBorderMask(cornerRadiusInPixels, borderWidthInPixels);
    }
    
    public static void ClearMask(ViewGroup vg) 
    {
        DDMViewGroup ddmVg = (DDMViewGroup) vg;
        ddmVg.ClearMask();
    }
}
