/*
 * Shows the camera preview through an OpenGL texture and records it, with audio, to a file. Camera
 * frames land in a SurfaceTexture bound to a GL texture created in init. onFrameAvailable flags
 * each new frame, and drawView latches it, passes it to the movie encoder while recording, and
 * draws it. Open scales the parent layout's size to at most 720 pixels on its longer side, uses
 * that as the crop rect, and hands a preview chooser to the camera. The camera's onNewPreviewSize
 * callback then fixes the texture fraction and video size that StartRecordVideo uses. Stopping
 * waits for the encoder, stops the audio recorder and merges the two files into the output path.
 */
package com.fennenia.frameworkV3.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.util.Log;
import android.view.ViewGroup;

import com.fennenia.frameworkV3.DDMActivity;
import com.fennenia.frameworkV3.DDMCommon;
import com.fennenia.frameworkV3.ThreeGPAudioRecorder;
import com.fennenia.frameworkV3.opengl.DDMTextureView;
import com.fennenia.frameworkV3.opengl.DirectDrawer;
import com.fennenia.frameworkV3.utils.VideoEditor;

import java.io.File;

public class CustomCameraView extends DDMTextureView implements SurfaceTexture.OnFrameAvailableListener, DDMCameraViewInterface, PreviewSizeChangedListener
{
	
	/**
	 * Preview size in screen order, since width and height are swapped in portrait; set in
	 * onNewPreviewSize.
	 */
	int mPreviewWidth;
	int mPreviewHeight;
	/**
	 * Encoded video size, at most 720 on its longer side. It is zero until onNewPreviewSize runs,
	 * so a recording started before then gets the 40000 minimum bitrate.
	 */
	int mVideoWidth;
	int mVideoHeight;
	
	/**
	 * Stays -1 until init creates the GL texture that the camera surface feeds.
	 */
	int mTextureID = -1;
	SurfaceTexture mCameraSurface;
	DDMCameraPreviewChooser mChooser;
	Rect mRectCrop;
	DDMCamera mCamera;
	/**
	 * GL context that is current on the render thread during init; it is handed to the encoder
	 * config when recording starts.
	 */
	EGLContext mEGLContext;

	DDMCameraVideoFinishListener mListener;
	
	boolean mCapturingPhoto = false;
	int mVideoQuality = 2;
	
	private boolean mRecordingEnabled;
    /**
     * Receives frames while mRecordingEnabled is true; its finishedStopRecording flag is polled
     * after stopping.
     */
    private TextureMovieEncoder sVideoEncoder = new TextureMovieEncoder();
	String mVideoFile;
	String mAudioFile;
	String mOutputFile;
	DirectDrawer mDrawer;
	/**
	 * frambufferUpdated is set by onFrameAvailable and cleared by drawView. frameBufferInitialized
	 * stays true after the first frame, so drawing starts only once the texture has content.
	 */
	boolean frameBufferInitialized = false;
	boolean frambufferUpdated = false;
	
	/**
	 * Texture transform read from the SurfaceTexture and passed to the drawer and the encoder.
	 */
	float[] mtx = new float[16];
	
	final String TITLE = "StopRecordVideo";
	
	public DDMCamera GetCamera() { return mCamera; }
	
	/**
	 * Creates the camera with the prepared listener and fixes the scratch video and audio paths in
	 * app storage. Recording writes to these paths, and StopRecordVideo merges them into the
	 * caller's output file.
	 */
	public CustomCameraView(Context context, DDMCamera.PreparedListener listener)
	{
		super(context);
		
		mCamera = new DDMCamera(listener);
		mVideoFile = context.getFilesDir().getAbsolutePath()
				+ File.separator + "__squared_output.mp4";
		mAudioFile = context.getFilesDir().getAbsolutePath()
				+ File.separator + "__squared_audio.3gp";
	}
	
	/**
	 * Creates a texture, so it must run on the GL thread with a current context. The
	 * SurfaceTexture wraps that texture and becomes the camera's preview target. The recording
	 * flag is read back from the encoder, so a recording already in progress keeps receiving
	 * frames.
	 */
	void initCamera()
	{
		mRecordingEnabled = sVideoEncoder.isRecording();
		mTextureID = createTextureID();
        mCameraSurface = new SurfaceTexture(mTextureID);
        mCameraSurface.setOnFrameAvailableListener(this);
        
		mDrawer = new DirectDrawer(mTextureID);
        mCamera.SetSurface(mCameraSurface);
	}
	
	/**
	 * Only sets flags here; updateTexImage has to run on the GL thread, which drawView does.
	 */
	@Override
	public void onFrameAvailable(SurfaceTexture surfaceTexture) 
	{        
	    synchronized (this) 
	    {
	    	frambufferUpdated = true;
	    }
	    frameBufferInitialized = true;
	}
	
	@Override
	protected void init(int width, int height) 
	{
	    GLES20.glViewport(0, 0, width, height);
	    GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
	    
	    initCamera();
	    mEGLContext = EGL14.eglGetCurrentContext();
	}
	
	/**
	 * Fraction of the camera texture kept on each axis, where 1 means all of it; set in
	 * onNewPreviewSize and passed to the drawer and encoder.
	 */
	float texWidth = 1;
	float texHeight = 1;
	@Override
	protected void drawView() 
	{
		if(frambufferUpdated)
		{
			// The pending flag is cleared before the newest camera frame is latched into
			// mTextureID, so a frame that arrives meanwhile is latched on the next draw.
			synchronized (this) 
			{
				frambufferUpdated = false;
			}
			mCameraSurface.updateTexImage();
			// refresh the texture ratio for a few frames after the preview size changed
			if(previewSizeChanged > 0)
			{
				previewSizeChanged--;
				// onNewPreviewSize sets the counter to 5, so each of the next five latched frames
				// refreshes the matrix given to the drawer.
				mCameraSurface.getTransformMatrix(mtx);
				mDrawer.updateTextureRatio(texWidth, texHeight, mtx);
			}
			
			// While recording, each latched frame also goes to the encoder.
			if(mRecordingEnabled)
				sVideoEncoder.frameAvailable(mCameraSurface);
		}

		if(frameBufferInitialized)
		{
			mDrawer.draw();
		}
	}
	
	/**
	 * Scales the grandparent's layout size so its longer side is at most 720, rounding up. For
	 * example, a 1080x1920 parent gives a ratio of 2.667 and a 405x720 crop. In portrait the
	 * chooser gets the crop as height by width, because onNewPreviewSize swaps the camera's sizes
	 * in portrait.
	 */
	@Override
	public void Open()
	{
		mCamera.SetOrientation(GetOrientation());
		
        int rotation = ((Activity) getContext()).getWindowManager().
    			getDefaultDisplay().getRotation();
        mCamera.SetDisplayRotate(rotation);
        
        int width = ((ViewGroup)getParent().getParent()).getLayoutParams().width;
    	int height = ((ViewGroup)getParent().getParent()).getLayoutParams().height;
    	
    	int maxSize = 720;
    	
    	int max = Math.max(width, height);
    	if(max > maxSize)
    	{
    		float ratio = max / (float)maxSize;
    		width = (int)(width / ratio + 0.99f);
    		height = (int)(height / ratio + 0.99f);
    	}
    	
    	mRectCrop = new Rect(0, 0, width, height);
    	
    	if(GetOrientation() == Configuration.ORIENTATION_PORTRAIT)
			mChooser = new DDMCameraPreviewChooser(mRectCrop.height(), 
					mRectCrop.width(), this);
		else
			mChooser = new DDMCameraPreviewChooser(mRectCrop.width(), mRectCrop.height(), this);
    	
		mCamera.Open(mChooser);
	}
	
	@Override
	public void Close()
	{
		mCamera.Close();
	}
	
	/**
	 * Replaces the crop with one at the given screen position; onNewPreviewSize reads only its
	 * width and height. Open builds its own rect, so a later Open replaces this one.
	 */
	@Override
	public void SetCropRect(int booth_screen_x, int booth_screen_y, int booth_width,
			int booth_height)
	{
		mRectCrop = new Rect(booth_screen_x, booth_screen_y, booth_screen_x + booth_width, 
				booth_screen_y + booth_height);
	}
	
	@Override
	public void SetCapturingMode(boolean is_capturing)
	{
		mCapturingPhoto = is_capturing;
	}
	
	@Override
	public void SetVideoQuality(int quality)
	{
		mVideoQuality = quality;
	}
	
	/**
	 * Bitrate is width times height times 2, rounded down to thousands and clamped to 40000 to
	 * 1000000. A 405x720 video gets 583000; a 720x720 video gets 1036800, which is capped to
	 * 1000000.
	 */
	@Override
	public boolean StartRecordVideo(String outputFile)
	{	
		mOutputFile = outputFile;
		
		int bitrate = mVideoWidth * mVideoHeight * 2 / 1000 * 1000;
		if( bitrate > 1000000 ) bitrate = 1000000;
		if( bitrate < 40000 ) bitrate = 40000;
		sVideoEncoder.startRecording(new TextureMovieEncoder.EncoderConfig(
                new File(mVideoFile), mVideoWidth, mVideoHeight, bitrate,
                mEGLContext));
		mRecordingEnabled = true;
		
		// set the texture size
        sVideoEncoder.setTextureId(mTextureID, texWidth, texHeight, mtx);
        
		// Audio goes to its own 3GP file, which is merged with the video on stop.
		ThreeGPAudioRecorder.StartRecord(mAudioFile);
		
		return true;
	}
	
	/**
	 * Shows a dialog on the activity instance with a single Okay button wired to listener; Step
	 * uses it to chain the stop steps.
	 */
	void ShowAlert(String msg, DialogInterface.OnClickListener listener)
	{
		 AlertDialog.Builder builder = new AlertDialog.Builder(
				 DDMActivity.sInstance);
		    builder.setTitle(TITLE)
		      .setMessage(msg)
		      .setIcon(DDMActivity.sInstance.GetIcon())
		      .setPositiveButton("Okay", listener)
		      .create().show();
	}
	
	/**
	 * Does nothing when not recording, though the listener is still stored. Otherwise it blocks
	 * the caller, polling every 100 ms, until the encoder reports it has finished. It then calls
	 * DDMCommon.SetFullAccess on the video file, stops the audio, merges both scratch files into
	 * mOutputFile and reports completion.
	 */
	@Override
	public void StopRecordVideo(DDMCameraVideoFinishListener listener)
	{
		mListener = listener;
		if(!mRecordingEnabled)
		{
			return;
		}
		
		mRecordingEnabled = false;
		sVideoEncoder.stopRecording();
		
		while(!sVideoEncoder.finishedStopRecording)
		{
			try
			{
				Thread.sleep(100);
			}
			catch (InterruptedException e)
			{
			}
		}
		
		DDMCommon.SetFullAccess(mVideoFile);
		
		ThreeGPAudioRecorder.StopRecord();
		VideoEditor.Merge(mAudioFile, mVideoFile, mOutputFile);

		mListener.OnVideoFinished();
	}
	
	/**
	 * Runs the stop sequence one dialog at a time. Step 1 stops the encoder; step 2 stops the
	 * audio, waits for the encoder and merges the files; step 3 reports completion. Any throwable
	 * in a step is sent by SendEmail with the step number and stack trace, and the chain still
	 * moves on until step 3 is done.
	 */
	class Step implements DialogInterface.OnClickListener
	{
		int mStep;
		Step(int step)
		{
			mStep = step;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			try
			{
				if(mStep == 1)
				{
					sVideoEncoder.stopRecording();
				}
				else if(mStep == 2)
				{
					ThreeGPAudioRecorder.StopRecord();
					
					while(!sVideoEncoder.finishedStopRecording)
					{
						try
						{
							Thread.sleep(100);
						}
						catch (InterruptedException e)
						{
						}
					}
					
					DDMCommon.SetFullAccess(mVideoFile);
					
					File file = new File(mAudioFile);
					Log.w("VideoEditor", mAudioFile + " " + file.length());

					file = new File(mVideoFile);
					Log.w("VideoEditor", mVideoFile + " " + file.length());
					VideoEditor.Merge(mAudioFile, mVideoFile, mOutputFile);
				}
				else if(mStep == 3)
				{
					mListener.OnVideoFinished();
				}
			}
			catch(Throwable e)
			{
				String s = Log.getStackTraceString(e);
				DDMActivity.sInstance.SendEmail("StopRecordVideo crash call stack, step: " + mStep, 
						e.getMessage() + "\r\n " + s, "developer@mail.example");
			}
			
			mStep++;
			if(mStep <= 3)
				ShowAlert("Step " + mStep, new Step(mStep));
		}
	}
	
	/**
	 * Configuration orientation, compared with ORIENTATION_PORTRAIT in Open and onNewPreviewSize.
	 */
	int GetOrientation()
    {
    	return getResources().getConfiguration().orientation;
    }
	
	@Override
	public void TakePicture(
			DDMCamera.PictureTakenListener listener)
	{
	}

	/**
	 * Receives the camera's chosen preview size; in portrait the width and height are swapped to
	 * match the screen.
	 */
	@Override
	public void onNewPreviewSize(int width, int height)
	{
		if(GetOrientation() == Configuration.ORIENTATION_PORTRAIT)
		{
			int tmp = width;
			width = height;
			height = tmp;
		}

		mPreviewWidth = width;
		mPreviewHeight = height;

		// Fraction of the texture kept so its aspect matches the crop. A 1280x720 preview with a
		// 720x720 crop gives ratioW 1.78 and ratioH 1, so texWidth is 0.5625 and the video is
		// 720x720.
		float ratioW = mPreviewWidth / (float)mRectCrop.width();
		float ratioH = mPreviewHeight / (float)mRectCrop.height();
		if(ratioW > ratioH)
		{
			texHeight = 1;
			texWidth = ratioH / ratioW;
		}
		else
		{
			texWidth = 1;
			texHeight = ratioW / ratioH;
		}

		mVideoWidth = (int)(mPreviewWidth * texWidth);
		mVideoHeight = (int)(mPreviewHeight * texHeight);

		// Video width is capped at the crop width, keeping the aspect. With a 405x720 crop, a
		// 1280x720 portrait preview becomes 720x1280 with both fractions 1, and then scales by
		// 1.78 to 405x720.
		if(mVideoWidth > mRectCrop.width())
		{
			float scale = mVideoWidth / (float)mRectCrop.width();
			mVideoWidth = (int)(mVideoWidth / scale + 0.99f);
			mVideoHeight = (int)(mVideoHeight / scale + 0.99f);
		}
		
		// The longer side is then capped at 720, rounding up as in Open.
		int maxSize = 720;
		
		int max = Math.max(mVideoWidth, mVideoHeight);
		if(max > maxSize)
    	{
    		float ratioV = max / (float)maxSize;
    		mVideoWidth = (int)(mVideoWidth / ratioV + 0.99f);
    		mVideoHeight = (int)(mVideoHeight / ratioV + 0.99f);
    	}

		// Makes drawView refresh the texture ratio on the next five frames.
		previewSizeChanged = 5;
	}

	@Override
	public Bitmap CropImage(Bitmap image)
	{
		return null;
	}

	int previewSizeChanged = 0;
}
