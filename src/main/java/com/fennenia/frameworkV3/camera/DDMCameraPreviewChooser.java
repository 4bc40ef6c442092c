/*
 * Chooses the photo-mode preview size nearest a requested width and height. It then derives the
 * picture size from that preview through DDMVideoPreviewChooser.FindProperPictureSize and reports
 * the preview to the listener. PreferredPictureSize returns the value computed by the latest
 * PreferredPreviewSize call, so it is null until that call runs.
 */
package com.fennenia.frameworkV3.camera;

import android.hardware.Camera;

import java.util.Collections;
import java.util.List;

public class DDMCameraPreviewChooser implements DDMCamera.PreviewSizeChooser
{
    Camera.Size mPreviewSize = null;
    Camera.Size mPhotoSize = null;
    int mPreferedWidth;
    int mPreferedHeight;

    PreviewSizeChangedListener mListener;
    DDMCameraPreviewChooser(int width, int height, PreviewSizeChangedListener listener)
    {
        mPreferedWidth = width;
        mPreferedHeight = height;
        mListener = listener;
    }

    /**
     * Same-ratio sizes arrive sorted smallest first, so either branch below ends on the smallest
     * entry of that list.
     */
    @Override
    public Camera.Size PreferredPreviewSize(Camera.Parameters parameters) {
        mPreviewSize = null;
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();

        List<Camera.Size> sameRatioSizes = DDMCameraHelper.FindTheSameRatio(sizes, mPreferedWidth, mPreferedHeight);
        if (sameRatioSizes.size() > 0)
        {
            for (Camera.Size item : sameRatioSizes) {

                if (DDMCameraHelper.Compare(item, mPreferedWidth, mPreferedHeight) <= 0)
                {
                    mPreviewSize = item;
                    break;
                }
            }

            if (mPreviewSize == null) {
                mPreviewSize = sameRatioSizes.get(0);
            }
        }
        else {
            // This sorts the supported list in place, then takes the smallest size at least as
            // wide and tall as requested, else the largest. A 1000x600 request with no 5:3 match
            // among 640x480, 1280x720 and 1920x1080 picks 1280x720.
            Collections.sort(sizes, new DDMCameraHelper.SizeComparator());
            for (Camera.Size item : sizes) {

                if (item.width >= mPreferedWidth && item.height >= mPreferedHeight) {
                    mPreviewSize = item;
                    break;
                }
            }

            if (mPreviewSize == null) {
                mPreviewSize = sizes.get(sizes.size()-1);
            }
        }

        mPhotoSize = DDMVideoPreviewChooser.FindProperPictureSize(mPreviewSize.width, mPreviewSize.height, parameters.getSupportedPictureSizes());
        if(mListener != null)
            mListener.onNewPreviewSize(mPreviewSize.width, mPreviewSize.height);
        return mPreviewSize;
    }

    @Override
    public Camera.Size PreferredPictureSize()
    {
        return mPhotoSize;
    }
}
