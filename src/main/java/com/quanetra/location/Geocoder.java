/*
 * Calls the Google Geocoding web API over HTTP with OkHttp, turning an address into a Prediction
 * with coordinates or coordinates into a formatted address. getPredictionForAddress blocks. The
 * two background methods run their request on a new thread and post the outcome back through
 * Activity.runOnUiThread, so listeners are called on the UI thread. Only the first entry of the
 * response's results array is read, and its formatted_address passes through
 * Prediction.formatDescription. The base address of the service can be replaced through the system
 * property "quanetra.googleMapsBase".
 */
package com.quanetra.location;

import android.app.Activity;

import com.quanetra.ChevronApplication;
import com.quanetra.R;
import com.quanetra.models.Prediction;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.net.URLEncoder;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class to translate addresses to LatLngs and vice versa.
 */
public class Geocoder {

    /**
     * Receives null when the lookup failed or found nothing.
     */
    public interface OnPredictionForAddressResultListener {
        public void onResult(Prediction prediction);
    }

    /**
     * On failure foundLocation is false, address is "Unrecognized Location" and latLng is the
     * coordinates that were asked about.
     */
    public interface OnAddressForLatLngResultListener {
        public void onResult(boolean foundLocation, LatLng latLng, String address);
    }

    /**
     * Blocking network call; on Android it must run off the main thread. It returns null on a
     * network error, a body that is not JSON, an empty results array or a missing field in the
     * first result.
     */
    public static Prediction getPredictionForAddress(String address) {
        OkHttpClient httpClient = new OkHttpClient();

        String responseJson;

        try {
            // The address is URL-encoded as UTF-8, so "1 Main St" becomes "1+Main+St". Results are
            // limited to the US, and the key comes from a string resource.
            String url = System.getProperty("quanetra.googleMapsBase", "https://maps.google.com") + "/maps/api/geocode/json?address=" + URLEncoder.encode(address, "UTF-8") +
                    "&sensor=false&components=country:us&key=" + ChevronApplication.getContext().getString(R.string.google_places_api_key);

            Response response = httpClient.newCall(new Request.Builder().url(url).build()).execute();
            // The whole response body is read into memory as one string before parsing.
            responseJson = response.body().string();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        JSONObject jsonObject;

        try {
            jsonObject = new JSONObject(responseJson);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        Prediction prediction = null;
        try {
            // A response such as {"results":[]} yields null rather than a Prediction without
            // coordinates.
            if (((JSONArray) jsonObject.get(("results"))).length() == 0)
                return null;
            // Longitude and latitude are both read from results[0].geometry.location.
            double lng = ((JSONArray) jsonObject.get("results")).getJSONObject(0)
                    .getJSONObject("geometry").getJSONObject("location")
                    .getDouble("lng");

            double lat = ((JSONArray) jsonObject.get("results")).getJSONObject(0)
                    .getJSONObject("geometry").getJSONObject("location")
                    .getDouble("lat");

            String descr = ((JSONArray) jsonObject.get("results")).getJSONObject(0).getString("formatted_address");
            // All JSON reads happen before this Prediction is created. A missing field therefore
            // leaves prediction null, and the catch below lets null be returned.
            prediction = new Prediction(Prediction.formatDescription(descr));

            prediction.setLatLng(new LatLng(lat, lng));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return prediction;
    }

    public static void getPredictionForAddressInBackground(final Activity activity, final String address,
                                                           final OnPredictionForAddressResultListener listener) {
        // Each call starts a fresh thread; nothing limits how many run at once.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Prediction prediction = getPredictionForAddress(address);
                // The listener is called even when the prediction is null.
                notifyPredictionForAddressResult(activity, prediction, listener);
            }
        }).start();
    }

    private static void notifyPredictionForAddressResult(Activity activity, Prediction prediction,
                                                         OnPredictionForAddressResultListener listener) {
        // Final copies let the anonymous Runnable capture the arguments.
        final Prediction predictionCopy = prediction;
        final OnPredictionForAddressResultListener listenerCopy = listener;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listenerCopy.onResult(predictionCopy);
            }
        });
    }

    public static void getAddressForLatLng(final Activity activity, final LatLng latLng,
                                           final OnAddressForLatLngResultListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                OkHttpClient httpClient = new OkHttpClient();

                Response response;
                try {
                    // The coordinates are written with Java's default double formatting, for
                    // example "37.42,-122.08". No country filter is applied here.
                    String url = System.getProperty("quanetra.googleMapsBase", "https://maps.google.com") + "/maps/api/geocode/json?latlng=" + latLng.latitude + "," +
                            latLng.longitude +"&sensor=false&key=" + ChevronApplication.getContext().getString(R.string.google_places_api_key);

                    response = httpClient.newCall(new Request.Builder().url(url).build()).execute();

                    JSONObject jsonObject = new JSONObject(response.body().string());


                    // An empty results array is reported as a failure with the fixed text, and the
                    // method returns.
                    if (((JSONArray) jsonObject.get(("results"))).length() == 0) {
                        notifyResult(activity, false, latLng, "Unrecognized Location", listener);
                        return;
                    }

                    String descr = ((JSONArray) jsonObject.get("results")).getJSONObject(0).getString("formatted_address");

                    // On success the listener gets the original latLng together with the formatted
                    // first address.
                    notifyResult(activity, true, latLng, Prediction.formatDescription(descr), listener);
                } catch (IOException e) {
                    // Network errors and JSON errors are reported to the listener the same way as
                    // an empty result, so it is always called exactly once.
                    notifyResult(activity, false, latLng, "Unrecognized Location", listener);
                    e.printStackTrace();
                } catch (JSONException e) {
                    notifyResult(activity, false, latLng, "Unrecognized Location", listener);
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Same hand-off to the UI thread as notifyPredictionForAddressResult, for the reverse lookup.
     */
    private static void notifyResult(Activity activity, boolean foundLocation, LatLng latLng, String address,
                                     OnAddressForLatLngResultListener listener) {
        final boolean foundLocationCopy = foundLocation;
        final LatLng latLngCopy = latLng;
        final String addressCopy = address;
        final OnAddressForLatLngResultListener listenerCopy = listener;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listenerCopy.onResult(foundLocationCopy, latLngCopy, addressCopy);
            }
        });
    }
}
