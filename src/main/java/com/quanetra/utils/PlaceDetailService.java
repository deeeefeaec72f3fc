/*
 * Resolves a Places reference string to a LatLng by fetching Place Details JSON from the Google
 * Maps web API and reading result.geometry.location. getLatLng checks a static in-memory map
 * first. On a miss it builds the URL with the current key, fetches the body through getJSON,
 * parses it and stores the coordinate. The map is shared by every instance and lasts as long as
 * the process.
 */
package com.quanetra.utils;

import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaceDetailService {
    private String API_KEY;

    /**
     * Keyed by the exact reference string and never evicted. Failed lookups are not stored, so
     * they are retried on the next call.
     */
    private static HashMap<String, LatLng> cache = new HashMap<>();

    public PlaceDetailService(String apiKey) {
        this.API_KEY = apiKey;
    }

    public void setApiKey(String newKey){
        API_KEY = newKey;
    }

    /**
     * Returns null when the body is not JSON or lacks numeric lat and lng. A download that fails
     * before any data arrives yields an empty body, which new JSONObject rejects, so that case
     * also returns null.
     */
    public LatLng getLatLng(String reference) {
        LatLng latLng;
        if((latLng = getLatLngFromCache(reference)) != null) return latLng;
        String url = makeUrl(reference);
        try {
            String result = getJSON(url);

            // Create a JSON object hierarchy from the results
            JSONObject jsonObj = new JSONObject(result);
            JSONObject resultJSON = (JSONObject) jsonObj.get("result");
            JSONObject geometry = (JSONObject) resultJSON.get("geometry");
            JSONObject loc = (JSONObject) geometry.get("location");
            Double lat = loc.getDouble("lat");
            Double lng = loc.getDouble("lng");
            latLng = new LatLng(lat,lng);
            addLatLngToCache(reference, latLng);
            return latLng;
        } catch (JSONException e) {
            Log.d("PREDICTIONS FAILED!!!!!!!!");
            return null;
        }
    }

    private String makeUrl(String reference) {
        String placeReference = "reference=" + reference;
        String sensor = "&sensor=true&key=" + API_KEY;

        // The quanetra.googleApisBase system property replaces the default host. The reference
        // itself is not percent-encoded; only spaces become %20, so "a b" is sent as "a%20b".
        final String PLACE_DETAIL_URL = System.getProperty("quanetra.googleApisBase", "https://maps.googleapis.com") + "/maps/api/place/details/json?";
        String url = PLACE_DETAIL_URL + placeReference + sensor;
        url = url.replaceAll(" ","%20");
        return url;
    }

    /**
     * Protected, so a subclass can return a canned body instead of opening a connection.
     */
    protected String getJSON(String url) {
        return getUrlContents(url);
    }

    /**
     * Any exception is printed and swallowed, and whatever was read so far is returned, with every
     * line ending in a newline.
     */
    private String getUrlContents(String theUrl) {
        StringBuilder content = new StringBuilder();

        try {
            URL url = new URL(theUrl);
            URLConnection urlConnection = url.openConnection();
            try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()), 8)) {
                String line;
                // Read each line of "content" into the buffer
                while ((line = bufferedReader.readLine()) != null) {
                    content.append(line + "\n");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return content.toString();
    }

    private static void addLatLngToCache(String reference, LatLng latLng) {
        cache.put(reference, latLng);
    }

    private static LatLng getLatLngFromCache(String reference) {
        if (cache.containsKey(reference)) return cache.get(reference);
        return null;
    }
}
