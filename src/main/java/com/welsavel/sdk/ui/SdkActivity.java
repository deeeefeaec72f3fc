/*
 * Base activity for the SDK's screens. It supplies a delegate that has this activity in both
 * roles, and it gets its ActivityCacheFragment by finding one by tag or by adding a new one.
 * onSaveNonConfigData does nothing here.
 */
package com.welsavel.sdk.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

/**
 * Base activity of the SDK's screens, with a plain delegate and a retained cache fragment.
 */
public class SdkActivity extends SdkDelegatingActivity<SdkActivity.Delegate> {

    @Override
    protected Delegate getSdkActivityDelegate() {
        return new Delegate(this);
    }

    @Override
    protected ActivityCacheFragment createRetainFragment() {
        FragmentManager fm = getSupportFragmentManager();
        // After recreation the retained fragment is still registered under its tag, so reusing it
        // keeps the stored maps.
        Fragment fragment = fm.findFragmentByTag(ActivityCacheFragment.TAG);
        if (fragment instanceof ActivityCacheFragment) {
            return (ActivityCacheFragment) fragment;
        }
        ActivityCacheFragment cacheFragment = new ActivityCacheFragment();
        // commit() only schedules the add, so a tag lookup does not find this fragment until the
        // transaction has run.
        fm.beginTransaction().add(cacheFragment, ActivityCacheFragment.TAG).commit();
        return cacheFragment;
    }

    @Override
    public void onSaveNonConfigData() {
    }

    /**
     * The activity is passed as both constructor arguments and as both type arguments.
     */
    static class Delegate extends SdkActivityDelegate<SdkActivity, SdkActivity> {
        Delegate(SdkActivity activity) {
            super(activity, activity);
        }
    }
}
