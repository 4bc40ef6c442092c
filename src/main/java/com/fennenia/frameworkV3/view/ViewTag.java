/*
 * Holds a view's position, scale and anchor, and turns them into a top-left corner and a pivot.
 */
package com.fennenia.frameworkV3.view;

import com.fennenia.frameworkV3.DDMActivity;

public class ViewTag 
{
    public boolean anchorSet;
    public float scale;
    public float anchorX;
    public float anchorY;
    public float x;
    public float y;
    
    public ViewTag()
    {
        anchorSet = false;
        scale = DDMActivity.sAppScale;
        anchorX = 0.5f;
        anchorY = 0.5f;
        x = 0.0f;
        y = 0.0f;
    }
    
    public int GetXPosition(float width)
    {
        // With x 100, anchorX 0.5 and width 40 this gives 100 - 20 + 0.5, which casts to 80.
        // Adding 0.5 rounds only non-negative results.
        return (int) (x - (anchorX*width) + 0.5f);
    }
    
    public int GetYPosition(float height)
    {
        return (int) (y - (anchorY*height) + 0.5f);
    }
    
    public float GetPrivotX(float width)
    {
        return anchorX*width;
    }

    float GetPrivotY(float height)
    {
        return anchorY*height;
    }
}
