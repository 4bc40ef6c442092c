/*
 * A TextureView base that builds its own EGL display, config, window surface and GLES 2 context on
 * the view's SurfaceTexture and renders into it from a GLProducerThread. When the texture becomes
 * available, onSurfaceTextureAvailable records the surface and size, then starts or resumes that
 * thread. The thread calls init, which sets up EGL under DDMActivity.threadLock and runs the
 * subclass init(width, height) once, and then calls drawFrame repeatedly, which makes the context
 * current, calls drawView and swaps buffers. When the texture is destroyed the thread is paused
 * and the window surface is dropped; drawFrame rebuilds the surface later and keeps the context. A
 * static list lets onPauseAll and onResumeAll reach every live view.
 */
package com.fennenia.frameworkV3.opengl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;
import android.view.TextureView;

import com.fennenia.frameworkV3.DDMActivity;
import com.fennenia.frameworkV3.view.DDMViewInterface;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

abstract public class DDMTextureView extends TextureView implements TextureView.SurfaceTextureListener, DDMViewInterface
{
	// surfaces
	private EGLSurface			mEglSurface;
	/**
	 * Null until createSurfaceAndContext succeeds, and EGL_NO_CONTEXT after destoryGL; drawFrame
	 * treats both values as having no context.
	 */
	protected EGLContext		mEglContext = null;
	private SurfaceTexture		mSurface;
	private int					mWidth;
	private int					mHeight;
	
	EGL10	mEgl = null;
	EGLDisplay	mEglDisplay = null;
	EGLConfig 	sEglConfig = null;
		
	private static final int	EGL_CONTEXT_CLIENT_VERSION 	= 0x3098; 		// missing in EGL10
	private static final int	EGL_OPENGL_ES2_BIT 			= 0x0004;   	// missing in EGL10
	private static final int	EGL_OPENGL_ES_BIT			= 0x0001;
	
	/**
	 * Ensures the subclass init(width, height) runs once per view, even when init() runs again
	 * after the surface is lost.
	 */
	boolean						surfaceCreated = false;
	/**
	 * True only while a valid EGL window surface exists; drawFrame uses it to choose between
	 * drawing and rebuilding the surface.
	 */
	boolean						hasSurface = false;
	/**
	 * Set by onSurfaceTextureAvailable and cleared by onSurfaceTextureDestroyed, so no EGL work is
	 * done against a released SurfaceTexture.
	 */
	boolean						surfaceAvailable = false;	// for texture view

	GLProducerThread			thread;
	
	Bitmap						bmpBeforeContextDestroy;
	
	int 						mSurfaceID;
	/**
	 * Counter shared by all views, so each view gets a distinct id: the first view constructed
	 * gets 1, the next gets 2.
	 */
	static int					nextSurfaceID = 1;
	
	/**
	 * Every constructed view registers here for onPauseAll and onResumeAll; OnDestroy removes it
	 * again.
	 */
	static ArrayList<DDMTextureView>	textureViews = new ArrayList<DDMTextureView>(2);

	public Bitmap		BmpBeforeContextDestroy(){ return bmpBeforeContextDestroy;}
	
	public static void	onPauseAll()
	{
		for(DDMTextureView tv : textureViews)
			tv.onPause();
	}
	public static void	onResumeAll()
	{
		for(DDMTextureView tv : textureViews)
			tv.onResume();
	}
	
	public DDMTextureView(Context context) 
	{
		super(context);
		mSurfaceID = nextSurfaceID++;
		setSurfaceTextureListener(this);
		textureViews.add(this);
		// The view is marked non-opaque so pixels drawn with alpha below full blend with the
		// content behind it.
		this.setOpaque(false);
	}
	
	private void	checkEglError()
	{
		int sError = mEgl.eglGetError();
		if (sError != EGL10.EGL_SUCCESS) 
			Log.e("DDMTextureView", "EGL error = 0x" + Integer.toHexString(sError));
	}
	
	// ---------------------------------------------------------------------------------
	// init graphics objects
	void	initShared()
	{
		// Initialize EGL
		mEgl = (EGL10) EGLContext.getEGL();
        mEglDisplay = mEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

        int[] version = new int[2];
        if (!mEgl.eglInitialize(mEglDisplay, version)) 
            throw new RuntimeException("eglInitialize failed " +
            		GLUtils.getEGLErrorString(mEgl.eglGetError()));
        checkEglError();

        // choose config
		int[] sConfigSpec = new int[]{
	            EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
	            EGL10.EGL_RED_SIZE, 8,
	            EGL10.EGL_GREEN_SIZE, 8,
	            EGL10.EGL_BLUE_SIZE, 8,
	            EGL10.EGL_ALPHA_SIZE, 8,
	            EGL10.EGL_DEPTH_SIZE, 0,
	            EGL10.EGL_STENCIL_SIZE, 0,
	            EGL10.EGL_SURFACE_TYPE, EGL10.EGL_WINDOW_BIT,
	            EGL10.EGL_NONE
	        };
    
        int[] num_config = new int[1];
        EGLConfig[] configs = new EGLConfig[1];
        if (!mEgl.eglChooseConfig(mEglDisplay, sConfigSpec, configs, 1, num_config)) 
        {
            throw new IllegalArgumentException("eglChooseConfig failed " +
                    GLUtils.getEGLErrorString(mEgl.eglGetError()));
        }
        
        // A count of zero means no config matched; sEglConfig then stays null and the check below
        // throws.
        if(num_config[0] > 0)
            sEglConfig = configs[0];

        if (sEglConfig == null) 
        	throw new RuntimeException("eglConfig not initialized");
	}
	
	void		createSurfaceAndContext()
	{	
        mEglSurface = mEgl.eglCreateWindowSurface(mEglDisplay, sEglConfig, mSurface, null);
        
        if(mEglSurface != null && mEglSurface != EGL10.EGL_NO_SURFACE) 
        {
        	hasSurface = true;
	        int contextAttrs[] = 
	        {
	                EGL_CONTEXT_CLIENT_VERSION, 2,
	                EGL10.EGL_NONE
	        };
	
	        // EGL_NO_CONTEXT as the share context means this view's GL objects are not shared with
	        // other contexts; client version 2 matches the ES2 renderable bit of the config.
	        mEglContext = mEgl.eglCreateContext(mEglDisplay, sEglConfig, EGL10.EGL_NO_CONTEXT, contextAttrs);
        }
        else
        {
            int sError = mEgl.eglGetError();
            // A bad native window is only logged, which leaves hasSurface false so drawFrame
            // retries; any other error aborts with an exception.
            if (sError != EGL10.EGL_BAD_NATIVE_WINDOW) 
            	throw new RuntimeException("eglCreateWindowSurface failed " +
                        GLUtils.getEGLErrorString(sError));
            else
            	Log.e("DDMTextureView", "eglCreateWindowSurface returned EGL10.EGL_BAD_NATIVE_WINDOW");
        }
    }

	public void init()
	{
			synchronized(DDMActivity.threadLock)
			{
				// Returns before touching EGL if the texture has not arrived yet or has already
				// been destroyed.
				if(!surfaceAvailable)
					return;

				initShared();

				createSurfaceAndContext();				
				
				// A window surface that failed left no context to bind; drawFrame tries again.
				if(hasSurface)
					MakeCurrent();
			}
		
			// Runs outside the lock. The subclass receives the size recorded by the first
			// availability callback, because onSurfaceTextureSizeChanged does not update mWidth or
			// mHeight.
			if(!surfaceCreated)
			{
				init(mWidth, mHeight);
				surfaceCreated = true;
			}
			else
				Log.d("DDM", "surface losed");
	}
		
	protected void	init(int width, int height){}
	protected void	drawView(){}
	
	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) 
	{
		// These are stored before the thread starts because the thread's init reads them.
		mSurface = surface;
		mWidth = width;
		mHeight = height;
		surfaceAvailable = true;
		
		// The first callback starts the render thread. After the texture is destroyed and
		// recreated, the existing paused thread is resumed instead.
		if(thread == null)
		{
			thread = new GLProducerThread(this);
			thread.start();
		}
		else
			thread.onResume();
	}
	
	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height)
	{
	}

	// returns gl texture id
	protected int		createTextureID()
	{
	    // Creates an external OES texture with linear filtering and clamped edges, the texture
	    // target a SurfaceTexture writes to. It needs a current GL context on the calling thread.
	    int[] texture = new int[1];
	    GLES20.glGenTextures(1,texture, 0);
	    GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture[0]);
	    GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
	    GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
	    GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
	    GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
	    
	    return texture[0];
	}
	
	public void drawFrame() 
	{
        if(hasSurface && surfaceAvailable)
        {
        	MakeCurrent();
        	drawView();
        	// Checked again because onSurfaceTextureDestroyed can clear these flags while drawView
        	// runs.
        	if(hasSurface && surfaceAvailable)
	        	if(!mEgl.eglSwapBuffers(mEglDisplay, mEglSurface)) 
	        		Log.e("drawFrame", "cannot swap buffers!");
	        checkEglError();
        }
        else if(!hasSurface && surfaceAvailable)
        {
            // The first window surface failed, so there is no context to keep either.
            if(mEglContext == null || mEglContext == EGL10.EGL_NO_CONTEXT)
            {
                createSurfaceAndContext();
                return;
            }
            // Unbinds the context from the old surface before a new window surface is created for
            // the same SurfaceTexture; the context itself is kept.
            mEgl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            mEglSurface = mEgl.eglCreateWindowSurface(mEglDisplay, sEglConfig, mSurface, null);
            if(mEglSurface != null && mEglSurface != EGL10.EGL_NO_SURFACE) 
            	hasSurface = true;
            else
            {
                int sError = mEgl.eglGetError();
                if (sError != EGL10.EGL_BAD_NATIVE_WINDOW) 
                	throw new RuntimeException("eglCreateWindowSurface failed " +
                            GLUtils.getEGLErrorString(sError));
                else
                	Log.e("DDMTextureView", "eglCreateWindowSurface returned EGL10.EGL_BAD_NATIVE_WINDOW");
            }
        }
	}
	
	public void destoryGL()
	{
		if(mEgl != null) 
		{
	        //  まずは開放するスレッドを固定化
	        mEgl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);

	        boolean    failed = false;
	        //  レンダリングコンテキストの開放と消去
	        if(!mEgl.eglDestroyContext(mEglDisplay, mEglContext))
	            failed = true;
	        //  スクリーンに描画するための情報の開放と消去
	        if (mEglSurface != EGL10.EGL_NO_SURFACE)  {
	            if(!mEgl.eglDestroySurface(mEglDisplay, mEglSurface))
	                failed = true;
	        }

	        if(failed)
	            Log.e("destoryGL", "failed");
	    }
	    // Reset even when mEgl is null, so later checks in drawFrame see no context and no
	    // surface.
	    mEglContext = EGL10.EGL_NO_CONTEXT;
	    mEglSurface = EGL10.EGL_NO_SURFACE;
	}
	
	@Override
	protected void onDetachedFromWindow()
	{
		// Keeps a copy of the last rendered frame, made with isMutable set to false, so it
		// outlives the GL context; BmpBeforeContextDestroy returns it, and it is null when
		// getBitmap yields nothing.
		Bitmap inBitmap = this.getBitmap();

		if(inBitmap != null)
		{
			bmpBeforeContextDestroy = inBitmap.copy(inBitmap.getConfig(), false);
			super.onDetachedFromWindow();
		}
		else
		{
			bmpBeforeContextDestroy = null;
			super.onDetachedFromWindow();
		}
	}
	
	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) 
	{
		{
			Log.d("DDMTextureView", "onSurfaceTextureDestroyed");
			// The thread is paused before the flags are cleared, so it stops issuing frames
			// against this surface. Returning true lets TextureView release the SurfaceTexture
			// itself.
			if(thread != null) 
				thread.onPause();
			
			hasSurface = false;
			surfaceAvailable = false;
			
			if(mEgl != null)
				mEgl.eglDestroySurface(mEglDisplay, mEglSurface);
			mEglSurface = EGL10.EGL_NO_SURFACE;
		}
		return true;
	}
	
	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) 
	{
	}
	
	@Override
	public void 		OnDestroy() 
	{
		// finish ends the thread's loop, and the thread then calls destoryGL on itself, so the
		// context is torn down on the thread that used it.
		textureViews.remove(this);
		if(thread != null) 
		{
			thread.finish();
		}
		
		if(bmpBeforeContextDestroy != null)
		{
			bmpBeforeContextDestroy.recycle();
			bmpBeforeContextDestroy = null;
		}
    }

	public void 	MakeCurrent()
	{
		// Binds the same surface for draw and read; a failure is fatal instead of letting the
		// frame draw into no context.
		if(!mEgl.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext))
		{
			throw new RuntimeException("eglMakeCurrent failed : " +
				GLUtils.getEGLErrorString(mEgl.eglGetError()));		
		}
	}
	
	public void 		onPause() 
	{
		if(thread != null) 
			thread.onPause();
	}
	
	public void 		onResume() 
	{
		if(thread != null) 
			thread.onResume();
	}
}
