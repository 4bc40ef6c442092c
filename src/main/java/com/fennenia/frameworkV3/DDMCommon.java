/*
 * Static helpers for copying and moving files, scaling and cropping bitmaps, saving images and
 * videos to the device's DCIM album, reading assets, reading video metadata, finding expansion
 * files, showing dialogs and checking device traits. Most of them reach the running app through
 * the static DDMActivity.sInstance, so that instance must be set before they are called. Album
 * saves choose a path by SDK level: from Android Q a MediaStore row is inserted and written
 * through its output stream, while older versions write a file under DCIM and then register it
 * with InsertImageToAlbum or InsertVideoToAlbum. Many failures are caught and turned into a return
 * value such as false, an empty string, null or zeros, not thrown.
 */
package com.fennenia.frameworkV3;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.WindowManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.UUID;
import java.util.regex.Matcher;

import org.json.JSONException;
import org.json.JSONObject;

public class DDMCommon {
    /**
     * Joined as external root + EXP_PATH + package name, so it must keep its leading and trailing
     * slashes to form a valid folder path.
     */
    private static final String EXP_PATH = "/Android/obb/";
    /**
     * Shared by every GetImageResolution call; each decode overwrites its outWidth and outHeight,
     * so a result must be read right after its own decode.
     */
    static BitmapFactory.Options sizeOnlyOptions = new BitmapFactory.Options();
    static {
        // With bounds-only decoding, BitmapFactory reads only the image header and fills the size
        // fields without allocating pixels.
        sizeOnlyOptions.inJustDecodeBounds = true;
    }
    /**
     * Implemented in a native library, which must be loaded before the first call or the call
     * fails with UnsatisfiedLinkError.
     */
    public static native boolean IsProdBuild();
    /**
     * Copies the whole file and deletes the source only after the copy and all closes succeed; any
     * exception returns false and leaves the source in place.
     */
    public static boolean MoveFile(String fromPath, String toPath) {
        try {
            FileInputStream fromF = new FileInputStream(fromPath);
            FileOutputStream toF = new FileOutputStream(toPath);
            FileChannel fromC = fromF.getChannel();
            Log.d("size", " " + fromC.size());
            // Hands the full byte range to the channel in one call; the destination is truncated
            // by opening the FileOutputStream.
            fromC.transferTo(0, fromC.size(), toF.getChannel());
            fromC.close();
            fromF.close();
            toF.flush();
            toF.close();
            File f = new File(fromPath);
            f.delete();
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Same channel copy as MoveFile without the delete; an existing target file is overwritten,
     * and any exception yields false.
     */
    public static boolean CopyFile(String fromPath, String toPath) {
        try {
            FileInputStream fromF = new FileInputStream(fromPath);
            FileOutputStream toF = new FileOutputStream(toPath);
            FileChannel fromC = fromF.getChannel();
            Log.d("size", " " + fromC.size());
            fromC.transferTo(0, fromC.size(), toF.getChannel());
            fromC.close();
            fromF.close();
            toF.flush();
            toF.close();
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Crops to exactly maxWidth by maxHeight and writes a JPEG at quality 100; errors are only
     * printed, and the caller gets no result.
     */
    public static void CropAndZoomImage(Bitmap bitmap, String newFilePath, int maxWidth, int maxHeight) {
        Bitmap newImage = CropAndZoomImage(bitmap, maxWidth, maxHeight);
        OutputStream outStream = null;
        File file = new File(newFilePath);
        try {
            outStream = new FileOutputStream(file);

            newImage.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
            outStream.flush();
            outStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Scales the image so it covers the target box, then cuts the centered part. Example: 400x200
     * into 100x100 scales to 200x100 and crops x from 50; 200x400 scales to 100x200 and crops y
     * from 50.
     */
    public static Bitmap CropAndZoomImage(Bitmap bitmap, int maxWidth, int maxHeight) {
        int inWidth = bitmap.getWidth();
        int inHeight = bitmap.getHeight();
        int outWidth, outHeight;
        // Compares the aspect ratios by cross-multiplying (inWidth/inHeight > maxWidth/maxHeight)
        // so no floating-point division is needed; a wider source is fitted by height.
        if (inWidth * maxHeight > inHeight * maxWidth) {
            outHeight = maxHeight;
            outWidth = inWidth * outHeight / inHeight;
        } else {
            outWidth = maxWidth;
            outHeight = inHeight * outWidth / inWidth;
        }
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, outWidth, outHeight, true);
        Bitmap newbmp;
        // Only the axis that overflows the box gets a nonzero offset, which centers the crop on
        // that axis.
        if (outWidth > maxWidth)
            newbmp = Bitmap.createBitmap(scaledBitmap, (outWidth - maxWidth) / 2, 0, maxWidth, maxHeight);
        else
            newbmp = Bitmap.createBitmap(scaledBitmap, 0, (outHeight - maxHeight) / 2, maxWidth, maxHeight);
        scaledBitmap.recycle();
        return newbmp;
    }

    /**
     * Builds <external storage>/<app name>/<subPath>. mkdir makes a single level, so the two
     * levels are created in turn, and a subPath with several segments needs its parents to exist
     * already. The path is returned whether or not creation succeeded.
     */
    public static String CreateExternalAppFolder(String subPath) {
        String appFolderPath = Environment.getExternalStorageDirectory().getPath() + File.separator + DDMActivity.sInstance.GetAppName();
        File appFolder = new File(appFolderPath);
        if (!appFolder.exists()) {
            appFolder.mkdir();
        }
        String subFolderPath = appFolderPath + File.separator + subPath;
        File subFolder = new File(subFolderPath);
        if (!subFolder.exists()) {
            subFolder.mkdir();
        }
        return subFolderPath;
    }

    /**
     * Copies a finished file into DCIM, optionally in a subfolder, as JPEG or MP4 according to
     * isImage. Returns true only after the copy completes; exceptions are printed and give false.
     */
    public static boolean SaveFileToAlbum(String srcFilePath, boolean isImage, String subFolder, String fileName) {
        try {
            // Example: subFolder "Clips" gives "/Clips", so the Q path stores under DCIM/Clips; an
            // empty subFolder stores directly in DCIM.
            String relFolder = subFolder.isEmpty() ? "" : File.separator + subFolder;
            OutputStream destination = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentResolver resolver = DDMActivity.sInstance.getContentResolver();
                ContentValues contentValues = new ContentValues();
                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                contentValues.put(MediaStore.MediaColumns.TITLE, fileName);
                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, isImage ? "image/jpeg" : "video/mp4");
                contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM + relFolder);
                Uri imageUri = resolver.insert(isImage ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues);
                destination = resolver.openOutputStream(imageUri);
            } else {
                String imagePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString() + relFolder;
                File dir = new File(imagePath);
                if (!dir.exists()) {
                    dir.mkdir();
                }
                File destinationFile = new File(imagePath, fileName);
                destination = new FileOutputStream(destinationFile);
            }
            if (destination != null) {
                FileInputStream source = new FileInputStream(srcFilePath);
                byte[] buffer = new byte[2048];
                int bufferSize;
                // read returns -1 at end of stream, which ends the loop; with a 2048-byte buffer
                // it does not return 0 before that.
                while ((bufferSize = source.read(buffer)) > 0) {
                    destination.write(buffer, 0, bufferSize);
                }
                source.close();
                destination.flush();
                destination.close();
                // Only the pre-Q path writes a plain file, so only it needs a separate MediaStore
                // entry; on Q the insert above already created the row.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    String filePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString() + relFolder + File.separator + fileName;
                    if (isImage) {
                        InsertImageToAlbum(filePath);
                    } else {
                        InsertVideoToAlbum(filePath);
                    }
                }
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Same two-path save as SaveFileToAlbum, but it compresses the bitmap directly to JPEG quality
     * 100 under DCIM/<app name>/<imageName>.jpg and reports nothing on failure.
     */
    public static void SaveImageToAlbum(final Bitmap bitmap, String imageName) {
        try {
            String relFolder = File.separator + DDMActivity.sInstance.GetAppName();
            OutputStream imageOutStream = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentResolver resolver = DDMActivity.sInstance.getContentResolver();
                ContentValues contentValues = new ContentValues();
                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, imageName + ".jpg");
                contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
                contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM + relFolder);
                Uri imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                imageOutStream = resolver.openOutputStream(imageUri);
            } else {
                String imagePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString() + relFolder;
                File dir = new File(imagePath);
                if (!dir.exists()) {
                    dir.mkdir();
                }
                File imageFile = new File(imagePath, imageName + ".jpg");
                imageOutStream = new FileOutputStream(imageFile);
            }
            if (imageOutStream != null) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, imageOutStream);
                imageOutStream.flush();
                imageOutStream.close();
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    InsertImageToAlbum(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString() + relFolder + File.separator + imageName + ".jpg");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers a file already on disk by its absolute path in the DATA column; title and display
     * name are set to the app name, not the file name, and orientation is fixed at 0.
     */
    public static void InsertImageToAlbum(String imageFileName) {
        ContentValues values = new ContentValues(5);
        values.put(MediaStore.Images.Media.TITLE, DDMActivity.sInstance.GetAppName());
        values.put(MediaStore.Images.Media.DISPLAY_NAME, DDMActivity.sInstance.GetAppName());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.ImageColumns.ORIENTATION, 0);
        values.put(MediaStore.MediaColumns.DATA, imageFileName);
        DDMActivity.sInstance.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Writes JPEG at quality 95 and returns compress's own result; try-with-resources closes the
     * stream, and any exception gives false without a log.
     */
    public static boolean SaveBitmapToFile(Bitmap bitmap, String fileName) {
        try (FileOutputStream fos = new FileOutputStream(fileName)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 95, fos);
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * Video counterpart of InsertImageToAlbum, registering the MP4 at the given path with the app
     * name as title and display name.
     */
    public static void InsertVideoToAlbum(String videoFileName) {
        ContentValues values = new ContentValues(5);
        values.put(MediaStore.Video.Media.TITLE, DDMActivity.sInstance.GetAppName());
        values.put(MediaStore.Video.Media.DISPLAY_NAME, DDMActivity.sInstance.GetAppName());
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        values.put(MediaStore.MediaColumns.DATA, videoFileName);
        DDMActivity.sInstance.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Implemented in the native library, like IsProdBuild.
     */
    public static native String ServerUrl();

    /**
     * Returns {width, height}; it stays {0, 0} when the file cannot be opened, and BitmapFactory
     * sets the fields to -1 when it cannot parse the header.
     */
    public static int[] GetImageResolution(String filePath) {
        int[] resolution = { 0, 0 };
        try {
            BufferedInputStream bis = new BufferedInputStream(new FileInputStream(filePath));
            BitmapFactory.decodeStream(bis, null, sizeOnlyOptions);
            resolution[0] = sizeOnlyOptions.outWidth;
            resolution[1] = sizeOnlyOptions.outHeight;
            bis.close();
        } catch (Exception e) {}
        return resolution;
    }

    public static String CreateGuid() {
        // A random version 4 UUID in its 36-character dashed text form.
        return UUID.randomUUID().toString();
    }

    public static float GetScreenScale() {
        // Returns the scale stored in DDMActivity.sAppScale; this method does not compute it.
        return DDMActivity.sAppScale;
    }

    public static int GetSystemSDKVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static boolean IsMatchRegex(String input, String pattern) {
        // matches() needs the whole string to match, so wrapping the pattern in ".*" makes it find
        // the pattern anywhere: "hello world" with "wor" is true. Because "." does not match line
        // breaks by default, input with a newline around the match returns false.
        return input.matches(".*" + pattern + ".*");
    }

    public static String RegexReplace(String input, String pattern, String replace) {
        // quoteReplacement makes "$" and "\" in replace literal, so a replacement of "$1" is
        // inserted as those two characters, not as a group reference.
        return input.replaceAll(pattern, Matcher.quoteReplacement(replace));
    }

    public static String TrimToLength(String input, int maxLength) {
        // Cuts by UTF-16 units; a negative maxLength makes substring throw
        // StringIndexOutOfBoundsException.
        if (input.length() > maxLength)
            return input.substring(0, maxLength);
        else
            return input;
    }

    /**
     * readLine drops line terminators and lines are appended with no separator, so an asset
     * holding "a\nb" comes back as "ab". Any error returns "".
     */
    public static String LoadAsset(String fileName) {
        // Closing the reader also closes the asset stream it wraps.
        try (InputStreamReader is = new InputStreamReader(DDMActivity.sInstance.getResources().getAssets().open(fileName))) {
            BufferedReader reader = new BufferedReader(is);
            StringBuilder sb = new StringBuilder(1024);
            String line;
            while ((line = reader.readLine()) != null) sb.append(line);
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Streams an asset byte for byte to targetPath, overwriting it; errors are printed only, so
     * callers cannot tell whether the copy finished.
     */
    public static void CopyAssetToFile(String fileName, String targetPath) {
        try {
            InputStream is = DDMActivity.sInstance.getResources().getAssets().open(fileName);
            FileOutputStream fos = new FileOutputStream(targetPath);
            byte[] buffer = new byte[256];
            int count = 0;
            while ((count = is.read(buffer)) >= 0) fos.write(buffer, 0, count);
            fos.flush();
            fos.close();
            is.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A missing package is turned into an unchecked RuntimeException, so callers get either the
     * version code or an exception, never a sentinel.
     */
    public static int GetAppVersionCode(final Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        }
        catch (final PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    public static boolean IsAmazon() {
        return DDMActivity.sInstance.isAmazon();
    }

    public static String GetRegistrationID() {
        String regID = PreferenceState.GetInstance().getRegistrationId();
        // Callers always receive a non-null string; "Android_unknown" stands in when no ID has
        // been stored.
        return regID == null ? "Android_unknown" : regID;
    }

    /**
     * Accepts two payload shapes: a JSON string under "data" holding fromId and id, or flat
     * data_fromId and data_id keys. Example: {data_fromId:"7", text:"hi"} gives
     * {"fromId":"7","alert":"hi","text":"hi"}. On a JSONException the fields added so far are
     * returned.
     */
    public static JSONObject GetPutnotificationJson(Bundle data) {
        JSONObject json = new JSONObject();
        try {
            if (data.containsKey("data")) {
                JSONObject details = new JSONObject(data.get("data").toString());
                if (details.has("fromId")) json.put("fromId", details.getString("fromId"));
                if (details.has("id")) json.put("id", details.getString("id"));
            }
            else {
                if (data.containsKey("data_fromId")) json.put("fromId", data.getString("data_fromId"));
                if (data.containsKey("data_id")) json.put("id", data.getString("data_id"));
            }
            // A non-numeric badge throws NumberFormatException, which the JSONException handler
            // does not catch.
            if (data.containsKey("badge")) json.put("badge", Integer.parseInt(data.get("badge").toString()));
            // alert falls back to text when absent, and text falls back to a fixed placeholder, so
            // "text" is always present in the result.
            if (data.containsKey("alert")) json.put("alert", data.getString("alert"));
            else if (data.containsKey("text")) json.put("alert", data.getString("text"));
            if (data.containsKey("text")) json.put("text", data.getString("text"));
            else json.put("text", "Unkonw message");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public static void SavePreference(String key, String value) {
        PreferenceState.GetInstance().saveString(key, value);
    }

    public static String GetPreference(String key) {
        // A missing key reads as "", so callers cannot tell an absent key from a stored empty
        // value.
        return PreferenceState.GetInstance().getString(key, "");
    }

    /**
     * ownerOnly false grants read and write to all users, not just the owner; missing paths are
     * skipped, and the results of both calls are ignored.
     */
    public static void SetFullAccess(String path){
        File file = new File(path);
        if (file.exists()) {
            file.setReadable(true, false);
            file.setWritable(true, false);
        }
    }

    public static void OpenAppInStore() {
        DDMActivity.sInstance.OpenAppInStore();
    }

    public static void OpenRateMe() {
        // Goes to the same store page as OpenAppInStore.
        DDMActivity.sInstance.OpenAppInStore();
    }

    public static void GotoSettings() {
        // Names the system Settings component explicitly; if a device has no such activity,
        // startActivity throws ActivityNotFoundException.
        Intent openURL = new Intent();
        openURL.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings"));
        openURL.setAction(Intent.ACTION_VIEW);
        DDMActivity.sInstance.startActivity(openURL);
    }

    public static void CopyToClipboard(String text) {
        ClipboardManager clipboard = (ClipboardManager) DDMActivity.sInstance.getSystemService(Context.CLIPBOARD_SERVICE);
        // Creates a new text clip to put on the clipboard
        ClipData clip = ClipData.newPlainText("Copied Text", text);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * okFn and cancelFn are IDs handed to DDMActivity.DoCallback. The positive label is fixed to
     * "Okay", while the negative label comes from the cancel argument.
     */
    public static void	ConfirmAlert(String title, String body, String detail, String cancel, final int okFn, final int cancelFn) {
        AlertDialog alertDialog = new AlertDialog.Builder(DDMActivity.sInstance)
                .setTitle(title)
                .setMessage(body)
                .setIcon(DDMActivity.sInstance.GetIcon())
                .setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        DDMActivity.sInstance.DoCallback(okFn);
                    }
                })
                .setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        DDMActivity.sInstance.DoCallback(cancelFn);
                    }
                }).create();
        // Back press or a touch outside cancels the dialog and also runs cancelFn; a button click
        // only dismisses it, so each path runs one callback once.
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() { public void onCancel(DialogInterface dialog) { DDMActivity.sInstance.DoCallback(cancelFn); } });
        alertDialog.show();
    }

    /**
     * Informational only; the button has no listener, and no callback fires on close.
     */
    public static void	Alert(String title, String message) {
        AlertDialog alertDialog = new AlertDialog.Builder(DDMActivity.sInstance)
                .setTitle(title)
                .setMessage(message)
                .setIcon(DDMActivity.sInstance.GetIcon())
                .setPositiveButton("Okay", null)
                .create();
        alertDialog.show();
    }

    public static void RequestExit() {
        DDMActivity.sInstance.RequestExit();
    }

    public static void RequestHomeAndExit(boolean exit) {
        DDMActivity.sInstance.RequestHomeAndExit(exit);
    }

    public static void OnNativePaused() {
        DDMActivity.sInstance.OnNativePaused();
    }

    /**
     * Returns DCIM/<app name>, creating that single folder level if it is missing, and logs the
     * path at warning level.
     */
    public static String GetVideoAlbumPath(){
        String videoAlbumPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath() + File.separator + DDMActivity.sInstance.GetAppName();
        File videoAlbumDir = new File(videoAlbumPath);
        if (!videoAlbumDir.exists())
            videoAlbumDir.mkdir();
        Log.w("GetVideoAlbumPath", videoAlbumPath);
        return videoAlbumPath;
    }

    /**
     * Returns <external>/Android/obb/<package>/main.<mainVersion>.<package>.obb only when that
     * file exists, so version 3 of "a.b" gives ".../Android/obb/a.b/main.3.a.b.obb". Storage that
     * is not mounted, a version of 0 or less, or a missing file all give null.
     */
    public static String GetMainApkExpansionPathName(Context context, int mainVersion) {
        String fileName = "";
        boolean expansionAvaliable = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (expansionAvaliable) {
            String packageName = context.getPackageName();
            File root = Environment.getExternalStorageDirectory();
            File expPath = new File(root.toString() + EXP_PATH + packageName);
            if (expPath.exists() && mainVersion > 0) {
                fileName = expPath + File.separator + "main." + mainVersion + "." + packageName + ".obb";
                if (new File(fileName).isFile())
                    return fileName;
            }
        }
        return null;
    }

    /**
     * Scans the package's obb folder and returns the bare file name, not the full path, of the
     * main file with the highest version. It returns null if none is found, and version 0 files
     * are never picked because the best version starts at 0.
     */
    public static String GetLatestApkExpansionPathName(Context context) {
        String fileName = null;
        int patchVersion = 0;
        boolean expansionAvaliable = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        if (expansionAvaliable) {
            String packageName = context.getPackageName();
            File root = Environment.getExternalStorageDirectory();
            File expPath = new File(root.toString() + EXP_PATH + packageName);
            if (expPath.exists() && expPath.isDirectory()) {
                for (String name : expPath.list()) {
                    String patchPrefix = "main.";
                    String patchPostfix = packageName + ".obb";
                    if (name.startsWith(patchPrefix) && name.endsWith(patchPostfix)) {
                        // Example: "main.5.a.b.obb" splits into main, 5, a, b, obb, so the version
                        // is 5; a non-numeric second field throws NumberFormatException.
                        String versionString = name.split("\\.")[1];
                        if (Integer.parseInt(versionString) > patchVersion) {
                            patchVersion = Integer.parseInt(versionString);
                            fileName = name;
                        }
                    }
                }
            }
        }
        return fileName;
    }

    /**
     * Makes a MINI_KIND frame thumbnail and writes it as JPEG quality 100; returns false when no
     * frame could be produced or the write fails.
     */
    public static boolean CreateThumbnailForVideo(String videoFileName, String thumbFileName) {
        Bitmap bitmap =  ThumbnailUtils.createVideoThumbnail(videoFileName, MediaStore.Video.Thumbnails.MINI_KIND);
        if(null != bitmap){
            try {
                FileOutputStream fos = new FileOutputStream(thumbFileName);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
                fos.close();
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    public static void TrimVideo(String videoFileName, float startTime, int startFrames, int endFrames) {
        // Starts a TrimVideoTask with the file and frame bounds; no outcome is reported back
        // through this method.
        TrimVideoTask trimVideoTask = new TrimVideoTask(videoFileName, startTime, startFrames, endFrames);
        trimVideoTask.execute(0);
    }

    /**
     * Returns the length in seconds from the millisecond metadata: 12500 becomes 12.5. Missing
     * duration metadata makes parseLong throw NumberFormatException.
     */
    public static float GetVideoDuration(String videoFileName) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        String homePath = DDMActivity.sInstance.getFilesDir().getAbsolutePath();
        // An absolute path that is not under the files directory is read as relative to it: files
        // dir "/data/x/files" and "/v/a.mp4" give "/data/x/files/v/a.mp4".
        retriever.setDataSource(videoFileName.startsWith(File.separator) && !videoFileName.startsWith(homePath) ? homePath + videoFileName : videoFileName);
        String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        try {
            // release declares IOException; it is ignored because the duration has already been
            // read.
            retriever.release();
        } catch (IOException ignored) {
        }
        return Long.parseLong(duration)/1000.0f;
    }

    /**
     * Returns the rotation from metadata (such as 0, 90, 180 or 270), or 0 when none is recorded.
     */
    public static int GetVideoDegree(String videoFileName) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        String homePath = DDMActivity.sInstance.getFilesDir().getAbsolutePath();
        // Same path rule as GetVideoDuration, except paths under external storage are also used as
        // given.
        retriever.setDataSource(videoFileName.startsWith(File.separator) && !videoFileName.startsWith(homePath) && !videoFileName.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath()) ? homePath + videoFileName : videoFileName);
        String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
        try {
            retriever.release();
        } catch (IOException ignored) {
        }
        return null != rotation ? Integer.parseInt(rotation) : 0;
    }

    /**
     * Diagnostic only: logs whether each directory prefix below the files directory exists and
     * stops at the first missing one. The final path segment itself is never checked.
     */
    public static void IsPathExist(String path)
    {
        Log.d("IsPathExist", path);
        String baseFolder = DDMActivity.sInstance.getFilesDir().getAbsolutePath();
        if (path.contains(baseFolder)) {
            // Example: base "/f", path "/f/a/b/c.txt": the search starts at index 3, so it checks
            // "/f/a" then "/f/a/b", then indexOf returns -1 and the loop ends.
            int begin = path.indexOf('/', baseFolder.length() + 1);
            while (begin > 0) {
                File f = new File(path.substring(0, begin));
                if (f.exists()) Log.i(f.getAbsolutePath().substring(baseFolder.length()), "exist");
                else {
                    Log.w(path.substring(baseFolder.length(), begin), "not exist");
                    break;
                }
                begin = path.indexOf('/', begin + 1);
            }
        }
    }

    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds positive values to nearest: 3dp at density 2.625
        // is 7.875, which gives 8. Negative values are truncated toward zero instead.
        return (int) (dpValue * scale + 0.5f);
    }

    public static String GetAPKExpansionPathName() {
        return APKExpansionHelper.getExpansionPathName();
    }

    public static String[] GetSystemFont() {
        // A fixed list of font family names; it does not query the device.
        return new String[]{"default", "monospace", "monospace-bold", "serif", "serif-bold", "sans-serif", "sans-serif-bold", "sans-serif-thin", "sans-serif-light", "sans-serif-condensed"};
    }

    public static void SetAppBGColor(int color) {
        DDMActivity.sRootRelative.setBackgroundColor(color);
    }

    /**
     * Picks the smaller axis ratio so the design fits the screen without overflow: 2400x1080
     * against 1280x720 gives 1.875 and 1.5, so 1.5.
     */
    public static float getScaleFactor(final DisplayMetrics displayMetrics, final Point screenSize, final float designWidth, final float designHeight) {
        float scaleFactorX = screenSize.x / designWidth;
        float scaleFactorY = screenSize.y / designHeight;
        return Math.min(scaleFactorX, scaleFactorY);
    }

    public static void AcquireWakeLock() { DDMActivity.sInstance.acquireWakeLock(); }
    public static void ReleaseWakeLock() { DDMActivity.sInstance.releaseWakeLock(); }
    public static void ResetWakeLock() { DDMActivity.sInstance.resetWakeLock(); }

    public static boolean IsChromebook() {
        final PackageManager packageManager = DDMActivity.sInstance.getPackageManager();
        // Either feature flag marks the Android runtime on Chrome OS.
        return packageManager.hasSystemFeature("org.chromium.arc") || packageManager.hasSystemFeature("org.chromium.arc.device_management");
    }

    /**
     * Reports a hardware back key only when no on-screen navigation bar is detected, since
     * deviceHasKey alone can report a key that the device shows on screen.
     */
    public static boolean HasHardwareBackButton() {
        final boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        return HasSoftNavigationBar(DDMActivity.sInstance) ? false : hasBackKey;
    }

    /**
     * Infers an on-screen navigation bar when the area the app can use is smaller than the
     * physical display on either axis.
     */
    private static boolean HasSoftNavigationBar(Context context) {
        Point appUsableSize = getAppUsableScreenSize(context);
        Point realScreenSize = getRealScreenSize(context);
        // navigation bar on the side
        if (appUsableSize.x < realScreenSize.x) {
            return true;
        }
        // navigation bar at the bottom
        if (appUsableSize.y < realScreenSize.y) {
            return true;
        }
        // navigation bar is not present
        return false;
    }
    /**
     * getSize excludes system decorations such as the navigation bar, which is what makes the
     * comparison with the real size work.
     */
    private static Point getAppUsableScreenSize(Context context) {
        WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    /**
     * getRealSize reports the full display including decorations, the baseline the usable size is
     * compared against.
     */
    private static Point getRealScreenSize(Context context) {
        WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getRealSize(size);
        return size;
    }
}
