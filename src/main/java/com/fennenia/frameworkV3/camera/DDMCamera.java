/*
 * Wraps a legacy android.hardware.Camera device: it opens a chosen camera ID, sets preview and
 * picture sizes through a PreviewSizeChooser, shows the preview in a SurfaceTexture, and captures
 * stills or video. Open may run before a surface exists; open() then only sets openWhenReady, and
 * SetSurface finishes the open once the texture arrives. getOrientationPreview combines the stored
 * display rotation with the sensor orientation, and open(), the video orientation hint and picture
 * rotation all use it, so SetDisplayRotate should run before opening. Video recording lends the
 * camera to a MediaRecorder: it is unlocked during preparation and relocked when the recorder is
 * released.
 */
package com.fennenia.frameworkV3.camera;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;

public class DDMCamera implements Camera.PictureCallback
{
    final String TAG = "DDMCameraView";
    public DDMCamera(DDMCamera.PreparedListener listener)
    {
        this.mPreparedListener = listener;
        // -1 means no camera chosen; IsFrontCamera and IsBackCamera return false until SetCamera
        // stores a real ID.
        mCurCameraID = -1;
        opened = false;
        openWhenReady = false;
        mSurface = null;
    }

    DDMCamera.PreparedListener mPreparedListener;
    PictureTakenListener        mTakenListener;
    /**
     * Set by open() when no surface exists yet, and read by SetSurface to resume that open.
     */
    private boolean            openWhenReady;
    private int                 mCurCameraID;
    private Camera mCamera;
    SurfaceTexture mSurface;
    PreviewSizeChooser mPreviewChooser;


    public void SetSurface(SurfaceTexture surface)
    {
        mSurface = surface;
        // Runs the deferred open only if Open came before the texture; otherwise the surface is
        // just stored.
        if(openWhenReady)
            open();
    }

    /**
     * Holds a Configuration.ORIENTATION_* value; only prepareVideoRecorder reads it, to decide
     * whether to set a rotation hint.
     */
    private int mOrientation;

    public void SetOrientation(int orientation)
    {
        mOrientation = orientation;
    }
    int GetOrientation(){ return mOrientation;}

    int mRotation = 0;
    public void SetDisplayRotate(int rotation)
    {
        mRotation = rotation;
    }

    /**
     * Returns the clockwise degrees the preview must turn to look upright, from the sensor
     * mounting angle and the Surface.ROTATION_* display rotation; an unknown rotation counts as 0
     * degrees.
     */
    int getOrientationPreview()
    {
        int degrees = 0;
        Camera.CameraInfo info =
                new Camera.CameraInfo();
        Camera.getCameraInfo(mCurCameraID, info);

        switch (mRotation)
        {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        // Front sensors are mirrored, so the sum is subtracted from 360: orientation 270 at
        // ROTATION_0 gives (360 - 270) % 360 = 90, while a back sensor at 90 with ROTATION_90
        // gives (90 - 90 + 360) % 360 = 0.
        if(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
            return (360 - (info.orientation + degrees) % 360) % 360;
        else
            return (info.orientation- degrees + 360) % 360;
    }
    private boolean opened;
    /**
     * The chooser is stored before closing so the reopen configures sizes with the new chooser; a
     * running camera is closed first so Camera.open does not meet a device still held.
     */
    public void Open(PreviewSizeChooser chooser)
    {
        mPreviewChooser = chooser;
        if(opened)
            Close();
        open();
    }

    /**
     * stopPreview errors are ignored so release still runs; mCamera is nulled, so a second call
     * does nothing more.
     */
    void Close()
    {
        opened = false;
        if(mCamera != null)
        {
            try
            {
                mCamera.stopPreview();
            }catch(Exception e){ }
            mCamera.release();
            mCamera = null;
        }
    }

    private MediaRecorder mMediaRecorder ;

    private void releaseMediaRecorder() {
        if (mMediaRecorder != null) {
            mMediaRecorder.reset();   // clear recorder configuration
            mMediaRecorder.release(); // release the recorder object
            mMediaRecorder = null;
            mCamera.lock();           // lock camera for later use
        }
    }


    /**
     * Needs an open camera. Only the JPEG callback is passed, and the result reaches
     * onPictureTaken on this object, which hands it to the listener stored here.
     */
    void TakePicture(PictureTakenListener listener, int width,int height)
    {
        mTakenListener = listener;
        Camera.Parameters p = mCamera.getParameters();
        p.setPictureSize(width, height);
        mCamera.setParameters(p);
        mCamera.takePicture(null, null, this);
    }

    /**
     * Follows MediaRecorder's required order: camera unlocked and attached, sources, profile,
     * output file, then prepare. On failure the recorder is released and the camera relocked, and
     * false is returned.
     */
    boolean prepareVideoRecorder(final String outputfile, CamcorderProfile profile)
    {

        mMediaRecorder = new MediaRecorder();

        mCamera.unlock();
        mMediaRecorder.setCamera(mCamera);

        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

        // Without a profile, the low-quality profile for the current camera ID is used.
        if(profile != null)
            mMediaRecorder.setProfile(profile);
        else
            mMediaRecorder.setProfile(CamcorderProfile.get(mCurCameraID, CamcorderProfile.QUALITY_LOW));

        mMediaRecorder.setOutputFile(outputfile);

        // In landscape no hint is set; otherwise the front camera adds 180, so a preview rotation
        // of 90 becomes 270.
        if(GetOrientation() != Configuration.ORIENTATION_LANDSCAPE)
            mMediaRecorder.setOrientationHint(IsFrontCamera() ? (getOrientationPreview() + 180) % 360: getOrientationPreview());

        // Prepare configured MediaRecorder
        try {
            mMediaRecorder.prepare();
            return true;
        } catch (IllegalStateException e) {
            Log.e(TAG, "IllegalStateException preparing MediaRecorder: " + e.getMessage());
            releaseMediaRecorder();
            return false;
        } catch (IOException e) {
            Log.e(TAG, "IOException preparing MediaRecorder: " + e.getMessage());
            releaseMediaRecorder();
            return false;
        }
    }

    boolean StartVideoCapture(final String outputfile, CamcorderProfile profile)
    {
        if(prepareVideoRecorder(outputfile, profile))
        {
            mMediaRecorder.start();
            return true;
        }
        return false;
    }
    /**
     * Needs a recording started by StartVideoCapture; the catch lets releaseMediaRecorder still
     * run and relock the camera.
     */
    void StopVideoCapture()
    {
        try
        {
            mMediaRecorder.stop();
        }
        catch(RuntimeException e)
        {
            // Stopped before any data was written: there is no valid file.
            Log.e("DDMCamera", "stop failed", e);
        }
        releaseMediaRecorder();
    }
    boolean isCapturingVideo()
    {
        return mMediaRecorder != null;
    }

    boolean IsFrontCamera()
    {
        return mCurCameraID >= 0 && mCurCameraID == DDMCameraHelper.GetFrontCameraID();
    }

    boolean IsBackCamera()
    {
        return mCurCameraID >= 0 && mCurCameraID == DDMCameraHelper.GetBackCameraID();
    }

    int GetCameraID()
    {
        return mCurCameraID;
    }

    /**
     * If the requested facing is absent, it falls back to the front ID, then the back ID, so
     * asking for the back camera on a front-only device selects the front one; with no cameras the
     * ID stays -1. It reopens only if the camera was open before.
     */
    void SetCamera(boolean isFrontCamera)
    {
        boolean reopen = opened;
        Close();
        mCurCameraID = isFrontCamera ? DDMCameraHelper.GetFrontCameraID() : DDMCameraHelper.GetBackCameraID();
        if(mCurCameraID < 0)
        {
            mCurCameraID = DDMCameraHelper.GetFrontCameraID() >= 0 ?  DDMCameraHelper.GetFrontCameraID() : DDMCameraHelper.GetBackCameraID();
        }


        if(reopen) open();
    }

    void open()
    {
        if(mSurface == null)
        {
            openWhenReady = true;
            return;
        }
        mCamera = Camera.open(mCurCameraID);
        mCamera.setDisplayOrientation(getOrientationPreview());

        Camera.Parameters p = mCamera.getParameters();

        // PreferredPreviewSize runs before PreferredPictureSize because DDMCameraPreviewChooser
        // computes its picture size inside the preview call.
        Camera.Size size = mPreviewChooser.PreferredPreviewSize(p);
        p.setPreviewSize(size.width, size.height);

        p.setPictureSize(mPreviewChooser.PreferredPictureSize().width,
                mPreviewChooser.PreferredPictureSize().height);

        mCamera.setParameters(p);

        try
        {
            // A failure here is only printed; the preview is still started and the listener still
            // notified.
            mCamera.setPreviewTexture(mSurface);

        } catch (IOException t)
        {
            t.printStackTrace();
        }

        mCamera.startPreview();
        opened = true;
        if(mPreparedListener != null)
            mPreparedListener.OnPrepared();
    }

    public interface PreparedListener
    {
        void OnPrepared();
    }

    /**
     * Decodes the JPEG, mirrors front-camera shots horizontally, then rotates by the preview angle
     * so the bitmap matches what the preview showed; the decoded original is recycled only when
     * createBitmap returned a new object.
     */
    @Override
    public void onPictureTaken(byte[] data, Camera camera)
    {
        // Create a matrix for the manipulation
        Matrix m = new Matrix();
        Camera.CameraInfo info =
                new Camera.CameraInfo();
        Camera.getCameraInfo(mCurCameraID, info);
        Bitmap	bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        if(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
        {

            // A row-major 3x3 matrix that negates x, a horizontal flip, applied before the
            // rotation.
            float[] mirrorY = { -1, 0, 0, 0, 1, 0, 0, 0, 1};
            Matrix matrixMirrorY = new Matrix();
            matrixMirrorY.setValues(mirrorY);

            m.postConcat(matrixMirrorY);
        }

        m.postRotate(getOrientationPreview());

        // Create the new rotated bitmap
        Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, m, true);

        // Do the cleanup
        if(rotatedBitmap != bitmap)
            bitmap.recycle();

        mTakenListener.OnPictureTacken(rotatedBitmap);

    }

    /**
     * open() calls PreferredPreviewSize first and PreferredPictureSize right after, with the same
     * parameters in effect.
     */
    public interface PreviewSizeChooser
    {
        Camera.Size PreferredPreviewSize(Camera.Parameters p);
        Camera.Size PreferredPictureSize();
    }

    public interface PictureTakenListener {
        void OnPictureTacken(Bitmap bitmap);
    }
}
