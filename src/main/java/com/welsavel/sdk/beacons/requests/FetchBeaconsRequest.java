/*
 * Builds the legacy request that asks for beacon data and turns its JSON response object into a
 * FetchedBeacons through one shared Gson. The constructor passes the request type to the base
 * adapter, and parseResponse needs a non-null response object.
 */
package com.welsavel.sdk.beacons.requests;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.welsavel.sdk.WelsavelSdk;
import com.welsavel.sdk.network.SdkNetworkException;
import com.welsavel.sdk.utility.legacy.LegacyRequestAdapter;

/**
 * Fetches the beacon data (region UUID, campaigns, devices, opt-in texts): request_type
 * "fetch_beacons"; the response object is read by FetchedBeacons' type adapter.
 */
public class FetchBeaconsRequest extends LegacyRequestAdapter<FetchedBeacons> {

    public static final String REQUEST_TYPE = "fetch_beacons";

    /**
     * Built once when the class loads and shared by all instances; Gson instances can be used from
     * several threads. Registering adapters for FetchedBeacons, its opt-in data, Campaign and
     * BeaconDevice means each of those types is read by its own adapter rather than by reflection.
     */
    private static final Gson gson = new GsonBuilder()
            .registerTypeAdapter(FetchedBeacons.class, FetchedBeacons.getTypedAdapter())
            .registerTypeAdapter(FetchedBeacons.OptInData.class, FetchedBeacons.OptInData.getTypeAdapter())
            .registerTypeAdapter(Campaign.class, Campaign.getTypeAdapter())
            .registerTypeAdapter(BeaconDevice.class, BeaconDevice.getTypeAdapter())
            .create();

    public FetchBeaconsRequest(WelsavelSdk sdk) {
        super(sdk, REQUEST_TYPE);
    }

    @Override
    protected FetchedBeacons parseResponse(JsonObject responseObject) throws SdkNetworkException {
        // A null object is reported as a network exception instead of reaching Gson, which would
        // return null for a null JsonElement.
        if (responseObject == null) {
            throw new SdkNetworkException("Missing beacon data");
        }
        return gson.fromJson(responseObject, FetchedBeacons.class);
    }
}
