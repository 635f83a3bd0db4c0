package com.galdador.android.shell.utils;

import android.util.Log;

/**
 * Log helpers. A message is formatted only when arguments are given, so a plain built string is
 * logged as it is. A tag alone logs the name of the calling method.
 */
public class L {

    public static void t(String tag) {
        Log.v(tag, caller());
    }

    public static void t(String tag, String format, Object... args) {
        Log.v(tag, message(format, args));
    }

    public static void d(String tag) {
        Log.d(tag, caller());
    }

    public static void d(String tag, String format, Object... args) {
        Log.d(tag, message(format, args));
    }

    public static void i(String tag) {
        Log.i(tag, caller());
    }

    public static void i(String tag, String format, Object... args) {
        Log.i(tag, message(format, args));
    }

    public static void w(String tag) {
        Log.w(tag, caller());
    }

    public static void w(String tag, String format, Object... args) {
        Log.w(tag, message(format, args));
    }

    private static String message(String format, Object... args) {
        return args.length == 0 ? format : String.format(format, args);
    }

    /**
     * The method that called the public helper: two frames above this one.
     */
    private static String caller() {
        return new Throwable().getStackTrace()[2].getMethodName();
    }
}
