/*
 * Gated wrapper around android.util.Log: every level call is dropped until setEnabled(true), and
 * accepted messages are written in pieces of at most 4000 characters.
 */
package com.obrito.plugin;

import android.text.TextUtils;
import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

public final class Logger {

    /**
     * Starts disabled; being atomic, the flag can be switched from any thread.
     */
    private static final AtomicBoolean enabled = new AtomicBoolean(false);

    public static void setEnabled(boolean value) {
        enabled.set(value);
    }

    public static void info(String tag, String text) {
        logIfEnabled(Log.INFO, tag, text);
    }

    public static void error(String tag, String text) {
        logIfEnabled(Log.ERROR, tag, text);
    }

    public static void debug(String tag, String text) {
        logIfEnabled(Log.DEBUG, tag, text);
    }

    public static void warn(String tag, String text) {
        logIfEnabled(Log.WARN, tag, text);
    }

    /**
     * The stack trace goes out at error level under the default tag.
     */
    public static void logThrowable(Throwable ex) {
        if (ex == null) return;
        error(null, Log.getStackTraceString(ex));
    }

    private static void logIfEnabled(int priority, String tag, String text) {
        if (!enabled.get()) return;
        printChunked(priority, tag, text);
    }

    /**
     * Splits recursively, e.g. a 9000-character message prints as 4000, 4000 and 1000 characters;
     * empty text prints an empty line and an empty tag becomes "sypi".
     */
    private static void printChunked(int priority, final String tag, final String text) {
        String log = defaultIfEmpty(text, "");
        String logTag = defaultIfEmpty(tag, "sypi");
        if (log.length() > 4000) {
            Log.println(priority, logTag, log.substring(0, 4000));
            printChunked(priority, logTag, log.substring(4000));
        } else {
            Log.println(priority, logTag, log);
        }
    }

    public static String defaultIfEmpty(String value, String defaultValue) {
        return TextUtils.isEmpty(value) ? defaultValue : value;
    }
}
