/*
 * Shows drawing done by native code inside a texture view, reached through the handle mViewData,
 * where -1 marks a destroyed view. init builds a fresh TextureManager and then initializes and
 * sizes the native side, and drawView renders. Both run under DDMActivity.threadLock, as does
 * reading the saved path. The view can also read the GL framebuffer back into a PNG or JPEG file,
 * either entirely on the calling thread or by reading pixels now and leaving flipping, scaling and
 * encoding to a background AsyncTask. Texture calls need init to have run first.
 */
package com.fennenia.frameworkV3.opengl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLES20;
import android.os.AsyncTask;
import android.util.Log;

import com.fennenia.frameworkV3.DDMActivity;
import com.fennenia.frameworkV3.view.ViewTag;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/*
     DDMOpenglView(Texture)

    High Light:
        1. Draw GLES20 content rendered by native code
        2. Re-draw when request
        3. Provide Texture Management System
        4. Save GL pixels to png/jpg files
 */

public class DDMOpenglView extends DDMTextureView{

    /**
     * Created in init, so CreateTexture calls before the first init have no manager to use.
     */
    TextureManager                      mTextureManager;
	/**
	 * Opaque handle passed to every native call; -1 makes init, drawView and rendering skip the
	 * native side.
	 */
	long								mViewData;

	public static DDMOpenglView CreateInstance(long viewData) {
		return new DDMOpenglView(DDMActivity.sInstance, viewData);
	}

	public DDMOpenglView(Context context, long viewData) {
		super(context);

        setTag(new ViewTag());
		mViewData = viewData;
	}

    @Override
    protected void init(int width, int height){
        mTextureManager = new TextureManager();
        synchronized (DDMActivity.threadLock){
            // Native sizes are in scaled units, e.g. a 1080 px wide view with sAppScale 2.0 is
            // resized to 540.
            if (surfaceAvailable && mViewData != -1) {
                nativeInit(mViewData, DDMActivity.sAppScale);
                nativeResize(mViewData, (int)(width / DDMActivity.sAppScale), (int)(height / DDMActivity.sAppScale));
            }
        }
    }

    @Override
    protected void drawView() {
        synchronized (DDMActivity.threadLock) {
            if (mViewData != -1)
                nativeRender(mViewData);
        }
    }

    @Override
    public void OnDestroy(){
        // Cleared before the superclass teardown so that any later init or drawView skips the
        // native calls.
        mViewData = -1;
        super.OnDestroy();
    }

    public int		CreateTexture(Bitmap bitmap, int width, int height){
        return mTextureManager.CreateTexture(bitmap, width, height);
    }

    public int[] 	CreateTexture(String fileName) {
        return mTextureManager.GetTexture(fileName);
    }

    public void     SaveGLPixelsToFile(final int x, final int y, final int width, final int height, final int resWidth, final int resHeight, final String filePathName, boolean async)
    {
        // The async path reads pixels immediately but writes the file later, so the file may not
        // exist when this returns.
        if (async) {
            SaveGLPixelsToFileAsync(x, y, width, height, resWidth, resHeight, filePathName);
            return;
        }

        // The extension check ignores case and surrounding spaces, so "Shot.JPG" is saved as JPEG,
        // while ".jpeg" or no extension is only logged and nothing is written.
        String file = filePathName.toLowerCase().trim();

        Bitmap.CompressFormat format;

        if (file.endsWith(".png")){
            format = Bitmap.CompressFormat.PNG;
        }
        else if (file.endsWith(".jpg")){
            format = Bitmap.CompressFormat.JPEG;
        }
        else{
            Log.e("saveGLPixelsToFile", "unknown file format: " + filePathName);
            return;
        }

        // Four bytes per RGBA pixel, e.g. 640x480 needs 1,228,800 bytes.
        ByteBuffer bf = ByteBuffer.allocateDirect(width*height*4);
        bf.order(ByteOrder.nativeOrder());
        // Reads from the GL context current on this thread, so this must run on the thread that
        // owns it.
        GLES20.glReadPixels(x, y, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, bf);

        final Bitmap upsideDown = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        upsideDown.copyPixelsFromBuffer(bf);

        // GL rows start at the bottom, flip vertically
        Matrix m = new Matrix();
        // GL rows start at the bottom, so a vertical mirror through the matrix yields an upright
        // bitmap.
        m.preScale(1, -1);
        Bitmap img = Bitmap.createBitmap(upsideDown, 0, 0, width, height, m, true);

        // Scaling only happens when the output size differs, and the unscaled bitmap is recycled
        // once replaced.
        if (width != resWidth || height != resHeight){
            // resize
            Bitmap resImg = Bitmap.createScaledBitmap(img, resWidth, resHeight, true);
            img.recycle();
            img = resImg;
        }

        // The stream is closed by try-with-resources, and write errors are only printed, never
        // reported to the caller.
        try (FileOutputStream fout = new FileOutputStream(filePathName)) {
            img.compress(format, 100, fout);

            fout.flush();

        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds already-read pixels and the target sizes so that decoding, flipping and encoding run
     * off the GL thread.
     */
    static class SaveImageToFileTask extends AsyncTask<Integer, Integer, Integer>  {
        public ByteBuffer bf;
        private final int width;
        private final int height;
        private final int resWidth;
        private final int resHeight;
        public String filePathName;

        public SaveImageToFileTask(ByteBuffer bf, int width, int height, int resWidth, int resHeight, String filePathName) {
            this.bf = bf;
            this.width = width;
            this.height = height;
            this.resWidth = resWidth;
            this.resHeight = resHeight;
            this.filePathName = filePathName;
        }

        @Override
        protected Integer doInBackground(Integer... integers) {

            Bitmap.CompressFormat format;

            String file = filePathName.toLowerCase().trim();

            if (file.endsWith(".png")){
                format = Bitmap.CompressFormat.PNG;
            }
            else if (file.endsWith(".jpg")){
                format = Bitmap.CompressFormat.JPEG;
            }
            else{
                Log.e("saveGLPixelsToFile", "unknown file format: " + filePathName);
                return null;
            }

            final Bitmap upsideDown = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            upsideDown.copyPixelsFromBuffer(bf);

            // GL rows start at the bottom, flip vertically
            Matrix m = new Matrix();
            m.preScale(1, -1);
            Bitmap img = Bitmap.createBitmap(upsideDown, 0, 0, width, height, m, true);
            // The upside-down copy is no longer needed once the flipped bitmap exists.
            upsideDown.recycle();

            if (width != resWidth || height != resHeight){
                // resize
                Bitmap resImg = Bitmap.createScaledBitmap(img, resWidth, resHeight, true);
                img.recycle();
                img = resImg;
            }

            try (FileOutputStream fout = new FileOutputStream(filePathName)) {
                img.compress(format, 100, fout);

                fout.flush();

            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
            }
            catch (IOException e) {
                e.printStackTrace();
            }

            // The result is always null and carries no success information.
            return null;
        }
    }

    public void     SaveGLPixelsToFileAsync(final int x, final int y, final int width, final int height, final int resWidth, final int resHeight, final String filePathName)
    {
        // read the pixels on the GL thread, encode and write them in the background
        ByteBuffer bf = ByteBuffer.allocateDirect(width*height*4);
        bf.order(ByteOrder.nativeOrder());
        // The read happens here, synchronously, because it needs the GL context that only the
        // calling thread has.
        GLES20.glReadPixels(x, y, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, bf);

        // The AsyncTask is created and started from the UI thread, with the buffer handed to it as
        // is.
        DDMActivity.sInstance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new SaveImageToFileTask(bf, width, height, resWidth, resHeight, filePathName).execute(0);
            }
        });
    }

    public String getSavedPngFilePath() {
        // Taken under the same lock as rendering so the native state is not read mid-frame.
        synchronized (DDMActivity.threadLock) {
            return nativeGetSavedPngFilePath(mViewData);
        }
    }

	/**
	 * Implemented in native code.
	 */
    private native void nativeInit(long viewData, float appScale);
    /**
     * Every native method takes the view handle as its first argument.
     */
    private native void nativeResize(long viewData, int width, int height);
	private native void nativeRender(long viewData);
    private native String nativeGetSavedPngFilePath(long viewData);
}
