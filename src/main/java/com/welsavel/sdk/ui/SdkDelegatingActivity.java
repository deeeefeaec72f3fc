/*
 * Ties the activity lifecycle to a delegate created by the subclass. The delegate is fetched
 * before super.onCreate, and the retain fragment is attached right after it. The
 * SdkActivityCallback data and lookup methods all forward to that delegate. Configuration-change
 * detection uses the platform flag on API 11 and above, and below that a field set when state is
 * saved. Dialogs are shown by tag through two hooks: createDialogFragment builds the dialog, and
 * prepareDialogFragment runs once it is attached.
 */
package com.welsavel.sdk.ui;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.welsavel.sdk.ActivityLifecycleDispatcher;
import com.welsavel.sdk.ui.event.SdkUiEvents;

/**
 * Our SDK Activity base class used for SDK/client Activity communication. Lifecycle calls are forwarded to an
 * {@link SdkActivityDelegate}, and dialog fragments can be shown, looked up and dismissed by tag.
 * <br />
 * This Activity base class is also responsible for reporting the following events to
 * {@link ActivityLifecycleDispatcher} (these events are sent AFTER the call to super):
 * <br />
 * onActivityCreated<br />
 * onActivityStarted<br />
 * onActivityResumed<br />
 * onActivityPaused<br />
 * onActivitySaveInstanceState<br />
 * onActivityStopped<br />
 * onActivityDestroyed<br />
 */
abstract class SdkDelegatingActivity<D extends SdkActivityDelegate<? extends AppCompatActivity,
                                                                   ? extends SdkActivityCallback>>
        extends AppCompatActivity
        implements SdkActivityCallback
{
    /**
     * Assigned only in onCreate; the other overrides dereference it, so calling them before
     * onCreate throws NullPointerException.
     */
    private D  delegate;
    // Fallback for API levels below 11; set once the instance state has been saved.
    private boolean changingConfigurations;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Obtained before super.onCreate so that the delegate is non-null for any callback that
        // runs during the superclass's creation.
        delegate = getSdkActivityDelegate();

        super.onCreate(savedInstanceState);

        // Attached after super.onCreate has restored fragment manager state; until then the
        // delegate's data accessors return null or their defaults.
        delegate.setRetainFragment(createRetainFragment());

        delegate.onCreate(savedInstanceState);

        ActivityLifecycleDispatcher.get().onActivityCreated(this, savedInstanceState);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public boolean isChangingConfigurations()
    {
        // API 11+ uses the framework flag; older versions fall back to the field set in
        // onSaveInstanceState.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            return super.isChangingConfigurations();
        }
        else
        {
            return changingConfigurations;
        }
    }
    @Override
    public ActivityCacheFragment getRetainFragment(){
        return delegate.getRetainFragment();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public boolean configurationChanging()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // On API 11+ this goes through the override above, so both methods give the same
            // answer.
            return isChangingConfigurations();
        } else
            return changingConfigurations;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        delegate.onStart();

        ActivityLifecycleDispatcher.get().onActivityStarted(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        delegate.onResume();

        ActivityLifecycleDispatcher.get().onActivityResumed(this);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        delegate.onPause();

        ActivityLifecycleDispatcher.get().onActivityPaused(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        delegate.onSaveInstanceState(outState);

        // Only ever set to true in this class; on old API levels, every stop after a state save
        // counts as a configuration change.
        changingConfigurations = true;

        ActivityLifecycleDispatcher.get().onActivitySaveInstanceState(this, outState);
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // The delegate's onStop reads configurationChanging, so onSaveNonConfigData is called
        // here, after super.onStop, when a change is under way.
        delegate.onStop();

        ActivityLifecycleDispatcher.get().onActivityStopped(this);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        delegate.onDestroy();

        ActivityLifecycleDispatcher.get().onActivityDestroyed(this);
    }

    @Override
    public boolean isInForeground()
    {
        return delegate.isInForeground();
    }

    @Override
    public SdkFragmentCallback findFragmentWrapperById(int id)
    {
        return delegate.getFragmentWrapperById(id);
    }

    @Override
    public SdkFragmentCallback findFragmentWrapperByTag(String tag)
    {
        return delegate.getFragmentWrapperByTag(tag);
    }

    @Override
    public Object getNonConfigData(String tag)
    {
        return delegate.getNonConfigData(tag);
    }

    @Override
    public Object getNonConfigData(String tag, Object defaultValue)
    {
        return delegate.getNonConfigData(tag, defaultValue);
    }

    @Override
    public void saveNonConfigData(String tag, Object data)
    {
        delegate.saveNonConfigData(tag, data);
    }

    @Override
    public Object getRetainedData(String tag)
    {
        return delegate.getRetainedData(tag);
    }

    @Override
    public Object getRetainedData(String tag, Object defaultValue)
    {
        return delegate.getRetainedData(tag, defaultValue);
    }

    @Override
    public void saveRetainedData(String tag, Object data)
    {
        delegate.saveRetainedData(tag, data);
    }

    /**
     * Called only after the dialog has been shown and pending transactions executed, and only for
     * a non-empty tag.
     */
    protected void prepareDialogFragment(DialogFragment dialogFragment, String tag, Object miscData) {}

    protected final void showDialogFragment(final String tag, Object miscData) {
        // DialogFragment.show commits this transaction, so when createDialogFragment returns null,
        // show is never called and no dialog appears.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag(tag);
        if (prev != null)
            ft.remove(prev);

        // Popping the back stack reverses the whole transaction: it removes the new dialog and
        // re-adds any fragment removed above.
        ft.addToBackStack(null);
        DialogFragment dialogFragment = createDialogFragment(tag, miscData);
        if (dialogFragment != null)
        {
            dialogFragment.show(ft, tag);
            // Runs the commit at once so the dialog fragment is attached before
            // prepareDialogFragment works on it.
            getSupportFragmentManager().executePendingTransactions();

            if (!TextUtils.isEmpty(tag)) {
                prepareDialogFragment(dialogFragment, tag, miscData);
            }
        }
    }

    protected final DialogFragment getDialogFragment(String tag)
    {
        DialogFragment dialog = null;
        try {
            // A fragment under this tag that is not a DialogFragment makes the cast fail; that is
            // swallowed, and null is returned.
            dialog = (DialogFragment) getSupportFragmentManager().findFragmentByTag(tag);
        } catch (Exception e) {
            // Do nothing.
        }

        return dialog;
    }

    protected final void dismissDialogFragment(String tag) {
        Fragment prev = getSupportFragmentManager().findFragmentByTag(tag);
        if (prev != null) {
            // Unlike getDialogFragment, a non-dialog fragment under this tag makes this cast throw
            // to the caller.
            DialogFragment dialogFragment = (DialogFragment) prev;
            dialogFragment.dismiss();
        }
    }

    /**
     * The default returns null, so showDialogFragment shows nothing unless a subclass overrides
     * this.
     */
    protected DialogFragment createDialogFragment(final String fragmentTag, final Object miscData) {
        return null;
    }

    /**
     * Called at the very start of onCreate, before super.onCreate.
     */
    protected abstract D getSdkActivityDelegate();

    /**
     * Called once per onCreate; the result is handed to the delegate.
     */
    protected abstract ActivityCacheFragment createRetainFragment();

    /**
     * Empty event handlers; subclasses override the ones they need.
     */
    @Override
    public void onNetworkStatusUpdate(final NetworkStatusFragment.NetworkStatusEvent networkStatusEvent) {}

    @Override
    public void onFragmentViewClick(final SdkUiEvents.ViewClickEvent evt) {}

    @Override
    public void onDialogUiClick(SdkUiEvents.BaseDialogUiEvent uiEvt) {}

    @Override
    public void onLocalActivityEventReceive(SdkUiEvents.LocalActivityEvent localActivityEvt) {}
}
