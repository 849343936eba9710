package com.alvavex.svenbenny.mibkit.utils;

import android.util.Log;

public class LogUtils {

    /**
     * Debug-only output (such as the renderer's transition markers) is off in release builds.
     */
    public static boolean LOG = false;

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }
}
