/*
 * Holds the SDK's credentials and device details in memory as volatile fields with getters and
 * setters, so a value written on one thread is visible to readers on others. Fields start as null
 * or 0 until a loader or controller sets them.
 */
package com.welsavel.sdk.config;

import android.location.Location;

import com.welsavel.sdk.WelsavelSdk;

/**
 * In-memory copy of the SDK's credentials and device data.
 */
public class CredentialData {

    /**
     * The owning SDK instance, fixed at construction and exposed through getSdk.
     */
    private final WelsavelSdk sdk;
    /**
     * Each field is volatile but set independently, so a reader may see new values in some fields
     * and old values in others; the setters accept any value as given.
     */
    private volatile String deviceId;
    private volatile String clientKey;
    private volatile String clientName;
    private volatile int clientTypeId;
    private volatile String hostname;
    private volatile String imageUrlPrefix;
    private volatile String sdkVersion;
    private volatile String versionName;
    private volatile int versionCode;
    /**
     * Holds the last Location set, possibly null. ConfigManager writes it through the controller
     * and reads it back in awaitLocation.
     */
    private volatile Location location;

    public CredentialData(WelsavelSdk sdk) {
        this.sdk = sdk;
    }

    /**
     * Static fallback that does not touch any instance; imageUrlPrefix stays null until
     * setImageUrlPrefix runs.
     */
    public static String getDefaultImageUrlPrefix() {
        return "https://static.example/img/md5/";
    }

    public WelsavelSdk getSdk() {
        return sdk;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getClientKey() {
        return clientKey;
    }

    public void setClientKey(String clientKey) {
        this.clientKey = clientKey;
    }

    public String getClientName() {
        return clientName;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public int getClientTypeId() {
        return clientTypeId;
    }

    public void setClientTypeId(int clientTypeId) {
        this.clientTypeId = clientTypeId;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public String getImageUrlPrefix() {
        return imageUrlPrefix;
    }

    public void setImageUrlPrefix(String imageUrlPrefix) {
        this.imageUrlPrefix = imageUrlPrefix;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }
}
