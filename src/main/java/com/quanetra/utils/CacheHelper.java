/*
 * Keeps a persisted map from each Prediction to its use count, loaded from and saved back through
 * SharedPreferencesHelper, and derives recent, frequent and reordered prediction lists from it.
 * The map's insertion order records recency: a saved prediction is always removed and put again,
 * so the most recently used entries sit at the end. Every public method reloads the map, so each
 * call sees the last saved state.
 */
package com.quanetra.utils;

import com.quanetra.models.Prediction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Map.Entry;

public class CacheHelper {

    public static LinkedHashMap<Prediction, Integer> getFrequencyCache() {
        String rawFrequencyCache = SharedPreferencesHelper.getSerializedFrequencyCache();
        // An empty stored string is treated as no cache yet, so it yields a fresh empty map
        // instead of being deserialized.
        if (rawFrequencyCache.equals(""))
            return new LinkedHashMap<Prediction, Integer>();
        else
            return Prediction.deserializeFrequencyCache(rawFrequencyCache);
    }

    public static void savePredictionInFrequencyCache(Prediction prediction) {
        // Predictions whose description contains "Current View" or equals "current location" in
        // any letter case are never counted.
        if (prediction.getDescription().contains("Current View") || prediction.getDescription().toUpperCase().equals("CURRENT LOCATION"))
            return;
        if (prediction.getDescription().equals(""))
            return;
        LinkedHashMap<Prediction, Integer> frequencyCache = getFrequencyCache();
        String predictionId = prediction.getId();
        String predictionDescription = prediction.getDescription();
        boolean isContained = false;
        // The first pass looks for an entry whose id and description both match exactly.
        for (Entry<Prediction, Integer> entry : frequencyCache.entrySet()) {
            String cachedId = entry.getKey().getId();
            String cachedDescription = entry.getKey().getDescription();
            if (cachedId.equals(predictionId) && cachedDescription.equals(predictionDescription)) {
                isContained = true;
                increaseCountOfPrediction(frequencyCache, entry);
                // The loop must stop here because the helper removed and re-added an entry, and
                // continuing the iteration would throw ConcurrentModificationException.
                break;
            }
        }
        // The second pass matches on description only. An entry stored with the placeholder id
        // "location_less_prediction_id" is swapped for the incoming prediction, which keeps the
        // old count plus one. Any other match keeps its cached key.
        if (!isContained) {
            for (Entry<Prediction, Integer> entry : frequencyCache.entrySet()) {
                String cachedDescription = entry.getKey().getDescription();
                String cachedId = entry.getKey().getId();
                if (cachedDescription.equals(predictionDescription)) {
                    if (cachedId.equals("location_less_prediction_id")) {
                        replacePrediction(frequencyCache, entry, prediction);
                        isContained = true;
                    } else {
                        increaseCountOfPrediction(frequencyCache, entry);
                        isContained = true;
                    }
                    break;
                }
            }
        }
        // New predictions start at a count of 1 and land at the end, so they count as the most
        // recent.
        if (!isContained)
            frequencyCache.put(prediction, 1);
        printCache(frequencyCache);
        SharedPreferencesHelper.saveFrequencyCache(frequencyCache);
    }

    private static void increaseCountOfPrediction(LinkedHashMap<Prediction, Integer> frequencyCache, Entry<Prediction, Integer> entry) {
        int count = entry.getValue() + 1;
        Prediction predictionWithCorrectId = entry.getKey();
        // Removing before putting moves the entry to the end of insertion order, because a put on
        // an existing key keeps its old position. For example, A:2,B:1 becomes B:1,A:3 after
        // saving A.
        frequencyCache.remove(predictionWithCorrectId);
        frequencyCache.put(predictionWithCorrectId, count);
    }

    private static void replacePrediction(LinkedHashMap<Prediction, Integer> frequencyCache, Entry<Prediction, Integer> entry,
            Prediction prediction) {
        int count = entry.getValue() + 1;
        Prediction predictionWithoutCorrectId = entry.getKey();
        frequencyCache.remove(predictionWithoutCorrectId);
        frequencyCache.put(prediction, count);
    }


    public static ArrayList<Prediction> getRecentPredictions() {
        LinkedHashMap<Prediction, Integer> frequencyCache = getFrequencyCache();
        ArrayList<Prediction> recentPredictions = new ArrayList<Prediction>();
        for (Entry<Prediction, Integer> entry : frequencyCache.entrySet()) {
            recentPredictions.add(entry.getKey());
        }
        // Reversing puts the newest entries first, so the cap below keeps the 10 most recently
        // used.
        Collections.reverse(recentPredictions);
        if (recentPredictions.size() > 10) {
            ArrayList<Prediction> reverse = (ArrayList<Prediction>) recentPredictions.clone();
            recentPredictions.clear();
            for (int i = 0; i < 10; i++) {
                recentPredictions.add(reverse.get(i));
            }
        }
        return recentPredictions;
    }

    public static ArrayList<Prediction> getFrequentPredictions() {
        LinkedHashMap<Prediction, Integer> sortedByFrequency = sortByFrequency(getFrequencyCache());
        ArrayList<Prediction> frequentPredictions = new ArrayList<Prediction>();
        for (Map.Entry<Prediction, Integer> entry : sortedByFrequency.entrySet()) {
            frequentPredictions.add(entry.getKey());
        }
        // Caps the list at 10 by keeping the first 10 entries of the descending sorted order.
        if (frequentPredictions.size() > 10) {
            frequentPredictions = new ArrayList<Prediction>(frequentPredictions.subList(0, 10));
        }

        return frequentPredictions;
    }


    /**
     * Reorders the caller's list in place. Items whose id matches a cached entry move to the
     * front, highest count first, and are replaced by the cached Prediction objects. Unmatched
     * items follow in their original order. Matching uses the id only.
     */
    public static void sortByFrequency(ArrayList<Prediction> predictions) {
        LinkedHashMap<Prediction, Integer> frequencyCache = getFrequencyCache();
        LinkedHashMap<Prediction, Integer> predictionsInCache = new LinkedHashMap<Prediction, Integer>();
        ArrayList<Prediction> alreadySortedPredictions = new ArrayList<Prediction>();
        ArrayList<Prediction> allPredictionsFromCache = new ArrayList<Prediction>();

        List<Entry<Prediction, Integer>> list = new ArrayList<Entry<Prediction, Integer>>(frequencyCache.entrySet());
        // Starts past the last entry and walks backward, so the cached matches are gathered newest
        // first.
        ListIterator<Entry<Prediction, Integer>> iterator = list.listIterator(frequencyCache.size());

        while (iterator.hasPrevious()) {
            Entry<Prediction, Integer> entry = iterator.previous();
            String cachedPredictionId = entry.getKey().getId();
            for (Prediction prediction : predictions) {
                if (prediction.getId().equals(cachedPredictionId)) {
                    alreadySortedPredictions.add(prediction);
                    predictionsInCache.put(entry.getKey(), entry.getValue());
                }
            }
        }

        // The matched items are removed so that only the unmatched ones are kept, in order, in
        // listToReplace.
        predictions.removeAll(alreadySortedPredictions);
        List<Prediction> listToReplace = new ArrayList<Prediction>();
        listToReplace.addAll(predictions);

        predictions.clear();

        predictionsInCache = sortByFrequency(predictionsInCache);
        for (Map.Entry<Prediction, Integer> entry : predictionsInCache.entrySet())
            allPredictionsFromCache.add(entry.getKey());

        predictions.addAll(allPredictionsFromCache);
        predictions.addAll(listToReplace);
    }


    /**
     * Sorts ascending by value with the stable Collections.sort, then copies backward, giving
     * descending counts. Ties come out in reverse of their input order: with a newest-first input
     * of X:2,Y:2, the result is Y then X.
     */
    private static <K, V extends Comparable> LinkedHashMap<K, V> sortByFrequency(LinkedHashMap<K, V> predictionsInCache) {
        List<Map.Entry<K, V>> list = new LinkedList<Map.Entry<K, V>>(predictionsInCache.entrySet());
        Collections.sort(list, new Comparator<Map.Entry<K, V>>() {
            @Override
            public int compare(Map.Entry<K, V> o1, Map.Entry<K, V> o2) {
                return (o1.getValue()).compareTo(o2.getValue());
            }
        });

        LinkedHashMap<K, V> result = new LinkedHashMap<K, V>();
        for (int i = list.size() - 1; i >= 0; i--) {
            result.put(list.get(i).getKey(), list.get(i).getValue());
        }
        return result;
    }

    /**
     * Writes each description with its count to the debug log, framed by marker lines.
     */
    private static void printCache(LinkedHashMap<Prediction, Integer> frequencyCache) {
        Log.d("---------- CACHE ---------");
        for (Entry<Prediction, Integer> entry : frequencyCache.entrySet()) {
            Log.d(entry.getKey().getDescription() + " : " + entry.getValue());
        }
        Log.d("--------------------------");
    }

}
