/*
 * Offer built from one JSON object. Scalar fields are read from the stored JSON through readLong
 * and readString, which default to 0 and "". The pis array is walked to collect one store ID per
 * entry, a product URL, and the first non-zero start and stop times. supplemental_data is mapped
 * by Gson into a string-keyed map, which getProductUrl and getLinkText consult. For Java
 * serialization the JSON object is written as text and parsed back.
 */
package com.obrito.plugin.model;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.welsavel.sdk.utility.JsonTool;
import com.obrito.plugin.Logger;
import com.obrito.plugin.AppSession;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.Map;

public class Offer implements Serializable
{
    /**
     * Excluded from default serialization; writeObject and readObject carry it as its JSON text
     * instead.
     */
    private transient JsonObject json;

    private long id;
    private String name;
    private String imageUrl;
    private String title;
    private String shortDescription;
    private String longDescription;
    private String couponCode;
    private long startTime;
    private long stopTime;
    private long[] storeIds;
    private Map<String, Object> supplementalData;
    private String productUrl;


    public Offer(JsonObject jsonObject)
    {
        // Must be assigned before the read calls below, because readLong and readString look
        // values up in this field.
        json = jsonObject;
        Long defaultLongValue = Long.valueOf(0);

        id = readLong("grpid");
        name = readString("name");
        // The title comes from the retailerproductid key, and the coupon code comes from sku.
        title = readString("retailerproductid");
        imageUrl = readString("image_url");
        shortDescription = readString("short_descr");
        longDescription = readString("long_descr");
        couponCode = readString("sku");
        // Zero means not yet found; the loop keeps the first non-zero value it meets.
        startTime = 0;
        stopTime = 0;

        JsonArray stores = JsonTool.getJsonArray(jsonObject, "pis");

        if (stores != null)
        {
            // Sized to all entries, so a non-object entry leaves a 0 in its slot; entries
            // {store_id 5}, "x", {store_id 7} give [5, 0, 7].
            storeIds = new long[stores.size()];

            for (int i = 0; i < stores.size(); i++)
            {
                JsonElement element = stores.get(i);

                if (element.isJsonObject())
                {
                    JsonObject store = ((JsonObject) element);
                    // Overwritten by every object entry, so the last store wins, even with "" when
                    // that store lacks product_url.
                    productUrl = JsonTool.getStringOrEmpty(store, "product_url");
                    storeIds[i] = JsonTool.getLong(store, "store_id", defaultLongValue);

                    if (startTime == 0)
                    {
                        // For start values 0, 100, 200 across three stores, startTime ends at 100,
                        // because once it is non-zero later stores are not read.
                        startTime = JsonTool.getLong(store, "start", defaultLongValue);
                    }

                    if (stopTime == 0)
                    {
                        stopTime = JsonTool.getLong(store, "stop", defaultLongValue);
                    }
                }
                else
                {
                    Logger.error("SyPI Offers", "Invalid data encountered");
                }
            }
        }

        Gson gson = new Gson();
        Type type = new TypeToken<Map<String, Object>>()
        {
        }.getType();

        // A missing supplemental_data key leaves the map null, which both getProductUrl and
        // getLinkText check. Gson maps JSON numbers in an Object-valued map to Double.
        supplementalData = gson.fromJson(jsonObject.get("supplemental_data"), type);
    }

    private void writeObject(ObjectOutputStream out) throws IOException
    {
        // Non-transient fields are written first and the JSON text after them, so readObject must
        // read in that same order; a null json is written as null.
        out.defaultWriteObject();
        out.writeObject(json == null ? null : json.toString());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        String source = (String) in.readObject();
        // A null string restores a null json. Otherwise the text is parsed back into an object, so
        // get() works again after deserialization.
        json = source == null ? null : new JsonParser().parse(source).getAsJsonObject();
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
     * Returns the raw JSON element stored under the key.
     */
    public JsonElement get(String key)
    {
        // JsonObject.get returns null for a key that is absent.
        return json.get(key);
    }

    public String getProductUrl()
    {
        // A null or empty product URL gives null rather than "".
        if (TextUtils.isEmpty(productUrl))
        {
            return null;
        }
        String profileId = AppSession.getInstance().getProfileId();
        // Only the presence of url_param matters; its value is never read. The profile ID is
        // appended only when that key exists and the session has a non-empty profile ID.
        if (supplementalData == null || TextUtils.isEmpty(profileId) || !supplementalData.containsKey("url_param"))
        {
            return productUrl;
        }
               // For example, a product URL of "p?u=" with profile ID "42" gives "p?u=42".
               return String.format("%s%s", productUrl, profileId);
    }

    public String getLinkText()
    {
        if(supplementalData == null || !supplementalData.containsKey("link_text"))
        {
            return null;
        }
        // The cast expects a string value; a non-string link_text would throw ClassCastException.
        return (String) supplementalData.get("link_text");
    }

    public long getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public String getTitle()
    {
        return title;
    }

    public String getImageUrl()
    {
        return imageUrl;
    }

    public String getShortDescription()
    {
        return shortDescription;
    }

    public String getLongDescription()
    {
        return longDescription;
    }

    public String getCouponCode()
    {
        return couponCode;
    }

    public long getStartTime()
    {
        return startTime;
    }

    public long getStopTime()
    {
        return stopTime;
    }

    public long[] getStoreIds()
    {
        return storeIds;
    }

    public Map<String, Object> getSupplementalData()
    {
        return supplementalData;
    }


    @Override public String toString()
    {
        StringBuilder sb = new StringBuilder("\n");
        sb.append(String.format("%s : %s\n", "Id", getId()));
        sb.append(String.format("%s : %s\n", "Name", getName()));
        sb.append(String.format("%s : %s\n", "Title", getTitle()));
        sb.append(String.format("%s : %s\n", "Image Url", getImageUrl()));
        sb.append(String.format("%s : %s\n", "Coupon Code", getCouponCode()));
        sb.append(String.format("%s : %s\n", "Start Time", getStartTime()));
        sb.append(String.format("%s : %s\n", "Stop Time", getStopTime()));
        sb.append(String.format("%s : %s\n", "Short Description", getShortDescription()));
        sb.append(String.format("%s : %s\n", "Long Description", getLongDescription()));

        sb.append(String.format("%s : [", "Store Ids"));
        // Null store IDs print as [], and later IDs are prefixed with ", ".
        for (int i = 0; getStoreIds() != null && i < getStoreIds().length; i++)
        {
            if (i == 0)
            {
                sb.append(storeIds[i]);
            }
            else
            {
                sb.append(String.format(", %s", storeIds[i]));
            }
        }
        sb.append("]\n");
        sb.append(String.format("%s :\n", "Supplemental Data"));
        if (getSupplementalData() != null)
        {
            for (Map.Entry<String, Object> data : getSupplementalData().entrySet())
            {
                sb.append(String.format("\t%s : %s\n", data.getKey(), data.getValue()));
            }
        }
        return sb.append("\n").toString();
    }
}
