package com.welsavel.sdk.ui;

import android.support.v4.app.Fragment;

/**
 * Fragment that reports network status changes to its SDK activity.
 */
public class NetworkStatusFragment extends Fragment {

    /**
     * A change of connectivity.
     */
    public static class NetworkStatusEvent {
        public final boolean connected;

        public NetworkStatusEvent(boolean connected) {
            this.connected = connected;
        }
    }
}
