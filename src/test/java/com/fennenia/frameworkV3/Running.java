package com.fennenia.frameworkV3;

import android.os.Looper;

import com.fennenia.frameworkV3.utils.ShakeManager;

import org.evlaren.android.MainActivity;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.List;

import engine.EngineLog;

import static org.robolectric.Shadows.shadowOf;

/** Brings the program up as Android would, and runs what the UI thread has queued. */
public final class Running {
    /** Drives the running activity's lifecycle. */
    public static ActivityController<MainActivity> controller;

    private Running() {
    }

    /**
     * Starts the program as a new process would: the earlier run's engine ticks stop, the engine's
     * log is empty and the framework's singletons that keep an earlier run's context are gone.
     */
    public static MainActivity start() {
        DDMActivity earlier = controller == null ? null : controller.get();
        if (earlier != null && earlier.updateTimer != null)
            earlier.updateTimer.Stop();
        EngineLog.reset();
        PreferenceState.sInstance = null;
        try {
            Field shakeManager = ShakeManager.class.getDeclaredField("sInstance");
            shakeManager.setAccessible(true);
            shakeManager.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller.get();
    }

    /** The last n calls into the engine, its ticks left out. */
    public static String lastCalls(int n) {
        List<EngineLog.Call> calls = EngineLog.calls();
        calls.removeIf(call -> call.name.equals("nativeUpdate"));
        return calls.subList(Math.max(0, calls.size() - n), calls.size()).toString();
    }

    /** How many times this process holds the given file open; null counts all files and sockets. */
    public static int openFiles(String path) throws java.io.IOException {
        int n = 0;
        for (java.io.File fd : new java.io.File("/proc/self/fd").listFiles()) {
            try {
                if (path == null || java.nio.file.Files.readSymbolicLink(fd.toPath()).toString().equals(new java.io.File(path).getCanonicalPath()))
                    n++;
            } catch (java.io.IOException closed) {
            }
        }
        return n;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
