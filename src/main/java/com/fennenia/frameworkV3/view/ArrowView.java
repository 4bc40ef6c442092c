/*
 * Draws a filled triangle sized to the view, shaped by one of four direction codes. The path is
 * rebuilt on every draw from the current width and height, so a resize needs no extra call.
 */
package com.fennenia.frameworkV3.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

public class ArrowView extends View
{
	Path path;
	Paint paint;
	
	int color = Color.WHITE;
	int direction;
	
	public static final int ArrowUP = 1;
	public static final int ArrowDOWN = 2;
	public static final int ArrowLEFT = 3;
	public static final int ArrowRIGHT = 4;
	
	public ArrowView(Context context, int direction)
	{
		super(context);
		
		paint = new Paint();
		paint.setColor(color);
		paint.setAntiAlias(true);
		
		this.direction = direction;
		
		path = new Path();
	}
	
	public void SetColor(int color)
	{
		this.color = color;
		paint.setColor(color);

		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		int width = getWidth();
		int height = getHeight();
		
		path.reset();

		// ArrowUP: base along the top edge, tip at the horizontal center and 4/5 of the height; a
		// 100x50 view gives (0,0), (50,40), (100,0).
		if ( direction == ArrowUP )
		{
			path.moveTo(0, 0);
			path.lineTo(width /2, height * 4 / 5);
			path.lineTo(width, 0);
			path.lineTo(0, 0);
		}
		else if ( direction == ArrowDOWN )
		{
			// ArrowDOWN: tip at the center and 1/5 of the height, base on the bottom edge; a
			// 100x50 view puts the tip at (50,10).
			path.moveTo(width / 2, height / 5);
			path.lineTo(0, height);
			path.lineTo(width, height);
			path.lineTo(width / 2, height / 5);
		}
		else if ( direction == ArrowLEFT )
		{
			// ArrowLEFT: base on the left edge, tip at 4/5 of the width and half the height.
			path.moveTo(0, 0);
			path.lineTo(0, height);
			path.lineTo(width * 4 / 5, height/2);
			path.lineTo(0, 0);
		}
		else
		{
			// Any code other than 1 to 3 draws this shape: base on the right edge, tip at 1/5 of
			// the width and half the height.
			path.moveTo(width, 0);
			path.lineTo(width /5, height / 2);
			path.lineTo(width, height);
			path.lineTo(width, 0);
		}

        path.close();

        canvas.drawPath(path, paint);
	}
}
