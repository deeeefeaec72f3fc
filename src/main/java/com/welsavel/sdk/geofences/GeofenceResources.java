/*
 * Supplies, through one shared instance, the string resource ids for the messages shown when a
 * manifest entry the geofence feature needs is missing. Each getter returns a fixed id from the R
 * class.
 */
package com.welsavel.sdk.geofences;

import com.quanetra.R;

/**
 * The app resources the geofence feature uses (manifest check messages).
 */
public class GeofenceResources {

    /**
     * Created when the class loads and returned by res(); the class holds no state, so one
     * instance serves every caller.
     */
    private static final GeofenceResources INSTANCE = new GeofenceResources();

    public static GeofenceResources res() {
        return INSTANCE;
    }

    public int getStringResIdPermissionEntryMissing() {
        return R.string.welsavel_permission_entry_missing;
    }

    public int getStringResIdServiceEntryMissing() {
        return R.string.welsavel_service_entry_missing;
    }

    public int getStringResIdServiceEntryMissingWithIntentFilter() {
        return R.string.welsavel_service_entry_missing_with_intent_filter;
    }

    public int getStringResIdServiceEntryIntentFilterAction() {
        return R.string.welsavel_service_entry_intent_filter_action;
    }

    public int getStringResIdReceiverEntryMissing() {
        return R.string.welsavel_receiver_entry_missing;
    }

    public int getStringResIdReceiverEntryMissingWithIntentFilter() {
        return R.string.welsavel_receiver_entry_missing_with_intent_filter;
    }
}
