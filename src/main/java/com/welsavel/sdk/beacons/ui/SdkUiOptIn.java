package com.welsavel.sdk.beacons.ui;

import android.view.View;

/**
 * A view that shows the beacon opt-in message with yes/no buttons.
 */
public interface SdkUiOptIn {
    void setOptInMessaging(String message);

    void setOptInLearnMoreUrl(String url);

    void setOptInViewsOnClickListener(View.OnClickListener listener);
}
