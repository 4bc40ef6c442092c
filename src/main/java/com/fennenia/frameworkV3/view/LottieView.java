/*
 * Hosts a Lottie animation for native code and reports play completion back through
 * onPlayCompletion with the viewData handle given at creation. The constructor loads the
 * animation, then sets valueMgr up once the composition has loaded. It also adds one listener
 * object that forwards end, cancel and pause events to native code on the UI thread under
 * DDMActivity.threadLock. Layer getters and setters turn a dotted key string into a Lottie KeyPath
 * and act only when it resolves to exactly one layer. An optional image delegate remaps image
 * asset ids to asset or file paths, and onDestroy cuts the native link.
 */
package com.fennenia.frameworkV3.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.util.ArrayMap;

import com.airbnb.lottie.ImageAssetDelegate;
import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieImageAsset;
import com.airbnb.lottie.LottieOnCompositionLoadedListener;
import com.airbnb.lottie.LottieProperty;
import com.airbnb.lottie.model.KeyPath;
import com.airbnb.lottie.value.LottieValueCallback;
import com.airbnb.lottie.value.ScaleXY;
import com.fennenia.frameworkV3.DDMActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LottieView extends LottieAnimationView {
    /**
     * Screen density in pixels per dp, used to turn layer positions and anchors from pixels into
     * dp.
     */
    static float s_scale = Resources.getSystem().getDisplayMetrics().density;

    public LottieView(Context context, String filePath, long viewData) {
        super(context);
        this.viewData = viewData;

        setTag(new ViewTag());
        // The string is handed to Lottie as the animation's JSON text, and the null cache key
        // keeps the composition out of Lottie's cache.
        setAnimationFromJson(filePath, null);
        valueMgr = new LottieValueMgr();
        // The layer getters read through valueMgr, so they depend on this init having run after
        // the composition finished loading.
        addLottieOnCompositionLoadedListener(new LottieOnCompositionLoadedListener() {
            @Override
            public void onCompositionLoaded(LottieComposition composition) {
                valueMgr.init(LottieView.this);
            }
        });
        // One adapter object serves as both animator listener and pause listener, so the cancel
        // flag it keeps is visible to the end and resume handlers.
        AnimatorListenerAdapter completion = new AnimatorListenerAdapter() {
            /** Set by a cancel, cleared when play resumes the animation. */
            boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
                super.onAnimationCancel(animation);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The callback is posted to the UI thread and runs under DDMActivity.threadLock.
                // viewData is checked again inside, because onDestroy may clear it between the
                // post and the run. The cancelled flag is taken when the end event fired.
                final boolean wasCancelled = cancelled;
                DDMActivity.sInstance.runOnUiThread(new Runnable() {
                    public void run() {
                        synchronized (DDMActivity.threadLock) {
                            if (LottieView.this.viewData != -1)
                                onPlayCompletion(LottieView.this.viewData, wasCancelled);
                        }
                    }
                });
                super.onAnimationEnd(animation);
            }

            @Override
            public void onAnimationPause(Animator animator) {
                // A pause is reported to native code like a finished play that was not cancelled.
                DDMActivity.sInstance.runOnUiThread(new Runnable() {
                    public void run() {
                        synchronized (DDMActivity.threadLock) {
                            if (LottieView.this.viewData != -1)
                                onPlayCompletion(LottieView.this.viewData, false);
                        }
                    }
                });
                super.onAnimationPause(animator);
            }

            // Clearing the flag here means a later natural end after play() is not reported as
            // cancelled because of an earlier stop().
            public void onAnimationResume(Animator animator) {
                cancelled = false;
                super.onAnimationResume(animator);
            }
        };
        // Registered twice: as an animator listener it gets cancel and end events, and as a pause
        // listener it gets pause and resume events.
        addAnimatorListener(completion);
        addAnimatorPauseListener(completion);
    }

    /**
     * The activity instance is used as the Context.
     */
    public static LottieView Create(String filePath, long viewData) {
        return new LottieView(DDMActivity.sInstance, filePath, viewData);
    }

    /**
     * Once viewData is -1, callbacks already posted skip the native call, and removing the
     * listeners stops new ones from being posted.
     */
    public void onDestroy() {
        viewData = -1;
        removeAllAnimatorListeners();
    }

    public void setLooping(boolean repeat) {
        // A repeat count of -1 is the animator's infinite repeat, which is also what isLooping
        // tests for.
        setRepeatCount(repeat ? -1 : 0);
    }

    public boolean isLooping() {
        return getRepeatCount() == -1;
    }

    LottieValueMgr valueMgr;
    long viewData;

    ImageAssetDelegate imageAssetDelegate = null;
    Map<String, String> myImageMap = null;
    Map<String, String> allImagePathMap = null;
    /**
     * Maps each image key to the full asset ids of every bitmap fetched, so setImageMap can find
     * images already loaded under a key it remaps.
     */
    Map<String, Set<String>> loadedImages = new ArrayMap<>();

    /**
     * Lottie calls fetchBitmap for each image asset it needs, and the delegate reads myImageMap
     * and allImagePathMap at that moment, so later setImageMap calls affect later fetches.
     */
    ImageAssetDelegate createImageAssetDelegate() {
        return new ImageAssetDelegate() {
            @Override
            public Bitmap fetchBitmap(LottieImageAsset asset) {
                // The image key is the asset id without its last '-', '@' or '.' suffix
                String name = asset.getId();
                int index = name.lastIndexOf('-');
                if (index <= 0)
                    index = name.lastIndexOf('@');
                if (index <= 0)
                    index = name.lastIndexOf('.');
                String prefix;
                if (index > 0)
                    prefix = name.substring(0, index);
                else
                    prefix = name;
                // The original id is recorded under its key before any remapping, so setImageMap
                // can later find it by key.
                Set<String> ids = loadedImages.get(prefix);
                if (ids == null)
                    loadedImages.put(prefix, ids = new HashSet<>());
                ids.add(name);
                if (myImageMap != null && !myImageMap.isEmpty()) {
                    if (myImageMap.containsKey(prefix)) {
                        String value = myImageMap.get(prefix);
                        // Example: with "bg" mapped to "night", id "bg-2.png" becomes
                        // "night-2.png"; the suffix is kept so that numbered frames still line up.
                        if (index > 0)
                            name = value + name.substring(index);
                        else
                            name = value;
                    }
                }
                // The full remapped name can be redirected once more to a complete path.
                if (allImagePathMap != null) {
                    if (allImagePathMap.containsKey(name))
                        name = allImagePathMap.get(name);
                }

                Bitmap bitmap = null;
                InputStream is = null;
                try {
                    // Names starting with '/' are read from the file system; any other name is
                    // opened from the app's assets.
                    if (name.startsWith("/")) {
                        is = new FileInputStream(new File(name));
                    } else {
                        is = DDMActivity.sInstance.getAssets().open(name);
                    }
                    bitmap = BitmapFactory.decodeStream(is);
                    // The bitmap is scaled to the size the animation declares for the asset. If
                    // decoding returns null, the size check throws, and the catch returns null.
                    if (asset.getWidth() != bitmap.getWidth() || asset.getHeight() != bitmap.getHeight()) {
                        Bitmap dst = Bitmap.createScaledBitmap(bitmap, asset.getWidth(), asset.getHeight(), true);
                        // createScaledBitmap may return the same instance when no scaling is
                        // needed, so the source is recycled only when a new bitmap came back.
                        if (dst != bitmap) {
                            bitmap.recycle();
                            bitmap = dst;
                        }
                    }
                    is.close();
                } catch (Exception e) {
                    if (is != null)
                        try {
                            is.close();
                        } catch (java.io.IOException ignored) {
                        }
                    return null;
                }
                return bitmap;
            }
        };
    }

    public void setImageMap(Map<String, String> myImageMap, Map<String, String> allImagePathMap) {
        this.myImageMap = myImageMap;
        this.allImagePathMap = allImagePathMap;
        // For each key the new map names, the ids already fetched under it are passed to
        // updateBitmap with null and the key is forgotten; the next fetch records the key again.
        if (myImageMap != null) {
            for (String key : myImageMap.keySet()) {
                if (loadedImages.containsKey(key)) {
                    for (String id : loadedImages.get(key))
                        updateBitmap(id, null);
                    loadedImages.remove(key);
                }
            }
        }

        // The delegate is created and installed only on the first call; later calls only replace
        // the maps it reads.
        if (imageAssetDelegate == null) {
            imageAssetDelegate = createImageAssetDelegate();
            setImageAssetDelegate(imageAssetDelegate);
        }
    }

    public void play() {
        // Resumes from the current progress rather than restarting, and fires onAnimationResume,
        // which clears the cancelled flag.
        resumeAnimation();
    }

    public boolean isPlaying() {
        return isAnimating();
    }

    public void pause() {
        pauseAnimation();
    }

    public boolean isPaused() {
        if (isAnimating())
            return false;
        // Example: progress 0.4 while not animating counts as paused, and 0 or 1 does not; while
        // animating, neither isPaused nor isStopped holds.
        double progress = getProgress();
        if (progress > 0 && progress < 1)
            return true;
        return false;
    }

    public void stop() {
        // Progress is reset after cancelling, so isStopped then sees 0.
        cancelAnimation();
        setProgress(0);
    }

    public boolean isStopped() {
        if (isAnimating())
            return false;
        // A play that ran to its end rests at progress 1, which counts as stopped just like a
        // reset to 0.
        double progress = getProgress();
        if (progress == 0 || progress == 1)
            return true;
        return false;
    }

    public double getRealtimeAnimationFrame() {
        return getFrame();
    }

    public double getRealtimeAnimationProgress() {
        return getProgress();
    }

    KeyPath getKeyPath(String keyStr) {
        // Example: "layer.shape.fill" becomes the key path ["layer", "shape", "fill"].
        String[] splits = keyStr.split("\\.");
        return new KeyPath(splits);
    }

    public double getLayerRotation(String keyStr, double progress) {
        // A path that matches no layer, or matches several, gives the default value 0 instead of
        // picking one.
        List<KeyPath> keyPaths = resolveKeyPath(getKeyPath(keyStr));
        if (keyPaths.size() == 1)
            return valueMgr.getLayerRotation(keyPaths.get(0));
        return 0;
    }

    public float[] getLayerPosition(String keyStr, double progress) {
        List<KeyPath> keyPaths = resolveKeyPath(getKeyPath(keyStr));
        if (keyPaths.size() == 1) {
            PointF pt = valueMgr.getLayerPosition(keyPaths.get(0));
            // Example: with density 3, a layer at pixel position (300, 150) is returned as (100,
            // 50).
            return new float[]{pt.x / s_scale, pt.y / s_scale};
        }
        return new float[]{0, 0};
    }

    public float[] getLayerScale(String keyStr, double progress) {
        List<KeyPath> keyPaths = resolveKeyPath(getKeyPath(keyStr));
        if (keyPaths.size() == 1) {
            ScaleXY scale = valueMgr.getLayerScale(keyPaths.get(0));
            // Lottie scale 1.5 is returned as 150, that is, as a percentage.
            return new float[]{scale.getScaleX() * 100, scale.getScaleY() * 100};
        }
        return new float[]{0, 0};
    }

    public float[] getLayerAnchor(String keyStr, double progress) {
        List<KeyPath> keyPaths = resolveKeyPath(getKeyPath(keyStr));
        if (keyPaths.size() == 1) {
            PointF pt = valueMgr.getLayerAnchor(keyPaths.get(0));
            return new float[]{pt.x / s_scale, pt.y / s_scale};
        }
        return new float[]{0, 0};
    }


    public int getLayerColor(String keyStr, double progress) {
        List<KeyPath> keyPaths = resolveKeyPath(getKeyPath(keyStr));
        if (keyPaths.size() == 1)
            return valueMgr.getLayerColor(keyPaths.get(0));
        return 0;
    }

    public void setLayerColor(String keyStr, int color) {
        List<KeyPath> keyPaths = resolveKeyPath(getKeyPath(keyStr));
        if (keyPaths.size() == 1) {
            valueMgr.setLayerColor(keyPaths.get(0), color);
            // Redraws so that the new color is shown right away.
            invalidate();
        }
    }

    public void setLayerOpacity(String keyStr, float opacity) {
        // Unlike the getters, the key path is not resolved first, so the callback applies to every
        // layer it matches. The opacity is cut to an int, so 50.7 becomes 50.
        addValueCallback(getKeyPath(keyStr), LottieProperty.TRANSFORM_OPACITY, new LottieValueCallback<>((int) opacity));
    }

    public double getLayerOpacity(String keyStr, double progress) {
        List<KeyPath> keyPaths = resolveKeyPath(getKeyPath(keyStr));
        if (keyPaths.size() == 1)
            return valueMgr.getLayerOpacity(keyPaths.get(0));
        return 0;
    }

    /**
     * Implemented in native code; it receives the handle given at creation, and the flag tells
     * whether a cancel came before the end.
     */
    public native void onPlayCompletion(long viewData, boolean cancelled);

}
