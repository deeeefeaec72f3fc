/*
 * Holds one beacon device record. The nested Gson adapter converts it to and from JSON, and it
 * travels between components as a Parcelable. isWithinProximity and
 * shouldReportThisDeviceEncounter test a ranged reading against the device,
 * createTrackingEventBuilder builds the encounter event, and encounterWasJustReported stamps the
 * time the rate check reads. LastReported is written to JSON, so the rate limit can carry over a
 * persist and reload. Health status is parcelled but not in JSON; it is set through
 * setHealthStatus, typically from unpackHealthStatus.
 */
package com.welsavel.sdk.beacons.requests;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.welsavel.sdk.beacons.BeaconProximity;
import com.welsavel.sdk.metrics.model.TrackingEvent;
import com.welsavel.sdk.utility.AbsGsonTypeAdapter;
import com.welsavel.sdk.utility.GsonParserUtils;
import com.welsavel.sdk.utility.SdkUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * A beacon device of the fetched beacon data: where it is placed (store, position), its iBeacon
 * major/minor, the campaign it triggers and the proximity needed for that.
 * <p>
 * JSON keys: DeviceID, Major, Minor, StoreID, StoreName, StoreSubName, PositionID, Position,
 * CampaignID, Proximity (IMMEDIATE|NEAR|FAR|UNKNOWN), LastReported (epoch seconds, kept locally).
 * The ranged iBeacon major packs the health status in its top two bits (bits 14-15) and the major
 * id in the lower 14 bits.
 */
public class BeaconDevice implements Parcelable {

    /**
     * 0x3FFF keeps the lower 14 bits. The shift and the 2-bit mask pick out bits 14-15.
     */
    private static final int MAJOR_ID_MASK = 0x3FFF;
    private static final int HEALTH_STATUS_SHIFT = 14;
    private static final int HEALTH_STATUS_MASK = 0x3;

    private long deviceID;
    private int majorID;
    private int minorID;
    private long storeID;
    private String storeName = "";
    private String storeSubName = "";
    private int positionID;
    private String position = "";
    private int campaignID;
    private BeaconProximity proximity = BeaconProximity.UNKNOWN;
    /**
     * Seconds since the epoch of the last reported encounter; 0 when never reported.
     */
    private long lastReported;
    /**
     * Left out of JSON, equals and hashCode; it is 0 until set.
     */
    private int healthStatus;

    public BeaconDevice() {
    }

    /**
     * Example: raw major 0xC123 (49443) gives major id 0x0123 (291), and unpackHealthStatus gives
     * (49443 >> 14) & 3 = 3.
     */
    public static int unpackMajorId(int rawMajor) {
        return rawMajor & MAJOR_ID_MASK;
    }

    public static int unpackHealthStatus(int rawMajor) {
        return (rawMajor >> HEALTH_STATUS_SHIFT) & HEALTH_STATUS_MASK;
    }

    public long getDeviceID() {
        return deviceID;
    }

    public int getMajorID() {
        return majorID;
    }

    public int getMinorID() {
        return minorID;
    }

    public long getStoreID() {
        return storeID;
    }

    public String getStoreName() {
        return storeName;
    }

    public String getStoreSubName() {
        return storeSubName;
    }

    public int getPositionID() {
        return positionID;
    }

    public String getPosition() {
        return position;
    }

    public int getCampaignID() {
        return campaignID;
    }

    public BeaconProximity getProximity() {
        return proximity;
    }

    public int getHealthStatus() {
        return healthStatus;
    }

    public void setHealthStatus(int healthStatus) {
        this.healthStatus = healthStatus;
    }

    /**
     * @return true when the measured proximity is known and at least as close as the device's
     * threshold (any known proximity when the threshold is UNKNOWN)
     */
    public boolean isWithinProximity(BeaconProximity measured) {
        // An unknown or missing reading never qualifies, whatever the threshold.
        if (measured == null || measured == BeaconProximity.UNKNOWN) {
            return false;
        }
        // Ordinals run IMMEDIATE 0, NEAR 1, FAR 2, UNKNOWN 3. With a NEAR threshold, IMMEDIATE (0
        // <= 1) passes and FAR (2 <= 1) fails. A null threshold, possible after a parcel, counts
        // like UNKNOWN.
        return proximity == null || proximity == BeaconProximity.UNKNOWN || measured.ordinal() <= proximity.ordinal();
    }

    /**
     * @return true when the device was never reported or more than rateSeconds ago
     */
    public boolean shouldReportThisDeviceEncounter(int rateSeconds) {
        // Example: with rateSeconds 300 and lastReported 1000, a check at second 1301 returns true
        // (301 > 300), but one at second 1300 does not.
        return lastReported <= 0 || currentTimeSeconds() - lastReported > rateSeconds;
    }

    public void encounterWasJustReported() {
        lastReported = currentTimeSeconds();
    }

    private static long currentTimeSeconds() {
        return System.currentTimeMillis() / 1000L;
    }

    /**
     * Encounter event: {Store_Name, Beacon_MMID:["maj:min"], type:"section",
     * sectionNames:["Beacons","Encounter",positionId,position], RSSI, TxPower, Range (when &gt; 0)}.
     */
    public TrackingEvent.Builder createTrackingEventBuilder(int rssi, int txPower, double distance) {
        List<String> names = new ArrayList<>();
        // Empty parts are left out, so store "Mall" with sub-name "North" gives "Mall/North",
        // "Mall" alone gives "Mall", and both empty give "".
        if (!SdkUtils.isNullOrEmpty(storeName)) {
            names.add(storeName);
        }
        if (!SdkUtils.isNullOrEmpty(storeSubName)) {
            names.add(storeSubName);
        }
        TrackingEvent.Builder builder = new TrackingEvent.Builder()
                .addEventField("Store_Name", TextUtils.join("/", names))
                .addBreadcrumbEntry("Beacon_MMID", majorID + ":" + minorID)
                .addEventField("type", "section")
                .addBreadcrumbEntry("sectionNames", "Beacons", "Encounter", Integer.toString(positionID), position)
                .addEventField("RSSI", Integer.toString(rssi))
                .addEventField("TxPower", Integer.toString(txPower));
        // Range is added only for a positive distance, so 0 or a negative (unknown) distance is
        // omitted.
        if (distance > 0d) {
            builder.addEventField("Range", Double.toString(distance));
        }
        return builder;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(deviceID);
        dest.writeInt(majorID);
        dest.writeInt(minorID);
        dest.writeLong(storeID);
        dest.writeString(storeName);
        dest.writeString(storeSubName);
        dest.writeInt(positionID);
        dest.writeString(position);
        dest.writeInt(campaignID);
        // A null proximity is written as -1 so that the parcel constructor can restore null.
        dest.writeInt(proximity == null ? -1 : proximity.ordinal());
        dest.writeLong(lastReported);
        dest.writeInt(healthStatus);
    }

    private BeaconDevice(Parcel in) {
        // Fields must be read in exactly the order writeToParcel writes them.
        deviceID = in.readLong();
        majorID = in.readInt();
        minorID = in.readInt();
        storeID = in.readLong();
        storeName = in.readString();
        storeSubName = in.readString();
        positionID = in.readInt();
        position = in.readString();
        campaignID = in.readInt();
        int proximityOrdinal = in.readInt();
        // The ordinal indexes values(), so a parcel is read correctly only with the same enum
        // order it was written with.
        proximity = proximityOrdinal == -1 ? null : BeaconProximity.values()[proximityOrdinal];
        lastReported = in.readLong();
        healthStatus = in.readInt();
    }

    public static final Parcelable.Creator<BeaconDevice> CREATOR = new Parcelable.Creator<BeaconDevice>() {
        public BeaconDevice createFromParcel(Parcel source) {
            return new BeaconDevice(source);
        }

        public BeaconDevice[] newArray(int size) {
            return new BeaconDevice[size];
        }
    };

    /**
     * Identity only: health status and the last report time are left out, since they change while
     * the device is a map key.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BeaconDevice that = (BeaconDevice) o;
        return deviceID == that.deviceID && majorID == that.majorID && minorID == that.minorID
                && storeID == that.storeID && positionID == that.positionID && campaignID == that.campaignID
                && proximity == that.proximity
                && TextUtils.equals(storeName, that.storeName)
                && TextUtils.equals(storeSubName, that.storeSubName)
                && TextUtils.equals(position, that.position);
    }

    @Override
    public int hashCode() {
        // Uses only the numeric identity fields, a subset of those equals compares, so equal
        // devices always hash alike.
        int result = (int) (deviceID ^ (deviceID >>> 32));
        result = 31 * result + majorID;
        result = 31 * result + minorID;
        result = 31 * result + (int) (storeID ^ (storeID >>> 32));
        result = 31 * result + positionID;
        result = 31 * result + campaignID;
        return result;
    }

    public static AbsGsonTypeAdapter getTypeAdapter() {
        return new BeaconDeviceTypeAdapter();
    }

    public static class BeaconDeviceTypeAdapter extends AbsGsonTypeAdapter {
        BeaconDeviceTypeAdapter() {
        }

        @Override
        public Object deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext context) {
            JsonObject json = jsonElement.getAsJsonObject();
            BeaconDevice device = new BeaconDevice();
            // Missing numeric keys default to 0.
            device.deviceID = GsonParserUtils.getAsLong(json, "DeviceID", 0L);
            device.majorID = GsonParserUtils.getAsInt(json, "Major", 0);
            device.minorID = GsonParserUtils.getAsInt(json, "Minor", 0);
            device.storeID = GsonParserUtils.getAsLong(json, "StoreID", 0L);
            device.storeName = GsonParserUtils.getAsString(json, "StoreName");
            device.storeSubName = GsonParserUtils.getAsString(json, "StoreSubName");
            device.positionID = GsonParserUtils.getAsInt(json, "PositionID", 0);
            device.position = GsonParserUtils.getAsString(json, "Position");
            device.campaignID = GsonParserUtils.getAsInt(json, "CampaignID", 0);
            String proximityName = GsonParserUtils.getAsString(json, "Proximity");
            // Case-insensitive match on the enum name. A missing or unrecognised value leaves the
            // field's default, UNKNOWN. No two names match one string, so at most one assignment
            // happens.
            for (BeaconProximity p : BeaconProximity.values()) {
                if (p.toString().equalsIgnoreCase(proximityName)) {
                    device.proximity = p;
                }
            }
            // Read back so the report rate limit holds across a persist and reload; missing means
            // never reported.
            device.lastReported = GsonParserUtils.getAsLong(json, "LastReported", 0L);
            return device;
        }

        @Override
        public JsonElement serialize(Object o, Type type, JsonSerializationContext context) {
            // Health status is not written, so a JSON round trip resets it to 0.
            BeaconDevice device = (BeaconDevice) o;
            JsonObject json = new JsonObject();
            json.addProperty("DeviceID", device.deviceID);
            json.addProperty("Major", device.majorID);
            json.addProperty("Minor", device.minorID);
            json.addProperty("StoreID", device.storeID);
            json.addProperty("StoreName", device.storeName);
            json.addProperty("StoreSubName", device.storeSubName);
            json.addProperty("PositionID", device.positionID);
            json.addProperty("Position", device.position);
            json.addProperty("CampaignID", device.campaignID);
            // A null proximity is written as "UNKNOWN", so parsing it back gives UNKNOWN rather
            // than null.
            json.addProperty("Proximity", device.proximity == null ? BeaconProximity.UNKNOWN.toString() : device.proximity.toString());
            json.addProperty("LastReported", device.lastReported);
            return json;
        }
    }
}
