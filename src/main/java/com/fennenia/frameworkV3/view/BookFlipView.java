/*
 * Shows a book of two-page spreads and animates page turns driven by horizontal drags or by a
 * timer. SetImages splits each source image into a left and a right half, so spread i sits in
 * mBmps[2i] and mBmps[2i+1]. mAngle encodes the turn: 0 is flat, positive values turn the current
 * left page back toward the previous spread, negative values turn the right page toward the next
 * one, and ±180 completes the turn. Touch moves set mAngle through updateAngle, flipAngle steps it
 * on a timer thread, and onDraw draws it as a page squeezed toward or away from the centre.
 */
package com.fennenia.frameworkV3.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.fennenia.frameworkV3.DDMActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

public class BookFlipView extends View {
    Bitmap[]    mBmps;
    boolean     startFliped = false;
    Rect        rcBmp;
    int         mWidth;
    int         mHeight;
    int         mStartMoveX;
    int         mPageMoveX;
    int         mLastMoveX;
    int         mAngle;
    Timer       timer;
    int         flipStartAngle;
    int         flipEndAngle;
    
    /**
     * Horizontal moves of 10 pixels or fewer are ignored. Animations change the angle by 4 degrees
     * on each 20 ms tick.
     */
    static final int sMinMoveX = 10;
    static final int sFlipStep = 4;
    
    int             mCurIndex = 0;
    
    public static BookFlipView CreateInstance() {
        return new BookFlipView(DDMActivity.sInstance);
    }
    
    public BookFlipView(Context context) {
        super(context);

        mCurIndex = 0;
        mFliping = false;
        mAngle = 0;
        setTag(new ViewTag());
    }
    
    public void SetImages( String[] imageNames ) {
        if( imageNames.length == 0 )
            return;
        // Two slots per image, so the page count used everywhere else is mBmps.length / 2.
        mBmps = new Bitmap[imageNames.length*2];
        
        Matrix m = new Matrix();
        m.setScale(DDMActivity.sAppScale, DDMActivity.sAppScale);
        for (int i = 0; i < imageNames.length; i++) {
            InputStream stream = ImageViewHelper.GetImageStream(imageNames[i]);
            Bitmap bmp = BitmapFactory.decodeStream(stream);
            if( stream != null )
                try
                {
                    stream.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            mBmps[i*2]    = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth()/2, bmp.getHeight(), m, true);
            mBmps[i*2+1]  = Bitmap.createBitmap(bmp, bmp.getWidth()/2, 0, bmp.getWidth()/2, bmp.getHeight(), m, true);
            bmp.recycle();
        }

        // The source rectangle for squeezed pages comes from the first half-image, so it matches
        // every half only when all images share one size.
        rcBmp = new Rect(0, 0, mBmps[0].getWidth(), mBmps[0].getHeight());
    }

    boolean     mFliping = false;
    /**
     * Opens the right page to -80 degrees after 600 ms and then steps it back to flat at 4 degrees
     * per 20 ms, which takes about 400 ms. The page shows only while mStartMoveX lies in the right
     * half, because updateAngle clamps negative angles otherwise.
     */
    public void HalfFlipCurrentPage() {
    	flipAngle( -80, 0, 600 );
    }
    
    void flipAngle(final int startAngle, final int endAngle, int delay) {
        flipStartAngle = startAngle;
        flipEndAngle = endAngle;
        startFliped = false;
        
        // Rounds the start angle away from zero to a multiple of 4, so the 4-degree steps land
        // exactly on the end angle. For example, 45 becomes 48 and -81 becomes -84.
        if( (flipEndAngle%sFlipStep) == 0 && (flipStartAngle%sFlipStep) != 0) {
            // Fix startAngle
            flipStartAngle = (flipStartAngle / sFlipStep) * sFlipStep;
            if( flipStartAngle < 0 )
                flipStartAngle -= sFlipStep;
            else
                flipStartAngle += sFlipStep;
        }
        
        // A flip still running is replaced by this one.
        if( timer != null )
            timer.cancel();
        // The task runs on the timer thread, so it asks for redraws through postInvalidate.
        timer = new Timer(false);
        TimerTask task = new TimerTask() {
            @Override            
            public void run() {
                // Waits for layout, because updateAngle and onDraw depend on the width.
                if( mWidth == 0 )
                    return;

            	// The first tick jumps to the start angle, and later ticks step 4 degrees toward
            	// the end angle.
            	if( !startFliped ) {
                    updateAngle(flipStartAngle);
                    startFliped = true;
            	}
                else if( mAngle != flipEndAngle ){
                	if( mAngle > flipEndAngle )
                		updateAngle( mAngle - sFlipStep );
                	else
                		updateAngle( mAngle + sFlipStep );
                }else {
                    // At 180 the previous spread becomes current, and at -180 the next one does,
                    // wrapping at both ends. The view then lies flat again.
                    if( mAngle == 180 ) {
                    	mCurIndex--;
                    	if( mCurIndex < 0 )
                    		mCurIndex = (mBmps.length/2) - 1;
                    }else if( mAngle == -180 ) {
                    	mCurIndex++;
                    	if( mCurIndex >= (mBmps.length/2) )
                    		mCurIndex = 0;
                    }
                    mAngle = 0;
                    postInvalidate();
                    timer.cancel();
                    timer = null;
                }
            }
        };
        timer.schedule(task, delay, 20);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        int pointer = event.getPointerId(pointerIndex);
        
        if( pointer != 0 )
            return true;

        if (action== MotionEvent.ACTION_DOWN) {
            mStartMoveX = (int)event.getX();
            mLastMoveX = mStartMoveX;
            // A touch during an animation finishes it at once: the index change its end angle
            // implies is applied, and the page is shown flat.
            if( timer != null ) {
                if( flipEndAngle == 180 ) {
                    mCurIndex--;
                    if( mCurIndex < 0 )
                        mCurIndex = (mBmps.length/2) - 1;
                }else if( flipEndAngle == -180 ) {
                    mCurIndex++;
                    if( mCurIndex >= (mBmps.length/2) )
                        mCurIndex = 0;
                }
                mAngle = 0;
                postInvalidate();
                
                timer.cancel();
                timer = null;
            }
        }else if (action== MotionEvent.ACTION_MOVE) {
            int curX = (int)event.getX();
            if( Math.abs(mLastMoveX - curX) > sMinMoveX ) {
                // A fifth of the width maps to a full 180 degrees, measured from the X of the
                // previous accepted move. For example, with width 1000 (mPageMoveX 200), a move
                // 100 px left gives -90.
                int angle = (mLastMoveX - mStartMoveX) * 180 / mPageMoveX;
                if( angle > 180 )
                    angle = 180;
                else if( angle < -180 )
                    angle = -180;
                mLastMoveX = curX;
                updateAngle( angle );
            }
        }else if( action== MotionEvent.ACTION_UP ){
            int curX = (int)event.getX();
            // Releasing past half of mPageMoveX (a tenth of the width), in the direction the
            // touch's half allows (see updateAngle), finishes the turn. Otherwise the page springs
            // back to 0.
            if( Math.abs(curX - mStartMoveX) > mPageMoveX / 2 && (curX < mStartMoveX) == (mStartMoveX > mWidth / 2) ) {
                if( curX < mStartMoveX )
                    flipAngle( mAngle, -180, 0 );
                else
                    flipAngle( mAngle, 180, 0 );
            }else
                // Restore the original page
                flipAngle( mAngle, 0, 0 );
        }
        return true;
    }
    
    void updateAngle(int angle) {
        // A drag that starts in the right half can only turn forward (angle at most 0), and one in
        // the left half only backward (at least 0). The view redraws only when the angle changes.
        if( mStartMoveX > mWidth / 2 ) {
            if( angle > 0 ) 
                angle = 0;
        }else {
            if( angle < 0 )
                angle = 0;
        }
        
        if( angle != mAngle ) {
            mAngle = angle;
            postInvalidate();
        }
    }
    
    @Override 
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        mWidth = w;
        mHeight = h;
        mPageMoveX = mWidth / 5;
        // The default start point sits just right of centre, so timer flips run before any touch,
        // such as HalfFlipCurrentPage, can use negative angles.
        if( mStartMoveX == 0 )
            mStartMoveX = mWidth/2 + 20; 
    }
    
    @SuppressLint("DrawAllocation")
    @Override 
    public void onDraw(Canvas canvas) {
        if( mBmps == null )
            return;
    	
        if( mAngle == 0 ) {
            canvas.drawBitmap(mBmps[mCurIndex*2], 0, 0, null);
            canvas.drawBitmap(mBmps[mCurIndex*2+1], mWidth/2, 0, null);
        }else if( mAngle > 0 ) {
            // Under the turning page lie the previous spread's left half on the left and the
            // current right half on the right.
            int preIndex = mCurIndex - 1;
            if( preIndex < 0 )
                preIndex = (mBmps.length/2) - 1;
            
            canvas.drawBitmap(mBmps[preIndex*2], 0, 0, null);
            canvas.drawBitmap(mBmps[mCurIndex*2+1], mWidth/2, 0, null);
            
            // Past 90 the previous spread's right page unfolds from the centre; below 90 the
            // current left page narrows toward it. Example with width 800: angle 45 draws the left
            // page into x 200 to 400, and angle 135 draws the previous right page into x 400 to
            // 600.
            if( mAngle > 90 ) {
                int pageWidth = mWidth / 2 * (mAngle - 90) / 90;
                canvas.translate(mWidth/2, 0);
                canvas.drawBitmap(mBmps[preIndex*2+1], rcBmp, new Rect(0, 0, pageWidth, mHeight), null);
                
            }else {
                int pageWidth = mWidth / 2 * (90-mAngle) / 90;
                canvas.translate(mWidth/2 - pageWidth, 0);
                canvas.drawBitmap(mBmps[mCurIndex*2], rcBmp, new Rect(0, 0, pageWidth, mHeight), null);
            }
        }else {
            int postIndex = mCurIndex + 1;
            if( postIndex >= (mBmps.length/2) )
                postIndex = 0;
            
            // This mirrors the case above: the current left half stays, and the next spread's
            // right half lies under the turning page.
            canvas.drawBitmap(mBmps[mCurIndex*2], 0, 0, null);
            canvas.drawBitmap(mBmps[postIndex*2+1], mWidth/2, 0, null);
            
            // Below -90 the next spread's left page grows leftward from the centre; otherwise the
            // current right page narrows toward the centre.
            if( mAngle < -90 ) {
                int pageWidth = mWidth / 2 * (-90-mAngle) / 90;
                canvas.translate(mWidth/2 - pageWidth, 0);
                canvas.drawBitmap(mBmps[postIndex*2], rcBmp, new Rect(0, 0, pageWidth, mHeight), null);
            }else {
                int pageWidth = mWidth / 2 * (mAngle + 90) / 90;
                canvas.translate(mWidth/2, 0);
                canvas.drawBitmap(mBmps[mCurIndex*2+1], rcBmp, new Rect(0, 0, pageWidth, mHeight), null);
            }
        }
    }
}
