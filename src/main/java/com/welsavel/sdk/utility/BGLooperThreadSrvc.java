package com.welsavel.sdk.utility;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * One background thread with a Looper, for work that needs one (location requests).
 */
public final class BGLooperThreadSrvc {

    private static Handler handler;

    private BGLooperThreadSrvc() {
    }

    private static synchronized Handler getHandler() {
        if (handler == null) {
            HandlerThread thread = new HandlerThread("welsavel-sdk-bg-looper");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
        return handler;
    }

    public static void post(Runnable runnable) {
        getHandler().post(runnable);
    }
}
