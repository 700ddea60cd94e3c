package com.smart.workshop.util;

/**
 * Logging wrapper over android.util.Log used throughout the app.
 */
public class Log {

    public static void i(String fsTag, String fsMessage) {
        // android.util.Log rejects a null message, so it is turned into "null".
        android.util.Log.i(fsTag, String.valueOf(fsMessage));
    }

    /**
     * Logs the throwable and its stack trace as an error; a null throwable is logged as "null".
     */
    public static void logException(String fsTag, Throwable foThrowable) {
        android.util.Log.e(fsTag, String.valueOf(foThrowable), foThrowable);
    }
}
