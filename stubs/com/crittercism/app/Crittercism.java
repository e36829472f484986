/*
 * Stand-in for the Crittercism crash-report SDK (com.crittercism.app.Crittercism). The served SDK
 * (5.0.6) refuses to start with the app id the app is configured with, so this one reports
 * crashes plainly: an uncaught exception is written to the device log under the tag
 * "Crittercism", with the app id, and then handed on to the handler that was there before.
 */
package com.crittercism.app;

import android.content.Context;
import android.util.Log;

public class Crittercism {

    private static boolean initialized;

    public static synchronized void initialize(Context context, final String appId, CrittercismConfig config) {
        if (initialized) {
            return;
        }
        initialized = true;
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                Log.e("Crittercism", "crash in app " + appId + ", thread " + thread.getName(), throwable);
                if (previous != null) {
                    previous.uncaughtException(thread, throwable);
                }
            }
        });
    }
}
