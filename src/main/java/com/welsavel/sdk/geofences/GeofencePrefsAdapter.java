/*
 * Stores geofence and location settings in a dedicated SharedPreferences file through the
 * SdkPrefsAdapterImpl base. The constructor that takes a GeofencesConfig copies its values into
 * the file, and an enabled config also wipes saved location and fetch state. Locations are stored
 * as JSON strings built by locationToJson and read back by parseLocation, with keys that must
 * match on both sides. Doubles go through SdkUtils.putDouble and getDouble, so any value written
 * that way must be read the same way. Getters fall back to fixed defaults when a key is absent.
 */
package com.welsavel.sdk.geofences;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.text.TextUtils;

import com.welsavel.sdk.WelsavelSdk;
import com.welsavel.sdk.persistence.SdkPrefsAdapterImpl;
import com.welsavel.sdk.utility.SdkUtils;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

@SuppressWarnings({ "unused", "WeakerAccess" }) class GeofencePrefsAdapter extends SdkPrefsAdapterImpl {

	// 24 hours is 86,400 seconds, used when no refresh rate has been stored.
	public static final long DEFAULT_GEOFENCE_REFRESH_RATE_SECS = TimeUnit.HOURS.toSeconds(24);
	// 60 minutes is 3,600 seconds.
	public static final long DEFAULT_LOCATION_REFRESH_RATE_SECS = TimeUnit.MINUTES.toSeconds(60);
	// 2 minutes is 120 seconds.
	public static final long DEFAULT_LOCATION_FAST_REFRESH_RATE_SECS = TimeUnit.MINUTES.toSeconds(2); // 2 mins

	private static final String GEOFENCE_PREF_FILE_NAME = "geofenceDefaultPrefFile";

	public GeofencePrefsAdapter(Context ctx) {
		super(ctx, GEOFENCE_PREF_FILE_NAME);
	}

	// A null config leaves the file as it is, so stored values and the getter defaults stay in
	// effect.
	public GeofencePrefsAdapter(Context ctx, GeofencesConfig prefsDefaults) {
		this(ctx);
		if(prefsDefaults != null) {
			applyConfig(prefsDefaults);
		}
	}

	@SuppressLint("CommitPrefEdits")
	private void putLocation(Location location, String prefKey) {
		String prefValue = locationToJsonString(location);
		if(!TextUtils.isEmpty(prefValue) && !TextUtils.isEmpty(prefKey)) {
			saveSharedPrefs(edit().putString(prefKey, prefValue));
		}

	}

	@SuppressLint("CommitPrefEdits")
	private void saveCurrentCoordinates(Location location, String latitudeKey, String longitudeKey) {
		double latitude = location.getLatitude();
		double longitude = location.getLongitude();
		WelsavelSdk.getLogger().d("GeofencePrefsAdapter", "current latitude: " + latitude + "  longitude: " + longitude);
		SharedPreferences.Editor prefsEditor = edit();
		prefsEditor.putString("PREF_CURRENT_LOC", locationToJsonString(location));
		SdkUtils.putDouble(prefsEditor, latitudeKey, latitude);
		SdkUtils.putDouble(prefsEditor, longitudeKey, longitude);
		saveSharedPrefs(prefsEditor);
	}

	// A missing key reads as an empty string, which yields null without parsing.
	private Location readLocation(String prefKey) {
		Location location = null;
		if(!TextUtils.isEmpty(prefKey)) {
			String val = getSharedPrefs().getString(prefKey, "");
			if(!TextUtils.isEmpty(val)) {
				location = parseLocation(val);
			}
		}
		return location;
	}

	// Every key read here must be present, including all four has-flags; any missing key throws
	// JSONException, which is logged and returns null. Altitude, accuracy, bearing and speed are
	// applied only when their flag is true.
	protected Location parseLocation(String jsonString) {
		JSONTokener tokener = new JSONTokener(jsonString);
		try {
			JSONObject jobj = new JSONObject(tokener);
			Location location = new Location(jobj.getString("provider"));
			location.setTime(jobj.getLong("timestamp"));
			location.setLongitude(jobj.getDouble("longitude"));
			location.setLatitude(jobj.getDouble("latitude"));
			if(jobj.getBoolean("hasAltitude")) {
				location.hasAltitude();
				location.setAltitude(jobj.getDouble("altitude"));
			}
			if(jobj.getBoolean("hasAccuracy")) {
				location.hasAccuracy();
				location.setAccuracy((float) jobj.getDouble("accuracy"));
			}
			if(jobj.getBoolean("hasBearing")) {
				location.hasBearing();
				location.setBearing((float) jobj.getDouble("bearing"));
			}
			if(jobj.getBoolean("hasSpeed")) {
				location.hasSpeed();
				location.setSpeed((float) jobj.getDouble("speed"));
			}
			return location;
		} catch(JSONException e) {
			WelsavelSdk.getLogger().w("GeofencePrefsAdapter", "jsonStringToLocation() caught: " + e.getMessage(), e);
			return null;
		}
	}

	// Writes only while the flag is false, so repeated calls after the first do not touch the
	// file.
	void setRunOnce() {
		if(!getSharedPrefs().getBoolean("geofenceManRunOnce", false)) {
			saveSharedPrefs(edit().putBoolean("geofenceManRunOnce", true));
		}
	}

	@SuppressLint("CommitPrefEdits")
	void saveFetchDistanceThreshold(double meters) {
		SharedPreferences.Editor prefsEditor = edit();
		SdkUtils.putDouble(prefsEditor, "pref_fetch_distance_threshold", meters);
		saveSharedPrefs(prefsEditor);
	}

	@SuppressLint("CommitPrefEdits") public void saveLastGeofenceFetchTime(long timeMillis) {
		saveSharedPrefs(edit().putLong("pref_last_geofence_fetch_time_millis", timeMillis));
	}

	void saveCurrentLocation(Location location) {
		if(location != null) {
			saveCurrentCoordinates(location, "PREF_CURRENT_LATITUDE", "PREF_CURRENT_LONGITUDE");
		}
	}

	// Runs on each construction with a config, so the configured rates, displacement, accuracy and
	// threshold overwrite any values set since, such as through saveFetchDistanceThreshold.
	@SuppressLint("CommitPrefEdits") void applyConfig(GeofencesConfig config) {
		if(config != null) {
			SharedPreferences.Editor editor = edit();
			editor.putLong("pref_geofence_refresh_rate_secs", config.getGeofenceRefreshRateInSecs())
				.putLong("pref_location_refresh_rate_secs", config.getLocationRefreshRateInSecs())
				.putLong("pref_location_fast_refresh_rate_secs", config.getLocationFastRefreshRateInSecs())
				.putInt("pref_smallest_displacement_in_meters", config.getSmallestDisplacementInMeters())
				.putInt("pref_max_reg_geofences", config.getMaxRegisteredGeofences())
				.putInt("pref_location_accuracy_in_meters", config.getLocationAccuracyInMeters());
			// Stored through SdkUtils.putDouble so getFetchDistanceThreshold can read it back with
			// SdkUtils.getDouble.
			SdkUtils.putDouble(editor, "pref_fetch_distance_threshold", config.getFetchDistanceThreshold());
			// An enabled config resets state so the next start behaves like a first run.
			// The pref_max_reg_geofences value is put again after the removals, so the
			// configured value is kept.
			if(config.isEnabled()) {
				// remove the saved location and geofence state
				editor.remove("PREF_CURRENT_LATITUDE").remove("PREF_CURRENT_LONGITUDE")
					.remove("PREF_CURRENT_LOC").remove("PREF_LAST_GEOFENCE_LOC")
					.remove("pref_last_geofence_fetch_time_millis")
					.remove("pref_geofence_distance")
					.remove("geofenceManRunOnce")
					.remove("pref_max_reg_geofences");
				editor.putInt("pref_max_reg_geofences", config.getMaxRegisteredGeofences());
			}
			// One save applies all the puts and removals together.
			saveSharedPrefs(editor);
		}
	}

	@SuppressLint("CommitPrefEdits")
	void saveGeofenceDistance(double meters) {
		// Read back by getGeofenceMedianDistance; an enabled config removes it, so the getter then
		// returns 1000.
		saveSharedPrefs(SdkUtils.putDouble(edit(), "pref_geofence_distance", meters));
	}

	void saveLastGeofenceLocation(Location location) {
		if(location != null) {
			putLocation(location, "PREF_LAST_GEOFENCE_LOC");
		}
	}

	boolean didRunOnce() {
		return getSharedPrefs().getBoolean("geofenceManRunOnce", false);
	}

	double getCurrentLatitude() {
		return SdkUtils.getDouble(getSharedPrefs(), "PREF_CURRENT_LATITUDE", 0.0);
	}

	// Every field is written with its has-flag, so parseLocation finds all the keys it requires.
	protected JSONObject locationToJson(Location location) throws JSONException {
		JSONObject jobj = new JSONObject();
		jobj.put("provider", location.getProvider());
		jobj.put("timestamp", location.getTime());
		jobj.put("latitude", location.getLatitude());
		jobj.put("longitude", location.getLongitude());
		jobj.put("altitude", location.getAltitude());
		jobj.put("hasAltitude", location.hasAltitude());
		jobj.put("accuracy", location.getAccuracy());
		jobj.put("hasAccuracy", location.hasAccuracy());
		jobj.put("bearing", location.getBearing());
		jobj.put("hasBearing", location.hasBearing());
		jobj.put("speed", location.getSpeed());
		jobj.put("hasSpeed", location.hasSpeed());
		return jobj;
	}

	double getCurrentLongitude() {
		return SdkUtils.getDouble(getSharedPrefs(), "PREF_CURRENT_LONGITUDE", 0.0);
	}

	// Returns null for a null location or when building the JSON fails; putLocation then writes
	// nothing.
	protected String locationToJsonString(Location location) {
		String jsonString = null;
		if(location != null) {
			try {
				JSONObject jobj = locationToJson(location);
				jsonString = jobj.toString();
			} catch(JSONException e) {
				WelsavelSdk.getLogger().w("GeofencePrefsAdapter", "locationToJsonString() caught: " + e.getMessage(), e);
			}
		}
		return jsonString;
	}

	Location getCurrentLocation() {
		return readLocation("PREF_CURRENT_LOC");
	}

	Location getLastGeofenceLocation() {
		return readLocation("PREF_LAST_GEOFENCE_LOC");
	}

	// Written by applyConfig from the config's geofence refresh rate.
	public long getGeofenceRefreshRateSecs() {
		// defaults to 24 HOURS
		return getSharedPrefs().getLong("pref_geofence_refresh_rate_secs", DEFAULT_GEOFENCE_REFRESH_RATE_SECS);
	}

	// Example: the default 86,400 s becomes 86,400,000 ms.
	public long getGeofenceRefreshPeriodInMillis() {
		// defaults to 24 HOURS
		return TimeUnit.SECONDS.toMillis(getGeofenceRefreshRateSecs());
	}

	public long getLocationRefreshRateSecs() {
		// defaults to 60 minutes
		return getSharedPrefs().getLong("pref_location_refresh_rate_secs", DEFAULT_LOCATION_REFRESH_RATE_SECS);
	}

	public long getLocationRefreshPeriodInMillis() {
		return TimeUnit.SECONDS.toMillis(getLocationRefreshRateSecs());
	}

	// Example: the default 120 s becomes 120,000 ms.
	public long getLocationFastRefreshPeriodInMillis() {
		return TimeUnit.SECONDS.toMillis(getLocationFastRefreshRateSecs());
	}

	public long getLocationFastRefreshRateSecs() {
		// defaults to 2 minutes
		return getSharedPrefs().getLong("pref_location_fast_refresh_rate_secs", DEFAULT_LOCATION_FAST_REFRESH_RATE_SECS);
	}

	public double getFetchDistanceThreshold() {
		// defaults to 1000 meters
		return SdkUtils.getDouble(getSharedPrefs(), "pref_fetch_distance_threshold", 1000.0);
	}

	public double getGeofenceMedianDistance() {
		// defaults to 1000 meters
		return SdkUtils.getDouble(getSharedPrefs(), "pref_geofence_distance", 1000.0);
	}

	// Zero when no config has set a value.
	public int getSmallestDisplacementInMeters() {
		// defaults to 0
		return getSharedPrefs().getInt("pref_smallest_displacement_in_meters", 0);
	}

	public int getLocationAccuracyInMeters() {
		// defaults to 150
		return getSharedPrefs().getInt("pref_location_accuracy_in_meters", 150);
	}

	// -1 means no fetch time is stored, either because none was ever saved or because an enabled
	// config removed it.
	public long getLastGeofenceFetchTimeMillis() {
		return getSharedPrefs().getLong("pref_last_geofence_fetch_time_millis", -1L);
	}

}
