/*
 * Exercises the framework's Java services under Robolectric: each test starts the host activity
 * through Running.start, then calls DDMCommon's static entry points, PreferenceState, DeviceInfo,
 * DeviceResolutionManager, NetworkManager or DDMApplication the way the engine would, and checks
 * the visible effect through Robolectric shadows. Calls the Java side makes into native code are
 * observed with EngineLog.calls, which the assertions use as the list of recorded calls of one
 * native method. Running.idle is called before any check that depends on work handed to the main
 * looper, such as dialog callbacks, window flags and engine ticks.
 */
package com.fennenia.frameworkV3;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.WindowManager;

import org.evlaren.android.MainActivity;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.List;

import engine.EngineLog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CoreServicesTest {

    /**
     * Parent folders are made first so tests can write into folders that do not exist yet, such as
     * the external Android/obb/<package> folder; the file is returned so a call can feed an
     * assertion directly.
     */
    static File write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
        return file;
    }

    /**
     * Decodes as UTF-8 to match write, so round-trip comparisons do not depend on the platform
     * charset.
     */
    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    @Test
    public void dialogsFireOneCallbackEach() {
        Running.start();
        // The empty third argument and the ids 21 and 22 go with the two buttons; the test clicks
        // the negative one and expects exactly its id, 22, to reach nativeDoCallback once the main
        // looper has idled.
        DDMCommon.ConfirmAlert("Title", "Body", "", "Not now", 21, 22);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Body", shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Running.idle();
        assertEquals("[nativeDoCallback(22)]", EngineLog.calls("nativeDoCallback").toString());

        // A plain alert has no engine id, so after its positive button the dialog closes and the
        // count of nativeDoCallback calls stays at the one from the confirm dialog.
        DDMCommon.Alert("Note", "Saved");
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Saved", shadowOf(alert).getMessage());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Running.idle();
        assertFalse(alert.isShowing());
        assertEquals(1, EngineLog.calls("nativeDoCallback").size());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void filesAndImages() throws Exception {
        MainActivity activity = Running.start();
        File dir = activity.getFilesDir();
        File a = write(new File(dir, "a.txt"), "hello");
        // CopyFile keeps the source, MoveFile removes it, and copying a missing file returns false
        // instead of throwing.
        assertTrue(DDMCommon.CopyFile(a.getPath(), dir + "/b.txt"));
        assertTrue(DDMCommon.MoveFile(a.getPath(), dir + "/c.txt"));
        assertFalse(a.exists());
        assertEquals("hello", read(new File(dir, "b.txt")));
        assertEquals("hello", read(new File(dir, "c.txt")));
        assertFalse(DDMCommon.CopyFile(dir + "/missing", dir + "/d.txt"));

        // Red left, green middle, blue right: a centre crop keeps a little of each side.
        Bitmap wide = Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(wide);
        canvas.drawColor(Color.GREEN);
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        canvas.drawRect(0, 0, 480, 1080, paint);
        paint.setColor(Color.BLUE);
        canvas.drawRect(1440, 0, 1920, 1080, paint);
        // The assertions fit a crop of the centred 1080x1080 square (x 420 to 1500) scaled by
        // 500/1080: each side band leaves 60 source pixels there, about 28 after scaling, so x = 2
        // lands in red, x = 497 in blue and x = 250 in green.
        Bitmap square = DDMCommon.CropAndZoomImage(wide, 500, 500);
        assertEquals(500, square.getWidth());
        assertEquals(500, square.getHeight());
        assertEquals(Color.RED, square.getPixel(2, 250));
        assertEquals(Color.GREEN, square.getPixel(250, 250));
        assertEquals(Color.BLUE, square.getPixel(497, 250));

        String jpg = dir + "/square.jpg";
        // The path overload writes the cropped image to a file; GetImageResolution reads back
        // {width, height} and gives {0, 0} for a file that is not there.
        DDMCommon.CropAndZoomImage(wide, jpg, 500, 500);
        assertArrayEquals(new int[]{500, 500}, DDMCommon.GetImageResolution(jpg));
        assertTrue(DDMCommon.SaveBitmapToFile(wide, dir + "/wide.jpg"));
        assertArrayEquals(new int[]{1920, 1080}, DDMCommon.GetImageResolution(dir + "/wide.jpg"));
        assertArrayEquals(new int[]{0, 0}, DDMCommon.GetImageResolution(dir + "/none.jpg"));

        // The folder is built from external storage, the app's name and the given name, and the
        // call also creates it on disk.
        String folder = DDMCommon.CreateExternalAppFolder("shots");
        assertEquals(Environment.getExternalStorageDirectory() + "/" + activity.GetAppName() + "/shots", folder);
        assertTrue(new File(folder).isDirectory());

        // Checked through the host file system's POSIX permissions: others must be able to write
        // the file afterwards.
        DDMCommon.SetFullAccess(dir + "/b.txt");
        assertTrue(Files.getPosixFilePermissions(new File(dir, "b.txt").toPath()).contains(PosixFilePermission.OTHERS_WRITE));

        // Only x exists, so the test expects a log entry tagged "/x/y" with the message "not
        // exist" for the first level that is missing.
        new File(dir, "x").mkdir();
        DDMCommon.IsPathExist(dir + "/x/y/z.mp4");
        assertTrue(ShadowLog.getLogsForTag("/x/y").stream().anyMatch(l -> l.msg.equals("not exist")));
    }

    @Test
    public void assets() throws Exception {
        MainActivity activity = Running.start();
        // LoadAsset returns the asset with its line breaks removed, and "" for an asset that is
        // not there.
        String page = DDMCommon.LoadAsset("youtube_if.html");
        assertTrue(page.contains("video_template") && !page.contains("\n"));
        assertEquals("", DDMCommon.LoadAsset("none.txt"));

        File copy = new File(activity.getFilesDir(), "page.html");
        // CopyAssetToFile keeps the line breaks; removing both \n and \r from the copy must give
        // exactly what LoadAsset returned.
        DDMCommon.CopyAssetToFile("youtube_if.html", copy.getPath());
        assertTrue(read(copy).contains("\n"));
        assertEquals(page, read(copy).replace("\n", "").replace("\r", ""));
    }

    @Test
    public void albumEntriesAndBytes() throws Exception {
        MainActivity activity = Running.start();
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        ByteArrayOutputStream video = new ByteArrayOutputStream();
        // Rows 1 and 2 are the ids the shadow resolver hands to its first and second inserts, so
        // the bytes written to the new album entries land in these buffers.
        resolver.registerOutputStream(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath("1").build(), video);
        File src = write(new File(activity.getFilesDir(), "clip.mp4"), "video bytes");

        // false selects the video table; the entry gets the file name, the video/mp4 type and a
        // DCIM/<folder> relative path, and the file's bytes are copied into it.
        assertTrue(DDMCommon.SaveFileToAlbum(src.getPath(), false, "Clips", "clip.mp4"));
        ContentValues values = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals("clip.mp4", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("video/mp4", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals("DCIM/Clips", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals("video bytes", video.toString("UTF-8"));

        ByteArrayOutputStream image = new ByteArrayOutputStream();
        resolver.registerOutputStream(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath("2").build(), image);
        // SaveImageToAlbum adds the .jpg extension itself and files the image under DCIM/<app
        // name>; the written bytes must decode back to the 4-pixel-wide bitmap.
        DDMCommon.SaveImageToAlbum(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), "shot");
        values = resolver.getInsertStatements().get(1).getContentValues();
        assertEquals("shot.jpg", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("DCIM/" + activity.GetAppName(), values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals(4, BitmapFactory.decodeByteArray(image.toByteArray(), 0, image.size()).getWidth());

        // Registering by path is for the versions before Q: later ones refuse a _data value.
        assertThrows(IllegalArgumentException.class, () -> DDMCommon.InsertImageToAlbum("/sdcard/a.jpg"));
        // The insert is recorded before the exception, so statement 2 holds the _data path and
        // statement 3 the video table URI.
        assertEquals("/sdcard/a.jpg", resolver.getInsertStatements().get(2).getContentValues().getAsString(MediaStore.MediaColumns.DATA));
        assertThrows(IllegalArgumentException.class, () -> DDMCommon.InsertVideoToAlbum("/sdcard/b.mp4"));
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, resolver.getInsertStatements().get(3).getUri());

        // The public DCIM folder for the app's name is returned and created.
        String album = DDMCommon.GetVideoAlbumPath();
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/" + activity.GetAppName(), album);
        assertTrue(new File(album).isDirectory());
    }

    @Test
    public void textHelpers() throws Exception {
        Running.start();
        // IsMatchRegex looks for a match anywhere in the text, not a match of the whole text.
        assertTrue(DDMCommon.IsMatchRegex("level 12 done", "\\d+"));
        assertFalse(DDMCommon.IsMatchRegex("level done", "\\d+"));
        // "$5" comes out literally, twice: every match is replaced and the replacement is not read
        // as a group reference.
        assertEquals("cost: $5 or $5", DDMCommon.RegexReplace("cost: X or X", "X", "$5"));
        assertEquals("abc", DDMCommon.TrimToLength("abcdef", 3));
        assertEquals("ab", DDMCommon.TrimToLength("ab", 3));
        // A lower-case version 4 UUID: the third group must start with 4.
        assertTrue(DDMCommon.CreateGuid().matches("[0-9a-f]{8}-[0-9a-f]{4}-4[0-9a-f]{3}-[0-9a-f]{4}-[0-9a-f]{12}"));

        // Notification form with a JSON "data" string: its fields are lifted to the top level, the
        // badge string becomes the int 3 and "text" fills both "alert" and "text".
        Bundle nested = new Bundle();
        nested.putString("data", "{\"fromId\":\"u1\",\"id\":\"m9\"}");
        nested.putString("badge", "3");
        nested.putString("text", "Hi there");
        JSONObject json = DDMCommon.GetPutnotificationJson(nested);
        assertEquals("u1", json.getString("fromId"));
        assertEquals("m9", json.getString("id"));
        assertEquals(3, json.getInt("badge"));
        assertEquals("Hi there", json.getString("alert"));
        assertEquals("Hi there", json.getString("text"));

        // Flat form: the data_ prefix is stripped from the keys, "alert" is kept and the missing
        // "text" gets the fixed fallback string.
        Bundle flat = new Bundle();
        flat.putString("data_fromId", "u2");
        flat.putString("data_id", "m1");
        flat.putString("alert", "Look");
        json = DDMCommon.GetPutnotificationJson(flat);
        assertEquals("u2", json.getString("fromId"));
        assertEquals("m1", json.getString("id"));
        assertEquals("Look", json.getString("alert"));
        assertEquals("Unkonw message", json.getString("text"));
    }

    @Test
    public void preferences() {
        Running.start();
        // Before any id is stored, GetRegistrationID gives the fallback; GetPreference gives ""
        // for a key never saved.
        assertEquals("Android_unknown", DDMCommon.GetRegistrationID());
        DDMCommon.SavePreference("name", "Ada");
        assertEquals("Ada", DDMCommon.GetPreference("name"));
        assertEquals("", DDMCommon.GetPreference("other"));

        PreferenceState prefs = PreferenceState.GetInstance();
        // Worked count: use count 5 plus one increase is the 6 read back below.
        prefs.saveInt(PreferenceState.useCountKey, 5);
        prefs.increaseUseCount();
        prefs.saveRegistrationIdForVersion(12, "reg-1");
        prefs.saveMaxKeyboardHeight(400);

        // A new process reads what the last one stored.
        PreferenceState restarted = new PreferenceState(DDMActivity.sInstance);
        assertEquals(6, restarted.getUseCount());
        assertEquals("reg-1", restarted.getRegistrationIdForVersion(12));
        // Registration ids are kept per version number, so version 13 has none.
        assertNull(restarted.getRegistrationIdForVersion(13));
        assertEquals("reg-1", DDMCommon.GetRegistrationID());
        // The stored maximum only grows: 300 leaves 400 in place, 500 replaces it.
        restarted.saveMaxKeyboardHeight(300);
        assertEquals(400, new PreferenceState(DDMActivity.sInstance).getMaxKeyboardHeight());
        restarted.saveMaxKeyboardHeight(500);
        assertEquals(500, new PreferenceState(DDMActivity.sInstance).getMaxKeyboardHeight());
    }

    @Test
    public void systemActions() {
        MainActivity activity = Running.start();
        // getNextStartedActivity takes one intent off the queue each time, so each check reads the
        // intent of the call just before it; with isAmazon false both the store and rate-me calls
        // use the market: form.
        DDMCommon.OpenAppInStore();
        assertEquals("market://details?id=org.evlaren.android", shadowOf(activity).getNextStartedActivity().getDataString());
        DDMCommon.OpenRateMe();
        assertEquals("market://details?id=org.evlaren.android", shadowOf(activity).getNextStartedActivity().getDataString());
        DDMCommon.GotoSettings();
        assertEquals("com.android.settings.Settings", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        DDMCommon.CopyToClipboard("copied");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("copied", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Worked count: two acquires and one release leave 1, so the screen stays on; the second
        // release brings it to 0; ResetWakeLock drops a count of 1 straight to 0.
        DDMCommon.AcquireWakeLock();
        DDMCommon.AcquireWakeLock();
        DDMCommon.ReleaseWakeLock();
        Running.idle();
        assertTrue(shadowOf(activity.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        DDMCommon.ReleaseWakeLock();
        Running.idle();
        assertFalse(shadowOf(activity.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        DDMCommon.AcquireWakeLock();
        DDMCommon.ResetWakeLock();
        Running.idle();
        assertFalse(shadowOf(activity.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));

        DDMCommon.SetAppBGColor(Color.YELLOW);
        // The colour is set on the root RelativeLayout's background.
        assertEquals(Color.YELLOW, ((ColorDrawable) DDMActivity.sRootRelative.getBackground()).getColor());

        assertFalse(DDMCommon.IsChromebook());
        // IsChromebook follows the package manager's system feature, checked here both without and
        // with it.
        shadowOf(activity.getPackageManager()).setSystemFeature("org.chromium.arc", true);
        assertTrue(DDMCommon.IsChromebook());
        assertEquals("default", DDMCommon.GetSystemFont()[0]);
        assertEquals(1.0f, DDMCommon.GetScreenScale(), 0f);
        assertEquals(Build.VERSION.SDK_INT, DDMCommon.GetSystemSDKVersion());
        // These values come from the test build and device: version code 125 and a density scale
        // of 1, so dip2px(20) is 20.
        assertEquals(125, DDMCommon.GetAppVersionCode(activity));
        assertFalse(DDMCommon.IsAmazon());
        assertEquals(20, DDMCommon.dip2px(activity, 20));

        // With exit requested, leaving for the home screen does not finish the activity by itself;
        // only OnNativePaused does.
        DDMCommon.RequestHomeAndExit(true);
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertFalse(activity.isFinishing());
        DDMCommon.OnNativePaused();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void requestExitFinishes() {
        MainActivity activity = Running.start();
        // Without exit requested, OnNativePaused leaves the activity running, while RequestExit
        // finishes it at once.
        DDMCommon.RequestHomeAndExit(false);
        DDMCommon.OnNativePaused();
        assertFalse(activity.isFinishing());
        DDMCommon.RequestExit();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void apkExpansion() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.addExternalDir("sdcard");
        MainActivity activity = Running.start();
        write(new File(activity.getObbDir(), "main.3.org.evlaren.android.obb"), "obb");
        // The obb in the app's own obb folder is found by its main.<n>.<package>.obb name and
        // returned with its full path.
        assertEquals(activity.getObbDir() + "/main.3.org.evlaren.android.obb", DDMCommon.GetAPKExpansionPathName());

        File obb = new File(Environment.getExternalStorageDirectory(), "Android/obb/org.evlaren.android");
        write(new File(obb, "main.2.org.evlaren.android.obb"), "2");
        write(new File(obb, "main.12.org.evlaren.android.obb"), "12");
        // Version 12 is picked over 2, so the numbers are compared as numbers: compared as text,
        // "main.2" would sort after "main.12".
        assertEquals("main.12.org.evlaren.android.obb", DDMCommon.GetLatestApkExpansionPathName(activity));
        // A version with a file gives its full path; 5, which has no file, and 0 give null.
        assertEquals(obb + "/main.2.org.evlaren.android.obb", DDMCommon.GetMainApkExpansionPathName(activity, 2));
        assertNull(DDMCommon.GetMainApkExpansionPathName(activity, 5));
        assertNull(DDMCommon.GetMainApkExpansionPathName(activity, 0));
    }

    @Test
    public void deviceInfo() {
        // The Build fields are set before the activity starts; getProduct joins model and product
        // as model(product), and getDeviceType puts the model's market name between the
        // manufacturer and that string.
        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setModel("SM-G960F");
        ShadowBuild.setDevice("starlte");
        ShadowBuild.setProduct("starltexx");
        ShadowBuild.setSupportedAbis(new String[]{"arm64-v8a", "armeabi-v7a"});
        Running.start();
        assertEquals("arm64-v8a,armeabi-v7a", DeviceInfo.getCpuInfo());
        assertEquals("samsung", DeviceInfo.getManufacture());
        assertEquals("SM-G960F(starltexx)", DeviceInfo.getProduct());
        assertTrue(DeviceInfo.getAllInfo().endsWith("Manufacture:samsung, Product:SM-G960F(starltexx)"));
        assertEquals("US", DeviceInfo.getCountry());
        assertEquals("en", DeviceInfo.getLanguage());
        assertEquals("9.0.2", DeviceInfo.getVersionName());
        assertEquals("samsung-Galaxy S9-SM-G960F(starltexx)", DeviceInfo.getDeviceType());

        // Screens map to type indices in a size table; 1920x1080 is type 2, whose design width is
        // 1136 and largest width 1600.
        assertEquals(4, DeviceResolutionManager.FindDeviceType(1024, 768));
        assertEquals(8, DeviceResolutionManager.FindDeviceType(2048, 1536));
        assertEquals(2, DeviceResolutionManager.FindDeviceType(1920, 1080));
        assertEquals(1136, DeviceResolutionManager.GetTypeWidth(2));
        assertEquals(1600, DeviceResolutionManager.GetTypeMaxWidth(2));
        assertEquals(0, DeviceResolutionManager.GetTypeHeight(3));
        assertEquals("", DeviceResolutionManager.GetDeviceSuffix());
        // A portrait app looks its size up in the same table.
        DeviceResolutionManager.supportedTypes = null;
        DeviceResolutionManager.init(false);
        assertEquals(8, DeviceResolutionManager.FindDeviceType(2048, 1536));
    }

    @Test
    public void unknownDeviceNameIsLookedUpThenCached() throws Exception {
        // A model with no known market name first gets an empty middle part ("acme--XQ-1000(xq)").
        ShadowBuild.setManufacturer("acme");
        ShadowBuild.setModel("XQ-1000");
        ShadowBuild.setDevice("XQ-1000");
        ShadowBuild.setProduct("xq");
        Running.start();
        assertEquals("acme--XQ-1000(xq)", DeviceInfo.getDeviceType());
        // The name is then found off the main thread; the loop polls up to 100 times, 20 ms apart,
        // idling each time so a result posted back can reach the engine.
        for (int i = 0; i < 100 && EngineLog.calls("nativeUpdateDeviceInfo").isEmpty(); i++) {
            Thread.sleep(20);
            Running.idle();
        }
        // The engine is told the full name, and the market name is cached in the preferences under
        // keyMarketName.
        assertEquals("[nativeUpdateDeviceInfo(acme-XQ-1000-XQ-1000(xq))]", EngineLog.calls("nativeUpdateDeviceInfo").toString());
        assertEquals("XQ-1000", PreferenceState.GetInstance().getString(DeviceInfo.keyMarketName, ""));
    }

    @Test
    public void networkChecks() throws Exception {
        MainActivity activity = Running.start();
        assertTrue(NetworkManager.isConnect());
        // With no active network info, isConnect reports no connection.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(NetworkManager.isConnect());

        // The engine hands the port in as a short, so the server takes one below 32768.
        ServerSocket server = null;
        // Ports are tried upward from a random start in 20000..29999 until one binds, so the port
        // stays well below 32768 and the cast to short keeps it positive.
        for (int port = 20000 + new java.util.Random().nextInt(10000); server == null; port++) {
            try {
                server = new ServerSocket(port);
            } catch (java.net.BindException e) {
            }
        }
        short port = (short) server.getLocalPort();
        assertTrue(NetworkManager.serverAvailable("localhost", port));
        // Each check closes its socket.
        int open = Running.openFiles(null);
        for (int i = 0; i < 10; i++)
            NetworkManager.serverAvailable("localhost", port);
        // Other activity may open a few descriptors, so the bound allows fewer than 5 new ones; a
        // socket left open by each of the 10 checks would add 10.
        assertTrue(Running.openFiles(null) < open + 5);
        server.close();
        // Once the server is closed, the same port must be reported unavailable.
        assertFalse(NetworkManager.serverAvailable("localhost", port));
    }

    @Test
    public void uncaughtExceptionIsMailedThenHandedOn() throws Exception {
        MainActivity activity = Running.start();
        List<Throwable> handedOn = new ArrayList<>();
        // The default handler that DDMApplication hands exceptions on to is replaced by a
        // recorder, so the test sees the exception after the mail is sent.
        DDMApplication.mDefault = (t, e) -> handedOn.add(e);
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        // join returns only after the thread has died, and with it after the uncaught-exception
        // handler has run.
        thread.start();
        thread.join();

        // The crash mail goes to crashReportEmail; its body starts with the device info and
        // version and holds the exception's class and message.
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(DDMApplication.crashReportEmail, mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body.startsWith(DeviceInfo.getAllInfo() + " version:9.0.2"));
        assertTrue(body.contains("IllegalStateException: boom"));
        assertEquals("boom", handedOn.get(0).getMessage());

        // A native crash is only logged under the DDMExceptionHandler tag in this test.
        DDMApplication.onNativeCrashed();
        assertTrue(ShadowLog.getLogsForTag("DDMExceptionHandler").stream().anyMatch(l -> l.msg.contains("onNativeCrashed")));
    }

    @Test
    public void engineTicksOnlyAfterEachUpdate() throws Exception {
        Running.start();
        // With the gate closed, the timer sends nothing. A tick the timer thread sent just before
        // the gate closed is let through first.
        do {
            // The gate is closed and the looper idled until it stays closed: a tick sent just
            // before closing runs on idle and opens the gate again, so the loop repeats.
            DDMActivity.sUpdated.set(false);
            Thread.sleep(20);
            Running.idle();
        } while (DDMActivity.sUpdated.get());
        int ticks = EngineLog.calls("nativeUpdate").size();
        // With the gate closed for 100 ms, no new nativeUpdate call may appear.
        Thread.sleep(100);
        Running.idle();
        assertEquals(ticks, EngineLog.calls("nativeUpdate").size());

        // Opened, the timer fires every 16 ms but sends one tick until the engine has updated.
        DDMActivity.sUpdated.set(true);
        // Ticks run on the main looper, so nothing reaches the engine until the looper idles,
        // however long the timer has been firing.
        Thread.sleep(100);
        assertEquals(ticks, EngineLog.calls("nativeUpdate").size());
        Running.idle();
        assertTrue(EngineLog.calls("nativeUpdate").size() > ticks);
        // At most two ticks: the first update reopens the gate, so one more may be sent and run
        // while the looper is idling.
        assertTrue(EngineLog.calls("nativeUpdate").size() <= ticks + 2);
    }
}
