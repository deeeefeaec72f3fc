/*
 * Parses a fetch reply into GeofenceItem objects, using one shared Gson instance that has
 * GeofenceItem's own type adapter registered. fromJson is lenient and builds a response even when
 * the JSON has no usable list.
 */
package com.welsavel.sdk.geofences.request;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.welsavel.sdk.network.response.SdkAbsGsonResponse;

import java.util.ArrayList;

/**
 * The geofences of a fetch, read from the "geofences" array with GeofenceItem's adapter.
 */
public class FetchGeofencesResponse extends SdkAbsGsonResponse {

    public static final String GEOFENCES_KEY = "geofences";

    /**
     * One static Gson serves every parse; Gson instances are thread-safe once built.
     */
    private static final Gson gson = new GsonBuilder()
            .registerTypeAdapter(GeofenceItem.class, GeofenceItem.getTypeAdapter())
            .create();

    private final ArrayList<GeofenceItem> geofences = new ArrayList<>();

    public FetchGeofencesResponse() {
    }

    static FetchGeofencesResponse fromJson(JsonObject responseObject) {
        FetchGeofencesResponse response = new FetchGeofencesResponse();
        // A null object, a missing key or a non-array value all give an empty list rather than an
        // error.
        JsonElement list = responseObject != null ? responseObject.get(GEOFENCES_KEY) : null;
        if (list != null && list.isJsonArray()) {
            for (JsonElement item : list.getAsJsonArray()) {
                // Entries that are not objects are skipped; for example, [{...}, 5, null] yields
                // one item.
                if (item != null && item.isJsonObject()) {
                    response.geofences.add(gson.fromJson(item, GeofenceItem.class));
                }
            }
        }
        return response;
    }

    public ArrayList<GeofenceItem> getGeofences() {
        // Returns the field itself, so callers see and can change the response's own list.
        return geofences;
    }
}
