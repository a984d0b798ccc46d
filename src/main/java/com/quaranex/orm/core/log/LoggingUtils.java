/*
 * Thin static wrappers around android.util.Log that send every message under the single tag held
 * in TAG, with debug output emitted only when Log.isLoggable allows that tag at DEBUG level.
 */
package com.quaranex.orm.core.log;

import android.util.Log;

/**
 * Simple logging class that can be used by all classes inside ORM
 */
public class LoggingUtils {

    public static final String TAG="Mojorm";

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(String msg, Throwable err) {
        Log.e(TAG, msg, err);
    }

    public static void e(Throwable err) {
        Log.e(TAG, err.getMessage(), err);
    }

    /**
     * Without format arguments the message is logged verbatim, so a '%' in it is never read as a
     * format specifier; FulltextQuery relies on this when it logs raw SQL.
     */
    public static void i(String msg, String... formatArgs) {
        if (formatArgs == null || formatArgs.length == 0) {
            Log.i(TAG, msg);
        }else {
            Log.i(TAG, String.format(msg, formatArgs));
        }
    }

    /**
     * The isLoggable check skips debug messages unless DEBUG is enabled for the tag.
     */
    public static void d(String msg) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, msg);
        }
    }

    public static void d(String msg, Throwable err) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, msg, err);
        }
    }


}
