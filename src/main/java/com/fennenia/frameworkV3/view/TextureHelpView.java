/*
 * Stands in for a TextureView by drawing a still bitmap of it, captured once at construction. The
 * bitmap comes from the TextureView itself, or else from DDMTextureView's bitmap kept before
 * context destruction, or else from DDMOpenglView's saved PNG file. The view copies the source's
 * scale and stretches the image over the source's size at that moment.
 */
package com.fennenia.frameworkV3.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.Log;
import android.view.TextureView;
import android.view.View;

import com.fennenia.frameworkV3.opengl.DDMOpenglView;
import com.fennenia.frameworkV3.opengl.DDMTextureView;

//draws a snapshot of a TextureView in its place
public class TextureHelpView extends View {
    TextureView mTextureView;
    Rect rect;
    Bitmap bitmap;
    public TextureHelpView(TextureView textureView) {
        super(textureView.getContext());
        mTextureView = textureView;
        setScaleX(mTextureView.getScaleX());
        setScaleY(mTextureView.getScaleY());

        if(bitmap == null) {
            bitmap = mTextureView.getBitmap(mTextureView.getWidth(), mTextureView.getHeight());
        }

        if(bitmap == null) {
            if ( textureView instanceof DDMTextureView ) {
                bitmap = ((DDMTextureView)textureView).BmpBeforeContextDestroy();
            }
        }

        if(bitmap == null) {
            if ( textureView instanceof DDMOpenglView ) {
                String path = ((DDMOpenglView)textureView).getSavedPngFilePath();
                if( path != null && path.length() > 0 ) {
                    bitmap = BitmapFactory.decodeFile(path);
                }
            }
        }

        // The target rectangle is fixed to the source's size at construction; later resizes do not
        // change it.
        rect = new Rect(0, 0, mTextureView.getWidth(), mTextureView.getHeight());
        setTag(new ViewTag());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if(bitmap != null) {
            // Opaque sources get a black fill first, so transparent pixels in the bitmap do not
            // show what lies behind.
            if(mTextureView.isOpaque()){
                canvas.drawColor(Color.BLACK);
            }
            canvas.drawBitmap(bitmap, null, rect, null);
        }else{
            // With no bitmap, this warning is logged on every draw.
            Log.w("TextureHelpView", "failed to getBitmap of TextureView");
        }
    }
}
