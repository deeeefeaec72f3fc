/*
 * Runs Runnables on the Android main thread through one Handler bound to the main Looper and
 * created lazily, so post and postDelayed work even if initialize was never called.
 */
package com.welsavel.sdk.utility;

import android.os.Handler;
import android.os.Looper;

/**
 * Posts work to the main (UI) thread.
 */
public final class UiThreadUtil {

    private static volatile Handler handler;

    private UiThreadUtil() {
    }

    public static void initialize() {
        if (handler == null) {
            synchronized (UiThreadUtil.class) {
                // Checked again under the class lock so that two threads passing the first check
                // together create only one Handler.
                if (handler == null) {
                    handler = new Handler(Looper.getMainLooper());
                }
            }
        }
    }

    public static boolean isOnUiThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static void post(Runnable runnable) {
        initialize();
        handler.post(runnable);
    }

    public static void postDelayed(Runnable runnable, long delayMillis) {
        initialize();
        handler.postDelayed(runnable, delayMillis);
    }
}
