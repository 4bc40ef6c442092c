/*
 * Robolectric tests of the camera booth DDMCameaViewWraper, the album picker and DDMCameraHelper's
 * queries, with native graphics so that JPEGs really encode and decode. Before each test the
 * shadow camera gets a back camera (id 0) with 720p and 480p recording profiles and a front camera
 * (id 1) with none; the activity then starts and the camera feature is declared. A booth is
 * created, configured and opened, and surfaceArrives then hands it a preview surface. Results come
 * back as engine calls in EngineLog and as files in the app's files directory.
 */
package com.fennenia.frameworkV3.camera;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.AbsoluteLayout;

import com.fennenia.frameworkV3.DDMActivity;
import com.fennenia.frameworkV3.Running;
import com.fennenia.frameworkV3.view.ViewGroupHelper;

import org.evlaren.android.MainActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import engine.EngineLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraTest {
    MainActivity activity;

    /**
     * Builds the CameraInfo that the shadow camera hands out for one id.
     */
    static Camera.CameraInfo info(int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        return info;
    }

    /**
     * Encodes a single-colour bitmap as a JPEG at quality 90; the tests read back only its size.
     */
    static byte[] jpeg(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    static CamcorderProfile profile(int quality, int width, int height) {
        // Only the quality and frame size vary; every other field is a fixed 30 fps H.264 MPEG-4
        // profile with AAC audio.
        return ShadowCamcorderProfile.createProfile(10, quality, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
                2000000, 30, width, height, MediaRecorder.AudioEncoder.AAC, 96000, 44100, 2);
    }

    /** The device: a back camera (id 0, sensor at 90 degrees) and a front one (id 1), 4:3 sizes. */
    @Before
    public void device() {
        ShadowCamera.addCameraInfo(0, info(Camera.CameraInfo.CAMERA_FACING_BACK, 90));
        ShadowCamera.addCameraInfo(1, info(Camera.CameraInfo.CAMERA_FACING_FRONT, 270));
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_720P, profile(CamcorderProfile.QUALITY_720P, 960, 720));
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_480P, profile(CamcorderProfile.QUALITY_480P, 640, 480));
        activity = Running.start();
        // The feature is declared after start but before any test body runs.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
    }

    /** The surface a device hands the preview once the view is shown. */
    static void surfaceArrives(DDMCameaViewWraper booth) {
        ((DDMCameraView) booth.mCameraView).onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
    }

    @Test
    public void boothTakesACroppedPhoto() throws Exception {
        DDMCameaViewWraper booth = DDMCameaViewWraper.CreateInstance();
        // true is used for photos and false for video, as the two booth tests show.
        booth.SetCapturingMode(true);
        // false selects the back camera, and the opened id checked below is 0.
        booth.SetCamera(false);
        // The 400x300 crop at (100, 50) has the same 4:3 ratio as the 320x240 preview.
        booth.SetCropRect(100, 50, 400, 300);
        booth.Open();
        assertSame(DDMActivity.sRootView, booth.getParent());
        surfaceArrives(booth);
        Running.idle();
        // nativePrepared is logged only after the surface has arrived and the main looper has run.
        assertEquals("[nativePrepared()]", EngineLog.calls("nativePrepared").toString());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        // The preview (320x240) has the crop's ratio, so the view covers the crop exactly.
        AbsoluteLayout.LayoutParams preview = (AbsoluteLayout.LayoutParams) ((DDMCameraView) booth.mCameraView).getLayoutParams();
        assertEquals(400, preview.width);
        assertEquals(100, preview.x);

        // The host's camera hands back no picture data; the device's JPEG (the chosen 800x600
        // picture size) then arrives.
        assertThrows(NullPointerException.class, booth::TakePicture);
        booth.mCamera.onPictureTaken(jpeg(800, 600, Color.RED), null);
        Running.idle();
        // Photos are reported by bare file name, relative to the files directory.
        assertEquals("[nativeFinished(LAST_PHOTO.jpg)]", EngineLog.calls("nativeFinished").toString());
        Bitmap saved = BitmapFactory.decodeFile(activity.getFilesDir() + "/LAST_PHOTO.jpg");
        // Turned by the back sensor's 90 degrees.
        assertEquals(600, saved.getWidth());
        assertEquals(800, saved.getHeight());

        booth.Destroy();
        // indexOfChild gives -1 once the booth is removed, so the sum is 0.
        assertEquals(0, DDMActivity.sRootView.indexOfChild(booth) + 1);
    }

    @Test
    public void boothRecordsAVideoOfTheChosenQuality() {
        DDMCameaViewWraper booth = DDMCameaViewWraper.CreateInstance();
        // The booth goes into this container rather than into the root.
        AbsoluteLayout container = (AbsoluteLayout) ViewGroupHelper.Create(false);
        DDMActivity.sRootView.addView(container, new AbsoluteLayout.LayoutParams(640, 480, 0, 0));
        booth.SetContainer(container);
        booth.SetVideoQuality(1);
        booth.SetCapturingMode(false);
        booth.SetCamera(true);
        // The last SetCamera call wins, so the back camera, the one with profiles, is used.
        booth.SetCamera(false);
        booth.Open();
        surfaceArrives(booth);
        Running.idle();

        assertTrue(booth.StartVideoCapture());
        // The recorder is private, so reflection reads it to check its state.
        MediaRecorder recorder = ReflectionHelpers.getField(booth.mCamera, "mMediaRecorder");
        ShadowMediaRecorder recording = shadowOf(recorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recording.getState());
        // Quality 1 is 720p.
        assertEquals(960, recording.getVideoWidth());
        String video = activity.getFilesDir() + "/LAST_VIDEO.mp4";
        assertEquals(video, recording.getOutputPath());

        booth.StopVideoCapture();
        // The finish report comes through the main looper, hence the short idle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        // Videos are reported by their full path, unlike photos.
        assertEquals("[nativeFinished(" + video + ")]", EngineLog.calls("nativeFinished").toString());
        booth.Destroy();
        // Destroy removes the booth from its container.
        assertEquals(0, container.getChildCount());

        // The front camera has none of the video profiles: its preview still starts.
        DDMCameaViewWraper front = DDMCameaViewWraper.CreateInstance();
        front.SetCapturingMode(false);
        front.SetCamera(true);
        front.Open();
        surfaceArrives(front);
        Running.idle();
        assertEquals("[nativePrepared(), nativePrepared()]", EngineLog.calls("nativePrepared").toString());
        // Destroyed while open: the camera is released, and a later Close asks for nothing.
        front.Destroy();
        // Destroy sets the wrapper's camera to null.
        assertNull(ReflectionHelpers.getField(front.mCamera, "mCamera"));
        // Close after Destroy must not throw.
        front.Close();
    }

    /**
     * Takes the last activity started for a result, checks that it is a pick, and answers it; a
     * null uri gives a null data intent.
     */
    static void pick(MainActivity activity, int result, Uri uri) {
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(activity).receiveResult(pick, result, uri == null ? null : new Intent().setData(uri));
    }

    @Test
    public void albumPickScalesAPhotoCopiesAVideoOrCancels() throws Exception {
        DDMCameaViewWraper booth = DDMCameaViewWraper.CreateInstance();
        File photo = new File(activity.getCacheDir(), "big.jpg");
        try (OutputStream out = new FileOutputStream(photo)) {
            out.write(jpeg(3000, 2000, Color.BLUE));
        }
        booth.Browse(true);
        pick(activity, Activity.RESULT_OK, Uri.fromFile(photo));
        assertEquals("[nativeFinished(LAST_PHOTO_ALBUM.jpg)]", EngineLog.calls("nativeFinished").toString());
        // 3000x2000 is read at a sample size of 2.
        assertEquals(1500, BitmapFactory.decodeFile(activity.getFilesDir() + "/LAST_PHOTO_ALBUM.jpg").getWidth());

        File clip = new File(activity.getCacheDir(), "clip.mp4");
        try (OutputStream out = new FileOutputStream(clip)) {
            out.write(new byte[]{9, 8, 7});
        }
        booth.Browse(false);
        pick(activity, Activity.RESULT_OK, Uri.fromFile(clip));
        // The picked file is copied into the files directory under its own name and reported as
        // "/clip.mp4"; the 3 bytes written are the 3 bytes copied.
        assertEquals("nativeFinished(/clip.mp4)", EngineLog.calls("nativeFinished").get(1).toString());
        assertEquals(3, new File(activity.getFilesDir(), "clip.mp4").length());

        // The album's content addresses: the file is the one the data column names; none is a cancel.
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "album.mp4");
        values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
        Uri album = activity.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        try (OutputStream out = activity.getContentResolver().openOutputStream(album)) {
            out.write(new byte[]{1, 2});
        }
        booth.Browse(false);
        pick(activity, Activity.RESULT_OK, album);
        // The copy's name comes from the report, because the resolver chooses the album entry's
        // file.
        String copied = EngineLog.calls("nativeFinished").get(2).args.get(0).toString();
        assertEquals(2, new File(activity.getFilesDir(), copied).length());
        booth.Browse(false);
        // A content address with no row behind it is reported as a cancel.
        pick(activity, Activity.RESULT_OK, Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "999"));
        assertEquals(1, EngineLog.calls("nativeCanceled").size());

        booth.Browse(true);
        pick(activity, Activity.RESULT_CANCELED, null);
        // A cancelled pick is the second cancel.
        assertEquals(2, EngineLog.calls("nativeCanceled").size());

        // A pick that hands back nothing to read.
        booth.Browse(true);
        pick(activity, Activity.RESULT_OK, null);
        // A RESULT_OK with no data is the third cancel.
        assertEquals(3, EngineLog.calls("nativeCanceled").size());
    }

    @Test
    public void cameraQueriesAndTheLastCapturedPhoto() throws Exception {
        // True because the setup declares the camera feature.
        assertTrue(DDMCameraHelper.HasCameraFeature());
        assertTrue(DDMCameraHelper.HasFrontCamera() && DDMCameraHelper.HasBackCamera());
        assertEquals(1, DDMCameraHelper.GetFrontCameraID());
        assertEquals(0, DDMCameraHelper.GetBackCameraID());
        // With no photo in the store yet, the path is an empty string.
        assertEquals("", DDMCameraHelper.GetLastCapturedPhotoPath());

        // The camera app's newest photo, 4032x3024, comes back halved twice.
        for (long taken : new long[]{2000, 1000}) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, "p" + taken + ".jpg");
            values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
            values.put(MediaStore.Images.Media.DATE_TAKEN, taken);
            Uri uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            try (OutputStream out = activity.getContentResolver().openOutputStream(uri)) {
                out.write(taken == 2000 ? jpeg(4032, 3024, Color.GREEN) : jpeg(100, 100, Color.BLACK));
            }
        }
        String path = DDMCameraHelper.GetLastCapturedPhotoPath();
        // The returned path is also kept in lastPhotoPath.
        assertEquals(DDMCameraHelper.lastPhotoPath, path);
        assertTrue(path.endsWith("/files/mfcamera_temp_latest-ip5@2x.jpg"));
        Bitmap copy = BitmapFactory.decodeFile(path);
        // Halved twice: 4032/4 = 1008 and 3024/4 = 756.
        assertEquals(1008, copy.getWidth());
        assertEquals(756, copy.getHeight());
    }
}
