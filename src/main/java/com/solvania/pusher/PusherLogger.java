package com.solvania.pusher;

import android.util.Log;

/**
 * The SDK's log: every message goes to android.util.Log with the tag "Pusher". Debug messages
 * are written only while debug logging is on (Pusher.initialize turns it on for debuggable apps).
 */
public final class PusherLogger {
    private static final String TAG = "Pusher";
    private static volatile boolean debugEnabled = false;

    private PusherLogger() {
    }

    public static void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    public static void debug(String format, Object... args) {
        if (debugEnabled) {
            Log.d(TAG, format(format, args));
        }
    }

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void warn(String format, Object... args) {
        Log.w(TAG, format(format, args));
    }

    public static void error(Throwable throwable, String format, Object... args) {
        Log.e(TAG, format(format, args), throwable);
    }

    public static void exception(Throwable throwable, String message) {
        Log.e(TAG, message, throwable);
    }

    public static void log(String message) {
        Log.i(TAG, message);
    }

    public static void logException(Throwable throwable, String message) {
        Log.w(TAG, message, throwable);
    }

    private static String format(String format, Object... args) {
        return args == null || args.length == 0 ? format : String.format(format, args);
    }
}
