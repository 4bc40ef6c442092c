package com.fennenia.frameworkV3.camera;

import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.media.CamcorderProfile;

import java.util.List;

class DDMVideoPreviewChooser implements DDMCamera.PreviewSizeChooser
{
    // below are used to record video and play back with exactly same size
    // 1. choose a video profile whose ratio is also available in the Picture list
    // 2. choose Preview size from the same-ratio previews, use getPreferredPreviewSizeForVideo as a guide
    // 3. choose Picture size with the same ratio as the video

    // indices into preferQuality
    public static final    int HIGHEST = 0;
    public static final     int Q1080P = 1;
    public static final     int Q720P = 2;
    public static final     int Q480P = 3;
    public static final     int CIF = 4;
    public static final     int QCIF = 5;

    /**
     * Seven entries: QUALITY_LOW at index 6 has no named index constant and is usually reached
     * only by stepping through the search.
     */
    private static int[]           preferQuality = {CamcorderProfile.QUALITY_HIGH, CamcorderProfile.QUALITY_1080P, CamcorderProfile.QUALITY_720P, CamcorderProfile.QUALITY_480P, CamcorderProfile.QUALITY_CIF, CamcorderProfile.QUALITY_QCIF, CamcorderProfile.QUALITY_LOW};

    /**
     * Camera id handed to CamcorderProfile; stays -1 until SetCameraID is called.
     */
    int                   mCurCameraID = -1;
    int                   preferedQuality = HIGHEST;
    PreviewSizeChangedListener      mListener;

    Size                  mPreviewSize = null;
    CamcorderProfile      mProfile = null;
    Size                  mPhotoSize = null;

    @Override
    public Size PreferredPreviewSize(Parameters parameters) {

        mPreviewSize = null;

        Size   preferredPreview = parameters.getPreferredPreviewSizeForVideo();

        List<Size> photoSizes = parameters.getSupportedPictureSizes();
        List<Size> previewSizes = parameters.getSupportedPreviewSizes();

        int curQuality = preferedQuality;
        CamcorderProfile profile = null;

        // start with the preferred quality and go down the list,
        // when the end is reached go on with the qualities above the preferred one
        int selectIndex = -1;
        // Search order over preferQuality indices: the preferred index, then higher indices (lower
        // quality) to the end, then lower indices from just above the preferred one. Example with
        // preferedQuality 2: 2, 3, 4, 5, 6, 1, 0, then stop. With 0: 0 through 6, then stop.
        while (true) {
            if (selectIndex != -1) {
                if (selectIndex < preferQuality.length - 1) {
                    if (selectIndex >= preferedQuality) {
                        curQuality++;
                    } else if (selectIndex > 0) {
                        curQuality--;
                    } else {
                        // not found
                        break;
                    }
                } else {
                    // End of the list reached, so jump back to just above the preferred index.
                    curQuality = preferedQuality;
                    if (curQuality > 0) {
                        curQuality--;
                    } else {
                        // not found
                        break;
                    }
                }
            }
            selectIndex = curQuality;

            // A quality this camera lacks is skipped; the loop still advances because selectIndex
            // was already set.
            if (!CamcorderProfile.hasProfile(mCurCameraID, preferQuality[selectIndex])) {
                continue;
            }

            profile = CamcorderProfile.get(mCurCameraID, preferQuality[selectIndex]);

            // The profile is kept only if some picture size shares its ratio, as is or rotated.
            List<Size> sameRatioPictures = DDMCameraHelper.FindTheSameRatio(photoSizes, profile.videoFrameWidth, profile.videoFrameHeight);
            if (sameRatioPictures.size() == 0) {
                // try portrait video
                sameRatioPictures = DDMCameraHelper.FindTheSameRatio(photoSizes, profile.videoFrameHeight, profile.videoFrameWidth);
            }

            if (sameRatioPictures.size() == 0 || profile == null) {
                continue;
            }

            // Previews are matched only in the video's own orientation; if none match, the next
            // quality is tried.
            List<Size> sameRatioPreviews = DDMCameraHelper.FindTheSameRatio(previewSizes, profile.videoFrameWidth, profile.videoFrameHeight);

            if (sameRatioPreviews.size() > 0) {
                Size chosenPreview = null;
                if (preferredPreview != null) {
                    // The exact video-size preview is favoured only when the device's preferred
                    // preview is at least that large, or when there is no preferred preview.
                    if (DDMCameraHelper.Compare(preferredPreview, profile.videoFrameWidth, profile.videoFrameHeight) >= 0) {
                        // if the Preferred Preview is large enough, try to use the video size
                        for (Size size : sameRatioPreviews) {
                            if (size.width == profile.videoFrameWidth &&
                                    size.height == profile.videoFrameHeight) {
                                chosenPreview = size;
                                break;
                            }
                        }
                    }
                } else {
                    // if preferred is null, try to use the video size
                    for (Size size : sameRatioPreviews) {
                        if (size.width == profile.videoFrameWidth &&
                                size.height == profile.videoFrameHeight) {
                            chosenPreview = size;
                            break;
                        }
                    }
                }

                if (chosenPreview == null && preferredPreview != null){
                    // choose the first one that is not bigger than preferredPreview
                    for (Size size : sameRatioPreviews){
                        // First size in list order that the preferred preview is not smaller than.
                        if (DDMCameraHelper.Compare(preferredPreview, size) >= 0){
                            chosenPreview = size;
                            break;
                        }
                    }
                }

                if (chosenPreview == null){
                    // use the first one
                    chosenPreview = sameRatioPreviews.get(0);
                }

                // choose preview size
                mPreviewSize = chosenPreview;
                // Profile and preview are stored together only on success, so
                // ProfileForSelectedPreview matches SelectedPreview.
                mProfile = profile;
                break;
            }
        }

        // No quality worked: there is no profile, and the device's preferred video preview is used
        // as is, or else the camera's current preview size.
        if (mPreviewSize == null){
            mProfile = null;
            mPreviewSize = preferredPreview != null ? preferredPreview : parameters.getPreviewSize();
        }

        // now choose the Planned photo size if possible: the selected video's, else the preview's
        if (mProfile != null)
            mPhotoSize = FindProperPictureSize(mProfile.videoFrameWidth, mProfile.videoFrameHeight, photoSizes);
        else
            mPhotoSize = FindProperPictureSize(mPreviewSize.width, mPreviewSize.height, photoSizes);

        if (mListener != null){
            mListener.onNewPreviewSize(mPreviewSize.width, mPreviewSize.height);
        }

        return mPreviewSize;
    }

    /**
     * Picks a photo for a w x h video: the first same-ratio size in list order at least w wide,
     * else the last same-ratio size, else the first size of any ratio. Returns null only when
     * photoSizes is empty.
     */
    static Size  FindProperPictureSize(int w, int h, List<Size> photoSizes)
    {
        Size picSize = null;
        List<Size> sameRatioPictures = DDMCameraHelper.FindTheSameRatio(photoSizes, w, h);
        // For a square size the swapped ratio is identical, so no second search is needed.
        if (sameRatioPictures.size() == 0 && w != h){
            // try portrait
            sameRatioPictures = DDMCameraHelper.FindTheSameRatio(photoSizes, h, w);
        }
        for (Size ph: sameRatioPictures) {
            // choose the first photo at least as wide as the video
            if (ph.width >= w) {
                picSize = ph;
                break;
            }
        }

        // if you cannot find a photoSize that's bigger or equal with Video size, just use the last same ratio picture
        if (picSize == null && sameRatioPictures.size() > 0){
            picSize = sameRatioPictures.get(sameRatioPictures.size()-1);
        }

        if (picSize == null && photoSizes.size() > 0){
            // use the first one if cannot find a proper same-ratio picture size
            picSize = photoSizes.get(0);
        }
        return picSize;
    }

    public void SetCameraID(int which)
    {
        mCurCameraID = which;
    }

    /**
     * quality is an index into preferQuality (0 to 6), not a CamcorderProfile constant; an index
     * outside that range throws when the search reads preferQuality.
     */
    public void SetPreferedQuality(int quality)
    {
        preferedQuality = quality;
    }

    public DDMVideoPreviewChooser(int quality, PreviewSizeChangedListener listener)
    {
        SetPreferedQuality(quality);
        mListener = listener;
    }

    public Size     SelectedPreview()
    {
        return mPreviewSize;
    }

    /**
     * Null before any search and after a search that found no usable quality.
     */
    public CamcorderProfile ProfileForSelectedPreview()
    {
        return mProfile;
    }

    @Override
    public Size PreferredPictureSize() {
        return mPhotoSize;
    }

}
