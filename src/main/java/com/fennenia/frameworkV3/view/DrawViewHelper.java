/*
 * Renders a view tree into a given Canvas by forcing it to the size and position in its layout
 * params and then drawing it. TextureViews do not draw into an ordinary canvas, so each one gets a
 * TextureHelpView sibling inserted just after it. The helpers are recorded in the static mHelpers
 * list and removed again once the draw is done. The list is shared by all calls and is cleared
 * after each one.
 */
package com.fennenia.frameworkV3.view;

import android.graphics.Canvas;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

import java.util.ArrayList;

public class DrawViewHelper {
	
	static public void DrawView(View view, Canvas c){
		
		//Start with a trick, change all TextureViews to normal views and draw them out:
		//Add a view next to the TextureView with the same size, then draw them together
		AddHelperViewForTextureViews(view);
		
		ViewGroup.LayoutParams params = view.getLayoutParams();
		int x = 0;
		int y = 0;
		if (params instanceof AbsoluteLayout.LayoutParams) {
			AbsoluteLayout.LayoutParams p = (AbsoluteLayout.LayoutParams)params;
			x = p.x;
			y = p.y;
		}
		// Both dimensions are measured EXACTLY, so params must hold pixel sizes. For example,
		// 300x200 at x=10, y=20 is laid out as (10, 20, 310, 220).
		view.measure(View.MeasureSpec.makeMeasureSpec(params.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(params.height, View.MeasureSpec.EXACTLY));
		view.layout(x, y, x+params.width, y+params.height);
		view.draw(c);
		
		//Remove the helper views
		RemoveHelperViewForTextureViews();
	}	
	
	static ArrayList<TextureHelpView> mHelpers = new ArrayList<TextureHelpView>();
	/**
	 * Returns true only when the view itself is a TextureView, which tells the parent loop that a
	 * helper was inserted after it.
	 */
	static boolean AddHelperViewForTextureViews(View view){
		
		if (view instanceof TextureView) {
			TextureView textureView = (TextureView) view;
			TextureHelpView helpView = new TextureHelpView(textureView);
			ViewGroup parent = (ViewGroup) textureView.getParent();
			int index = parent.indexOfChild(textureView);
			parent.addView(helpView, index+1, textureView.getLayoutParams());
			mHelpers.add(helpView);
			return true;
		}
		
		if (view instanceof ViewGroup){
			ViewGroup viewGroup = (ViewGroup)view;
			int count = viewGroup.getChildCount();
			for (int i=0; i<count; i++) {
				View child = viewGroup.getChildAt(i);
				// The helper sits at i+1, so i++ skips it and count++ covers the extra child. For
				// children [A, T, B], the helper lands at 2, the loop resumes at 3 on B, and count
				// becomes 4.
				if (AddHelperViewForTextureViews(child)) {
					i++;
					count++;
				}
			}
		}
		
		return false;
	}
	
	static void RemoveHelperViewForTextureViews(){
		// Each helper is removed from whichever parent it was added to.
		for (TextureHelpView helpView: mHelpers){
			ViewGroup parent = (ViewGroup) helpView.getParent();
			parent.removeView(helpView);
		}
		mHelpers.clear();
	}
}
