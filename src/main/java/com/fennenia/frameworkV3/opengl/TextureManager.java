package com.fennenia.frameworkV3.opengl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.fennenia.frameworkV3.DDMActivity;

import java.io.InputStream;

/**
 * Turns bitmaps and image files into GL textures. Built on the GL thread; its methods must be
 * called there, with the view's context current.
 */
public class TextureManager {

    /**
     * Uploads bitmap as a 2D texture of width x height (the bitmap is scaled when its size
     * differs) and returns the texture id.
     */
    public int CreateTexture(Bitmap bitmap, int width, int height) {
        Bitmap image = bitmap;
        if (bitmap.getWidth() != width || bitmap.getHeight() != height)
            image = Bitmap.createScaledBitmap(bitmap, width, height, true);

        int[] texture = new int[1];
        GLES20.glGenTextures(1, texture, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, image, 0);

        if (image != bitmap)
            image.recycle();
        return texture[0];
    }

    /**
     * Loads fileName (a path starting with "/", else an asset) as a texture and returns
     * {id, width, height}, or {0, 0, 0} when the image cannot be read.
     */
    public int[] GetTexture(String fileName) {
        Bitmap bitmap = null;
        try {
            if (fileName.startsWith("/")) {
                bitmap = BitmapFactory.decodeFile(fileName);
            } else {
                InputStream is = DDMActivity.sInstance.getAssets().open(fileName);
                bitmap = BitmapFactory.decodeStream(is);
                is.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (bitmap == null)
            return new int[]{0, 0, 0};

        int[] result = {CreateTexture(bitmap, bitmap.getWidth(), bitmap.getHeight()), bitmap.getWidth(), bitmap.getHeight()};
        bitmap.recycle();
        return result;
    }
}
