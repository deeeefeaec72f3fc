package com.obrito.plugin.model;

import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.welsavel.sdk.utility.JsonTool;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * This wraps a store JSON object. The typed fields are read once, and get() exposes the raw JSON.
 */
public class Store
{
    private JsonObject json;

    private long id;
    private String name;
    private String subname;
    private String address1;
    private String address2;
    private String city;
    private String state;
    private String zip;
    private String message;
    private String phone;
    private double latitude;
    private double longitude;

    private Map<String, Object> supplementalData;

    public Store(JsonObject jsonObject)
    {
        json = jsonObject;

        // A missing "store_id" yields 0.
        id = readLong("store_id");
        name = readString("store_name");
        subname = readString("store_subname");
        address1 = readString("store_street_addr");
        address2 = readString("store_street_addr2");
        city = readString("store_city");
        state = readString("store_state");
        zip = readString("store_zipcode");
        message = readString("store_message");
        phone = readString("store_phone");
        // Coordinates arrive as strings and are parsed; a missing key gives "0.0" and so 0.0.
        // Non-numeric text throws NumberFormatException out of the constructor.
        latitude = Double.parseDouble(readStringOrDefault("store_latitude","0.0"));
        longitude = Double.parseDouble(readStringOrDefault("store_longitude","0.0"));

        Gson gson = new Gson();
        Type type = new TypeToken<Map<String, Object>>()
        {
        }.getType();

        // This is null when "store_supplemental" is absent. Gson maps numeric values in the map to
        // Double.
        supplementalData = gson.fromJson(jsonObject.get("store_supplemental"), type);
    }

    /**
     * Retrieves the specified value in the form of a long.
     *
     * @return The specified value, or 0 if the key does not exist
     */
    private long readLong(@NonNull String key)
    {
        return JsonTool.getLong(json, key, 0L);
    }

    /**
     * Retrieves the specified value in the form of a string.
     *
     * @return The specified value, or an empty string if the key does not exist
     */
    @NonNull
    private String readString(@NonNull String key)
    {
        return JsonTool.getStringOrEmpty(json, key);
    }

    /**
     * Retrieves the specified value in the form of a string, falling back to the supplied
     * default value.
     */
    @NonNull
    private String readStringOrDefault(@NonNull String key,String defaultValue)
    {
        return JsonTool.getString(json, key, defaultValue);
    }


    /**
     * Returns the raw JSON element stored under the key.
     */
    public JsonElement get(String key)
    {
        return json.get(key);
    }

    /**
     * Returns the supplemental data associated to the store object
     *
     * @return Map containing custom keys and values
     */
    public Map<String, Object> getSupplementalData()
    {
        return supplementalData;
    }

    /**
     * Returns the store id
     *
     * @return Long representing the store Id
     */
    public long getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public String getSubname()
    {
        return subname;
    }

    public String getAddress1()
    {
        return address1;
    }

    public String getAddress2()
    {
        return address2;
    }

    public String getCity()
    {
        return city;
    }

    public String getState()
    {
        return state;
    }

    public String getZip()
    {
        return zip;
    }

    public String getMessage()
    {
        return message;
    }

    public String getPhone()
    {
        return phone;
    }

    public double getLatitude()
    {
        return latitude;
    }

    public double getLongitude()
    {
        return longitude;
    }

    @Override
    public String toString()
    {
        // The address joins address1 and address2 with a space, so an empty address2 leaves a
        // double space before the comma.
        return String.format("%s : %s\n", "Store Id", getId()) +
            String.format("%s : %s\n", "Store Name", getName()) +
            String.format("%s : %s\n", "Store Phone", getPhone()) +
            String.format("%s : %s\n", "Store Message", getMessage()) +
            String.format("%s : %s\n", "Store Latitude", getLatitude()) +
            String.format("%s : %s\n", "Store Longitude", getLongitude()) +
            String.format("%s : %s %s, %s, %s %s\n", "Store Address", getAddress1(), getAddress2(), getCity(), getState(), getZip());
    }

}
