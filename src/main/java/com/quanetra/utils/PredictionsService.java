/*
 * Turns a typed address fragment into a list of Prediction objects using the Google Places
 * Autocomplete web API, limited to geocode results in the US. getPredictions first looks up the
 * raw input in a cache that SharedPreferencesHelper keeps in preferences. On a miss it builds the
 * URL, fetches the JSON through getJSON, parses each entry with Prediction.createFromJson and
 * writes the new list back. The stored cache is an insertion-ordered map with a cap: once it
 * passes 50 inputs, the ten oldest are dropped before saving.
 */
package com.quanetra.utils;

import android.net.Uri;

import com.quanetra.models.Prediction;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PredictionsService {
    private String API_KEY;
    /**
     * Together with ITEMS_TO_REMOVE: adding the 51st input triggers eviction of ten keys, leaving
     * 41.
     */
    private final static int MAX_CACHED_ITEMS = 50;
    private final static int ITEMS_TO_REMOVE = 10;
    public PredictionsService(String apiKey) {
        this.API_KEY = apiKey;
    }

    public void setApiKey(String newKey){
        API_KEY = newKey;
    }

    /**
     * An entry that throws or parses to null is skipped rather than failing the whole list, and an
     * empty list is still cached. Returns null, caching nothing, when the body is not JSON or has
     * no predictions array. This includes a failed download with an empty body.
     */
    public ArrayList<Prediction> getPredictions(String input) {
        ArrayList<Prediction> resultList;
        if((resultList = getPredictionsFromCache(input)) != null) return resultList;
        String url = makeUrl(input);
        try {
            String result = getJSON(url);
            // Create a JSON object hierarchy from the results
            JSONObject jsonObj = new JSONObject(result);
            JSONArray predsJsonArray = jsonObj.getJSONArray("predictions");
            // Extract the Place descriptions from the results
            resultList = new ArrayList<Prediction>();
            for (int i = 0; i < predsJsonArray.length(); i++) {
                try {
                    Prediction prediction = Prediction.createFromJson((JSONObject) predsJsonArray.get(i));
                    if (prediction != null) resultList.add(prediction);
                } catch (Exception e) {
                    // Skip predictions that cannot be parsed
                }
            }
            addPredictionsToCache(input, resultList);
            return resultList;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    private String makeUrl(String input) {
        // Uri.encode percent-encodes the user text, spaces included. The cache key, however, is
        // the raw input, so "Main St" and "main st" are cached separately.
        String placesInput = "input=" + Uri.encode(input);
        String sensor = "&sensor=true&key=" + API_KEY;
        String typeOfQuery = "&types=geocode";
        String withinCountry = "&components=country:us";

        final String PLACES_API_BASE = System.getProperty("quanetra.googleApisBase", "https://maps.googleapis.com") + "/maps/api/place";
        final String TYPE_AUTOCOMPLETE = "/autocomplete";
        final String OUT_JSON = "/json?";

        String url = PLACES_API_BASE + TYPE_AUTOCOMPLETE + OUT_JSON + placesInput + typeOfQuery + withinCountry + sensor;
        url = url.replaceAll(" ","%20");
        return url;
    }

    protected String getJSON(String url) {
        return getUrlContents(url);
    }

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

    /**
     * Each call reads the whole stored map, adds the entry, trims it if needed and serializes the
     * whole map back. Every network lookup therefore costs one full deserialize and one full save.
     */
    private static void addPredictionsToCache(String input, ArrayList<Prediction> predictions) {
        LinkedHashMap<String, ArrayList<Prediction>> cache = SharedPreferencesHelper.getPredictionsCache();
        cache.put(input, predictions);
        if (cache.size() > MAX_CACHED_ITEMS ) {
            removeTenPredictionsFromCache(cache);
        }
        SharedPreferencesHelper.savePredictionsCache(cache);
    }

    /**
     * Takes keys from the front of the iteration order, which in an insertion-ordered map are the
     * oldest entries. It stops after ten or when the iterator runs out, so a smaller map is simply
     * emptied.
     */
    private static void removeTenPredictionsFromCache(LinkedHashMap<String, ArrayList<Prediction>> cache) {
        ArrayList<String> inputsToRemove = new ArrayList<>();

        int count = 0;
        Iterator<String> iterator = cache.keySet().iterator();
        while (iterator.hasNext() && count < ITEMS_TO_REMOVE) {
            inputsToRemove.add(iterator.next());
            iterator.remove();
            ++count;
        }

        for (String input : inputsToRemove) {
            cache.remove(input);
        }
    }

    /**
     * On a hit, removing and re-putting the list moves its key to the end of the iteration order
     * of the map just read from preferences. A miss returns null, which sends getPredictions to
     * the network.
     */
    private static ArrayList<Prediction> getPredictionsFromCache(String input) {
        LinkedHashMap<String, ArrayList<Prediction>> cache = SharedPreferencesHelper.getPredictionsCache();
        if (cache.containsKey(input)) {
            ArrayList<Prediction> predictions = cache.get(input);
            cache.remove(input);
            cache.put(input, predictions);
            return predictions;
        }
        return null;
    }
}
