// Stand-in for Google Play services GeofencingApi: keeps the fences it is given with their PendingIntents (a test
// reads them with getGeofences()); checkLocation(Location) plays the part of the device moving: fences whose
// inside/outside state changes send ENTER/EXIT to their PendingIntent, read back by GeofencingEvent.fromIntent.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeofencingApi {

    private static final class Registered {
        final CircularGeofence geofence;
        final PendingIntent intent;
        final Context context;
        boolean inside;

        Registered(CircularGeofence geofence, PendingIntent intent, Context context) {
            this.geofence = geofence;
            this.intent = intent;
            this.context = context;
        }
    }

    private final Map<String, Registered> fences = new LinkedHashMap<>();

    public synchronized PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent pendingIntent) {
        for (Geofence geofence : request.getGeofences()) {
            fences.put(geofence.getRequestId(), new Registered((CircularGeofence) geofence, pendingIntent, client.getContext()));
        }
        // This always succeeds at once with status code 0 and checks no permission. Play services
        // throws a SecurityException when the app lacks ACCESS_FINE_LOCATION.
        return new PendingResult<>(new Status(0));
    }

    public synchronized PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent pendingIntent) {
        Iterator<Registered> it = fences.values().iterator();
        while (it.hasNext()) {
            if (it.next().intent.equals(pendingIntent)) {
                it.remove();
            }
        }
        return new PendingResult<>(new Status(0));
    }

    public synchronized PendingResult<Status> removeGeofences(GoogleApiClient client, List<String> geofenceRequestIds) {
        fences.keySet().removeAll(geofenceRequestIds);
        return new PendingResult<>(new Status(0));
    }

    /** Test hook: the fences now registered, in the order they were added. */
    public synchronized List<Geofence> getGeofences() {
        List<Geofence> list = new ArrayList<>();
        for (Registered registered : fences.values()) {
            list.add(registered.geofence);
        }
        return list;
    }

    /** Test hook: the device is now at location; sends the ENTER/EXIT transitions this causes. */
    public synchronized void checkLocation(Location location) {
        for (int transition : new int[]{Geofence.GEOFENCE_TRANSITION_ENTER, Geofence.GEOFENCE_TRANSITION_EXIT}) {
            Map<PendingIntent, ArrayList<Geofence>> triggered = new LinkedHashMap<>();
            List<Registered> senders = new ArrayList<>();
            for (Registered registered : fences.values()) {
                boolean inside = registered.geofence.contains(location);
                boolean fires = transition == Geofence.GEOFENCE_TRANSITION_ENTER ? inside && !registered.inside : !inside && registered.inside;
                if (!fires) {
                    continue;
                }
                registered.inside = inside;
                if ((registered.geofence.getTransitionTypes() & transition) != 0) {
                    if (!triggered.containsKey(registered.intent)) {
                        triggered.put(registered.intent, new ArrayList<Geofence>());
                        senders.add(registered);
                    }
                    triggered.get(registered.intent).add(registered.geofence);
                }
            }
            for (Registered sender : senders) {
                Intent fillIn = GeofencingEvent.toIntent(transition, triggered.get(sender.intent), location);
                try {
                    sender.intent.send(sender.context, 0, fillIn);
                } catch (PendingIntent.CanceledException e) {
                    removeGeofences(null, sender.intent);
                }
            }
        }
    }
}
