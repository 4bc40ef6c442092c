/*
 * An absolute-position container that can confine its children's drawing in two ways and give
 * single children a fixed matrix transform. The circle and rounded-rectangle methods build a clip
 * path from the layout-params width and height, so layout params must be set first; dispatchDraw
 * then clips the children to it. SetMask switches draw to an offscreen route: the group renders
 * itself into cachingBmp with the caching flag raised, the mask image is drawn over it with
 * DST_IN, and the result is copied to the real canvas. Per-child matrices are kept in transforms
 * and handed to the framework through getChildStaticTransformation.
 */
package com.fennenia.frameworkV3.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Transformation;
import android.widget.AbsoluteLayout;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

class DDMViewGroup extends AbsoluteLayout
{
	// used for canvas clipping
	Path path = null;
	
	// used for mask drawing
	private Canvas drawingCanvas = null;
	/**
	 * Passed into ViewHelper.DrawView on each masked draw and replaced by its return value, so one
	 * bitmap can serve many frames.
	 */
	private Bitmap cachingBmp = null;
	private Paint maskPaint = null;
	private Bitmap maskImage = null;
	
	// used to avoid deep recursion
	boolean caching = false; 
	
	// support static transformation
	public ArrayList<Pair<View, Matrix> > transforms = null;

	public DDMViewGroup(Context context)
	{
		super(context);		
	}
	
	/**
	 * View.draw paints the group's own background before calling dispatchDraw, so the clip applies
	 * to the children only.
	 */
	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		if (path !=null) {
			canvas.clipPath(path);
		}
		super.dispatchDraw(canvas);
	}

	public void SetMask(String imageName) {
		
		// We need to intercept the draw method call for drawing the mask
		setWillNotDraw(false);
		
		// prepare mask image
		InputStream is = ImageViewHelper.GetImageStream(imageName);
		maskImage = BitmapFactory.decodeStream(is);
		try {
			is.close();
		} catch (IOException e) {			
			e.printStackTrace();
		}
		
		// Create a canvas as our offscreen renderer
		drawingCanvas = new Canvas();
		
		maskPaint = new Paint();
	    // DST_IN keeps the content already in the bitmap, scaled by the mask's alpha: transparent
	    // mask pixels cut content away and opaque ones keep it.
	    maskPaint.setXfermode( new PorterDuffXfermode( PorterDuff.Mode.DST_IN ) );
	    maskPaint.setFilterBitmap(false);
	}	
	
	
	public void SetCircleMask() {
		ViewGroup.LayoutParams params = getLayoutParams();
		path = new Path();
		// Uses integer halves of the layout size. For 200x100 the centre is (100,50) with radius
		// 100, so on a non-square box the circle fits the width, not the height.
		path.addCircle(params.width/2, params.height/2, params.width/2, Path.Direction.CCW);
	}	
	
	public void SetRoundedCornersMask(int radiusScale) {
		ViewGroup.LayoutParams params = getLayoutParams();
		path = new Path();
		float width = params.width;
		float height = params.height;
		// Float division. For example, width 300 with radiusScale 10 gives corners of radius 30 on
		// both axes.
		float radius = width/radiusScale;

		// The rectangle covers the full layout-params size.
		path.addRoundRect(new RectF(0, 0, width, height), radius, radius, Path.Direction.CW);
	}
	
	/**
	 * The radius and border are in unscaled units and are multiplied by the view's scale; the
	 * border insets the rectangle on every side. For example, width 200, border 4 and scale 2 give
	 * left 8 and right 192.
	 */
	public void SetRoundedCornersWithBorderMask(int radius, int border) {
		ViewGroup.LayoutParams params = getLayoutParams();
		path = new Path();
		float scale = ViewHelper.GetScale(this);
		float scaledRadius = radius * scale;
		float scaledBorder = border * scale;
		float width = params.width;
		float height = params.height;

		float left = scaledBorder;
		float top = scaledBorder;
		float right = width - scaledBorder;
		float bottom = height - scaledBorder;
		path.addRoundRect(new RectF(left, top, right, bottom), scaledRadius, scaledRadius, Path.Direction.CW);
	}
	
	/**
	 * Drops both the clip path and the image mask; drawingCanvas, cachingBmp and the will-not-draw
	 * setting are left as they are.
	 */
	public void ClearMask()
	{
		path = null;
		maskImage = null;
		maskPaint = null;
	}
	
	@Override public void draw(Canvas canvas) {
		
		if (maskImage == null || caching) {
			super.draw(canvas);
			return;
		}
		
		// Prevent drawing deep recursion
		ViewGroup.LayoutParams params = getLayoutParams();
		// The offscreen route is taken only when the laid-out size equals the layout-params size;
		// any mismatch falls back to ordinary drawing.
		if (getWidth() != params.width || getHeight() != params.height) {
			super.draw(canvas);
			return;
		}
		
		// The flag must be raised before the render and lowered after it, otherwise the render's
		// own draw call would enter this masked route again.
		caching = true;
		cachingBmp = ViewHelper.DrawView(this, drawingCanvas, cachingBmp);
		caching = false;
		
		Canvas cvs = new Canvas();		
		cvs.setBitmap(cachingBmp);
				 
	    // The whole mask is stretched over the whole cached bitmap, so a 100x100 mask on a 300x200
	    // bitmap is scaled to 300x200.
	    cvs.drawBitmap(maskImage, new Rect( 0, 0, maskImage.getWidth(), maskImage.getHeight() ),
	    		new Rect( 0, 0, cachingBmp.getWidth(), cachingBmp.getHeight() ),
	    		maskPaint);
	    
	    canvas.drawBitmap(cachingBmp, 0, 0, null);
	}
	
	public void SetChildTransformationMatrix(View child, Matrix transformationMatrix){
		if(transforms == null) {
			transforms = new ArrayList<>();
		}
		for (int i = 0; i < transforms.size(); i++) {
			if(transforms.get(i).first == child) {
				if(transformationMatrix == null){
					transforms.remove(transforms.get(i));
					return;
				} else {
					transforms.get(i).second.set(transformationMatrix);
					return;
				}
			}
		}
		
		if (transformationMatrix != null) {
			transforms.add(new Pair<>(child, transformationMatrix));
		}
		
		setStaticTransformationsEnabled(transforms.size() > 0);
	}
	
	/**
	 * Only listed children get a matrix transformation and true; for any other child it returns
	 * false and leaves t untouched.
	 */
	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t){
		for (int i = 0; i < transforms.size(); i++) {
			if(transforms.get(i).first == child) {
				t.setTransformationType(Transformation.TYPE_MATRIX);
				t.getMatrix().set(transforms.get(i).second);
				return true;
			}
		}
		return false;
	}
}
