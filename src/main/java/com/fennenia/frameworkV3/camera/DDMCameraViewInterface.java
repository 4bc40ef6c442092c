/*
 * Lets callers drive a camera preview view: choose the capture mode and crop rectangle, open and
 * close it, take photos or record video, and crop captured images.
 */
package com.fennenia.frameworkV3.camera;

import android.graphics.Bitmap;

public interface DDMCameraViewInterface
{
     DDMCamera GetCamera();

     void Open();
     void SetCapturingMode(boolean photo);
     void Close();
     void SetCropRect(int Xmin, int Ymin, int width, int height);

     void TakePicture(DDMCamera.PictureTakenListener listener);
     void StopRecordVideo(DDMCameraVideoFinishListener listener);
     void SetVideoQuality(int quality);
     Bitmap CropImage(Bitmap image);
     boolean StartRecordVideo(String targetfile);
}
