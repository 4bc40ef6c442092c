/*
 * A view that draws one anti-aliased straight line. Its endpoints and stroke width are given in
 * app units and multiplied by DDMActivity.sAppScale.
 */
package com.fennenia.frameworkV3.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import com.fennenia.frameworkV3.DDMActivity;

public class LineView extends View
{
    Path path;
    Paint paint;
    float startX, startY, endX, endY;
    public static LineView Create()
    {
        LineView v = new LineView(DDMActivity.sInstance);
        // Every instance made here carries a fresh ViewTag.
        v.setTag(new ViewTag());
        return v;
    }

    public LineView(Context context)
    {
        super(context);
        paint = new Paint();
        paint.setAntiAlias(true);
        path = new Path();
    }

    public void SetLineColor(int color)
    {
        paint.setColor(color);
    }

    public void SetLineWidth(float width)
    {
        paint.setStrokeWidth(width * DDMActivity.sAppScale);
    }

    /**
     * Example: SetLine(10, 20, 30, 40) at sAppScale 2 stores (20, 40) to (60, 80) in pixels.
     */
    public void SetLine(int startX, int startY, int endX, int endY)
    {
        this.startX = startX * DDMActivity.sAppScale;
        this.startY = startY * DDMActivity.sAppScale;
        this.endX   = endX   * DDMActivity.sAppScale;
        this.endY   = endY   * DDMActivity.sAppScale;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        // Coordinates stay 0 until SetLine runs.
        canvas.drawLine(startX, startY, endX, endY, paint);
    }
}
