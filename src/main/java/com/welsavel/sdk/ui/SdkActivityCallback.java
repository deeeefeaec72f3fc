/*
 * Lists what an SDK activity offers its delegate and fragments: state about configuration changes
 * and the foreground, access to its retained cache fragment, lookup of SDK fragments by id or tag,
 * tag-keyed data that survives recreation or is retained, and entry points for UI, dialog,
 * network-status and local activity events.
 */
package com.welsavel.sdk.ui;

import com.welsavel.sdk.ui.event.SdkUiEvents;

/**
 * What an SDK activity offers its delegate and fragments.
 */
public interface SdkActivityCallback {
    boolean configurationChanging();

    void onSaveNonConfigData();

    ActivityCacheFragment getRetainFragment();

    boolean isInForeground();

    SdkFragmentCallback findFragmentWrapperById(int id);

    SdkFragmentCallback findFragmentWrapperByTag(String tag);

    Object getNonConfigData(String tag);

    /**
     * Takes a default, so a caller can supply the value to use when the tag has no stored data.
     */
    Object getNonConfigData(String tag, Object defaultValue);

    void saveNonConfigData(String tag, Object data);

    Object getRetainedData(String tag);

    Object getRetainedData(String tag, Object defaultValue);

    void saveRetainedData(String tag, Object data);

    void onNetworkStatusUpdate(NetworkStatusFragment.NetworkStatusEvent networkStatusEvent);

    void onFragmentViewClick(SdkUiEvents.ViewClickEvent evt);

    void onDialogUiClick(SdkUiEvents.BaseDialogUiEvent uiEvt);

    void onLocalActivityEventReceive(SdkUiEvents.LocalActivityEvent localActivityEvt);
}
