/*
 * Keeps per-activity SDK state: a weak reference to the activity, its callback, the retain
 * fragment that holds data across activity recreation, and a foreground flag. The data accessors
 * forward to the retain fragment, and they return null or the given default until
 * setRetainFragment has been called. The owning activity drives the lifecycle methods: onResume
 * and onPause toggle the foreground flag, and onStop asks the callback to save non-config data
 * when a configuration change is under way. Fragment lookups go through the activity's support
 * fragment manager.
 */
package com.welsavel.sdk.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.welsavel.sdk.WelsavelSdk;

import java.lang.ref.WeakReference;

abstract class SdkActivityDelegate<A extends FragmentActivity, C extends SdkActivityCallback> {
    /**
     * Tag passed to the SDK logger for errors from the fragment lookups below.
     */
    private static final String logTag = "c";
    private final C sdkCallback;
    private ActivityCacheFragment retainFragment;
    /**
     * Held weakly so the delegate does not keep the activity alive; getActivity returns null once
     * the activity has been collected.
     */
    private final WeakReference<A> activityRef;
    private boolean inForeground;

    SdkActivityDelegate(A activity, C sdkCallback) {
        this.sdkCallback = sdkCallback;

        if (sdkCallback == null)
            throw new IllegalStateException("You must provide a valid ActivityDelegateContainer instance.");

        // The callback is checked before this reference is stored, so a null callback fails
        // construction before any state is kept.
        activityRef = new WeakReference<A>(activity);
    }

    protected final A getActivity() {
        return activityRef.get();
    }

    protected final C getSdkCallback() {
        return sdkCallback;
    }

    /**
     * Null until the owning activity calls setRetainFragment.
     */
    protected final ActivityCacheFragment getRetainFragment() {
        return retainFragment;
    }

    void setRetainFragment(final ActivityCacheFragment retainFragment) {
        this.retainFragment = retainFragment;
    }

    Object getNonConfigData(String tag) {
        return (retainFragment != null) ? retainFragment.getNonConfigObject(tag) : null;
    }

    /**
     * An existing entry is returned even if its stored value is null; the default is used only
     * when there is no fragment or the tag was never stashed.
     */
    Object getNonConfigData(String tag, Object defaultValue) {
        return (retainFragment == null) ? defaultValue : retainFragment.nonConfigObjectExists(tag)
                                                         ? retainFragment.getNonConfigObject(tag) : defaultValue;
    }

    void saveNonConfigData(String tag, Object data) {
        if (retainFragment != null) {
            retainFragment.stashNonConfigObject(tag, data);
        }
    }

    Object getRetainedData(String tag) {
        return (retainFragment != null) ? retainFragment.getRetainedObject(tag) : null;
    }

    /**
     * Unlike getNonConfigData, this checks the value rather than the key, so a tag stored with
     * null also yields the default.
     */
    Object getRetainedData(String tag, Object defaultValue) {
        if (retainFragment == null) {
            return defaultValue;
        }
        return (retainFragment.getRetainedObject(tag) != null) ? retainFragment.getRetainedObject(tag) : defaultValue;
    }

    void saveRetainedData(String tag, Object data) {
        if (retainFragment != null) {
            retainFragment.retainObject(tag, data);
        }
    }

    void onCreate(final Bundle savedInstanceState) {
    }

    void onStart() {

    }

    void onResume() {
        // Set here and cleared in onPause, so isInForeground is true only between a resume and the
        // following pause.
        inForeground = true;
    }

    void onPause() {
        inForeground = false;
    }

    public boolean isInForeground() {
        return inForeground;
    }

    void onSaveInstanceState(final Bundle outState) {

    }

    void onStop() {
    // Runs on every stop, so the callback can stash non-config data before the activity is torn
    // down for recreation.
    if (sdkCallback.configurationChanging())
        sdkCallback.onSaveNonConfigData();
    }

    void onDestroy() {
    }

    SdkFragmentCallback getFragmentWrapperById(int fragmentId) {
        if (getActivity() != null) {
            try {
                // A fragment of another type makes the cast throw; that is logged and null is
                // returned. A missing fragment casts to null without error.
                return (SdkFragmentCallback)getActivity().getSupportFragmentManager().
                        findFragmentById(fragmentId);
            } catch (Exception e) {
                WelsavelSdk.getLogger()
                            .e(logTag, "Caught while trying to retrieve SdkFragmentWrapper " +
                                       "for id " + fragmentId + ":", e);
            }
        }


        return null;
    }

    SdkFragmentCallback getFragmentWrapperByTag(String fragmentTag) {
        if (getActivity() != null) {
            try {
                // Same as the id lookup: a wrong type is logged and yields null, and a missing tag
                // yields null.
                return (SdkFragmentCallback)getActivity().getSupportFragmentManager().
                        findFragmentByTag(fragmentTag);
            } catch (Exception e) {
                WelsavelSdk.getLogger()
                            .e(logTag, "Caught while trying to retrieve SdkFragmentWrapper " +
                                       "for tag " + fragmentTag + ":", e);
            }
        }

        return null;
    }
}
