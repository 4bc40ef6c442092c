package com.fennenia.frameworkV3.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

import com.fennenia.frameworkV3.DDMActivity;

public class ArcView extends View
{
	Path path;
	Paint paint;
	RectF arcBounds;
	float startAngle;		// in degree
	float sweepAngle;

	public static ArcView Create()
	{
		ArcView v = new ArcView(DDMActivity.sInstance);
		v.setTag(new ViewTag());
		
		return	v;
	}
	
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
    	super.onSizeChanged(w, h, oldw, oldh); 
    	
		// The arc is fitted to the full view bounds.
		arcBounds.set(0, 0, w, h);
    }
	
	public ArcView(Context context)
	{
		super(context);
		
		paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);
		
		path = new Path();
		arcBounds = new RectF();
		startAngle = 0;
		sweepAngle = 0;
	}
	
	public void SetFillColor(int color)
	{
		paint.setColor(color);
	}
	
	/**
	 * Set the arc from a start angle and a sweep angle, both in radians.
	 * 
	 * @param st start angle in radians
	 * @param sw sweep angle in radians
	 */
	public void SetArc(float st, float sw)
	{
		// E.g. PI/2 becomes 90. Canvas angles run clockwise from the 3 o'clock position.
		startAngle = (float)( st * 180 / Math.PI );	// degree
		sweepAngle = (float)( sw * 180 / Math.PI );	// degree
		
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		// useCenter true draws a filled pie wedge rather than a bare arc.
		canvas.drawArc(arcBounds, startAngle, sweepAngle, true, paint);
	}
}
