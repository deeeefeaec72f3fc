/*
 * Stores the SDK's credential settings in a SharedPreferences file that is specific to the current
 * environment, and rebuilds an in-memory CredentialData from that file. Each update method writes
 * to storage only when the new value differs from the stored one. It then copies the value onto
 * the given CredentialData when that is not null, and returns this so calls can be chained.
 * loadCredentialData reads every key with a fallback default. It takes the device id from a
 * separate global preferences file, and restores location from the JSON string that
 * saveCurrentLocation wrote. locationToJson and jsonStringToLocation must agree on key names,
 * because a stored location only round-trips through both.
 */
package com.welsavel.sdk.config;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.text.TextUtils;

import com.welsavel.sdk.WelsavelSdk;
import com.welsavel.sdk.persistence.SdkPrefsAdapter;
import com.welsavel.sdk.persistence.SdkPrefsAdapterImpl;
import com.welsavel.sdk.utility.SdkUtils;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

class PrefsCredentialDataController implements CredentialDataController {

    private final WelsavelSdk sdk;
    private final String prefsName;
    private SdkPrefsAdapter prefsAdapter;

    public PrefsCredentialDataController(WelsavelSdk sdk) {
        this.sdk = sdk;
        // The file name includes the environment's toString, so each environment keeps its own
        // credentials, and switching environment reads a different file.
        this.prefsName = String.format("prefs_credential_data_%s", sdk.getEnvironment().toString());
        this.prefsAdapter = new SdkPrefsAdapterImpl(sdk.getContext(), prefsName);
    }

    @SuppressLint("CommitPrefEdits")
    @Override
    public CredentialDataController updateClientId(CredentialData credentialData, int clientId) {
        //
        // Update clientId in SharedPrefs
        if (prefsAdapter.getSharedPrefs().getInt("pref_client_type_id", 0) != clientId) {
            prefsAdapter.saveSharedPrefs(prefsAdapter.edit().putInt("pref_client_type_id", clientId));
        }
        //
        // Update in-memory CredentialData if possible
        if (credentialData != null) {
            credentialData.setClientTypeId(clientId);
        }
        // Returning this lets a caller chain several update calls on one CredentialData.
        return this;
    }

    @SuppressLint("CommitPrefEdits")
    @Override
    public CredentialDataController updateClientKey(CredentialData credentialData, String clientKey) {
        //
        // Update clientKey in SharedPrefs
        if (!prefsAdapter.getSharedPrefs().getString("pref_client_key", "").equals(clientKey)) {
            prefsAdapter.saveSharedPrefs(prefsAdapter.edit().putString("pref_client_key", clientKey));
        }
        //
        // Update in-memory CredentialData if possible
        if (credentialData != null) {
            credentialData.setClientKey(clientKey);
        }
        return this;
    }

    @SuppressLint("CommitPrefEdits")
    @Override
    public CredentialDataController updateClientName(CredentialData credentialData, String clientName) {
        //
        // Update clientName in SharedPrefs
        if (!prefsAdapter.getSharedPrefs().getString("pref_client_name", "").equals(clientName)) {
            prefsAdapter.saveSharedPrefs(prefsAdapter.edit().putString("pref_client_name", clientName));
        }
        //
        // Update in-memory CredentialData if possible
        if (credentialData != null) {
            credentialData.setClientName(clientName);
        }
        return this;
    }

    @SuppressLint("CommitPrefEdits")
    @Override
    public CredentialDataController updateClientHostname(CredentialData credentialData, String hostname) {
        //
        // Update hostname in SharedPrefs
        if (!prefsAdapter.getSharedPrefs().getString("pref_hostname", "").equals(hostname)) {
            prefsAdapter.saveSharedPrefs(prefsAdapter.edit().putString("pref_hostname", hostname));
        }
        //
        // Update in-memory CredentialData if possible
        if (credentialData != null) {
            credentialData.setHostname(hostname);
        }
        return this;
    }

    @SuppressLint("CommitPrefEdits")
    @Override
    public CredentialDataController updateImageUrlPrefix(CredentialData credentialData, String imgUrlPrefix) {
        //
        // Update image url prefix in SharedPrefs
        if (!prefsAdapter.getSharedPrefs().getString("pref_img_url_prefix", "").equals(imgUrlPrefix)) {
            prefsAdapter.saveSharedPrefs(prefsAdapter.edit().putString("pref_img_url_prefix", imgUrlPrefix));
        }

        //
        // Update in-memory CredentialData if possible
        if (credentialData != null) {
            credentialData.setImageUrlPrefix(imgUrlPrefix);
        }
        return this;
    }

    @SuppressLint("CommitPrefEdits")
    @Override
    public CredentialDataController updateVersionName(CredentialData credentialData, String versionName) {
        //
        // Update versionName in SharedPrefs
        if (!prefsAdapter.getSharedPrefs().getString("pref_version_name", "").equals(versionName)) {
            prefsAdapter.saveSharedPrefs(prefsAdapter.edit().putString("pref_version_name", versionName));
        }
        //
        // Update in-memory CredentialData if possible
        if (credentialData != null) {
            credentialData.setVersionName(versionName);
        }
        return this;
    }

    @SuppressLint("CommitPrefEdits")
    @Override
    public CredentialDataController updateVersionCode(CredentialData credentialData, int versionCode) {
        //
        // Update versionCode in SharedPrefs
        if (prefsAdapter.getSharedPrefs().getInt("pref_version_code", 0) != versionCode) {
            prefsAdapter.saveSharedPrefs(prefsAdapter.edit().putInt("pref_version_code", versionCode));
        }
        //
        // Update in-memory CredentialData if possible
        if (credentialData != null) {
            credentialData.setVersionCode(versionCode);
        }
        return this;
    }

    @Override
    public CredentialDataController updateLocation(CredentialData credentialData, Location location) {
        //
        // Update current location in SharedPrefs
        Location priorLocation = loadCurrentLocation();
        // With nothing stored, or stored JSON that fails to parse, priorLocation is null and the
        // new location is always saved.
        if (priorLocation == null || !priorLocation.equals(location)) {
            // location may be null here; saveCurrentLocation then stores zero coordinates and
            // clears the JSON entry.
            saveCurrentLocation(location);
        }
        //
        // Update current location in memory if possible
        if(credentialData != null){
            credentialData.setLocation(location);
        }
        return this;
    }

    private String getDeviceId() {
        Context ctx = sdk.getContext();
        // The device id lives in an application-wide file that is not tied to the environment, so
        // it stays the same when the environment changes.
        SharedPreferences globalPrefs = ctx.getSharedPreferences("qbmetu.global", Context.MODE_PRIVATE);
        SharedPreferences credentialDataPrefs = prefsAdapter.getSharedPrefs();

        // move a deviceId kept in the credential-data shared-preferences over to the global ones
        if (credentialDataPrefs.contains("deviceId")) {
            String originalDeviceId = credentialDataPrefs.getString("deviceId", null);
            if (!TextUtils.isEmpty(originalDeviceId)) {
                globalPrefs.edit().putString("deviceId", originalDeviceId).apply(); // save for next time
            }
            // If the environment file held an empty deviceId, it is dropped and the global file or
            // a new UUID decides the result.
            credentialDataPrefs.edit().remove("deviceId").apply(); // remove this now from explicit prefs.
        }

        // deviceId stored in a global/application shared-preference
        String deviceId = globalPrefs.getString("deviceId", null);
        // Both a missing id and an empty one fall through to generating a new id.
        if (!TextUtils.isEmpty(deviceId)) {
            return deviceId;
        }

        // couldn't find a deviceId - so we must make one, and save it globally.
        deviceId = UUID.randomUUID().toString();
        // apply writes in the background, but the id is returned from memory straight away, so
        // this call needs no disk read.
        globalPrefs.edit().putString("deviceId", deviceId).apply();
        return deviceId;
    }

    /**
     * Load our full CredentialData from shared preferences
     */
    @Override
    public CredentialData loadCredentialData(){
        CredentialData credentialData = new CredentialData(sdk);

        // Sync up with shared prefs
        SharedPreferences prefs = prefsAdapter.getSharedPrefs();
        // Loading credential data may itself write to both preference files, through the migration
        // and generation in getDeviceId.
        credentialData.setDeviceId(getDeviceId());
        credentialData.setClientKey(prefs.getString("pref_client_key", ""));
        credentialData.setClientName(prefs.getString("pref_client_name", ""));
        credentialData.setClientTypeId(prefs.getInt("pref_client_type_id", 0));
        // Until updateClientHostname stores a value, the hostname falls back to this default.
        credentialData.setHostname(prefs.getString("pref_hostname", "http://sdk.example"));
        String imgUrlPrefix = prefs.getString("pref_img_url_prefix", "");
        // An empty stored prefix is treated as unset. For example, updateImageUrlPrefix with ""
        // stores "", and the next load returns the default prefix.
        credentialData.setImageUrlPrefix(SdkUtils.isNullOrEmpty(imgUrlPrefix) ? CredentialData.getDefaultImageUrlPrefix() : imgUrlPrefix);
        // The SDK version is fixed in code rather than read from storage, so it is never
        // persisted.
        credentialData.setSdkVersion("5.0.0");
        credentialData.setVersionName(prefs.getString("pref_version_name", ""));
        credentialData.setVersionCode(prefs.getInt("pref_version_code", 0));
        // This is null when no location was saved, when a null location was saved, or when the
        // stored JSON can't be parsed.
        credentialData.setLocation(loadCurrentLocation()); // save Location to in-memory CredentialData

        return credentialData;
    }

    @SuppressLint("CommitPrefEdits")
    void saveCurrentLocation(Location location){
        // A null location is recorded as latitude 0.0 and longitude 0.0 in the plain coordinate
        // keys.
        double latitude =  0.0d;
        double longitude = 0.0d;
        if(location != null){
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        }
        WelsavelSdk.getLogger().d("RetailSdk", "Current Location saved to prefs: latitude: " + latitude + ",  longitude: " + longitude );
        SharedPreferences.Editor edit = prefsAdapter.edit();
        // locationToJsonString returns null for a null location or a JSON failure. Storing null
        // removes the key, so the next loadCurrentLocation returns null.
        edit.putString("sdk_current_location", locationToJsonString(location));
        // The plain latitude and longitude are written alongside the JSON in the same edit, so
        // both reach storage in one save.
        SdkUtils.putDouble(edit, "latitude", latitude);
        SdkUtils.putDouble(edit, "longitude", longitude);
        prefsAdapter.saveSharedPrefs(edit);
    }

    Location loadCurrentLocation(){
        // The empty-string default skips parsing when no location has been saved.
        String jsonLocation = prefsAdapter.getSharedPrefs().getString("sdk_current_location", "");
        Location location = null;
        if(!SdkUtils.isNullOrEmpty(jsonLocation)){
            Location loadedLocation = jsonStringToLocation(jsonLocation);
            if(loadedLocation != null){
                location = loadedLocation;
                // Only a successfully parsed location is logged, and it is returned as is.
                WelsavelSdk.getLogger().d("RetailSdk", "Current loaded Location from prefs: latitude: " + location.getLatitude() + ",  longitude: " + location.getLongitude() );
            }
        }
        return location;
    }


    /**
     * Key names must match jsonStringToLocation. The has* flags are stored so unset optional
     * fields are not restored as set. Throws JSONException for NaN or infinite doubles, which
     * org.json rejects.
     */
    JSONObject locationToJson(Location location) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("provider", location.getProvider());
        // time is stored as a long in milliseconds and read back with getLong in
        // jsonStringToLocation.
        json.put("timestamp", location.getTime());
        json.put("latitude", location.getLatitude());
        json.put("longitude", location.getLongitude());
        json.put("altitude", location.getAltitude());
        json.put("hasAltitude", location.hasAltitude());
        json.put("accuracy", location.getAccuracy());
        json.put("hasAccuracy", location.hasAccuracy());
        json.put("bearing", location.getBearing());
        json.put("hasBearing", location.hasBearing());
        json.put("speed", location.getSpeed());
        json.put("hasSpeed", location.hasSpeed());
        return json;
    }


    String locationToJsonString(Location location){
        // A null input returns null without logging, unlike a JSON failure, which is logged as a
        // warning.
        if(location == null) return null;
        try {
            return locationToJson(location).toString();
        }catch(JSONException e){
            WelsavelSdk.getLogger().w("RetailSdk", "locationToJsonString() caught: " + e.getMessage(), e);
            return null;
        }
    }

    Location jsonStringToLocation(String jsonLocation){
        // Parsing is all or nothing. If any key read below is missing, for example an older entry
        // without hasSpeed, the get call throws JSONException and the whole location becomes null.
        JSONTokener locationTokener = new JSONTokener(jsonLocation);
        JSONObject json;
        Location location = null;
        try {
            json = new JSONObject(locationTokener);
            location = new Location(json.getString("provider"));
            location.setTime(json.getLong("timestamp"));
            location.setLongitude(json.getDouble("longitude"));
            location.setLatitude(json.getDouble("latitude"));
            // Optional fields are set only when their flag is true. Calling setAltitude would also
            // mark the field as present, so a location saved without altitude comes back with
            // hasAltitude false.
            if (json.getBoolean("hasAltitude")){
                location.setAltitude(json.getDouble("altitude"));
            }
            if (json.getBoolean("hasAccuracy")){
                // Accuracy was written as a float widened to a double, so casting it back to float
                // restores the stored value.
                location.setAccuracy((float) json.getDouble("accuracy"));
            }
            if (json.getBoolean("hasBearing")){
                location.setBearing((float) json.getDouble("bearing"));
            }
            if (json.getBoolean("hasSpeed")){
                location.setSpeed((float) json.getDouble("speed"));
            }
        } catch (JSONException e) {
            WelsavelSdk.getLogger().w("RetailSdk", "jsonStringToLocation() caught: " + e.getMessage(), e);
            // Returning null here rather than a half-filled Location means callers never see
            // partial data.
            return null;
        }
        return location;
    }
}
