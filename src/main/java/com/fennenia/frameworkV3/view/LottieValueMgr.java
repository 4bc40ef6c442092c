/*
 * Attaches value callbacks to every layer of a Lottie animation and reads each layer's current
 * transform and color back through them. init resolves the "**" wildcard to every key path in the
 * view's composition. For each path it registers one callback for each of position, scale, anchor
 * point, rotation, opacity and color, storing it in a map keyed by that path. The getters look a
 * path up in the matching map and fall back to a fixed default when no callback exists.
 * setLayerColor writes a fixed color through the stored color callback. Until init has run, every
 * map is empty, so each getter returns its default and setLayerColor only logs.
 */
package com.fennenia.frameworkV3.view;

import android.graphics.PointF;
import android.util.Log;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieProperty;
import com.airbnb.lottie.model.KeyPath;
import com.airbnb.lottie.value.ScaleXY;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class LottieValueMgr {
    private LottieAnimationView lottieAnimationView = null;
    // 成员变量
    private Map<KeyPath, PointFCallback> positionCallbacks = new HashMap<>();
    private Map<KeyPath, ScaleCallback> scaleCallbacks = new HashMap<>();
    private Map<KeyPath, PointFCallback> anchorCallbacks = new HashMap<>();
    private Map<KeyPath, FloatCallback> rotationCallbacks = new HashMap<>();
    private Map<KeyPath, IntegerCallback> opacityCallbacks = new HashMap<>();
    private Map<KeyPath, ColorCallback> colorCallbacks = new HashMap<>();

    public LottieValueMgr() {

    }

    /**
     * Key paths are resolved against the composition the view holds at this call. Layers outside
     * that resolution get no callbacks, and calling init again replaces the stored callbacks for
     * paths it resolves again.
     */
    public void init(LottieAnimationView lottieAnimationView) {
        this.lottieAnimationView = lottieAnimationView;
        // "**" matches layers at any depth, so every resolved path gets all six callbacks.
        KeyPath keyPath = new KeyPath("**");
        List<KeyPath> keyPaths = lottieAnimationView.resolveKeyPath(keyPath);

        // 选择所有图层
        for (KeyPath key : keyPaths) {
            // 位置
            PointFCallback posCallback = new PointFCallback();
            this.positionCallbacks.put(key, posCallback);
            this.lottieAnimationView.addValueCallback(key, LottieProperty.TRANSFORM_POSITION, posCallback);
            // 缩放
            ScaleCallback scaleCallback = new ScaleCallback();
            this.scaleCallbacks.put(key, scaleCallback);
            this.lottieAnimationView.addValueCallback(key, LottieProperty.TRANSFORM_SCALE, scaleCallback);
            // 锚点
            PointFCallback anchorCallback = new PointFCallback();
            this.anchorCallbacks.put(key, anchorCallback);
            this.lottieAnimationView.addValueCallback(key, LottieProperty.TRANSFORM_ANCHOR_POINT, anchorCallback);
            // 旋转
            FloatCallback rotationCallback = new FloatCallback();
            this.rotationCallbacks.put(key, rotationCallback);
            this.lottieAnimationView.addValueCallback(key, LottieProperty.TRANSFORM_ROTATION, rotationCallback);
            IntegerCallback opacityCallback = new IntegerCallback();
            this.opacityCallbacks.put(key, opacityCallback);
            this.lottieAnimationView.addValueCallback(key, LottieProperty.TRANSFORM_OPACITY, opacityCallback);
            // 颜色
            ColorCallback colorCallback = new ColorCallback();
            this.colorCallbacks.put(key, colorCallback);
            this.lottieAnimationView.addValueCallback(key, LottieProperty.COLOR, colorCallback);
        }
    }

    // Methods to get current values for layers
    public PointF getLayerPosition(KeyPath keyPath) {
        // Falls back to (0,0) when the path has no callback or its callback holds no value yet.
        PointFCallback callback = positionCallbacks.get(keyPath);
        if (callback != null) {
            PointF pos = callback.getLast();
            if (pos != null) {
                return pos;
            }
        }
        return new PointF(0, 0);
    }

    public ScaleXY getLayerScale(KeyPath keyPath) {
        // The fallback is (1,1), the identity scale, rather than zero.
        ScaleCallback callback = scaleCallbacks.get(keyPath);
        if (callback != null) {
            ScaleXY scale = callback.getLast();
            if (scale != null) {
                return scale;
            }
        }
        return new ScaleXY(1, 1);
    }

    public PointF getLayerAnchor(KeyPath keyPath) {
        PointFCallback callback = anchorCallbacks.get(keyPath);
        if (callback != null) {
            PointF anchor = callback.getLast();
            if (anchor != null) {
                return anchor;
            }
        }
        // An empty PointF is the origin (0,0), the same fallback as position.
        return new PointF();
    }

    public float getLayerRotation(KeyPath keyPath) {
        FloatCallback callback = rotationCallbacks.get(keyPath);
        // An unknown path gives rotation 0. A known path returns the callback's last value without
        // the null check the object-valued getters make.
        if (callback == null) {
            return 0;
        }
        return callback.getLast();
    }

    public int getLayerOpacity(KeyPath keyPath) {
        IntegerCallback callback = opacityCallbacks.get(keyPath);
        // An unknown path gives opacity 0, which does not tell it apart from a fully transparent
        // layer.
        if (callback == null) {
            return 0;
        }
        return callback.getLast();
    }

    public int getLayerColor(KeyPath keyPath) {
        ColorCallback callback = colorCallbacks.get(keyPath);
        // An unknown path gives color 0.
        if (callback != null) {
            return callback.getLast();
        }
        return 0;
    }

    public void setLayerColor(KeyPath keyPath, int color) {
        ColorCallback callback = colorCallbacks.get(keyPath);
        // A path init did not register is logged and the color stays as it was.
        if (callback != null) {
            callback.setSolidValue(color);
        }
        else
        {
            Log.e("Error", "no " + keyPath.keysToString());
        }
    }
}
