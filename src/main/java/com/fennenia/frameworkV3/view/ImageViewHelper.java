/*
 * Creates DDMImageView instances and loads images into them, reading names that start with "/"
 * from the file system and all other names from assets. Synchronous loads share decoded asset
 * bitmaps through imageMap, using a use count that UnLoadImage lowers; the bitmap is recycled when
 * the count reaches zero. Asynchronous loads return the scaled size from a bounds-only decode.
 * They then hand the stream to the load thread started in the static block, which decodes and
 * scales the image and calls the view back.
 */
package com.fennenia.frameworkV3.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;

import com.fennenia.frameworkV3.DDMActivity;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class ImageViewHelper
{
    static ImageLoadThread thisThread;
    /**
     * Written by the load thread once its looper exists and read by LoadImage on other threads, so
     * it is volatile.
     */
    static volatile ImageLoaderHandler thisHandler;
    /**
     * With inJustDecodeBounds set, decodeStream fills outWidth and outHeight without allocating a
     * bitmap.
     */
    static BitmapFactory.Options sizeOnlyOptions = new BitmapFactory.Options();
    static
    {
        sizeOnlyOptions.inJustDecodeBounds    = true;
        ImageViewHelper.thisThread = new ImageLoadThread();
        ImageViewHelper.thisThread.start();
    }

    /**
     * Only names that neither start with "/" nor contain "$" get entries. The count rises with
     * each synchronous LoadImage of the name and falls with each UnLoadImage.
     */
    static Map<String, ImageCacheItem> imageMap = new HashMap<>();
    public static DDMImageView Create()
    {
        return new DDMImageView(DDMActivity.sInstance);
    }

    public static DDMImageView CreateFrom(View srcView)
    {
        DDMImageView v = new DDMImageView(DDMActivity.sInstance);
        Bitmap bmp = ViewHelper.GetViewBitmap(srcView).first;
        v.imageView.setImageBitmap(bmp);
        // The snapshot is in pixels and the frame is in app units. Example: a 300-pixel-wide
        // bitmap at sAppScale 1.5 gives w = 200, and w / 2 = 100 is passed as the fourth argument.
        int w = (int) (bmp.getWidth() / DDMActivity.sAppScale);
        int h = (int) (bmp.getHeight() / DDMActivity.sAppScale);
        ViewHelper.SetFrame(v, w, h, w / 2, h / 2);
        return v;
    }

    public static InputStream GetImageStream(String name)
    {
        InputStream is = null;
        // A leading "/" marks an absolute file path. The file is buffered so that LoadImage can
        // mark and reset the stream; a missing file returns null.
        if (name.startsWith("/"))
        {
            try
            {
                is = new BufferedInputStream(new FileInputStream(name));
            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
            }
        }
        else is = ImageViewHelper.GetAssetStream(name);
        return is;
    }
    public static InputStream GetAssetStream(String name)
    {
        InputStream is = null;
        // Any failure, including a missing asset, is swallowed and null is returned.
        try
        {
            is = DDMActivity.sInstance.getAssets().open(name);
        }
        catch (Exception e)
        {
        }
        return is;
    }

    public static void SetImage(DDMImageView view, Bitmap bmp)
    {
        view.imageView.setImageBitmap(bmp);
    }
    public static void SetColorFilter(DDMImageView view, int color)
    {
        view.imageView.setColorFilter(color);
    }

    public static void CropFromImageView(DDMImageView view, DDMImageView srcView, int x, int y, int width, int height)
    {
        Drawable imgdrawable = srcView.imageView.getDrawable();
        // Only bitmap-backed images can be cropped; any other drawable leaves the view unchanged.
        // A rectangle reaching past the source bitmap makes createBitmap throw.
        if ( imgdrawable instanceof BitmapDrawable)
        {
            BitmapDrawable bd = (BitmapDrawable)imgdrawable;
            Bitmap bitmap = bd.getBitmap();
            bitmap = Bitmap.createBitmap(bitmap, x, y, width, height);
            view.imageView.setImageBitmap(bitmap);
        }
    }
    public static int[] GetImageSize(DDMImageView layerImage)
    {
        int size[] = new int[2];
        Drawable drawable = layerImage.imageView.getDrawable();
        // A view without a bitmap drawable reports {0,0}. Example: a 200x100 bitmap with
        // imageScale 0.5 gives {100,50}.
        if (drawable instanceof BitmapDrawable)
        {
            BitmapDrawable bd = (BitmapDrawable)drawable;
            size[0] = (int) (bd.getBitmap().getWidth() * layerImage.imageScale);
            size[1] = (int) (bd.getBitmap().getHeight() * layerImage.imageScale);
        }
        return size;
    }
    public static int GetPixelColor(DDMImageView view, int x, int y)
    {
        Drawable drawable = view.imageView.getDrawable();
        if (drawable instanceof BitmapDrawable)
        {
            BitmapDrawable bd = (BitmapDrawable)drawable;
            Bitmap bitmap = bd.getBitmap();
            if (bitmap != null)
            {
                // Coordinates at or past an edge are clamped to the last column or row, so x = 250
                // on a 200-wide bitmap reads column 199.
                if (x >= bitmap.getWidth())
                {
                    x = bitmap.getWidth() - 1;
                }
                if (y >= bitmap.getHeight())
                {
                    y = bitmap.getHeight() - 1;
                }
                return bd.getBitmap().getPixel(x, y);
            }
        }
        return 0;
    }
    /**
     * Returns the image size multiplied by scale. A positive callback selects the asynchronous
     * path; zero or less decodes on the calling thread and sets the bitmap at once.
     */
    public static int[] LoadImage(DDMImageView view, String name, float scale, int callback)
    {
        boolean newAdd = false;
        int size[] = new int[2];
        view.imageName = name;
        view.imageScale = scale;
        Bitmap img = null;
        // Only these names use the shared cache. A hit raises its count on either path, but only
        // the synchronous path adds a new entry.
        if (!name.startsWith("/") && !name.contains("$"))
        {
            if (callback > 0) Log.e("LoadImage", "async assets " + name);
            if (!ImageViewHelper.imageMap.containsKey(name))
            {
                newAdd = true;
            }
            else
            {
                ImageCacheItem item = ImageViewHelper.imageMap.get(name);
                item.count++;
                img = item.bmp;
            }
        }

        if (callback > 0)
        {
            InputStream is = ImageViewHelper.GetImageStream(name);
            // A name that cannot be opened reports {0,0}; the load thread then reports the failure.
            if (is != null)
            {
                // The mark lets reset rewind after the bounds-only decode, which must read no more
                // than 2 MiB. A failed reset is printed and the stream is still sent on.
                is.mark(2 * 1024 * 1024);
                BitmapFactory.decodeStream(is, null, ImageViewHelper.sizeOnlyOptions);
                // Example: a 400x300 image at scale 0.5 reports {200,150} before any pixels are
                // decoded.
                size[0] = (int) (ImageViewHelper.sizeOnlyOptions.outWidth * scale);
                size[1] = (int) (ImageViewHelper.sizeOnlyOptions.outHeight * scale);
                try
                {
                    is.reset();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            view.callback = callback;
            TaskParameter parameter = new TaskParameter(view, scale, is);
            // The load thread builds the handler on its own looper once it runs.
            while (ImageViewHelper.thisHandler == null)
                Thread.yield();
            ImageViewHelper.thisHandler.obtainMessage(0, parameter).sendToTarget();
        }
        else
        {
            if (img == null)
            {
                // A null stream makes the decode yield no bitmap, which ends in the {0,0} branch
                // below.
                InputStream is = ImageViewHelper.GetImageStream(name);
                img = BitmapFactory.decodeStream(is);
                if (is != null)
                {
                    try
                    {
                        is.close();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
                if (img != null)
                {
                    size[0] = (int)(img.getWidth() * scale);
                    size[1] = (int)(img.getHeight() * scale);
                    // newAdd is true only for cacheable names that had no entry, so file paths and
                    // "$" names are decoded on each call and never stored.
                    if (newAdd)
                    {
                        ImageCacheItem item = new ImageCacheItem();
                        item.count = 1;
                        item.bmp = img;
                        ImageViewHelper.imageMap.put(name, item);
                    }
                }
            }
            else
            {
                // imageScale was set to scale on entry, so a cache hit scales the same way as a
                // fresh decode.
                size[0] = (int) (img.getWidth() * view.imageScale);
                size[1] = (int) (img.getHeight() * view.imageScale);
            }
            if (img != null)
            {
                view.imageView.setImageBitmap(img);
            }
            else
            {
                size[0] = 0;
                size[1] = 0;
                Log.e("LoadImage error", name);
            }
        }
        return size;
    }
    /**
     * Passes null to OnImageLoaded when decoding fails. Scaled sizes are at least 1 px, so 3 px at
     * scale 0.2 becomes 1 rather than 0. The unscaled bitmap is recycled once a copy exists.
     */
    static void DecodeImageInThread(DDMImageView view, InputStream is, float scale)
    {
        Bitmap bitmap = BitmapFactory.decodeStream(is);
        if (is != null)
        {
            try
            {
                is.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        if (bitmap != null)
        {
            // An exact scale of 1 keeps the decoded bitmap and makes no copy.
            if (scale != 1.0)
            {
                int w = (int)(bitmap.getWidth() * scale);
                int h = (int)(bitmap.getHeight() * scale);
                if (w == 0) w = 1;
                if (h == 0) h = 1;
                Bitmap bm = Bitmap.createScaledBitmap(bitmap, w, h, true);
                // A size that rounds to the original gives the same bitmap back.
                if (bm != bitmap)
                    bitmap.recycle();
                bitmap = bm;
            }
        }
        // This runs on the load thread, so OnImageLoaded is not called on the thread that called
        // LoadImage.
        view.OnImageLoaded(bitmap);
    }
    public static void UnLoadImage(DDMImageView view, String name)
    {
        // The view lets go of the bitmap before the shared copy may be recycled below.
        view.imageView.setImageBitmap(null);
        if (!name.startsWith("/") && !name.contains("$"))
        {
            ImageCacheItem item = ImageViewHelper.imageMap.get(name);
            if (item == null)
            {
                Log.e("UnLoadImage", "unexisting " + name);
            }
            else
            {
                item.count--;
                // Only the last holder recycles the bitmap and removes the entry, so other views
                // keep a usable bitmap until then.
                if (item.count == 0)
                {
                    item.bmp.recycle();
                    ImageViewHelper.imageMap.remove(name);
                }
            }
        }

        // The view is marked deleted even when its name was not in the cache.
        view.deleted = true;
    }

}
