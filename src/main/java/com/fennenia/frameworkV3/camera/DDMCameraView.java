/*
 * A TextureView that shows a DDMCamera preview and implements DDMCameraViewInterface. The
 * texture's lifecycle drives the camera: availability hands the surface over, which can complete a
 * deferred open, and destruction closes it. Open picks a photo or video chooser by capture mode;
 * the chooser reports its preview size back through onNewPreviewSize, which resizes this view
 * inside its AbsoluteLayout parent to keep the preview's aspect ratio. CropImage later cuts the
 * crop rectangle back out of a captured photo, so photo mode needs SetCropRect before Open.
 */
package com.fennenia.frameworkV3.camera;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.util.Log;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

public class DDMCameraView extends TextureView implements TextureView.SurfaceTextureListener, DDMCameraViewInterface, PreviewSizeChangedListener
{
    final String TAG = "DDMCameraView";
    public DDMCamera mCamera;
    SurfaceTexture mSurface;

    DDMVideoPreviewChooser mVideoChooser;
    DDMPhotoPreviewChooser mPhotoChooser;
    /**
     * SetVideoQuality maps 1, 2 and 3 onto chooser constants; any other value keeps the current
     * one.
     */
    int mVideoQuality = DDMVideoPreviewChooser.QCIF;
    Rect mRectCrop;

    public DDMCameraView(Context context, DDMCamera.PreparedListener listener)
    {
        super(context);
        this.setSurfaceTextureListener(this);
        mCamera = new DDMCamera(listener);
        mSurface = null;
    }


    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height)
    {
        mCamera.SetSurface(surface);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height)
    {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface)
    {
        mCamera.Close();
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface)
    {

    }

    @Override
    public DDMCamera GetCamera() {
        return mCamera;
    }

    @Override
    public void Close() {
        mCamera.Close();
    }
    @Override
    public void SetCropRect(int Xmin, int Ymin, int width, int height) {
        mRectCrop = new Rect(Xmin, Ymin, Xmin + width, Ymin + height);
    }
    boolean mCapturingPhoto;

    @Override
    public void SetCapturingMode(boolean photo) {
        mCapturingPhoto = photo;

    }
    @Override
    public void TakePicture(DDMCamera.PictureTakenListener listener)
    {
        // Takes its size from mPhotoChooser, so the view must have been opened in photo mode.
        mCamera.TakePicture(listener, mPhotoChooser.GetPhotoSize().width, mPhotoChooser.GetPhotoSize().height);
    }

    @Override
    public void SetVideoQuality(int quality)
    {
        switch (quality)
        {
            case 1:
                mVideoQuality = DDMVideoPreviewChooser.Q720P;
                break;
            case 2:
                mVideoQuality = DDMVideoPreviewChooser.CIF;
                break;
            case 3:
                mVideoQuality = DDMVideoPreviewChooser.QCIF;
                break;
        }
    }

    @Override
    public boolean StartRecordVideo(String targetfile) {
        return mCamera.StartVideoCapture(targetfile, mVideoChooser.ProfileForSelectedPreview());
    }

    @Override
    public void StopRecordVideo(final DDMCameraVideoFinishListener listener)
    {
        mCamera.StopVideoCapture();
        // Posting defers the listener until after this call returns, on the view's UI thread.
        this.postDelayed(new Runnable() {
            @Override
            public void run() {
                listener.OnVideoFinished();
            }
        }, 1);
    }

    @Override
    public void Open()
    {
        // Both values are stored before mCamera.Open because opening computes the preview rotation
        // from them.
        mCamera.SetOrientation(GetOrientation());
        int rotation = ((Activity)this.getContext()).getWindowManager().getDefaultDisplay()
                .getRotation();
        mCamera.SetDisplayRotate(rotation);

        if(mCapturingPhoto)
        {
            // In portrait the crop height is passed as the width, matching onNewPreviewSize, which
            // swaps the reported size back to screen orientation.
            if(GetOrientation() == Configuration.ORIENTATION_PORTRAIT)
                mPhotoChooser = new DDMPhotoPreviewChooser(mRectCrop.height(),mRectCrop.width(), this);
            else
                mPhotoChooser = new DDMPhotoPreviewChooser(mRectCrop.width(),mRectCrop.height(), this);

            mCamera.Open(mPhotoChooser);

        }else
        {
            mVideoChooser = new DDMVideoPreviewChooser(mVideoQuality, this);
            // The camera ID is given to the chooser before Open, which calls the chooser.
            mVideoChooser.SetCameraID(mCamera.GetCameraID());
            mCamera.Open(mVideoChooser);
        }
    }

    int GetOrientation() {return getResources().getConfiguration().orientation;}

    @Override
    public void onNewPreviewSize(int width, int height)
    {
        if (GetOrientation() == Configuration.ORIENTATION_PORTRAIT) {
            int t = width;
            width = height;
            height = t;
        }
        Log.d("onNewPreviewSize", "onNewPreviewSize " + width + " " + height);

        if (mCapturingPhoto) {
            // When the preview's aspect ratio matches, the view takes exactly the crop rectangle.
            if (mRectCrop.height() * width == mRectCrop.width() * height) {
                this.setLayoutParams(new AbsoluteLayout.LayoutParams(mRectCrop.width(), mRectCrop.height(), mRectCrop.left, mRectCrop.top));
                return;
            }


            float nWidth = width;
            float nHeight = height;
            float pWidth = mRectCrop.width();
            float pHeight = mRectCrop.height();


            // Example: crop 300x300 with a portrait preview of 480x640 gives ratioA 1.6 and ratioB
            // 2.133, so the width stays 300, the height becomes 400, and the view moves up by 50.
            float ratioA = nWidth / pWidth;
            float ratioB = nHeight / pHeight;
            int newLayoutWidth;
            int newLayoutHeight;

            // Grow the view past the crop rect so the preview keeps its aspect ratio, centred on the crop rect
            if (ratioA > ratioB) {
                newLayoutHeight = mRectCrop.height();
                newLayoutWidth = (int) (mRectCrop.width() * ratioA / ratioB + 0.5);
            } else {
                newLayoutWidth = mRectCrop.width();
                newLayoutHeight = (int) (mRectCrop.height() * ratioB / ratioA + 0.5);
            }

            int dY = (newLayoutHeight - mRectCrop.height()) / 2;
            int newLayoutY = mRectCrop.top - dY;

            int dX = (newLayoutWidth - mRectCrop.width()) / 2;
            int newLayoutX = mRectCrop.left - dX;

            this.setLayoutParams(new AbsoluteLayout.LayoutParams(newLayoutWidth, newLayoutHeight, newLayoutX, newLayoutY));

        } else {

            // Video mode letterboxes within the parent; ratio differences up to 0.05 leave the
            // layout unchanged. A 1080x1920 parent with a 480x640 preview gives ratios 2.25 and
            // 3.0, so the height becomes 1440, offset by 240.
            int nWidth = ((ViewGroup) this.getParent()).getWidth();
            int nHeight = ((ViewGroup) this.getParent()).getHeight();
            float ratio1 = (float)nWidth / width ;
            float ratio2 = (float)nHeight / height ;
            final float deviate = 0.05f;
            if(ratio1 > ratio2 + deviate)
            {
                int w = (width * nHeight) / height;
                int dw = (nWidth - w) / 2;
                this.setLayoutParams(new AbsoluteLayout.LayoutParams(w, nHeight, dw, 0));
            }else if(ratio2 > ratio1 + deviate){
                int h = (height * nWidth) / width;
                int dh = (nHeight - h) / 2;
                this.setLayoutParams(new AbsoluteLayout.LayoutParams(nWidth, h, 0, dh));

            }
        }
    }

    @Override
    public Bitmap CropImage(Bitmap image)
    {
        AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams)this.getLayoutParams();
        // If the view equals the crop rectangle, the image is returned unchanged and not recycled.
        if(layoutParams.width == mRectCrop.width() && mRectCrop.height() == layoutParams.height)
            return image;
        int width = image.getWidth();
        int height = image.getHeight();
        int x = mRectCrop.left - layoutParams.x;
        int y = mRectCrop.top - layoutParams.y;
        // The image is assumed to fill the enlarged view, so the crop side and offset are scaled
        // by image size over crop size. With a 300x400 view over a 300x300 crop and a 960x1280
        // image, the result is 960x960 starting at y = 160.
        if(layoutParams.width > mRectCrop.width())
        {
            width = (mRectCrop.width() * height) / mRectCrop.height();
            x = (x * height) / mRectCrop.height();
        }else
        {
            height = (mRectCrop.height() * width) / mRectCrop.width();
            y = (y * width) / mRectCrop.width();
        }

        Bitmap bitmap = Bitmap.createBitmap(image, x, y, width, height);
        image.recycle();
        return bitmap;
    }
}
