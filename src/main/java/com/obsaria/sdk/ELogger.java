package com.obsaria.sdk;

import android.util.Log;

/**
 * The SDK's logger: every call goes to android.util.Log under the caller's tag.
 */
public final class ELogger {

    private ELogger() {
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    /**
     * The throwable's stack trace is logged along with the message.
     */
    public static void e(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
