/*
 * At application start, installs a process-wide uncaught exception handler. The handler logs
 * device info, the version name and the stack trace, sends them through DDMActivity.SendEmail, and
 * then passes the exception on to the previously installed handler. The static onNativeCrashed
 * methods only write a log entry with device info and a stack trace.
 */
package com.fennenia.frameworkV3;

import android.app.Application;
import android.util.Log;

public class DDMApplication extends Application {

    static Thread.UncaughtExceptionHandler mDefault;
    static String crashReportEmail = "crash-reports@studio.example";

    private class DDMExceptionHandler implements Thread.UncaughtExceptionHandler {

        public DDMExceptionHandler(Thread.UncaughtExceptionHandler def) {
            // The previous handler is kept in a static field so that uncaughtException can chain
            // to it.
            mDefault = def;
        }

        @Override
        public void uncaughtException(Thread t, Throwable e) {
            String s = DeviceInfo.getAllInfo() + " version:" + DeviceInfo.getVersionName()
                    + "\n" + Log.getStackTraceString(e);
            Log.e("DDMExceptionHandler", s);
            DDMActivity.sInstance.SendEmail("Puddle Play crash call stack", s, crashReportEmail);

            // Delegating afterwards keeps the platform's normal handling of the crash after the
            // report call.
            mDefault.uncaughtException(t, e);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // The instanceof check keeps this handler from being installed on top of itself, which
        // would chain it to its own instance.
        if (!(current instanceof DDMExceptionHandler))
            Thread.setDefaultUncaughtExceptionHandler(new DDMExceptionHandler(current));
    }

    public static void onNativeCrashed() {
        Log.e("DDMExceptionHandler", DeviceInfo.getAllInfo() + "\n" + Log.getStackTraceString(new Error("onNativeCrashed")));
    }

    public static void onNativeCrashed(Error e) {
        Log.e("DDMExceptionHandler", DeviceInfo.getAllInfo() + "\n" + Log.getStackTraceString(e));
    }
}
