package com.fennenia.frameworkV3.camera;

import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;

import java.util.Collections;
import java.util.List;

/**     The preview and photo size are chosen according to the preferredWidth and preferedHeight,
 *      if there's no suitable combination, choose one combination with the Minimum different.
 */
class DDMPhotoPreviewChooser implements DDMCamera.PreviewSizeChooser {

    /**
     * Both sizes are cleared and recomputed by every PreferredPreviewSize call; until the first
     * call the getters return null.
     */
    Size        mPreviewSize=null;
    Size        mPhotoSize=null;
    int         mPreferedWidth;
    int         mPreferedHeight;
    PreviewSizeChangedListener      mListener;

    public DDMPhotoPreviewChooser(int preferedWidth, int preferedHeight, PreviewSizeChangedListener listener)
    {
        mPreferedWidth = preferedWidth;
        mPreferedHeight = preferedHeight;
        mListener = listener;
    }

    @Override
    public Size PreferredPreviewSize(Parameters parameters)
    {
        // Reset first: the loops below use null to mean nothing picked yet, so values from an
        // earlier call must not survive.
        mPreviewSize = null;
        mPhotoSize = null;

        List<Size> photoSizes = parameters.getSupportedPictureSizes();
        List<Size> previewSizes = parameters.getSupportedPreviewSizes();

        List<Size> sameRatioPictures = DDMCameraHelper.FindTheSameRatio(photoSizes, mPreferedWidth, mPreferedHeight);
        List<Size>         sameRatioPreviews = DDMCameraHelper.FindTheSameRatio(previewSizes, mPreferedWidth, mPreferedHeight);

        // Both lists must contain the preferred ratio; otherwise the search instead pairs any
        // photo and preview that share a ratio with each other.
        if (sameRatioPictures.size() > 0 && sameRatioPreviews.size() > 0){
            // choose a photo not smaller than the preferred size
            for (Size size:sameRatioPictures) {
                // Keeps the last qualifying size in list order, not the first, so the result
                // depends on how FindTheSameRatio orders its output.
                if (DDMCameraHelper.Compare(size, mPreferedWidth, mPreferedHeight) >= 0){
                    mPhotoSize = size;
                }
            }
            if (mPhotoSize == null){
                // No photo reaches the preferred size, so take the last same-ratio entry.
                mPhotoSize = sameRatioPictures.get(sameRatioPictures.size()-1);
            }
            // choose a preview size not bigger than the preferred size
            for (Size size:sameRatioPreviews) {
                // Same rule for previews: the last one in list order that is no larger than the
                // preferred size wins.
                if (DDMCameraHelper.Compare(size, mPreferedWidth, mPreferedHeight) <= 0){
                    mPreviewSize = size;
                }
            }
            if (mPreviewSize == null){
                // fall back to the first preview size
                mPreviewSize = sameRatioPreviews.get(0);
            }
        }
        else {
            // choose one combination with the minimum different ---
            Collections.sort(photoSizes, new DDMCameraHelper.SizeComparator());
            Collections.sort(previewSizes, new DDMCameraHelper.SizeComparator());
            // Sorting is done in place on the lists returned by parameters. Every photo is tried
            // against every preview; the first pair with a common ratio seeds the best pair, and
            // isBetterSize judges each later pair.
            Object[] sortedPhotos = photoSizes.toArray();
            Object[] sortedPreviews = previewSizes.toArray();

            for (int i = 0; i < sortedPhotos.length; ++i){
                Size phs = (Size)sortedPhotos[i];
                for (int j = 0; j < sortedPreviews.length; ++j){
                    Size prs = (Size)sortedPreviews[j];
                    if (DDMCameraHelper.SameRatio(phs, prs)){
                        // Still null only before the first ratio match, because of the reset at
                        // the top.
                        if (mPreviewSize == null){
                            // got the first match
                            mPhotoSize = phs;
                            mPreviewSize = prs;
                        }
                        else {
                            if (isBetterSize(mPhotoSize, mPreviewSize, phs, prs)){
                                mPhotoSize = phs;
                                mPreviewSize = prs;
                            }
                        }
                    }
                }
            }
        }

        // The listener is notified on every call, even when the chosen size is unchanged.
        if (mListener != null){
            mListener.onNewPreviewSize(mPreviewSize.width, mPreviewSize.height);
        }
        return mPreviewSize;
    }

    // bp/bv: best photo and preview so far, cp/cv: candidate photo and preview
    private boolean isBetterSize(Size bp, Size bv, Size cp, Size cv)
    {
        // A landscape preference such as 1280x720 rejects any portrait candidate photo; square or
        // portrait preferences skip this check.
        if (mPreferedWidth > mPreferedHeight){
            // only support landscape now
            if (cp.width < cp.height){
                // don't take portrait photo for landscape shot.
                return false;
            }
        }

        // ret is only ever 0 or 1; 1 means the candidate pair replaces the best pair.
        int ret = 0;

        // Closeness is judged by height only. Example: preferred height 720, best 768 (diff 48),
        // candidate 600 (diff 120), so the best pair stays.
        if (DDMCameraHelper.SameRatio(bv, cv)){
            // match1: same photo, choose the preview whose height is closest to the preferred height
            //         if both are equally close, choose the smaller preview
            // match2: same preview, choose the photo whose height is closest to the preferred height
            //         if both are equally close, choose the smaller photo
            // match3: otherwise compare the photos the same way
            if (DDMCameraHelper.Equals(bp, cp)){
                if (Math.abs(cv.height - mPreferedHeight) < Math.abs(bv.height - mPreferedHeight)){
                    ret = 1;
                }
                else if (Math.abs(cv.height - mPreferedHeight) == Math.abs(bv.height - mPreferedHeight)){
                    // same diff -- choose one with smaller preview
                    if (cv.height < bv.height){
                        ret = 1;
                    }
                }
            }
            else if (DDMCameraHelper.Equals(bv, cv)){
                if (Math.abs(cp.height - mPreferedHeight) < Math.abs(bp.height - mPreferedHeight)){
                    ret = 1;
                }
                else if (Math.abs(cp.height - mPreferedHeight) == Math.abs(bp.height - mPreferedHeight)){
                    // same diff -- choose one with smaller photo
                    if (cp.height < bp.height){
                        ret = 1;
                    }
                }
            }
            else {
                if (Math.abs(cp.height - mPreferedHeight) < Math.abs(bp.height - mPreferedHeight)) {
                    ret = 1;
                } else if (Math.abs(cp.height - mPreferedHeight) == Math.abs(bp.height - mPreferedHeight)) {
                    // same diff -- choose one with smaller photo
                    if (cp.height < bp.height) {
                        ret = 1;
                    }
                }
            }
        }
        else {
            // Here the candidate must be strictly closer in photo height; a tie keeps the current
            // best, unlike the branches above.
            if (Math.abs(cp.height - mPreferedHeight) < Math.abs(bp.height - mPreferedHeight)){
                ret = 1;
            }
        }

        return ret == 1;
    }

    /**
     * Same value as PreferredPictureSize.
     */
    public Size        GetPhotoSize()
    {
        return mPhotoSize;
    }

    @Override
    public Size PreferredPictureSize() {
        return mPhotoSize;
    }
}
