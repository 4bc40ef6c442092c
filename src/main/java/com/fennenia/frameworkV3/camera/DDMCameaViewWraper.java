/*
 * Hosts a camera view in an absolute layout and connects it to native code. SetCapturingMode must
 * run first, because it builds the camera view and takes its camera, and Open, SetCropRect,
 * SetCamera and the capture calls all depend on those. Open attaches this layout to the container
 * or the activity root and opens the camera view. Photo, video and album results are saved into
 * app storage and reported through nativeFinished or nativeCanceled, each called under the
 * activity's shared threadLock. The output paths are static, so every instance shares them.
 */
package com.fennenia.frameworkV3.camera;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.Toast;

import com.fennenia.frameworkV3.BrowseListener;
import com.fennenia.frameworkV3.DDMActivity;
import com.fennenia.frameworkV3.DDMCommon;
import com.fennenia.frameworkV3.DeviceResolutionManager;

import java.io.File;
import java.io.FileOutputStream;

public class DDMCameaViewWraper extends AbsoluteLayout implements
		DDMCamera.PictureTakenListener, DDMCamera.PreparedListener, DDMCameraVideoFinishListener
{
	/**
	 * Created by SetCapturingMode and cleared by Destroy.
	 */
	DDMCameraViewInterface mCameraView = null;
	public DDMCamera mCamera = null;
	View overlayView;
	
	/**
	 * Static, so each new instance or SetOutputFilePath call changes these paths for all
	 * instances.
	 */
	private static String savedImageFileFromAlbum;
	private static String savedImageFilePathName;
	private static String savedVideoFilePathName;

	ViewGroup container = null;
	
	/**
	 * Starts true, so Close before any Open does nothing; StartVideoCapture opens the camera when
	 * this is set.
	 */
	boolean closed = true;
	boolean isCaptureingPhoto = true;
	/**
	 * Kept so that a quality set before the camera view exists can be applied when
	 * SetCapturingMode creates it in video mode.
	 */
	int videoQuality = 2;
	
	DDMCamera.PreviewSizeChooser sizeChooser = null;
	
	public DDMCameaViewWraper(Context context)
	{
		super(context);
		
		setBackgroundColor(Color.BLACK);
		
		// Default output paths in the app's files directory; SetOutputFilePath can replace the
		// photo and video ones.
		savedImageFilePathName = context.getFilesDir().getAbsolutePath() + File.separator + "LAST_PHOTO"+DeviceResolutionManager.GetDeviceSuffix()+".jpg";
		savedVideoFilePathName = context.getFilesDir().getAbsolutePath() + File.separator + "LAST_VIDEO.mp4";
		savedImageFileFromAlbum = context.getFilesDir().getAbsolutePath() + File.separator + "LAST_PHOTO_ALBUM"+DeviceResolutionManager.GetDeviceSuffix()+".jpg";
	}
	
	/**
	 * Builds an instance on the activity singleton, which must already exist.
	 */
	public static DDMCameaViewWraper CreateInstance()
	{
		return new DDMCameaViewWraper(DDMActivity.sInstance);
	}
	
	public void Destroy()
	{
		// An open camera is closed and released with its view.
		Close();
		// Detaches from the parent that Open used: the container if one is set, otherwise the
		// activity root.
		if(container != null)
		{
			container.removeView(this);
		}
		else
			DDMActivity.sRootView.removeView(this);
		
		// Drops the camera view so a later SetCapturingMode builds a new one.
		removeView((View)mCameraView);
		mCameraView = null;
	}
	
	/**
	 * Moves this layout into container and detaches it from the previous one; passing the same
	 * container again does nothing. The container must be an AbsoluteLayout because it is cast to
	 * one.
	 */
	public void SetContainer(ViewGroup container)
	{
		if(this.container != null)
		{
			if(container == this.container)
				return;
			
			this.container.removeView(this);
		}
		
		AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(
				AbsoluteLayout.LayoutParams.MATCH_PARENT, 
				AbsoluteLayout.LayoutParams.MATCH_PARENT, 0, 0);
		((AbsoluteLayout)container).addView(this, params);
		this.container = container;
	}
	
	/**
	 * Points the photo and the video output at the same path, for all instances since the fields
	 * are static.
	 */
	public void SetOutputFilePath(String filePath)
	{
		savedImageFilePathName = filePath;
		savedVideoFilePathName = savedImageFilePathName;
	}
	
	/**
	 * Attaches itself full-size to the container or the activity root if it has no parent yet.
	 * SetCapturingMode must already have created mCameraView.
	 */
	public void Open()
	{
		if(getParent() == null)
		{
			if(container != null)
			{
				container.addView(this, 
						new AbsoluteLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                        LayoutParams.MATCH_PARENT, 0, 0));
			}
			else
				DDMActivity.sRootView.addView(this, 
						new AbsoluteLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                        LayoutParams.MATCH_PARENT, 0, 0));
		}
		
		mCameraView.Open();

		closed = false;
	}
	
	/**
	 * Guarded by closed, so repeated calls close the camera only once.
	 */
	public void Close()
	{
		if(closed)
			return;
		
		mCameraView.Close();
		closed = true;
	}
	
	/**
	 * The first call creates the DDMCameraView with this as its prepared listener, adopts its
	 * camera and adds the view full-size; later calls only switch the mode. The stored quality is
	 * applied at creation only in video mode; otherwise a later SetVideoQuality applies it.
	 */
	public void SetCapturingMode(boolean isPhoto)
	{
		isCaptureingPhoto = isPhoto;
		
		if(mCameraView == null)
		{
			mCameraView = new DDMCameraView(getContext(), this);
			if(!isCaptureingPhoto)
				mCameraView.SetVideoQuality(videoQuality);
			mCamera = mCameraView.GetCamera();
			AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(
					AbsoluteLayout.LayoutParams.MATCH_PARENT, 
					AbsoluteLayout.LayoutParams.MATCH_PARENT, 0, 0);
			this.addView((View)mCameraView, params);
		}
		mCameraView.SetCapturingMode(isPhoto);
	}
	
	public void SetVideoQuality(int quality)
	{
		videoQuality = quality;
		if(mCameraView != null)
			mCameraView.SetVideoQuality(videoQuality);
	}
	
	/**
	 * Opens the camera first if needed, then records to the current video path and returns the
	 * view's result.
	 */
	public boolean StartVideoCapture()
	{	
		if(closed)
			Open();

		return mCameraView.StartRecordVideo(savedVideoFilePathName);
	}
	
	public void TakePicture()
	{
		mCameraView.TakePicture(this);
	}
	
	/**
	 * Passes this as the finish listener, so OnVideoFinished closes the camera and reports the
	 * video path.
	 */
	public void StopVideoCapture()
	{
		mCameraView.StopRecordVideo(this);
	}

	/**
	 * Closes the camera, then hands the full video path to native code under the shared lock, on
	 * whichever thread the view calls from.
	 */
	@Override
	public void OnVideoFinished()
	{
		Close();
		synchronized(DDMActivity.threadLock) 
		{
			nativeFinished(savedVideoFilePathName);
		}
	}
	
	public void SetCamera(boolean front)
	{
		mCamera.SetCamera(front);
	}

	/**
	 * Scaled values are truncated toward zero; with a scale of 1.5, a 101-pixel width becomes 151.
	 */
	public void SetCropRect(int booth_screen_x, int booth_screen_y, int booth_width,
			int booth_height)
	{
		// convert the booth position and size by the app scale
		float ratio = DDMActivity.sAppScale;
		booth_screen_x = (int)(booth_screen_x * ratio);
		booth_screen_y = (int)(booth_screen_y * ratio);
		booth_width = (int)(booth_width * ratio);
		booth_height = (int)(booth_height * ratio);

		mCameraView.SetCropRect(booth_screen_x, booth_screen_y,
						booth_width, booth_height);
	}

	public void SetOverlayView(View view)
	{
	}
	
	/**
	 * Posts the native notification to the UI thread, whatever thread the camera calls from.
	 */
	@Override
	public void OnPrepared()
	{
		DDMActivity.sInstance.runOnUiThread(new Runnable()
		{

			@Override
			public void run()
			{
				synchronized(DDMActivity.threadLock) 
				{
					nativePrepared();
				}
			}
		});
	}

	/**
	 * Crops through the camera view, then shrinks images whose longer side is over 1.3 times 1024
	 * pixels. Ratios 1.3 to 1.5 keep 4/5, 1.5 to 1.8 keep 2/3, and 1.8 to 2.5 keep half. Above 2.5
	 * the longer side becomes 1.25 times 1024; for example, 4096 gives a ratio of 4 and a result
	 * of 1280.
	 */
	@Override
	public void OnPictureTacken(Bitmap bitmap)
	{
		bitmap = mCameraView.CropImage(bitmap);
		
		float imgScaleRatio = Math.max(bitmap.getWidth()/1024.f, bitmap.getHeight()/1024.f);

		if(imgScaleRatio > 1.3)
		{
         	int dstWidth, dstHeight;
			if(imgScaleRatio >= 1.8 && imgScaleRatio < 2.5 )
         	{
				dstWidth = bitmap.getWidth()/2;
				dstHeight = bitmap.getHeight()/2;
         	}
			else if( imgScaleRatio < 1.8 && imgScaleRatio >= 1.5 )
         	{
				dstWidth = 2*bitmap.getWidth()/3;
				dstHeight = 2*bitmap.getHeight()/3;
         	}
         	else if(imgScaleRatio < 1.5)
         	{
				dstWidth = 4*bitmap.getWidth()/5;
				dstHeight = 4*bitmap.getHeight()/5;
         	}
			else
			{
         		imgScaleRatio /= 1.25f;
         		dstWidth = (int)(bitmap.getWidth() / imgScaleRatio);
				dstHeight = (int)(bitmap.getHeight() / imgScaleRatio);
			}
			
         	Bitmap scaled = Bitmap.createScaledBitmap(bitmap, dstWidth, dstHeight, true);
            bitmap.recycle();
            bitmap = scaled;
		}
		
		try
		{
			// Written as a full-quality JPEG to the photo path; a write failure is only printed,
			// and the name is still reported.
			FileOutputStream ostream = new FileOutputStream(savedImageFilePathName);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, ostream);
			ostream.flush();
			ostream.close();
		} 
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		bitmap.recycle();
		// onFinished closes the camera and reports this name on the UI thread.
		onFinished("LAST_PHOTO.jpg");
	}

	/**
	 * Asks the activity to pick an album item and reports the result to native code. Photos are
	 * decoded, downsampled and rewritten as JPEG at the album path; videos are copied into app
	 * storage under their own name. Both cancel and failure map to nativeCanceled.
	 */
	public void Browse(final boolean isPhoto)
	{
		((DDMActivity)getContext()).SelectPictureFromAlbum(isPhoto, new BrowseListener()
		{
			@Override
			public void OnFinishedBrowse(Uri uri)
			{
				if(isPhoto)
				{
					BitmapFactory.Options options = new BitmapFactory.Options();
					// The first pass reads only the bounds, so outWidth shows whether the path
					// decodes as an image.
					options.inJustDecodeBounds = true;
					
					String fileName = uri.getPath();
					Bitmap bitmap = BitmapFactory.decodeFile(fileName, options);
					if(options.outWidth == 0) // some devices return uri, can't return the actual file path
					{
				        Cursor cursor = DDMActivity.sInstance.getContentResolver().query(uri,
				                null, null, null, null);
				        // The file path is the data column of the query result; without a row the
				        // MediaStore load below is the fallback.
				        if(cursor != null)
				        {
				        	int dataColumn = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
				        	if(dataColumn >= 0 && cursor.moveToFirst())
				        	{
				        		fileName = cursor.getString(dataColumn);

				        		BitmapFactory.decodeFile(fileName, options);
				        	}
				        	cursor.close();
				        }
					}
					
					if(options.outWidth > 0)
					{
						float ratio = 1024;
						
						// Sample size is the whole part of the longer side divided by 1024, and at
						// least 1; a 3000x2000 image gives 2.93 and a sample size of 2.
						float fScale = Math.max(options.outWidth/ratio, options.outHeight/ratio);
						fScale = Math.max(fScale, 1);

						options.inJustDecodeBounds = false;
						options.inSampleSize = (int)fScale;
				
						// and decode the bitmap with resized options
						bitmap = BitmapFactory.decodeFile(fileName,
								options);
					}
					// If decoding from the path fails, the content resolver loads the bitmap from
					// the uri instead.
					if(bitmap == null)
					{
						try
						{
							bitmap = MediaStore.Images.Media.getBitmap(
									DDMActivity.sInstance.getContentResolver(), uri);
	
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}

					if(bitmap != null)
					{
						try
						{
							FileOutputStream ostream = new FileOutputStream(savedImageFileFromAlbum);
							bitmap.compress(Bitmap.CompressFormat.JPEG, 100, ostream);
							ostream.flush();
							ostream.close();
						} 
						catch(Exception ex)
						{
							ex.printStackTrace();
						}
						
						synchronized(DDMActivity.threadLock) 
						{
							nativeFinished("LAST_PHOTO_ALBUM.jpg");
						}
					}
					else
					{
						// The user sees a toast and native code gets a cancel.
						Toast.makeText(DDMActivity.sInstance,
								"Failed to load image, please select another one", Toast.LENGTH_SHORT)
								.show();
						synchronized(DDMActivity.threadLock) 
						{
							nativeCanceled();
						}
					}
				}
				else
				{
					// to ensure we have the real video file 
					String fileName = uri.getPath();
					File videoFile = new File(fileName);
					// A uri path that is not a real file is resolved through the data column, as
					// for photos.
					if(!videoFile.exists() || !videoFile.isFile())
					{
				        Cursor cursor = DDMActivity.sInstance.getContentResolver().query(uri, null, null, null, null);
				        if(cursor != null)
				        {
				        	int dataColumn = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
				        	if(dataColumn >= 0 && cursor.moveToFirst() && cursor.getString(dataColumn) != null)
				        	{
				        		videoFile = new File(cursor.getString(dataColumn));
				        	}
				        	cursor.close();
				        }
					}

					if(videoFile.exists() && videoFile.isFile())
					{
						// Native code receives the name with a leading separator, relative to the
						// files directory.
						String dstFile = File.separator+videoFile.getName();
						String dstPathName = getContext().getFilesDir().getAbsolutePath()+dstFile;
						DDMCommon.CopyFile(videoFile.getAbsolutePath(), dstPathName);
						synchronized(DDMActivity.threadLock) 
						{
							nativeFinished(dstFile);
						}
					}
					else
					{
						synchronized(DDMActivity.threadLock) 
						{
							nativeCanceled();
						}
					}
				}
			}

			@Override
			public void OnCanceled()
			{
				synchronized(DDMActivity.threadLock) 
				{
					nativeCanceled();
				}
			}

			@Override
			public void OnFailed()
			{
				synchronized(DDMActivity.threadLock) 
				{
					nativeCanceled();
				}
			}});
	}

	/**
	 * On the UI thread, closes the camera and then reports filePathName to native code.
	 */
	void onFinished(final String filePathName)
	{
		DDMActivity.sInstance.runOnUiThread(new Runnable()
		{

			@Override
			public void run()
			{
				Close();
				
				synchronized(DDMActivity.threadLock) 
				{
					nativeFinished(filePathName);
				}
			}
		});
	}

	/**
	 * Native callbacks; every call to them in this class holds DDMActivity.threadLock.
	 */
	private native void nativePrepared();
	private native void nativeFinished(String filePathName);
	private native void nativeCanceled();
}
