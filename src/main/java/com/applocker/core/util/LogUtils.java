package com.applocker.core.util;

import android.util.Log;

/**
 * Writes the lock service's messages to the Android log.
 */
public class LogUtils {
    private static final String TAG = "AppLock";

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void logDebug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void logInfo(String tag, String message) {
        Log.i(tag, message);
    }
}
