/*
 * Thin wrapper over android.util.Log. The varargs methods go through format, and the Throwable
 * overloads pass the message and throwable to Log without formatting.
 */
package com.welsavel.sdk;

import android.util.Log;

import java.util.Locale;

/**
 * Logger of the SDK. Messages with arguments are formatted with String.format; messages without
 * arguments are logged as given.
 */
public class SdkLogger {

    /**
     * Defers to Log.isLoggable; the log methods here do not check it themselves.
     */
    public boolean isLoggable(String tag, int level) {
        return Log.isLoggable(tag, level);
    }

    public void v(String tag, String msg, Object... args) {
        Log.v(tag, format(msg, args));
    }

    public void d(String tag, String msg, Object... args) {
        Log.d(tag, format(msg, args));
    }

    public void i(String tag, String msg, Object... args) {
        Log.i(tag, format(msg, args));
    }

    public void w(String tag, String msg, Object... args) {
        Log.w(tag, format(msg, args));
    }

    public void e(String tag, String msg, Object... args) {
        Log.e(tag, format(msg, args));
    }

    /**
     * When the last argument's static type is Throwable, this overload wins over the varargs one.
     * String.valueOf turns a null message into "null".
     */
    public void d(String tag, String msg, Throwable t) {
        Log.d(tag, String.valueOf(msg), t);
    }

    public void w(String tag, String msg, Throwable t) {
        Log.w(tag, String.valueOf(msg), t);
    }

    public void e(String tag, String msg, Throwable t) {
        Log.e(tag, String.valueOf(msg), t);
    }

    /**
     * A null message logs as "null". With arguments, Locale.US keeps the output the same on every
     * device: for example, "%.1f" with 2.5 gives "2.5" rather than "2,5".
     */
    private static String format(String msg, Object... args) {
        if (msg == null) {
            return "null";
        }
        if (args == null || args.length == 0) {
            return msg;
        }
        return String.format(Locale.US, msg, args);
    }
}
