package com.alvavex.svenbenny.mibkit.utils;

import android.util.Log;

public class LogUtils {

    /**
     * Debug output (logs below warnings and debug-only views) is on only in debug builds.
     */
    public static boolean LOG = false;

    public static void d(String tag, String message) {
        if (LOG) {
            Log.d(tag, message);
        }
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }
}
