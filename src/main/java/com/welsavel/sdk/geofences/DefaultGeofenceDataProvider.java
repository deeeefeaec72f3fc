/*
 * Keeps the geofence manager's working state: an in-memory list of Geofence objects, a
 * SimpleGeofenceStore of saved geofences, and the current and last-refresh locations and last
 * fetch time, each mirrored into GeofencePrefsAdapter so they survive restarts. injectDependencies
 * must run first, because it creates prefs and geofenceStore, which nearly every other method
 * dereferences. The in-memory list and the store are separate: persist and clear calls touch only
 * the store, and addGeofenceEntry touches only the list.
 */
package com.welsavel.sdk.geofences;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.location.Geofence;
import com.welsavel.sdk.WelsavelSdk;
import com.welsavel.sdk.geofences.model.SdkGeofenceDataProvider;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({ "WeakerAccess", "unused" }) class DefaultGeofenceDataProvider implements SdkGeofenceDataProvider {
	// Live list handed out by getCurrentGeofences; callers that change it change this provider's
	// state.
	final List<Geofence> geofences = new ArrayList<>();
	SimpleGeofenceStore geofenceStore;
	GeofencePrefsAdapter prefs;
	Location currentLocation;
	Location lastGeofenceRefreshLocation;
	long lastGeofenceFetchTimeMillis;

	public DefaultGeofenceDataProvider() {
	}

	// Builds prefs before reading anything back, so an enabled config's reset of saved locations,
	// fetch time and run-once flag happens before those values are recovered below.
	@Override public void injectDependencies(GeofenceManager mgr) {
		Context ctx = mgr.getContext();
		GeofencesConfig geofencesConfig = mgr.getGeofencesConfig();
		prefs = new GeofencePrefsAdapter(ctx, geofencesConfig);
		geofenceStore = new SimpleGeofenceStore(ctx);
		if(geofencesConfig.isEnabled()) {
			// With an enabled config the store is cleared before loading, so the list starts from
			// whatever the store still holds after clearing.
			geofenceStore.clearGeofences();
		}
		// initialize with data from the store
		geofences.addAll(geofenceStore.getAllGeofences());
		// Sets the run-once flag after applyConfig may have removed it, so didManagerRunOnce
		// reports true after every injectDependencies.
		prefs.setRunOnce();
		// recover persisted data
		currentLocation = prefs.getCurrentLocation();
		lastGeofenceRefreshLocation = prefs.getLastGeofenceLocation();
		// Reads -1 when no fetch time has been saved, or after an enabled config removed it.
		lastGeofenceFetchTimeMillis = prefs.getLastGeofenceFetchTimeMillis();
	}

	@Override public boolean didManagerRunOnce() {
		return prefs.didRunOnce();
	}

	@Override public void saveLastGeofenceRefreshLocation(Location location) {
		// A null location clears the field but leaves the saved value, because the adapter ignores
		// null.
		lastGeofenceRefreshLocation = location;
		prefs.saveLastGeofenceLocation(location);
	}

	@Override public Location getCurrentLocation() {
		return currentLocation;
	}

	@Override public void saveCurrentLocation(Location location) {
		currentLocation = location;
		prefs.saveCurrentLocation(currentLocation);
	}

	// Example: a fetch at time T with the default 86,400 s period logs a next refresh time of T +
	// 86,400,000 ms; the sum is only logged, not stored.
	@Override public void saveLastGeofenceFetchTimeMillis(long timeMillis) {
		lastGeofenceFetchTimeMillis = timeMillis;
		prefs.saveLastGeofenceFetchTime(lastGeofenceFetchTimeMillis);
		long refreshPeriodMillis = prefs.getGeofenceRefreshPeriodInMillis();
		long nextGeofenceRefreshTime = lastGeofenceFetchTimeMillis + refreshPeriodMillis;
		WelsavelSdk.getLogger().d("DefaultSdkGeofenceDataProvider",
			String.format("Geofence Data successfully refreshed at: %s.\nNext Geofence Data Refresh Time: %s",
				GeofenceUtils.getFormattedDateForTimestamp(lastGeofenceFetchTimeMillis),
				GeofenceUtils.getFormattedDateForTimestamp(nextGeofenceRefreshTime)));
	}

	@Override public void setFetchDistanceThreshold(double meters) {
		prefs.saveFetchDistanceThreshold(meters);
	}

	@Override public double getFetchDistanceThreshold() {
		return prefs.getFetchDistanceThreshold();
	}

	// Null entries are skipped; duplicates are not checked, so the same id can be appended twice.
	@Override public void addGeofenceEntry(SimpleGeofence geofence) {
		if(geofence != null) {
			geofences.add(geofence.toGeofence());
		}
	}

	@Override public double getGeofenceMedianDistance() {
		return prefs.getGeofenceMedianDistance();
	}

	@Override
	public void setGeofenceMedianDistance(double meters) {
		prefs.saveGeofenceDistance(meters);
	}

	@Override public long getLocationFastRefreshPeriodInMillis() {
		return prefs.getLocationFastRefreshPeriodInMillis();
	}

	@Override public long getLocationRefreshPeriodInMillis() {
		return prefs.getLocationRefreshPeriodInMillis();
	}

	@Override public int getSmallestDisplacementInMeters() {
		return prefs.getSmallestDisplacementInMeters();
	}

	@Override public long getGeofenceRefreshPeriodInMillis() {
		return prefs.getGeofenceRefreshPeriodInMillis();
	}

	@Override public int getLocationAccuracyInMeters() {
		return prefs.getLocationAccuracyInMeters();
	}

	// Reads the saved double from prefs, not currentLocation, and returns 0.0 if none was saved.
	@Override public double getCurrentLatitude() {
		return prefs.getCurrentLatitude();
	}

	@Override public double getCurrentLongitude() {
		return prefs.getCurrentLongitude();
	}

	@Override public List<Geofence> getCurrentGeofences() {
		return geofences;
	}

	@Override
	public SimpleGeofence getGeofenceById(String id) {
		return geofenceStore.getGeofence(id);
	}

	@Override
	public Location getLastGeofenceRefreshLocation() {
		return lastGeofenceRefreshLocation;
	}

	@Override
	public void persistGeofence(String geofenceId, SimpleGeofence geofence) {
		geofenceStore.saveGeofence(geofenceId, geofence);
	}

	@Override
	public void clearGeofence(String geofenceId) {
		geofenceStore.removeGeofence(geofenceId);
	}

	@Override
	public void persistGeofences(List<SimpleGeofence> list) {
		geofenceStore.saveGeofences(list);
	}

	@Override
	public void clearGeofences() {
		geofenceStore.clearGeofences();
	}

	@Override
	public long getLastGeofenceFetchTimeMillis() {
		return lastGeofenceFetchTimeMillis;
	}

	@Override
	public long getGeofenceRefreshPeriodInSeconds() {
		// Returns seconds, unlike getGeofenceRefreshPeriodInMillis, which reads the same setting.
		return prefs.getGeofenceRefreshRateSecs();
	}

}
