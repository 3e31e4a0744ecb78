/*
 * Wraps android.util.Log so that every tag gets the "[EngineerCamera]" prefix. Each method maps to
 * one Log level, and the debug, info and error levels also have variants that take a Throwable.
 */
package com.oppo.engineermode.camera.log;

import android.util.Log;

public class CameraLog {
    /**
     * Plain concatenation: the tag "Foo" becomes "[EngineerCamera]Foo".
     */
    private static String prefixTag(String tag) {
        return "[EngineerCamera]" + tag;
    }

    public static void verbose(String tag, String msg) {
        Log.v(prefixTag(tag), msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(prefixTag(tag), msg);
    }

    public static void debugWithThrowable(String tag, String msg, Throwable throwable) {
        Log.d(prefixTag(tag), msg, throwable);
    }

    public static void info(String tag, String msg) {
        Log.i(prefixTag(tag), msg);
    }

    public static void infoWithThrowable(String tag, String msg, Throwable throwable) {
        Log.i(prefixTag(tag), msg, throwable);
    }

    public static void warning(String tag, String msg) {
        Log.w(prefixTag(tag), msg);
    }

    public static void error(String tag, String msg) {
        Log.e(prefixTag(tag), msg);
    }

    public static void errorWithThrowable(String tag, String msg, Throwable throwable) {
        Log.e(prefixTag(tag), msg, throwable);
    }
}
