package com.welsavel.sdk.geofences.request;

import android.location.Location;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.welsavel.sdk.geofences.GeofenceUtils;
import com.welsavel.sdk.utility.AbsGsonTypeAdapter;
import com.welsavel.sdk.utility.GsonParserUtils;

import java.lang.reflect.Type;

/**
 * This is a simple POJO class to represent an individual record from the service's hosted
 * Geofences. The contents match the schema that the geofence API service returns to us.
 */
public class GeofenceItem {
    /**
     * Fields are filled through the package-private setters, by the TypeAdapter or other code in
     * this package. Outside it only calculateDistanceFromLocation changes state.
     */
    private long destinationId;
    /**
     * Holds the service's "Distance" value until calculateDistanceFromLocation replaces it with a
     * locally computed one.
     */
    private double distance;
    private long fenceId;
    private int fenceRadius;
    /**
     * Latitude and longitude stay as the service's strings; getGeofenceLocation parses them again
     * on every call.
     */
    private String latitude;
    private String longitude;
    private int messageId;
    private String name;
    private String type;

    /**
     * Retrieves an instance of the Geofence Item adapter used for serialization/marshalling
     * of a GeofenceItem from a JSON stream.
     *
     * @return A new instance of the {@link GeofenceItem} {@link AbsGsonTypeAdapter}.
     */
    public static AbsGsonTypeAdapter<GeofenceItem> getTypeAdapter() {
        // Returns a new adapter on each call; the adapter keeps no state between calls.
        return new TypeAdapter();
    }


    /**
     * The distance from the user (center) of the Geofence.
     * <p>Defaults to 0.</p>
     *
     * @param distance Distance reported by the Geofence API.
     */
    void setDistance(double distance) {
        this.distance = distance;
    }


    /**
     * The message ID provided during the Geofence request.
     * <p>Defaults to 0.</p>
     *
     * @param messageId Provided message ID.
     */
    void setMessageId(int messageId) {
        this.messageId = messageId;
    }


    /**
     * The internal system ID for the business associated with this geofence.
     * <p>Defaults to 0.</p>
     *
     * @param destinationId Destination ID provided by the Geofence service.
     */
    void setDestinationId(long destinationId) {
        this.destinationId = destinationId;
    }


    /**
     * The system fence type.
     * <p>Defaults to an empty {@link String}.</p>
     *
     * @param type GeoFence Service provided Fence Type.
     */
    void setType(String type) {
        this.type = type;
    }


    /**
     * The radius of the Fence. This value is never the distance from the center of the
     * {@link Geofence} object itself - it represents a property of the generated Android {@link Geofence}.
     * <p>Defaults to 0.</p>
     *
     * @param fenceRadius The radius of the geofence set at configuration.
     */
    void setFenceRadius(int fenceRadius) {
        this.fenceRadius = fenceRadius;
    }


    /**
     * Raw integer value of the system Fence ID returned for the down-selected record.
     * <p>Defaults to 0.</p>
     * <p>This value should never be the index of a {@link SimpleGeofence} nor the {@link Geofence#getRequestId()} ID of
     * a generated Geofence.</p>
     *
     * @param fenceId The Geofence ID found in the backend system.
     */
    void setFenceId(long fenceId) {
        this.fenceId = fenceId;
    }


    /**
     * The name of the business or other entity represented by this fence.
     * <p>Defaults to an empty {@link String}.</p>
     *
     * @param name Name of the physical entity represented by the Geofence provided.
     */
    void setName(String name) {
        this.name = name;
    }


    /**
     * The GPS longitude provided as a {@link String} exactly as what was returned in the
     * API response. This value should be converted into a Double or other numeric value if necessary,
     * and not directly manipulated in String form.
     * <p>Defaults to an empty {@link String}.</p>
     *
     * @param longitude GPS Longitude provided by the GeoFence service.
     */
    void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    /**
     * Calculates a distance between the provided location and the location
     * represented this GeofenceItem, and stored the delta as the representative
     * distance between this item and the provided location, and therefore
     * the pending geofence radius generated from this Item, and the provided
     * location.
     *
     * @param location The {@link android.location.Location} for which
     *      to establish a distance reference for this GeofenceItem. If the
     *      {@code Location} is null, then the distance is not re-set and will
     *      be whatever was set by the previous call to this method.
     */
    public void calculateDistanceFromLocation(Location location) {
        // With a null location the previous distance stays, whether that is the deserialized
        // "Distance" or the result of an earlier call.
        if (location == null) {
            return;
        }

        Location ourLocation = this.getGeofenceLocation();
        // Location.distanceTo returns meters as a float, widened here to double.
        this.distance = location.distanceTo(ourLocation);
    }



    /**
     * The GPS latitude provided as a {@link String} exactly as what was returned in the
     * API response. This value should be converted into a Double or other numeric value if necessary,
     * and not directly manipulated in String form.
     * <p>Defaults to an empty {@link String}.</p>
     *
     * @param latitude GPS Latitude provided by the GeoFence service.
     */
    void setLatitude(String latitude) {
        this.latitude = latitude;
    }


    public long getDestinationId() {
        return destinationId;
    }


    public double getDistance() {
        return distance;
    }


    public long getFenceId() {
        return fenceId;
    }


    /**
     * The Radius of the generated Geofence in meters. This value is not the distance from the
     * Center of the {@link Geofence}.
     * @return The radius of the {@link Geofence} generated using this {@code GeofenceItem}.
     */
    public int getFenceRadius() {
        return fenceRadius;
    }

    /**
     * Derives a {@link Location} object to represent *this* Geofence's physical location.
     * This value should not be confused with the user-provided location, nor of any expected
     * location updates that may occur as the user mobile platform moves.
     *
     * This is simply a transient accommodation method for extracting the {@code Latitude} and
     * {@code Longitude} {@link String}s contained within this {@code GeofenceItem} and returning
     * them neatly sewn-together within an Android {@link Location} object.
     *
     * @return A {@link Location} built using only the {@code Latitude} and {@code Longitude} of the
     *      {@link GeofenceItem}.
     */
    public Location getGeofenceLocation() {
        // A new Location is built on each call; the provider name is only a label on the object.
        Location location = new Location("GeofenceItemLocation");
        // Each coordinate is parsed with 0D as the fallback argument, so a fallback places the
        // point on the equator or the prime meridian.
        location.setLatitude(GeofenceUtils.safeDoubleValueOf(this.latitude, 0D));
        location.setLongitude(GeofenceUtils.safeDoubleValueOf(this.longitude, 0D));
        return location;
    }


    public String getLatitude() {
        return latitude;
    }


    public String getLongitude() {
        return longitude;
    }


    public int getMessageId() {
        return messageId;
    }


    public String getName() {
        return name;
    }


    public String getType() {
        return type;
    }


    /**
     * {@link AbsGsonTypeAdapter} used to map a {@link GeofenceItem} to/from a Local structure.
     * <p/>
     * This adapter assumes the data being provided conforms to the Geofence service JSON schema.
     */
    static class TypeAdapter extends AbsGsonTypeAdapter {

        /**
         * Builds the JSON representation of a {@link GeofenceItem}.
         */
        public JsonElement serializeItem(GeofenceItem item, Type typeOfSrc, JsonSerializationContext context) {

            // We assume the Response object has been correctly parsed, and as such we construct
            // our native objects just the same as if the data structures inside were exactly the same.
            JsonObject data = new JsonObject();
            // Property names here must match those read in deserializeItem exactly, including
            // case, so a serialized item reads back with the same values.
            data.addProperty("DestinationID", item.getDestinationId());
            data.addProperty("MessageID",     item.getMessageId());
            data.addProperty("Distance",      item.getDistance());
            data.addProperty("FenceID",       item.getFenceId());
            data.addProperty("FenceRadius",   item.getFenceRadius());
            // Latitude and Longitude are written as JSON strings, as they are held, not as
            // numbers.
            data.addProperty("Latitude",      item.getLatitude());
            data.addProperty("Longitude",     item.getLongitude());
            data.addProperty("Name",          item.getName());
            data.addProperty("Type",          item.getType());

            return data;
        }


        /**
         * Reads a {@link GeofenceItem} from its JSON representation, using defaults for missing fields.
         */
        public GeofenceItem deserializeItem(JsonElement json, Type typeOfT, JsonDeserializationContext context) {

            // getAsJsonObject throws IllegalStateException when the element is not a JSON object,
            // so only an object is accepted.
            JsonObject obj = json.getAsJsonObject();

            GeofenceItem data = new GeofenceItem();
            data.setDestinationId(GsonParserUtils.getAsLong(obj, "DestinationID", 0L));
            // This is the service's distance; calculateDistanceFromLocation later overwrites it.
            data.setDistance(GsonParserUtils.getAsDouble(obj, "Distance", 0D));
            data.setFenceId(GsonParserUtils.getAsLong(obj, "FenceID", 0L));
            data.setFenceRadius(GsonParserUtils.getAsInt(obj, "FenceRadius", 0));
            data.setLatitude(GsonParserUtils.getAsString(obj, "Latitude", ""));
            data.setLongitude(GsonParserUtils.getAsString(obj, "Longitude", ""));
            data.setMessageId(GsonParserUtils.getAsInt(obj, "MessageID", 0));
            data.setName(GsonParserUtils.getAsString(obj, "Name", ""));
            data.setType(GsonParserUtils.getAsString(obj, "Type", ""));

            return data;
        }


        /**
         * The raw AbsGsonTypeAdapter supertype forces Object signatures, so these overrides only
         * route to the typed methods.
         */
        @Override
        public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            return deserializeItem(json, typeOfT, context);
        }


        @Override
        public JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context) {
            // src must be a GeofenceItem; any other type throws ClassCastException here.
            return serializeItem((GeofenceItem) src, typeOfSrc, context);
        }
    }
}
