package com.welsavel.sdk.geofences;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.location.Geofence;
import com.welsavel.sdk.WelsavelSdk;
import com.welsavel.sdk.persistence.SdkPrefsAdapterImpl;
import com.welsavel.sdk.utility.SdkUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A data storage API for persisting Simple Geofences.
 */
class SimpleGeofenceStore extends SdkPrefsAdapterImpl {

    /**
     * TAG serves as the log tag and is also passed to the parent constructor. Changing it changes
     * the value the parent store is built with.
     */
    private static final String TAG = "SimpleGeofenceStore";

    /**
     * Regex pattern that can be used to determine whether a persisted Key in
     * our SharedPreferences file represents part of a Geofence.
     * <p>
     * It is important to note that this pattern *does not* match all possible
     * Simple Geofence keys - it matches only those whose ID is an Integer.
     * </p>
     * <p>
     * The builder of the Regex Pattern <strong>must</strong> provide a grouping in its
     * prior components that will represent the index of the Geofence packet.
     * </p>
     */
    private static final String keyPattern = GeofenceUtils.KEY_PREFIX
                                             + "(\\d+)" /* Here we assume there are no numerical ID's AFTER the actual Geofence ID */
                                             + "_.*?"; /* We don't care what key comes after this ID - could be anything. */

    /**
     * Default Constructor
     *
     * @param context Android Application context.
     */
    public SimpleGeofenceStore(Context context) {
        super(context, TAG);
    }


    /**
     * Convenience method for constructing the key prefix for a given Geofence in the SharedPreferences store.
     *
     * @param geofenceId    ID of the Geofence entry.
     * @param keyParticular The specific data column to be constructed in the key prefix.
     *
     * @return A string value matching the required in the persisted Map object.
     */
    private String buildKey(String geofenceId, String keyParticular) {
        // Keys have the form KEY_PREFIX + id + '_' + column. For id "12" and KEY_LATITUDE that is
        // KEY_PREFIX + "12_" + KEY_LATITUDE. keyPattern depends on this '_' separator, so the two
        // must change together.
        return GeofenceUtils.KEY_PREFIX + geofenceId + '_' + keyParticular;
    }


    /**
     * Look up the {@code SimpleGeofence} object for a given ID {@code String}.
     *
     * @param geofenceId The Geofence ID.
     *
     * @return A {@link SimpleGeofence} matching the ID provided, or null if none.
     */
    public SimpleGeofence getGeofence(String geofenceId) {
        // Every column is read with a -999 default, so a geofence missing any column comes back
        // null. A stored value that equals -999 is treated as missing too.
        SharedPreferences prefs = getSharedPrefs();

        // Collect all the data that composes a simple geofence object using its ID.
        double lat        = SdkUtils.getDouble(prefs, buildKey(geofenceId, GeofenceUtils.KEY_LATITUDE), -999.0);
        double lng        = SdkUtils.getDouble(prefs, buildKey(geofenceId, GeofenceUtils.KEY_LONGITUDE), -999.0);
        // Distance is stored as a float and widened here. -999.0F widens to exactly -999.0, so the
        // double comparison below still detects the default.
        double distance = prefs.getFloat(buildKey(geofenceId, GeofenceUtils.KEY_DISTANCE), -999.0F);
        float radius   = prefs.getFloat(buildKey(geofenceId, GeofenceUtils.KEY_RADIUS), -999.0F);
        long duration  = prefs.getLong(buildKey(geofenceId, GeofenceUtils.KEY_EXPIRATION_DURATION), -999L);
        int transition = prefs.getInt(buildKey(geofenceId, GeofenceUtils.KEY_TRANSITION_TYPE), -999);

        // Once all data elements are described, create the Geofence object.
        // If there is bad data stored somehow, we'll be storing invalid values, which means we'll be
        // returning null otherwise.
        if (lat != -999.0
            && lng != -999.0
            && distance != -999.0
            && radius != -999.0F
            && duration != -999L
            && transition != -999
            ) {

            // One gotcha here is that we chose to store the latitude and longitude values as longs.
            // The bit structure of these "long" values happen to be exactly the same as how Java
            // looks at a Double - the same numeric, bit for bit. We just have to use the appropriate
            // Double value translator to make sense of the bits, but the bits are the same.
            return new SimpleGeofence(geofenceId, lat, lng, distance, radius, duration, transition);
        }
        else {
            return null;
        }
    }


    /**
     * Builds and returns {@link Geofence} objects from any stored Geofences pulled from
     * persistent storage.
     *
     * @return A {@link List} of Geofence elements successfully de-serialized from the persistent
     * storage device. If no elements exist, or if reading the stored entries fails, returns an empty list.
     */
    public List<Geofence> getAllGeofences() {
        // Stays null if getAll() throws, and the method then returns the empty list. The result is
        // never null.
        Map<String, ?> allGeofences = null;
        List<Geofence> fences       = new ArrayList<Geofence>();

        // Depending on how we're starting up, we may need to recover Geofences already being watched
        try {
            allGeofences = getSharedPrefs().getAll();
        }
        catch (Exception e) {
            WelsavelSdk.getLogger().w(TAG, "Caught while trying to restore persisted Geofence entries: " + e.getMessage(), e);
        }

        // Did we actually find any entries in the persistence file?
        if (allGeofences != null && allGeofences.size() > 0) {

            // Store recreated Geofences hashed by Id
            Map<String, Map<String, Object>> recovered = new HashMap<String, Map<String, Object>>();

            // Pattern to recognize geofence keys from other PRefs
            Pattern pattern = Pattern.compile(keyPattern);

            // Iterate through all persisted Geofences found, and aggregate all their constituent data elements
            // into respective Geofence packets.
            Set<? extends Map.Entry<String, ?>> entries = allGeofences.entrySet();
            for (Map.Entry<String, ?> entry : entries) {
                // Keys are trimmed before matching, and matches() requires the whole key to fit
                // keyPattern. Keys whose ID is not all digits are skipped here, even though
                // getGeofence can read them.
                String key   = entry.getKey().trim();
                Object value = entry.getValue();

                Matcher m = pattern.matcher(key);
                if (m.matches()) {
                    String id             = m.group(1); // This will be the index of the geofence that is obtained from the stored KEY element
                    // replaceFirst rescans the key with find(), where the lazy ".*?" matches
                    // nothing, so only KEY_PREFIX, the digits and the '_' are removed. KEY_PREFIX
                    // + "12_" + KEY_LATITUDE becomes KEY_LATITUDE, the name the lookups below use.
                    String actualKeyValue = m.replaceFirst("");

                    // Do we already have a packet for this value to be stored?
                    Map<String, Object> geofencePacket = recovered.get(id);
                    if (geofencePacket == null) {
                        geofencePacket = new HashMap<String, Object>();
                    }

                    /*
					 * Create a "Packet" to add all of the specific Geofence attributes to.
					 * Once we have the packet of attributes needed to compose a Geofence, we can
					 * create the geofence object.
					 */
                    recovered.put(id, geofencePacket);
                    geofencePacket.put(actualKeyValue, value);
                }
            }

            // Once we've acquired the capabilities to do so, create a list of Geofence elements
            // that were found in persistent storage.
            Set<Map.Entry<String, Map<String, Object>>> packetEntries = recovered.entrySet();
            // HashMap iteration order is unspecified, so the returned list is in neither save
            // order nor ID order.
            for (Map.Entry<String, Map<String, Object>> packetEntry : packetEntries) {
                Map<String, Object> packet = packetEntry.getValue();

                // Latitude and longitude are stored as the raw long bits of their double values.
                double lat     = Double.longBitsToDouble((Long) packet.get(GeofenceUtils.KEY_LATITUDE));
                double lng     = Double.longBitsToDouble((Long) packet.get(GeofenceUtils.KEY_LONGITUDE));
                double distance = ((Float) packet.get(GeofenceUtils.KEY_DISTANCE)).floatValue();
                float radius   = (Float) packet.get(GeofenceUtils.KEY_RADIUS);
                long duration  = (Long) packet.get(GeofenceUtils.KEY_EXPIRATION_DURATION);
                int transition = (Integer) packet.get(GeofenceUtils.KEY_TRANSITION_TYPE);

                // Unlike getGeofence, these values come straight from storage with no defaults.
                // This check only drops geofences whose stored values equal the -999 markers.
                if (lat != -999.0
                    && lng != -999.0
                    && distance != -999.0
                    && radius != -999.0F
                    && duration != -999L
                    && transition != -999) {
                    // The packet key is the digit string taken from the stored key, so the
                    // restored geofence keeps the ID it was saved under.
                    Geofence geofence = new SimpleGeofence(packetEntry.getKey(), lat, lng, distance, radius,
                            duration, transition).toGeofence();
                    // toGeofence() may return null; the log line is written only for non-null
                    // results.
                    if (geofence != null) {
                        WelsavelSdk.getLogger().d(TAG,
                                "Restoring Geofence [" + geofence.toString() + "] from persistent storage.");
                    }
                    fences.add(geofence);
                }

            } // End Looping through the recovered map entries

        }


        // We have all we need to provide registered Geofences to the listener.
        return fences;
    }


    /**
     * Save a serialized {@link SimpleGeofence} to persistent storage.
     *
     * @param id       The value representing the unique Geofence ID.
     * @param geofence The Geofence object to be saved.
     */
    public void saveGeofence(String id, SimpleGeofence geofence) {
        if (geofence == null) {
            return;
        }

        // All six columns go into one editor and are committed together by the single
        // saveSharedPrefs call below.
        SharedPreferences.Editor prefs = edit();

        // We need to store longs and doubles as a long, because Android doesn't handle Double's in the SharedPrefs
        SdkUtils.putDouble(prefs, buildKey(id, GeofenceUtils.KEY_LATITUDE), geofence.getLatitude());
        SdkUtils.putDouble(prefs, buildKey(id, GeofenceUtils.KEY_LONGITUDE), geofence.getLongitude());

        // Distance is narrowed to float for storage, losing precision: 1234.56789 reads back as
        // about 1234.5679.
        float geofenceDistance = (float)geofence.getDistance();
        prefs.putFloat(buildKey(id, GeofenceUtils.KEY_DISTANCE), geofenceDistance)
                .putFloat(buildKey(id, GeofenceUtils.KEY_RADIUS), geofence.getRadius())
                .putLong(buildKey(id, GeofenceUtils.KEY_EXPIRATION_DURATION), geofence.getExpirationDuration())
                .putInt(buildKey(id, GeofenceUtils.KEY_TRANSITION_TYPE), geofence.getTransitionType());
        saveSharedPrefs(prefs);
    }


    /**
     * Saves a {@link List} of {@link SimpleGeofence}s to persistent storage, each under its own ID.
     * Entries already stored under the same ID are overwritten.
     *
     * @param geofences A List of {@link SimpleGeofence}s to be saved.
     */
    public void saveGeofences(List<SimpleGeofence> geofences) {
        if (geofences == null) {
            return;
        }

        for (SimpleGeofence geofence : geofences) {
            // List elements must not be null, because a null element throws here before
            // saveGeofence's own null check. Each geofence is committed separately, so entries
            // saved before a failure stay saved.
            saveGeofence(geofence.getId(), geofence);
        }
    }


    /**
     * Wipe out any and all persisted Geofences this store. Useful if one wishes to reset
     * all Geofence monitoring.
     */
    public void clearGeofences() {
        // Alternatively we could use a Pattern-match operation on the Keys stored in the SharedPrefs
        // file, but that could be pricey process from a performance point of view.
        saveSharedPrefs(edit().clear());
    }


    /**
     * Removes the Geofence having the specified ID.
     *
     * @param geofenceId The ID of the Geofence to remove, of type {@link Geofence#getRequestId()}.
     */
    public void removeGeofence(String geofenceId) {
        // Removes exactly the six columns saveGeofence writes. A column added to saveGeofence must
        // be added here too, or it will outlive the geofence. An unknown ID removes nothing.
        saveSharedPrefs(edit()
                                .remove(buildKey(geofenceId, GeofenceUtils.KEY_LATITUDE))
                                .remove(buildKey(geofenceId, GeofenceUtils.KEY_LONGITUDE))
                                .remove(buildKey(geofenceId, GeofenceUtils.KEY_DISTANCE))
                                .remove(buildKey(geofenceId, GeofenceUtils.KEY_RADIUS))
                                .remove(buildKey(geofenceId, GeofenceUtils.KEY_EXPIRATION_DURATION))
                                .remove(buildKey(geofenceId, GeofenceUtils.KEY_TRANSITION_TYPE)));
    }

}
