/*
 * Log front of the SDK, writing through android.util.Log.
 */
package com.vivo.adloadsdk;

import android.util.Log;

/**
 * Each method hands tag, message and any throwable straight to the android.util.Log call of the
 * same level, with no filtering or formatting added.
 */
public class VLog {

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void debugWithException(String tag, String msg, Throwable th) {
        Log.d(tag, msg, th);
    }

    public static void warnWithException(String tag, String msg, Throwable th) {
        Log.w(tag, msg, th);
    }

    public static void errorWithException(String tag, String msg, Throwable th) {
        Log.e(tag, msg, th);
    }

    /**
     * Short alias for debugWithException, so the throwable is logged at debug level; PluginManager
     * and PluginRequest log their caught errors this way.
     */
    public static void d(String tag, String msg, Throwable th) {
        debugWithException(tag, msg, th);
    }

    /**
     * Short alias for info, at the same level.
     */
    public static void i(String tag, String msg) {
        info(tag, msg);
    }
}
