/*
 * Full-screen, translucent overlay added to the root layout that draws a white rounded panel, an
 * arrow toward an anchor view and the caller's content inside the panel. PopView builds and shows
 * one, kept in the static sPop. The layout is worked out once in the constructor through init,
 * from the anchor's global rect, DDMActivity.sVisibleRect and DDMActivity.sAppScale. Tapping the
 * overlay or calling DismissPopover removes it and notifies native code under
 * DDMActivity.threadLock.
 */
package com.fennenia.frameworkV3.view;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.RelativeLayout;

import com.fennenia.frameworkV3.DDMActivity;

public class PopoverView extends AbsoluteLayout {
    View mAlign;
    View mPopover;
    boolean mUpdown;

    /**
     * This code is also passed to ArrowView to choose the arrow's orientation.
     */
    int direction; // 1:top 2:bottom 3: left 4: right




    static PopoverView sPop;

    public static void PopView(View align, ViewGroup popover, boolean updown) {
        sPop = new PopoverView(align, popover, updown);
        sPop.Show();
    }
    public static void DismissPopover(ViewGroup view) {
        if (sPop != null)
            sPop.Dismiss();
        sPop = null;
    }

    public PopoverView(View align, ViewGroup popover, boolean updown) {
        super  (DDMActivity.sInstance);

        mAlign = align;
        mPopover = popover;
        mUpdown = updown;
        init();
        setTag(new ViewTag());

    }
    void Show() {
        DDMActivity.sRootRelative.addView(this, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
    void Dismiss() {

        // A second Dismiss, for example a tap followed by DismissPopover, finds no parent and does
        // not notify native again.
        if (getParent() == null) return;
        DDMActivity.sRootRelative.removeView(this);
        synchronized (DDMActivity.threadLock) {
            nativeOnDismiss();
        }
    }
    void init() {

        Rect rc = new Rect();
        mAlign.getGlobalVisibleRect(rc);
        // The anchor's centre is what the arrow points at.
        int alignX = (rc.left+rc.right)/2;
        int alignY = (rc.top+rc.bottom)/2;
        int alignSpace = (int)(10*DDMActivity.sAppScale);

        ViewGroup.LayoutParams lay = mPopover.getLayoutParams();
        int border = (int)(10*DDMActivity.sAppScale);
        // The panel is the content size plus a 10-unit border on each side.
        int width = lay.width+border*2;
        int height = lay.height+border*2;
        int arrowSize = (int)(40*DDMActivity.sAppScale);
        Rect screen = DDMActivity.sVisibleRect;
        AbsoluteLayout.LayoutParams arrowParams = new AbsoluteLayout.LayoutParams(arrowSize,arrowSize,0,0);

        AbsoluteLayout.LayoutParams panelParams = new AbsoluteLayout.LayoutParams(width, height, 0,0);
        if (mUpdown) {
            arrowParams.x = alignX;
            panelParams.x = arrowParams.x;
            arrowParams.x -= (arrowParams.width/2);
            panelParams.x -= (panelParams.width / 2);


            int top = screen.top;
            int bottom = screen.bottom;
            // The panel goes below when it fits, or when the anchor is in the upper half. Example:
            // screen 0..1000, scale 1, alignY 700, height 300: 700+10+40+300 = 1050 and 700 > 501,
            // so the arrow sits at 650 and the panel top at 350.
            if (alignY + alignSpace + arrowSize + height < bottom || alignY <= (top + bottom + 2) / 2) {
                direction = 2;
                arrowParams.y = alignY + alignSpace;
                panelParams.y = arrowParams.y+arrowParams.height;
            } else {
                direction = 1;
                arrowParams.y = alignY - alignSpace - arrowSize;
                panelParams.y = arrowParams.y - height;
            }

        }
        else {
            arrowParams.y = alignY;
            panelParams.y = arrowParams.y;
            arrowParams.y -= (arrowParams.height/2);
            panelParams.y -= (panelParams.height / 2);

            int left = screen.left;
            int right = screen.right;
            // Same rule across: the right side is used when the panel fits there, or when the
            // anchor is in the left half.
            if (alignX + alignSpace + arrowSize + width < right || alignX <= (right + left - 2) / 2) {
                direction = 4;
                arrowParams.x = alignX + alignSpace;
                panelParams.x = arrowParams.x+arrowParams.width;

            } else {
                direction = 3;
                arrowParams.x = alignX - alignSpace - arrowSize;
                panelParams.x = arrowParams.x- width;
            }
        }

        // Clamping applies only along the axis the panel is centred on, so it slides to stay on
        // screen while the arrow keeps its gap to the anchor.
        fixBounds(panelParams, screen, mUpdown, !mUpdown);
        fixBounds(arrowParams, screen, mUpdown, !mUpdown);
        View panel = new View(getContext());
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(Color.WHITE); // Changes this drawable to use a single color instead of a gradient
        gd.setCornerRadius(DDMActivity.sAppScale * 20);
        panel.setBackgroundDrawable(gd);

        addView(panel,panelParams);
        addView(new ArrowView(getContext(), direction), arrowParams);
        // The content's position is taken after clamping, inset by the border, so it stays inside
        // the panel.
        AbsoluteLayout.LayoutParams contentParams = new AbsoluteLayout.LayoutParams(panelParams.width-border*2, panelParams.height-border*2, panelParams.x+border, panelParams.y+border);
        // Children are added in the order panel, arrow, content, so the content is drawn on top.
        addView(mPopover, contentParams);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Dismiss();
            }
        });
        // The grey fill is only partly opaque, so the screen underneath stays visible.
        setBackgroundColor(Color.argb(100,200,200,200));
    }
    void fixBounds(AbsoluteLayout.LayoutParams params, Rect screen, boolean horizontal, boolean vertical) {
        int border = (int)(10*DDMActivity.sAppScale);

        if (horizontal) {
            if (params.x < screen.left + border) params.x = screen.left + border;
            // Each edge keeps a 10-unit margin; if the view is wider than the screen, this later
            // right-side check decides where it ends up.
            if (params.x + params.width > screen.right - border) params.x = screen.right - params.width - border;
        }
        if (vertical) {
            if (params.y  < screen.top + border) params.y = screen.top + border;
            if (params.y + params.height > screen.bottom - border) params.y = screen.bottom - params.height - border;
        }
    }
    static native void nativeOnDismiss();

}
