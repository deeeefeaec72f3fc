/*
 * Runs on the IntentService worker thread and turns each Location Services intent into one local
 * broadcast tagged with CATEGORY_LOCATION_SERVICES. An event with an error carries its error code
 * and a text; a transition event carries the transition type, the triggering location, a readable
 * transition name and the ids of the triggering fences.
 */
package com.welsavel.sdk.geofences;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.welsavel.sdk.WelsavelSdk;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives geofence transitions from Location Services and passes them on as local broadcasts
 * (ACTION_GEOFENCE_TRANSITION or ACTION_GEOFENCE_ERROR) to the geofences controller.
 */
public class ReceiveTransitionsIntentService extends IntentService {

    private static final String TAG = "ReceiveTransitionsIntentService";

    public ReceiveTransitionsIntentService() {
        // TAG is also the name of the worker thread.
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        // An intent that is not a geofencing event yields no event, and nothing is broadcast.
        if (event == null) {
            return;
        }
        Intent broadcast = new Intent();
        broadcast.addCategory(GeofenceUtils.CATEGORY_LOCATION_SERVICES);
        if (event.hasError()) {
            broadcast.setAction(GeofenceUtils.ACTION_GEOFENCE_ERROR)
                    .putExtra(GeofenceUtils.EXTRA_GEOFENCE_STATUS_CODE, event.getErrorCode())
                    .putExtra(GeofenceUtils.EXTRA_GEOFENCE_STATUS, "Geofence error code " + event.getErrorCode());
        } else {
            int transition = event.getGeofenceTransition();
            // The list starts empty rather than null, so receivers get an ids extra even when no
            // triggering fences are reported.
            ArrayList<String> ids = new ArrayList<>();
            List<Geofence> geofences = event.getTriggeringGeofences();
            if (geofences != null) {
                for (Geofence geofence : geofences) {
                    ids.add(geofence.getRequestId());
                }
            }
            broadcast.setAction(GeofenceUtils.ACTION_GEOFENCE_TRANSITION)
                    .putExtra(GeofenceUtils.EXTRA_TRANSITION_TYPE, transition)
                    .putExtra(GeofenceUtils.EXTRA_TRIGGERING_LOCATION, event.getTriggeringLocation())
                    .putExtra(GeofenceUtils.EXTRA_TRANSITION_TYPE_MESSAGE, getTransitionString(transition))
                    .putStringArrayListExtra(GeofenceUtils.EXTRA_GEOFENCE_IDS, ids);
        }
        WelsavelSdk.getLogger().d(TAG, "Geofence event: %s", broadcast);
        // A local broadcast is delivered only to receivers registered in this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Only enter and exit are named; any other value, such as a dwell transition, gives "unknown
     * transition".
     */
    static String getTransitionString(int transitionType) {
        switch (transitionType) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                return "entered";
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                return "exited";
            default:
                return "unknown transition";
        }
    }
}
