package com.fennenia.frameworkV3.view;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.RelativeLayout;

import com.fennenia.frameworkV3.DDMActivity;

/**
 * Full-screen translucent overlay holding a rounded white panel, an arrow and the content, placed
 * beside the align view. Tapping the overlay dismisses it.
 */
public class PopoverView extends AbsoluteLayout {
    View mAlign;
    View mPopover;
    boolean mUpdown;

    int direction; // 1:top 2:bottom 3: left 4: right




    static PopoverView sPop;

    /**
     * Replaces sPop without dismissing any previous popover.
     */
    public static void PopView(View a, ViewGroup b, boolean updown) {
        sPop = new PopoverView(a, b, updown);
        sPop.Show();
    }
    public static void DismissPopover(ViewGroup view) {
        if (sPop != null)
            sPop.Dismiss();
        sPop = null;
    }

    public PopoverView(View a, ViewGroup b, boolean updown) {
        super  (DDMActivity.sInstance);

        mAlign = a;
        mPopover = b;
        mUpdown = updown;
        init();
        setTag(new ViewTag());

    }
    void Show() {
        DDMActivity.sRootRelative.addView(this, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
    void Dismiss() {

        // Does nothing unless the view is attached, so each shown popover fires nativeOnDismiss at
        // most once.
        if (getParent() == null) return;
        DDMActivity.sRootRelative.removeView(this);
        synchronized (DDMActivity.threadLock) {
            nativeOnDismiss();
        }
    }
    void init() {

        Rect rc = new Rect();
        mAlign.getGlobalVisibleRect(rc);
        int alignX = (rc.left+rc.right)/2;
        int alignY = (rc.top+rc.bottom)/2;
        // All spacing scales with sAppScale. At scale 2, the gap and border are 20 px and the
        // arrow is 80 px.
        int alignSpace = (int)(10*DDMActivity.sAppScale);

        ViewGroup.LayoutParams lay = mPopover.getLayoutParams();
        int border = (int)(10*DDMActivity.sAppScale);
        // The panel is the content plus a border on each side. For example, 200 px of content with
        // a 20 px border gives 240.
        int width = lay.width+border*2;
        int height = lay.height+border*2;
        int esize = (int)(40*DDMActivity.sAppScale);
        Rect screen = DDMActivity.sVisibleRect;
        AbsoluteLayout.LayoutParams layp2 = new AbsoluteLayout.LayoutParams(esize,esize,0,0);

        AbsoluteLayout.LayoutParams layp = new AbsoluteLayout.LayoutParams(width, height, 0,0);
        if (mUpdown) {
            layp2.x = alignX;
            layp.x = layp2.x;
            layp2.x -= (layp2.width/2);
            layp.x -= (layp.width / 2);


            int top = screen.top;
            int bottom = screen.bottom;
            // Below if the panel fits under the anchor, or if the anchor sits in the upper half.
            // With top 0 and bottom 1000, anchors at y≤501 always go below.
            if (alignY + alignSpace + esize + height < bottom || alignY <= (top + bottom + 2) / 2) {
                direction = 2;
                layp2.y = alignY + alignSpace;
                layp.y = layp2.y+layp2.height;
            } else {
                direction = 1;
                layp2.y = alignY - alignSpace - esize;
                layp.y = layp2.y - height;
            }

        }
        else {
            layp2.y = alignY;
            layp.y = layp2.y;
            layp2.y -= (layp2.height/2);
            layp.y -= (layp.height / 2);

            int left = screen.left;
            int right = screen.right;
            // Right if the panel fits, or if the anchor sits in the left half of the visible area.
            if (alignX + alignSpace + esize + width < right || alignX <= (right + left - 2) / 2) {
                direction = 4;
                layp2.x = alignX + alignSpace;
                layp.x = layp2.x+layp2.width;

            } else {
                direction = 3;
                layp2.x = alignX - alignSpace - esize;
                layp.x = layp2.x- width;
            }
        }

        // Only the cross axis is clamped. Up/down popovers shift sideways and side popovers shift
        // vertically, so the arrow stays next to the anchor.
        fixBounds(layp, screen, mUpdown, !mUpdown);
        fixBounds(layp2, screen, mUpdown, !mUpdown);
        View bak = new View(getContext());
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(0xFFFFFFFF); // Changes this drawable to use a single color instead of a gradient
        gd.setCornerRadius(DDMActivity.sAppScale * 20);
        bak.setBackgroundDrawable(gd);

        addView(bak,layp);
        addView(new ArrowView(getContext(), direction), layp2);
        // Content is inset by the border inside the panel, using the panel's clamped position.
        AbsoluteLayout.LayoutParams lay2 = new AbsoluteLayout.LayoutParams(layp.width-border*2, layp.height-border*2, layp.x+border, layp.y+border);
        addView(mPopover, lay2);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Dismiss();
            }
        });
        // Grey scrim at alpha 100 of 255.
        setBackgroundColor(Color.argb(100,200,200,200));
    }
    void fixBounds(AbsoluteLayout.LayoutParams layp, Rect screen, boolean horizontal, boolean vertical) {
        int border = (int)(10*DDMActivity.sAppScale);

        if (horizontal) {
            if (layp.x < screen.left + border) layp.x = screen.left + border;
            if (layp.x + layp.width > screen.right - border) layp.x = screen.right - layp.width - border;
        }
        if (vertical) {
            if (layp.y  < screen.top + border) layp.y = screen.top + border;
            // If the box is larger than the area, this far-edge clamp runs last and wins over the
            // near-edge one.
            if (layp.y + layp.height > screen.bottom - border) layp.y = screen.bottom - layp.height - border;
        }
    }
    static native void nativeOnDismiss();

}
