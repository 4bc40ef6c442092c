/*
 * Shows a popup anchored to a source view, holding the popup and its content in static fields. The
 * popup is dismissed by an outside touch or by DismissPopover, and its dismiss listener clears the
 * statics and asks the activity to hide the system UI again.
 */
package com.fennenia.frameworkV3.view;

import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.fennenia.frameworkV3.DDMActivity;

public class PopoverHelper {

    static PopupWindow sPopWindow;
    static ViewGroup sPopover;

    public static void PopoverView(View src, ViewGroup popview) {
        Rect rect = new Rect();
        src.getGlobalVisibleRect(rect);
        ViewGroup.LayoutParams lay = popview.getLayoutParams();
        // Centered above the source view, kept inside the visible area; below it if there's no room above
        int x = rect.left + rect.width() / 2 - lay.width / 2;
        // Example: a source spanning left 100 to 300 and a popup 120 wide give x = 100 + 100 - 60
        // = 140; y puts the popup's bottom at the source's top.
        int y = rect.top - lay.height;
        Rect visible = DDMActivity.sVisibleRect;
        if (x < visible.left) x = visible.left;
        if (x + lay.width > visible.right) x = visible.right - lay.width;
        if (y < visible.top) y = rect.bottom;
        // A popup still showing goes first; its dismiss clears the statics before they are set anew.
        if (sPopWindow != null) sPopWindow.dismiss();
        sPopover = popview;
        sPopWindow = new PopupWindow(popview, lay.width, lay.height);

        sPopWindow.setOutsideTouchable(true);
        sPopWindow.setTouchable(true);

        // Setting a background drawable lets the outside-touch setting dismiss the popup.
        sPopWindow.setBackgroundDrawable(new BitmapDrawable());

        // A focusable popup takes key input, so Back dismisses it.
        sPopWindow.setFocusable(true);

        // Set our OnDismissListener.
        sPopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                DDMActivity.sInstance.PostHideSystemUI();
                sPopWindow = null;
                sPopover = null;
            }
        });

        // x and y are screen offsets from the top-start corner of the window holding the root
        // view.
        sPopWindow.showAtLocation(DDMActivity.sRootRelative, Gravity.TOP | Gravity.START, x, y);

    }

    public static void DismissPopover(ViewGroup view) {
        if (sPopWindow != null) sPopWindow.dismiss();
        // The system UI is hidden again here as well as in the dismiss listener.
        DDMActivity.sInstance.PostHideSystemUI();
    }



}
