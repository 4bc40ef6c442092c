/*
 * Finds the front and back camera IDs once, when the class loads, and offers helpers that compare
 * camera sizes by pixel area and aspect ratio. It also exports the newest gallery photo,
 * downscaled, to a fixed file. The static initializer reads DDMActivity.sInstance, so that
 * instance must exist before any member of this class is touched. An ID of -1 means no camera with
 * that facing was found.
 */
package com.fennenia.frameworkV3.camera;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.provider.MediaStore;

import com.fennenia.frameworkV3.DDMActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DDMCameraHelper {
    /**
     * cameraCount stays 0 when neither camera feature is reported, which makes HasCameraFeature
     * return false.
     */
    static int cameraCount,mBackCameraID, mFrontCameraID;
    static String lastPhotoPath;
    static
    {

        mFrontCameraID = mBackCameraID = -1;
        Context context = DDMActivity.sInstance;
        if (context.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA)
                || context.getPackageManager()
                .hasSystemFeature(
                        PackageManager.FEATURE_CAMERA_FRONT)) {
            cameraCount = Camera.getNumberOfCameras();// 摄像头个数
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

            // When several cameras share a facing, the later index overwrites the earlier, so the
            // highest one is kept.
            for (int i = 0; i < cameraCount; i++) {
                Camera.getCameraInfo(i, cameraInfo);// 获取每个摄像头的信息
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {// 前置
                    mFrontCameraID = i;
                } else if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {// 后置
                    mBackCameraID = i;
                }

            }
        }
        // Lives in the app's internal files directory; each successful GetLastCapturedPhotoPath
        // overwrites it.
        lastPhotoPath = context.getFilesDir().getAbsolutePath() + File.separator + "mfcamera_temp_latest-ip5@2x.jpg";
    }
    public static boolean HasCameraFeature()
    {
        return cameraCount > 0;
    }
    public static boolean HasFrontCamera()
    {
        return mFrontCameraID >= 0;
    }

    public static boolean HasBackCamera()
    {
        return mBackCameraID >= 0;
    }

    public static int GetFrontCameraID()
    {
        return mFrontCameraID;
    }

    public static int GetBackCameraID()
    {
        return mBackCameraID;
    }

    /**
     * Queries external MediaStore images newest first by DATE_TAKEN, decodes the first row's file,
     * shrinks it and writes it as a JPEG at quality 100 to lastPhotoPath, returning that path. It
     * returns "" when there are no rows, the file is missing, decoding fails or the write throws.
     */
    static public String GetLastCapturedPhotoPath()
    {
        ContentResolver cr = DDMActivity.sInstance.getContentResolver();

        String[] projection = {
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.DATE_TAKEN,
                MediaStore.Images.Media.MIME_TYPE
        };

        final Cursor cursor = cr.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null,
                null, MediaStore.Images.Media.DATE_TAKEN+" DESC");

        if(cursor.moveToFirst())
        {
            // Column 1 is DATA, by the order of the projection.
            final String path = cursor.getString(1);
            File photo = new File(path);
            if(photo.exists())
            {
                Bitmap  bitmap = BitmapFactory.decodeFile(path);
                if(bitmap != null)
                {
                    int width = bitmap.getWidth();

                    int height = bitmap.getHeight();


                    // Halves both sides until they fit 1024x768, keeping the aspect ratio up to
                    // integer rounding: 4000x3000 becomes 2000x1500, then 1000x750.
                    while(width > 1024 || height > 768)
                    {
                        width = width / 2;
                        height = height / 2;
                    }

                    // Both sides are halved together, so an unchanged width means no scaling
                    // happened.
                    if(width != bitmap.getWidth())
                    {
                        Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
                        bitmap.recycle();
                        bitmap = resizedBitmap;
                    }

                    try (FileOutputStream fos = new FileOutputStream(lastPhotoPath))
                    {
                        bitmap.compress(Bitmap.CompressFormat.JPEG,100,fos);
                        fos.flush();
                        bitmap.recycle();
                        cursor.close();
                        return lastPhotoPath;
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
        cursor.close();


        return "";
    }

    /**
     * Sorts ascending by pixel area; sizes with equal area rank equal whatever their shape.
     */
    public static final class SizeComparator implements Comparator<Camera.Size>
    {
        @Override
        public int compare(Camera.Size size, Camera.Size size2) {
            return Compare(size, size2);
        }
    }

    /**
     * Returns a new list, sorted by ascending area, of the sizes with the same aspect ratio as
     * width:height; it is empty if none match, and the input list is not reordered.
     */
    public static List<Camera.Size> FindTheSameRatio(List<Camera.Size> sizes, int width, int height)
    {
        List<Camera.Size> sameRatioSizes = new ArrayList<Camera.Size>();

        for(Camera.Size item : sizes)
        {
            // Cross-multiplying avoids floating point: 1280x720 matches 16:9 because 720*16 ==
            // 1280*9.
            if(item.height * width == item.width * height)
            {
                sameRatioSizes.add(item);
            }
        }
        Collections.sort(sameRatioSizes, new SizeComparator());
        return sameRatioSizes;
    }

    public static boolean Equals(Camera.Size a, Camera.Size b)
    {
        return a.width == b.width && a.height == b.height;
    }
    public static boolean SameRatio(Camera.Size a, Camera.Size b)
    {
        return a.width * b.height == a.height * b.width;
    }

    /**
     * Compares by area only, so 1920x1080 and 1440x1440 both give 2073600 and return 0.
     */
    public static int Compare(Camera.Size a, Camera.Size b)
    {
        if(a.width * a.height > b.width * b.height)
            return 1;
        if(a.width * a.height < b.width * b.height)
            return -1;
        return 0;
    }

    public static int Compare(Camera.Size a, int width, int height)
    {
        if(a.width * a.height > width * height)
            return 1;
        if(a.width * a.height < width * height)
            return -1;
        return 0;
    }
}
