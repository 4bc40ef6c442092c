/*
 * Static helpers that place, size, style, focus, capture and print Android views, mostly by
 * rewriting AbsoluteLayout params. Positions and sizes arrive unscaled and are multiplied by the
 * per-view scale from GetScale, which is the ViewTag's scale or DDMActivity.sAppScale. The tag
 * keeps the scaled x and y and the anchor, and its GetXPosition and GetYPosition turn them into
 * the params' x and y for a given size, so SetFrame, SetXY, SetSize and SetAnchor all agree on
 * placement. The capture methods share GetViewBitmap, whose Boolean tells whether the caller owns
 * the bitmap and must recycle it. Multi-view printing keeps a static list that
 * BeginPrintMultipleViews, AddViewToPrint and EndPrintMultipleViews must be called on in that
 * order.
 */
package com.fennenia.frameworkV3.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.util.Pair;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;

import com.fennenia.frameworkV3.DDMActivity;
import com.fennenia.frameworkV3.DDMCommon;
import com.fennenia.frameworkV3.DDMPrintHelper;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The only state held here is sImagesForPrint; every other method works only on the views and
 * activity statics it is given.
 */
public class ViewHelper {
    /**
     * Views built here carry a ViewTag, which SetAnchor, SetFrame, SetXY and SetSize cast and
     * dereference, so a view without a tag fails in those methods.
     */
    public static View Create()
    {
        View v = new View(DDMActivity.sInstance);
        v.setTag(new ViewTag());
        return v;
    }

    /**
     * Returns the gap between the two views' edges in unscaled units. It is 0 when either view
     * lacks AbsoluteLayout params or the alignment is not 1 to 4.
     */
    public static int GetGapOf(View v1, View v2, int alignment)
    {
        ViewGroup.LayoutParams lp1 = v1.getLayoutParams();
        ViewGroup.LayoutParams lp2 = v2.getLayoutParams();
        int gap = 0;
        if (lp1!=null && lp2!=null && lp1 instanceof AbsoluteLayout.LayoutParams && lp2 instanceof AbsoluteLayout.LayoutParams ) {
            AbsoluteLayout.LayoutParams absLP1 = (AbsoluteLayout.LayoutParams) lp1;
            AbsoluteLayout.LayoutParams absLP2 = (AbsoluteLayout.LayoutParams) lp2;

            switch (alignment)
            {
                case 1: // 1: gap from the right edge of v2 to v1
                    // Example: v2 at x=10 with width 50 and v1 at x=70 gives 70 - 60 = 10 pixels.
                    gap = absLP1.x - (absLP2.x + absLP2.width);
                    break;
                case 2: // 2: gap from v1's right edge to v2
                    gap = absLP2.x - absLP1.width - absLP1.x;
                    break;
                case 3: // 3: gap from the bottom edge of v2 to v1
                    gap = absLP1.y - (absLP2.y+absLP2.height);
                    break;
                case 4: // 4: gap from v1's bottom edge to v2
                    gap = absLP2.y - absLP1.height - absLP1.y;
                    break;
            }
        }
        else
        {
            Log.e("SetAlignTo", "not AbsoluteLayout.LayoutParams");
        }
        // Converting back by sAppScale rounds half away from zero. With scale 2, a gap of 25 gives
        // 12.5 + 0.5, which becomes 13, and a gap of -25 gives -12.5 - 0.5, which becomes -13.
        if(gap!=0)
        {
            float f = gap / DDMActivity.sAppScale;
            gap = (int) (gap < 0 ? f - 0.5f : f + 0.5f);
        }
        return gap;
    }

    /**
     * Snaps v1 against v2 only if both use AbsoluteLayout params; otherwise nothing changes and
     * nothing is logged.
     */
    public static void SetCloseTo(View v1, View v2)
    {
        ViewGroup.LayoutParams lp1 = v1.getLayoutParams();
        ViewGroup.LayoutParams lp2 = v2.getLayoutParams();
        if(lp1!=null && lp2!=null && lp1 instanceof AbsoluteLayout.LayoutParams && lp2 instanceof AbsoluteLayout.LayoutParams) {
            AbsoluteLayout.LayoutParams absLP1 = (AbsoluteLayout.LayoutParams) lp1;
            AbsoluteLayout.LayoutParams absLP2 = (AbsoluteLayout.LayoutParams) lp2;
            // The horizontal test wins. Example: v2 at x=0 with width 100 and v1 at x=60 gives 60
            // > 50, so v1.x becomes 100 and y is left alone. If neither midpoint is passed, the
            // unchanged params are still reapplied.
            if(absLP1.x>absLP2.x+absLP2.width/2){
                absLP1.x = absLP2.x+absLP2.width;
            }
            else if(absLP1.y>absLP2.y+absLP2.height/2){
                absLP1.y = absLP2.y+absLP2.height;
            }
            v1.setLayoutParams(lp1);
        }
    }

    /**
     * Works directly in layout pixels with no scale conversion. An alignment outside 1 to 4 leaves
     * the params unchanged but still reapplies them.
     */
    public static void SetAlignTo(View v1, View v2, int alignment)
    {
        ViewGroup.LayoutParams lp1 = v1.getLayoutParams();
        ViewGroup.LayoutParams lp2 = v2.getLayoutParams();
        if(lp1!=null && lp2!=null && lp1 instanceof AbsoluteLayout.LayoutParams && lp2 instanceof AbsoluteLayout.LayoutParams) {
            AbsoluteLayout.LayoutParams absLP1 = (AbsoluteLayout.LayoutParams) lp1;
            AbsoluteLayout.LayoutParams absLP2 = (AbsoluteLayout.LayoutParams) lp2;

            switch (alignment)
            {
                case 1: // 1: place v1 right after the right edge of v2
                    absLP1.x = absLP2.x+absLP2.width;
                    break;
                case 2: // 2: place v1 right before the left edge of v2
                    // Cases 2 and 4 subtract v1's own size, so v1's far edge touches v2's near
                    // edge.
                    absLP1.x = absLP2.x-absLP1.width;
                    break;
                case 3: // 3: place v1 right below v2
                    absLP1.y = absLP2.y+absLP2.height;
                    break;
                case 4: // 4: place v1 right above v2
                    absLP1.y = absLP2.y-absLP1.height;
                    break;
            }
            v1.setLayoutParams(lp1);
        }
        else
        {
            Log.e("SetAlignTo", "not AbsoluteLayout.LayoutParams");
        }
    }

    /**
     * Only a view whose tag has never had an anchor set and that is given the centre anchor (0.5,
     * 0.5) is skipped. Once anchorSet is true, every later call, including one back to the centre,
     * recomputes position and pivot.
     */
    public static void SetAnchor(View v, float anchorX, float anchorY){
        ViewTag viewTag = (ViewTag) v.getTag();
        if(anchorX!=0.5f || anchorY!=0.5f || viewTag.anchorSet) {
            // skip this step if no change on anchor and it is already non-anchor point
            viewTag.anchorX = anchorX;
            viewTag.anchorY = anchorY;
            viewTag.anchorSet = true;
            // update layout
            ViewGroup.LayoutParams lp = v.getLayoutParams();
            if (lp != null && lp instanceof AbsoluteLayout.LayoutParams) {
                AbsoluteLayout.LayoutParams alp = (AbsoluteLayout.LayoutParams) lp;
                // The tag's stored scaled x and y stay the same; only the params' x and y are
                // rederived for the current size, so the view moves around its anchor.
                alp.x = viewTag.GetXPosition(alp.width);
                alp.y = viewTag.GetYPosition(alp.height);
                v.setLayoutParams(alp);
            }
            // Pivots are set for any params type, but position only for AbsoluteLayout params;
            // with no params nothing is updated beyond the tag.
            if (lp != null) {
                v.setPivotX(viewTag.GetPrivotX(lp.width));
                v.setPivotY(viewTag.GetPrivotY(lp.height));
            }
        }
    }

    /**
     * The root view and DDMScrollView never get a touch listener here. Each enable installs a new
     * ViewTouchListener that replaces any earlier one, so its state does not carry over.
     */
    public static void SetTouchEnabled(View v, boolean enabled, long nativeId) {
        if(v==DDMActivity.sRootView || (v instanceof DDMScrollView) )
            return;
        if(enabled)
            v.setOnTouchListener(new ViewTouchListener(v, nativeId));
        else
            v.setOnTouchListener(null);
    }

    /**
     * Same exclusions as SetTouchEnabled. The multi-touch flag is set on the fresh listener before
     * it is attached, so the view never sees a listener without it.
     */
    public static void SetMultiTouchEnabled(View v, boolean swallowMultipleTouches, boolean enabled, long nativeId) {
        if( !(v instanceof DDMScrollView) && v!=DDMActivity.sRootView ) {
            if (enabled) {
                ViewTouchListener vtl =new ViewTouchListener(v, nativeId);
                vtl.SetMultiTouchEnabled(swallowMultipleTouches);
                v.setOnTouchListener(vtl);
            }
            else
                v.setOnTouchListener(null);
        }
    }

    /**
     * Listeners and the tag are cleared before the view leaves its parent. After this, GetScale
     * falls back to sAppScale, and methods that cast the tag must not be called on the view.
     */
    public static void Destroy(View v) {
        v.setOnFocusChangeListener(null);
        v.setOnTouchListener(null);
        v.setTag(null);
        ViewGroup parent = (ViewGroup) v.getParent();
        if(parent!=null)
            parent.removeView(v);
        // Only one cleanup path runs. A view that implements DDMViewInterface gets OnDestroy even
        // if it is also a WebView.
        if (v instanceof DDMViewInterface) {
            ((DDMViewInterface) v).OnDestroy();
        }
        else if(v instanceof WebView)
        {
            WebView wv = ((WebView) v);
            wv.setWebViewClient(null);
            wv.destroy();
        }
    }

    /**
     * Hidden views use INVISIBLE, not GONE, so they keep their place in layout.
     */
    public static void SetVisibility(View v, boolean visible) {
        if(visible )
            v.setVisibility( View.VISIBLE );
        else
            v.setVisibility(View.INVISIBLE);
    }

    /**
     * A null or ColorDrawable background is replaced by a plain colour. Bitmap and gradient
     * backgrounds are tinted in place, and any other drawable type is left untouched.
     */
    public static void SetColor (View v, int color) {
        Drawable drawable = v.getBackground();
        if(drawable!=null && !(drawable instanceof ColorDrawable)) {
            if (drawable instanceof BitmapDrawable) {
                // DST_OVER puts the colour behind the bitmap's pixels, so it shows only through
                // the bitmap's transparent areas.
                drawable.setColorFilter(color, PorterDuff.Mode.DST_OVER);
                v.setBackgroundDrawable(drawable);
                v.invalidate();
            }
            else if (drawable instanceof GradientDrawable)
            {
                GradientDrawable gd = (GradientDrawable) drawable;
                // Only the fill changes; corner radius and stroke already set on the gradient are
                // kept.
                gd.setColor(color);
                v.setBackgroundDrawable(gd);
                v.invalidate();
            }
        }
        else
        {
            v.setBackgroundColor(color);
        }
    }

    /**
     * Returns the view's own GradientDrawable, which the caller then edits in place. A colour
     * background is converted into a new gradient with the same fill, and no background gives a
     * blank one. Any other drawable returns null, which every caller here treats as "leave alone".
     */
    public static GradientDrawable GetViewGradient(View dView) {
        Drawable drawable = dView.getBackground();
        GradientDrawable gd = null;
        if (drawable == null) {
            gd = new GradientDrawable();
        } else if (drawable instanceof GradientDrawable) {
            gd = (GradientDrawable) drawable;
        } else if (drawable instanceof ColorDrawable) {
            ColorDrawable cd = (ColorDrawable) drawable;
            gd = new GradientDrawable();
            gd.setColor(cd.getColor());
        }
        return gd;
    }

    public static void SetCornerRadius (View dView, float cornerRadius) {
        GradientDrawable gd = GetViewGradient(dView);
        if(gd!=null) {
            // The radius is given unscaled. Example: 8 with a view scale of 2 gives 16 pixels.
            gd.setCornerRadius(cornerRadius * GetScale(dView));
            dView.setBackgroundDrawable(gd);
            dView.invalidate();
        }
    }

    /**
     * Any non-null tag is assumed to be a ViewTag. Untagged views, including destroyed ones, use
     * the app-wide scale.
     */
    public static float GetScale (View dView)
    {
        Object vTag = dView.getTag();
        return (vTag!=null)?((ViewTag) vTag).scale : DDMActivity.sAppScale;
    }

    public static void SetBorderColorAndWidth (View dView, int borderColor, float borderWidth) {
        GradientDrawable gd = GetViewGradient(dView);
        if(gd!=null) {
            // The stroke width is truncated, not rounded. With scale 2, a width of 0.4 gives 0.8,
            // which becomes no stroke.
            gd.setStroke((int)(borderWidth * GetScale(dView)), borderColor);
            dView.setBackgroundDrawable(gd);
            dView.invalidate();
        }
    }

    public static void SetDashBorder(View dView, float width, float cornerRadius, float dashSize, float gapSize, int dashColor) {
        // Dashes are lengthened and gaps shortened by half the stroke width, with gaps kept at
        // least 1. Example: width 4, dash 6, gap 4 gives dash 8 and gap 2. A gap of 2 drops to 0
        // and is raised back to 1.
        float dashSizeModifier = width/2;
        dashSize += dashSizeModifier;
        if(gapSize>0)
        {
            gapSize -= dashSizeModifier;
            if(gapSize<1)
                gapSize = 1;
        }
        GradientDrawable gd = GetViewGradient(dView);
        // A background that is no shape or colour (a bitmap) is left as it is, as the other
        // border setters do.
        if(gd==null)
            return;
        gd.setShape(GradientDrawable.RECTANGLE);
        float scale = GetScale(dView);
        // A gap of zero or less gives a solid stroke. Here the width is rounded with +0.5, unlike
        // in SetBorderColorAndWidth.
        if(gapSize>0)
            gd.setStroke((int)(width*scale+0.5), dashColor, dashSize*scale, gapSize*scale);
        else
            gd.setStroke((int)(width*scale+0.5), dashColor);
        gd.setCornerRadius(cornerRadius*scale);
        dView.setBackground(gd);
    }

    public static void SetAlpha(View v, float alpha) {
        v.setAlpha(alpha);
    }

    public static void SetScale(View v, float scaleX, float scaleY) {
        v.setScaleX(scaleX);
        v.setScaleY(scaleY);
    }

    /**
     * The parent must be a DDMViewGroup, because the cast has no check. An angle of 0 removes the
     * child's matrix instead of building an identity one.
     */
    public static void SetFlipBoardTransformWithAngle(View v, float angle)
    {
        DDMViewGroup parent = (DDMViewGroup) v.getParent();
        if(angle==0)
            parent.SetChildTransformationMatrix(v, null);
        else {
            int w = v.getLayoutParams().width;
            int h = v.getLayoutParams().height;
            float[] srcMat;
            float[] dstMat;
            // angle is in radians
            double r = Math.abs(angle);
            // The moving edge's horizontal reach shrinks with cos(angle), and it spreads
            // vertically by a third of h*sin(angle) at each end. Example: w=300, h=200 and angle
            // -pi/3 give xOffset 150 and yOffset about 57.7.
            float xOffset = (float) (w * Math.cos(r));
            float yOffset = (float) (h * Math.sin(r)) / 3;
            Matrix mat = new Matrix();
            // Source corners are top-left, bottom-left, bottom-right and top-right. For a negative
            // angle the left edge stays put and the right edge moves to xOffset, stretched from
            // -yOffset to h+yOffset.
            if (angle < 0) {
                srcMat = new float[8];
                srcMat[0] = 0;
                srcMat[1] = 0;
                srcMat[2] = 0;
                srcMat[3] = h;
                srcMat[4] = w;
                srcMat[5] = h;
                srcMat[6] = w;
                srcMat[7] = 0;
                dstMat = new float[8];
                dstMat[0] = 0;
                dstMat[1] = 0;
                dstMat[2] = 0;
                dstMat[3] = h;
                dstMat[4] = xOffset;
                dstMat[5] = h + yOffset;
                dstMat[6] = xOffset;
                dstMat[7] = -yOffset;
            } else {
                srcMat = new float[8];
                srcMat[0] = 0;
                srcMat[1] = 0;
                srcMat[2] = 0;
                srcMat[3] = h;
                srcMat[4] = w;
                srcMat[5] = h;
                srcMat[6] = w;
                srcMat[7] = 0;
                dstMat = new float[8];
                // For a positive angle the right edge stays put and the left edge moves to w -
                // xOffset with the same vertical stretch.
                dstMat[0] = w - xOffset;
                dstMat[1] = -yOffset;
                dstMat[2] = w - xOffset;
                dstMat[3] = h + yOffset;
                dstMat[4] = w;
                dstMat[5] = h;
                dstMat[6] = w;
                dstMat[7] = 0;
            }
            // The four-point mapping makes the perspective matrix; the parent applies it when
            // drawing the child.
            mat.setPolyToPoly(srcMat, 0, dstMat, 0, 4);
            parent.SetChildTransformationMatrix(v, mat);
        }
        v.invalidate();
    }

    /**
     * Stores the new per-view scale in the tag first, so the delegated SetFrame and later GetScale
     * calls use it.
     */
    public static void SetFrame(View v, float scale, float w, float h, float x, float y) {
        ViewTag vtag = (ViewTag) v.getTag();
        vtag.scale = scale;
        SetFrame(v, w,h,x,y);
    }

    /**
     * The root view is never resized or moved. Sizes and positions are unscaled and multiplied by
     * the view's scale.
     */
    public static void SetFrame(View v, float w, float h, float x, float y){
        if(v==DDMActivity.sRootView)
            return;
        float scale = GetScale(v);
        // adjust sub-pixel scaling
        w *= scale;
        h *= scale;
        // A size that scales to a fraction of a pixel is raised to 1 so the int cast does not hide
        // it. Example: 0.3 at scale 2 gives 0.6, which becomes 1. Zero stays 0.
        if(w < 1 && w > 0)
            w = 1;
        if(h < 1 && h > 0)
            h = 1;
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        if(lp!=null && lp instanceof FrameLayout.LayoutParams)    // setFrame called on a FrameLayout child, ONLY for width/height scaling
        {
            // A FrameLayout child gets a copy of its params with only the new size, so x and y are
            // ignored and gravity and margins are kept.
            FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(lp);
            flp.width = (int)w;
            flp.height = (int)h;
            v.setLayoutParams(flp);
        }
        else {
            ViewTag vtag = (ViewTag) v.getTag();
            // Scaled x and y are kept in the tag and turned into the params' position for the new
            // size, so an anchor set earlier still applies.
            vtag.x = x * scale;
            vtag.y = y * scale;
            AbsoluteLayout.LayoutParams alp = new AbsoluteLayout.LayoutParams((int) w, (int) h, vtag.GetXPosition(w), vtag.GetYPosition(h));
            v.setLayoutParams(alp);
            if (vtag.anchorSet) {
                v.setPivotX(vtag.GetPrivotX(w));
                v.setPivotY(vtag.GetPrivotY(h));
            }
        }
    }

    /**
     * Moves the view without resizing. FrameLayout children are refused with a warning because
     * their params have no x or y.
     */
    public static void SetXY(View v, float x, float y) {
        if(v==DDMActivity.sRootView)
            return;
        float scale = GetScale(v);
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        if(lp!=null && lp instanceof FrameLayout.LayoutParams)
        {
            Log.w("SetXY", "FrameLayout.LayoutParams");
            return;
        }
        ViewTag vtag = (ViewTag) v.getTag();
        vtag.x = x * scale;
        vtag.y = y * scale;
        if(lp!=null) {
            // The current size is reused, and the position is rederived through the tag so the
            // anchor holds.
            v.setLayoutParams(new AbsoluteLayout.LayoutParams(lp.width, lp.height, vtag.GetXPosition(lp.width), vtag.GetYPosition(lp.height)));
            if (vtag.anchorSet) {
                v.setPivotX(vtag.GetPrivotX(lp.width));
                v.setPivotY(vtag.GetPrivotY(lp.height));
            }
        }
        else
            v.setLayoutParams(new AbsoluteLayout.LayoutParams(0, 0, vtag.GetXPosition(0), vtag.GetYPosition(0)));
    }

    public static void SetZ (View v, float z) {
        v.setZ(z);
    }
    /**
     * Changes the size but keeps the tag's stored position. It uses the same clamping as SetFrame,
     * and the root view is skipped.
     */
    public static void SetSize (View v, float w, float h) {
        if(v==DDMActivity.sRootView)
            return;
        float scale = GetScale(v);
        w*=scale;
        h*=scale;
        if(w < 1 && w > 0)
            w = 1;
        if(h < 1 && h > 0)
            h = 1;
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        ViewGroup.LayoutParams params = null;
        ViewTag vtag = (ViewTag) v.getTag();
        if(lp!=null && lp instanceof AbsoluteLayout.LayoutParams) {
            // Position is recomputed for the new size, so an anchored view grows around its anchor
            // instead of from its top-left corner.
            params = new AbsoluteLayout.LayoutParams((int)w, (int)h, vtag.GetXPosition(w), vtag.GetYPosition(h));
            if (vtag.anchorSet) {
                v.setPivotX(vtag.GetPrivotX(w));
                v.setPivotY(vtag.GetPrivotY(h));
            }
        } else if(lp!=null && lp instanceof FrameLayout.LayoutParams) // FrameLayout child, ONLY for width/height scaling
        {
            FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(lp);
            flp.width = (int)w;
            flp.height = (int)h;
            params = flp;
        }
        else
        {
            // Views without params, or with another params type, get AbsoluteLayout params at 0,0,
            // and the tag's x and y are not used.
            params = new AbsoluteLayout.LayoutParams((int)w, (int)h, 0, 0);
        }
        v.setLayoutParams(params);
    }

    /**
     * For EditTextWithClose the inner editText's focus is reported, not the wrapper's.
     */
    public static boolean IsFocused(View v)
    {
        if(v instanceof EditTextWithClose)
            return ((EditTextWithClose) v).editText.isFocused();
        return v.isFocused();
    }

    /**
     * Requesting focus returns whatever the target's request returns. Clearing focus always
     * returns true.
     */
    public static boolean SetFocus (View v, boolean focus) {
        if(focus) {
            if(v instanceof RichEdit)
                return ((RichEdit) v).TextViewRequestFocus();
            else if(v instanceof EditTextWithClose)
                return ((EditTextWithClose) v).editText.requestFocus();
            else
                return v.requestFocus();
        }
        else {
            if(v instanceof EditTextWithClose)
            {
                // The keyboard is hidden using the inner editText's window token before focus
                // moves away.
                InputMethodManager imm = (InputMethodManager) DDMActivity.sInstance.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(((EditTextWithClose)v).editText.getWindowToken(), 0);
            }
            // Focus is cleared by giving it to DDMActivity.sFocusView, so that view must exist.
            // RichEdit finishes editing only after it has lost focus.
            DDMActivity.sFocusView.requestFocus();
            if(v instanceof RichEdit)
                ((RichEdit) v).EndEdit();
            return true;
        }
    }

    /**
     * The angle goes straight to View.setRotation, which takes degrees around the pivot set by
     * anchors.
     */
    public static void SetAngle(View v, float angle) {
        v.setRotation(angle);
    }

    /**
     * Scales the layout size by the target scale over the view's current scale, then always writes
     * JPEG. Example: width 400 at view scale 2 saved at scale 1 gives 200.
     */
    public static void SaveAsJpg(View v, String filePath, float scale) throws FileNotFoundException {
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        float curScale = GetScale(v);
        float scaleRatio = scale/curScale;
        SaveAsJpg(v, filePath, (int)(lp.width*scaleRatio), (int)(lp.height*scaleRatio), false);
    }

    /**
     * A freshly drawn bitmap is returned as it is. A bitmap that belongs to an image view is
     * copied into a mutable bitmap, so the caller always owns the result.
     */
    public static Bitmap SaveAsRawImg(View v) {
        Pair<Bitmap, Boolean> bmpAndNeedRecycle =  GetViewBitmap(v);
        Bitmap bmp = bmpAndNeedRecycle.first;
        return bmpAndNeedRecycle.second? bmp : bmp.copy(bmp.getConfig(), true);
    }

    /**
     * Always returns a bitmap the caller owns, at exactly width by height.
     */
    public static Bitmap SaveAsImg(View v, int width, int height) {
        Pair<Bitmap, Boolean> bmpAndNeedRecycle =  GetViewBitmap(v);
        Bitmap bmpOld = bmpAndNeedRecycle.first;
        if(!bmpAndNeedRecycle.second)// bitmap still belongs to the image view
        {
            // The image view's bitmap is never returned or recycled. It is copied when the size
            // matches and scaled into a new bitmap otherwise.
            if(width==bmpOld.getWidth() && height==bmpOld.getHeight())
                return bmpOld.copy(bmpOld.getConfig(), true);
            else
                return Bitmap.createScaledBitmap(bmpOld, width, height, true);
        } else {
            if(bmpOld.getWidth()==width && bmpOld.getHeight()==height)
                return bmpOld;
            Bitmap newBitmap = Bitmap.createScaledBitmap(bmpOld, width, height, true);
            // createScaledBitmap can hand back its input, so the drawn bitmap is recycled only
            // when a different one was produced.
            if(newBitmap!=bmpOld)
                bmpOld.recycle();// it was drawn just for this call, we need to recycle it
            return newBitmap;
        }
    }

    /**
     * The Boolean is true when the bitmap was drawn for this call and the caller must recycle it.
     * It is false when the bitmap is the DDMImageView's own, which must not be recycled.
     */
    public static Pair<Bitmap, Boolean> GetViewBitmap(View v) {
        if(v instanceof DDMImageView)
        {
            try {
                DDMImageView iv = (DDMImageView) v;
                // The shortcut is used only when the image view has exactly one child and shows a
                // BitmapDrawable. Any exception falls through to drawing the view.
                if(iv.getChildCount()==1) {
                    Drawable imgDrawable = iv.imageView.getDrawable();
                    if(imgDrawable instanceof BitmapDrawable)
                    {
                        return new Pair<>(((BitmapDrawable)imgDrawable).getBitmap(), false);
                    }
                }
            }catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        // The drawn bitmap takes its size from the layout params, so the view needs params with a
        // positive width and height, or Bitmap.createBitmap throws.
        Bitmap bmp = Bitmap.createBitmap(lp.width, lp.height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        DrawViewHelper.DrawView(v, canvas);
        return new Pair<>(bmp, true);
    }

    /**
     * Renders the view into a bitmap reused across calls. Callers must keep the returned bitmap,
     * because bmpOld may have been recycled.
     */
    public static Bitmap DrawView(View v, Canvas canvas, Bitmap bmpOld) {
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        // When the laid-out size differs from the params, the view is measured and laid out at the
        // params size, so it draws at the size it was given.
        if(v.getWidth()!=lp.width || v.getHeight()!=lp.height) {
            v.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            v.layout(0, 0, lp.width, lp.height);
        }
        Bitmap newBitmap;
        if(bmpOld==null)
        {
            newBitmap = Bitmap.createBitmap(lp.width, lp.height, Bitmap.Config.ARGB_8888);
            canvas.setBitmap(newBitmap);
        } else if(bmpOld.getWidth()!=lp.width || bmpOld.getHeight()!=lp.height)
        {
            bmpOld.recycle();
            newBitmap = Bitmap.createBitmap(lp.width, lp.height, Bitmap.Config.ARGB_8888);
            canvas.setBitmap(newBitmap);
        }
        else {
            newBitmap = bmpOld;
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        }
        v.draw(canvas);
        int[] location = new int[2];
        v.getLocationOnScreen(location);
        // TextureView contents are copied on top afterwards, positioned relative to this view's
        // screen location.
        DrawSubTextures(v, canvas, location[0], location[1]);
        return newBitmap;
    }

    /**
     * Walks the view tree depth-first. viewX and viewY stay the screen position of the top view,
     * so each texture is drawn at its offset from that view.
     */
    static void DrawSubTextures(View v, Canvas canvas, int viewX/*left*/, int viewY/*top*/) {
        if( v instanceof TextureView) {
            TextureView tv = (TextureView) v;
            // getBitmap can return null, for example before the texture is ready, and then only a
            // warning is logged.
            Bitmap texBmp = tv.getBitmap(tv.getWidth(), tv.getHeight());
            if(texBmp!=null) {
                int[] location = new int[2];
                v.getLocationOnScreen(location);
                canvas.drawBitmap(texBmp, location[0] - viewX, location[1] - viewY, null);
            }
            else
                Log.w("DrawSubTextures", "failed to getBitmap of TextureView");
        }
        else if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for(int i=0,cnt=vg.getChildCount(); i<cnt; ++i) {
                DrawSubTextures(vg.getChildAt(i), canvas, viewX, viewY);
            }
        }
    }

    /**
     * Writes PNG at quality 100 or JPEG at quality 95. It scales first when the size differs from
     * the bitmap's; on that path a zero width or height is raised to 1.
     */
    public static void SaveAsJpg(View v, String filePath, int width, int height, boolean isPng) throws FileNotFoundException {
        Pair<Bitmap, Boolean> bmpAndNeedRecycle = GetViewBitmap(v);
        Bitmap bmp = bmpAndNeedRecycle.first;
        FileOutputStream out = new FileOutputStream(filePath);
        if(bmp.getWidth()==width && bmp.getHeight()==height) {
            bmp.compress(isPng? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, isPng? 100 : 95, out);
        } else {
            Bitmap newBitmap = Bitmap.createScaledBitmap(bmp, width==0?1:width, height==0?1:height, true);
            newBitmap.compress(isPng? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, isPng? 100 : 95, out);
            // The scaled copy is recycled straight after compressing, because nothing else refers
            // to it.
            newBitmap.recycle();
        }
        try {
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Only a bitmap drawn for this call is recycled; an image view's own bitmap is left alone.
        if(bmpAndNeedRecycle.second)
            bmp.recycle();
    }

    /**
     * The bitmap is recycled as soon as SaveImageToAlbum returns, so it is only valid during that
     * call.
     */
    public static void SaveToPhotoAlbum(View v, String filePath) {
        Pair<Bitmap, Boolean> bmpAndNeedRecycle = GetViewBitmap(v);
        Bitmap bmp = bmpAndNeedRecycle.first;
        DDMCommon.SaveImageToAlbum(bmp, filePath);
        if(bmpAndNeedRecycle.second)
            bmp.recycle();
    }

    /**
     * Always draws a fresh bitmap at layout size, even for image views, and prints it as a
     * one-item list using the view's own context.
     */
    public static void Print (View v) {
        // convert the view to a bitmap
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        Bitmap bmp = Bitmap.createBitmap(lp.width, lp.height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        DrawViewHelper.DrawView(v, canvas);
        ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>(1);
        bitmaps.add(bmp);
        DDMPrintHelper.PrintBitmap("EvlaRen", bitmaps, v.getContext());
    }

    /**
     * Null outside a Begin/End pair. AddViewToPrint and EndPrintMultipleViews need
     * BeginPrintMultipleViews to have run first, or they act on null.
     */
    static ArrayList<Bitmap> sImagesForPrint;
    public static void BeginPrintMultipleViews(int numOfViewsToAdd)
    {
        // The count is only the initial capacity; adding more views still works.
        sImagesForPrint = new ArrayList<Bitmap>(numOfViewsToAdd);
    }
    public static void AddViewToPrint(View v)
    {
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        Bitmap bmp = Bitmap.createBitmap(lp.width, lp.height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        DrawViewHelper.DrawView(v, canvas);
        // Each added view becomes one bitmap, printed in the order added.
        sImagesForPrint.add(bmp);
    }
    public static void EndPrintMultipleViews()
    {
        // The list is dropped after printing, so a new batch must start with
        // BeginPrintMultipleViews again.
        DDMPrintHelper.PrintBitmap("EvlaRen", sImagesForPrint, DDMActivity.sInstance);
        sImagesForPrint = null;
    }

    /**
     * Returns the view's centre on screen in unscaled units. Example: top-left (100, 40), size
     * 200x80 and scale 2 give (200, 80) / 2 = (100, 40). Without params, the raw top-left pixels
     * are returned.
     */
    public static int[] GetWorldXY(View v) {
        int[] xy = new int[2];
        v.getLocationOnScreen(xy);
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        if(lp!=null) {
            float scale = ViewHelper.GetScale(v);
            xy[0] += lp.width/2;
            xy[1] += lp.height/2;
            xy[0] = (int) (xy[0] / scale);
            xy[1] = (int) (xy[1] / scale);
        }
        return xy;
    }

    /**
     * A TextureView has its opaque flag toggled. Other views get a colour background with alpha
     * set to 0 or 255.
     */
    public static void SetTransparent(View v, boolean transparent) {
        if(v instanceof TextureView) {
            ((TextureView) v).setOpaque(!transparent);
        }
        else {
            Drawable d = v.getBackground();
            int color;
            if (transparent)
                color = Color.TRANSPARENT;
            else
                color = Color.BLACK;
            // An existing colour keeps its RGB. Example: 0x80FF0000 made opaque becomes
            // 0xFFFF0000. Any other background is replaced by plain transparent or black.
            if (d instanceof ColorDrawable) {
                int c = ((ColorDrawable) d).getColor();
                color = Color.argb(transparent ? 0 : 255, Color.red(c), Color.green(c), Color.blue(c));
            }
            v.setBackgroundColor(color);
        }
    }

    /**
     * The rebuild turns drawing-cache mode on, and it stays on for the view afterwards. The result
     * can still be null, which callers treat as not transparent.
     */
    private static Bitmap getDrawingCache(View view)
    {
        // Get the view drawing cache
        Bitmap viewDrawingCache = view.getDrawingCache();

        // If the cache is missing or its size no longer matches the view we recompute the cache
        if(viewDrawingCache == null ||
                viewDrawingCache.getWidth() != view.getWidth() ||
                viewDrawingCache.getHeight() != view.getHeight())
        {
            view.destroyDrawingCache();
            view.setDrawingCacheEnabled(true);
            view.buildDrawingCache();
            viewDrawingCache = view.getDrawingCache();
        }
        return viewDrawingCache;
    }

    /**
     * dx and dy are unscaled offsets inside the view; alpha below 3 counts as transparent.
     * Example: dx 10 at scale 1.5 samples pixel 15. Points outside the cache return false.
     */
    public static boolean IsTransparentAt(View view, int dx, int dy) {
        Bitmap viewDrawingCache = getDrawingCache(view);
        if(viewDrawingCache==null)
            return false;
        float scale = GetScale(view);
        int x = (int) (dx * scale);
        int y = (int) (dy * scale);
        if(x<0 || y<0|| x>=viewDrawingCache.getWidth() || y>=viewDrawingCache.getHeight())
            return false;
        return Color.alpha(viewDrawingCache.getPixel(x, y))<3;
    }

    /**
     * Checks a square of radius units around the point, scaled to pixels. Example: dx=20, dy=20,
     * radius 5 at scale 2 checks x and y from 30 to 50. A square reaching past any edge returns
     * false.
     */
    public static boolean IsRegionTransparent(View view, int dx, int dy, int radius) {
        Bitmap viewDrawingCache = getDrawingCache(view);
        if(viewDrawingCache==null)
            return false;
        float scale = GetScale(view);
        int x1 = (int) ((dx-radius) * scale);
        int x2 = (int) ((dx+radius) * scale);
        int y1 = (int) ((dy-radius) * scale);
        int y2 = (int) ((dy+radius) * scale);
        if(x1<0 || y1<0|| x2>=viewDrawingCache.getWidth() || y2>=viewDrawingCache.getHeight())
            return false;
        for (int y=y1;y<=y2;++y)
        {
            for(int x=x1;x<=x2;++x) {
                int a=Color.alpha(viewDrawingCache.getPixel(x,y));
                // The first pixel with alpha above 3 ends the scan; true means every pixel in the
                // square passed.
                if(a>3)
                    return false;
            }
        }
        return true;

    }
}
