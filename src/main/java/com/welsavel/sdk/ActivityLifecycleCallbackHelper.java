/*
 * At construction it registers one internal listener. The listener records the last resumed
 * activity in a weak reference along with whether an activity is resumed now, and clears the
 * reference when that activity is destroyed. registerActivityCallbacks and
 * unregisterActivityCallbacks hand callbacks to the application. The recorded state lets a
 * callback that registers late be told of the current resume. With a null application, every
 * method except getCurrentActivity does nothing, and getCurrentActivity returns null.
 */
package com.welsavel.sdk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

/**
 * Registers the features' activity callbacks with the application and remembers the activity
 * resumed last.
 */
public class ActivityLifecycleCallbackHelper {

    private final Application application;
    /**
     * Weak, so the helper never keeps a finished activity from being collected; get() returns null
     * once it has been.
     */
    private WeakReference<Activity> currentActivity = new WeakReference<>(null);
    /**
     * volatile because registerActivityCallbacks can run on any thread and reads it, as does the
     * posted Runnable.
     */
    private volatile boolean resumed;

    public ActivityLifecycleCallbackHelper(Application application) {
        this.application = application;
        if (application != null) {
            application.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacksAdapter() {
                @Override
                public void onActivityResumed(Activity activity) {
                    currentActivity = new WeakReference<>(activity);
                    resumed = true;
                }

                @Override
                public void onActivityPaused(Activity activity) {
                    // Only the flag is cleared on pause. The activity stays recorded until it is
                    // destroyed, so getCurrentActivity can return a paused or stopped activity.
                    resumed = false;
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                    // Only the recorded activity clears the reference; destroying an older
                    // activity leaves the newer one in place.
                    if (currentActivity.get() == activity) {
                        currentActivity = new WeakReference<>(null);
                    }
                }
            });
        }
    }

    public void registerActivityCallbacks(final ActivityLifecycleCallbacksAdapter callbacks) {
        if (application != null && callbacks != null) {
            application.registerActivityLifecycleCallbacks(callbacks);
            // Callbacks registered while an activity is resumed are told of that resume, as they
            // would have been had they been registered earlier.
            final Activity activity = currentActivity.get();
            if (resumed && activity != null) {
                // The replay is posted to the main looper, where lifecycle callbacks run, instead
                // of being called from the registering thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again when the Runnable runs. If the activity was paused, or
                        // another one resumed in between, the replay is skipped, so no stale
                        // resume is delivered.
                        if (resumed && currentActivity.get() == activity) {
                            callbacks.onActivityResumed(activity);
                        }
                    }
                });
            }
        }
    }

    public void unregisterActivityCallbacks(ActivityLifecycleCallbacksAdapter callbacks) {
        if (application != null && callbacks != null) {
            application.unregisterActivityLifecycleCallbacks(callbacks);
        }
    }

    public Activity getCurrentActivity() {
        return currentActivity.get();
    }

    /**
     * Empty implementations of every callback, so subclasses override only the events they need.
     */
    public static class ActivityLifecycleCallbacksAdapter implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
