/*
 * Holds one fetched beacon configuration: the campaign list, the beacon device list, top-level
 * identifiers and flags, and optional opt-in prompt data. The nested FetchedBeaconsTypeAdapter
 * maps it to and from JSON in which the lists and opt-in data sit under a "data" object. It hands
 * each list and the opt-in object to GsonParserUtils together with the Gson context and the shared
 * TypeTokens. The same state also crosses Android components as a Parcelable, with the lists
 * rebuilt through Campaign.CREATOR and BeaconDevice.CREATOR. Both lists are created empty and
 * never reassigned; the add methods only append to them.
 */
package com.welsavel.sdk.beacons.requests;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.reflect.TypeToken;
import com.welsavel.sdk.network.response.SdkAbsGsonResponse;
import com.welsavel.sdk.utility.AbsGsonTypeAdapter;
import com.welsavel.sdk.utility.GsonParserUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * POJO model for fetched beacon data: campaigns, beacon devices and opt-in data.
 */
public class FetchedBeacons extends SdkAbsGsonResponse implements Parcelable {

    /**
     * Initialized empty and never reassigned, so the getters never return null; they hand out
     * these live lists, not copies.
     */
    private List<Campaign> campaigns = new ArrayList<>();
    private List<BeaconDevice> beaconDevices = new ArrayList<>();
    private String uuid = "";
    private String uuid2 = "";
    private int enabled;
    /**
     * Set to -1 by the JSON adapter when "lastUpdated" is missing; the other int flags fall back
     * to 0.
     */
    private long lastUpdated;
    private int update;
	private int refreshInterval;
    /**
     * Stays null unless the JSON "data" object or the Parcel supplied opt-in data.
     */
    private OptInData optInData;

    /**
     * Anonymous TypeToken subclasses keep the generic element type that a plain List.class literal
     * would erase; the adapter uses them in both directions.
     */
    static final TypeToken<List<Campaign>> campaignListType = new TypeToken<List<Campaign>>() {
    };

    static final TypeToken<List<BeaconDevice>> beaconDeviceListType = new TypeToken<List<BeaconDevice>>() {
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must stay in step with the Parcel constructor, which reads these values back in this
        // exact order.
        dest.writeTypedList(campaigns);
        dest.writeTypedList(beaconDevices);
        dest.writeString(this.uuid);
        dest.writeString(this.uuid2);
        dest.writeInt(this.enabled);
        dest.writeLong(this.lastUpdated);
        dest.writeInt(this.update);
	    dest.writeInt(this.refreshInterval);
        // writeParcelable accepts null and readParcelable returns null for it, so a missing
        // optInData survives the round trip.
        dest.writeParcelable(this.optInData, flags);
    }

    private FetchedBeacons(Parcel in) {
        // Delegating to the no-arg constructor runs super() and the field initializers, so both
        // lists exist before readTypedList fills them.
        this();
        in.readTypedList(campaigns, Campaign.CREATOR);
        in.readTypedList(beaconDevices, BeaconDevice.CREATOR);
        this.uuid = in.readString();
        this.uuid2 = in.readString();
        this.enabled = in.readInt();
        this.lastUpdated = in.readLong();
        this.update = in.readInt();
	    this.refreshInterval = in.readInt();
        // The OptInData class loader lets readParcelable find the nested class when it rebuilds
        // the object.
        this.optInData = in.readParcelable(OptInData.class.getClassLoader());
    }

    public static final Parcelable.Creator<FetchedBeacons> CREATOR = new Parcelable.Creator<FetchedBeacons>() {
        public FetchedBeacons createFromParcel(Parcel source) {
            return new FetchedBeacons(source);
        }

        public FetchedBeacons[] newArray(int size) {
            return new FetchedBeacons[size];
        }
    };

    public FetchedBeacons() {
	    super();
    }

    public List<Campaign> getCampaigns() {
        return campaigns;
    }

    public List<BeaconDevice> getBeaconDevices() {
        return beaconDevices;
    }

    public int getEnabled() {
        return enabled;
    }

    public String getUuid() {
        return uuid;
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    public int getUpdate() {
        return update;
    }

    public String getUuid2() {
        return uuid2;
    }

	public int getRefreshInterval() {
		return refreshInterval;
	}

    public OptInData getOptInData() {
        return optInData;
    }

    void setEnabled(int enabled) {
        this.enabled = enabled;
    }

    void setLastUpdated(long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    void setOptInData(OptInData optInData) {
        this.optInData = optInData;
    }

    void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /**
     * Ignores null or empty input; otherwise appends after any existing entries and keeps
     * duplicates.
     */
    void addCampaigns(List<Campaign> campaigns) {
        if (campaigns != null && campaigns.size() > 0) {
            this.campaigns.addAll(campaigns);
        }
    }

    void setUpdate(int update) {
        this.update = update;
    }

    void setUuid2(String uuid2) {
        this.uuid2 = uuid2;
    }

    /**
     * Same rule as addCampaigns: null or empty is ignored, and anything else is appended.
     */
    void addBeaconDevices(List<BeaconDevice> beaconDevices) {
        if (beaconDevices != null && beaconDevices.size() > 0) {
            this.beaconDevices.addAll(beaconDevices);
        }
    }

    void setRefreshInterval(int refreshInterval) {
	    this.refreshInterval = refreshInterval;
    }

	/**
	 * Returns a fresh, stateless adapter on each call.
	 */
	public static FetchedBeaconsTypeAdapter getTypedAdapter() {
		return new FetchedBeaconsTypeAdapter();
	}

    public static class FetchedBeaconsTypeAdapter extends AbsGsonTypeAdapter {
        FetchedBeaconsTypeAdapter() {
        }

        /**
         * Produces a top-level object with uuid, Enabled, lastUpdated, update, uuid2 and
         * refreshInterval, plus a nested "data" object holding "campaigns", "devices" and
         * "optInData". Note that the device list is written under "devices", not "beaconDevices".
         */
        public JsonElement serializeBeacons(FetchedBeacons fetchedBeacons, Type type,
                                            JsonSerializationContext jsonSerializationContext) {
            JsonObject parent = new JsonObject();
            parent.addProperty("uuid", fetchedBeacons.getUuid());
            parent.addProperty("Enabled", fetchedBeacons.getEnabled());
            parent.addProperty("lastUpdated", fetchedBeacons.getLastUpdated());
            parent.addProperty("update", fetchedBeacons.getUpdate());
            parent.addProperty("uuid2", fetchedBeacons.getUuid2());
            parent.addProperty("refreshInterval", fetchedBeacons.getRefreshInterval());

            JsonObject data = new JsonObject();

            // The TypeToken types tell the serializer the element type of each list, since List
            // alone carries none at runtime.
            data.add("campaigns", GsonParserUtils.serialize( jsonSerializationContext,
                            fetchedBeacons.getCampaigns(), FetchedBeacons.campaignListType.getType()));
            data.add("devices", GsonParserUtils.serialize(jsonSerializationContext,
                            fetchedBeacons.getBeaconDevices(), FetchedBeacons.beaconDeviceListType.getType()));
            data.add("optInData", GsonParserUtils.serialize(jsonSerializationContext,
                            fetchedBeacons.getOptInData(), OptInData.class));

            parent.add("data", data);
            return parent;
        }

        public FetchedBeacons deserializeBeacons(JsonElement jsonElement, Type javaType,
                                                  JsonDeserializationContext jsonDeserializationContext) {
            JsonObject jsonObject = jsonElement.getAsJsonObject();
            FetchedBeacons fetchedBeacons = new FetchedBeacons();

            // When "data" is absent, both lists stay empty and optInData stays null, but the
            // top-level fields below are still read.
            JsonObject dataObject = GsonParserUtils.getAsJsonObject(jsonObject, "data");
            if (dataObject != null) {
                // The helper's result is cast unchecked to the list type; addCampaigns accepts a
                // null result and simply adds nothing.
                fetchedBeacons.addCampaigns((List<Campaign>)GsonParserUtils
                        .deserialize(jsonDeserializationContext,
                                     GsonParserUtils.getAsJsonElement(dataObject,
                                                            "campaigns"),
                                     FetchedBeacons.campaignListType.getType()));
                fetchedBeacons.addBeaconDevices((List<BeaconDevice>)GsonParserUtils
                                .deserialize(jsonDeserializationContext,
                                            GsonParserUtils.getAsJsonElement(dataObject,
		                                             "devices"),
                                            FetchedBeacons.beaconDeviceListType.getType()));
                // Assigned even if the helper yields null, which leaves optInData null.
                fetchedBeacons.setOptInData((OptInData)GsonParserUtils
                                .deserialize(jsonDeserializationContext,
                                            GsonParserUtils.getAsJsonObject(dataObject,
		                                            "optInData"),
		                                            OptInData.class));
            }

            fetchedBeacons.setUuid(GsonParserUtils.getAsString(jsonObject,
		            "uuid"));
            fetchedBeacons.setEnabled(GsonParserUtils.getAsInt(jsonObject,
		            "Enabled", 0));
            fetchedBeacons.setLastUpdated(GsonParserUtils.getAsLong(jsonObject,
		            "lastUpdated", -1L));
            fetchedBeacons.setUpdate(GsonParserUtils.getAsInt(jsonObject,
		            "update", 0));
            fetchedBeacons.setUuid2(GsonParserUtils.getAsString(jsonObject,
		            "uuid2"));
            fetchedBeacons.setRefreshInterval(GsonParserUtils.getAsInt(jsonObject,
		            "refreshInterval", 0));

            return fetchedBeacons;
        }

        @Override
        public Object deserialize(JsonElement jsonElement, Type javaType,
                                  JsonDeserializationContext jsonDeserializationContext) {
            return deserializeBeacons(jsonElement, javaType, jsonDeserializationContext);
        }

        @Override
        public JsonElement serialize(Object o, Type type,
                                     JsonSerializationContext jsonSerializationContext) {
            return serializeBeacons((FetchedBeacons) o, type, jsonSerializationContext);
        }
    }

    /**
     * Three opt-in prompt strings. The fields are package-private so that the adapter below can
     * assign them directly, since the class has no setters.
     */
    public static class OptInData implements Parcelable {

        String optInUrl = "";
        String optInMessage = "";
        String optInTitle = "";

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.optInUrl);
            dest.writeString(this.optInMessage);
            dest.writeString(this.optInTitle);
        }

        /**
         * Reads the strings in the same order writeToParcel writes them.
         */
        private OptInData(Parcel in) {
            this.optInUrl = in.readString();
            this.optInMessage = in.readString();
            this.optInTitle = in.readString();
        }

        public static final Parcelable.Creator<OptInData> CREATOR = new Parcelable.Creator<OptInData>() {
            public OptInData createFromParcel(Parcel source) {
                return new OptInData(source);
            }

            public OptInData[] newArray(int size) {
                return new OptInData[size];
            }
        };

        public OptInData() {
        }

        public String getOptInUrl() {
            return optInUrl;
        }

        public String getOptInMessage() {
            return optInMessage;
        }

        public String getOptInTitle() {
            return optInTitle;
        }

        public static OptInDataTypeAdapter getTypeAdapter() {
            return new OptInDataTypeAdapter();
        }

        public static class OptInDataTypeAdapter
                extends AbsGsonTypeAdapter {
            OptInDataTypeAdapter() {
            }

            /**
             * The title travels under the JSON key "Title", not "OptInTitle"; deserializeOptInData
             * reads the same three keys.
             */
            public JsonElement serializeOptInData(OptInData optInData, Type type,
                                                  JsonSerializationContext jsonSerializationContext) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("OptInURL", optInData.getOptInUrl());
                jsonObject.addProperty("OptInMessage", optInData.getOptInMessage());
                jsonObject.addProperty("Title", optInData.getOptInTitle());
                return jsonObject;
            }

            public OptInData deserializeOptInData(JsonElement jsonElement, Type javaType,
                                                  JsonDeserializationContext jsonDeserializationContext) {
                JsonObject json = jsonElement.getAsJsonObject();

                OptInData optInData = new OptInData();

                optInData.optInUrl =
                        GsonParserUtils.getAsString(json, "OptInURL");
                optInData.optInMessage =  GsonParserUtils.getAsString(json,
                                                            "OptInMessage");
                optInData.optInTitle =
                        GsonParserUtils.getAsString(json, "Title");
                return optInData;
            }

            @Override
            public Object deserialize(JsonElement jsonElement, Type javaType,
                                      JsonDeserializationContext jsonDeserializationContext) {
                return deserializeOptInData(jsonElement, javaType, jsonDeserializationContext);
            }

            @Override
            public JsonElement serialize(Object o, Type type,
                                         JsonSerializationContext jsonSerializationContext) {
                return serializeOptInData((OptInData) o, type, jsonSerializationContext);
            }
        }

	    @Override
	    public boolean equals(Object o) {
		    if (this == o) return true;
		    if (o == null || getClass() != o.getClass()) return false;

		    OptInData that = (OptInData) o;

		    // A field that is null on one side matches only a null on the other side.
		    if (optInMessage != null ? !optInMessage.equals(that.optInMessage)
				    : that.optInMessage != null) {
			    return false;
		    }
		    if (optInTitle != null ? !optInTitle.equals(that.optInTitle)
				    : that.optInTitle != null) {
			    return false;
		    }
		    return optInUrl != null ? optInUrl.equals(that.optInUrl)
				    : that.optInUrl == null;

	    }

	    @Override
	    public int hashCode() {
		    // Hashes the same three fields that equals compares, so equal objects get equal
		    // hashes.
		    int result = optInUrl != null ? optInUrl.hashCode() : 0;
		    result = 31 * result + (optInMessage != null ? optInMessage.hashCode() : 0);
		    result = 31 * result + (optInTitle != null ? optInTitle.hashCode() : 0);
		    return result;
	    }
    }

	/**
	 * The list comparisons go element by element through the element types' equals, so campaigns
	 * that differ only in reaction time make two responses unequal. Superclass state is not
	 * consulted.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		FetchedBeacons that = (FetchedBeacons) o;

		if (enabled != that.enabled) return false;
		if (lastUpdated != that.lastUpdated) return false;
		if (refreshInterval != that.refreshInterval) return false;
		if (update != that.update) return false;
		if (!beaconDevices.equals(that.beaconDevices)) return false;
		if (!campaigns.equals(that.campaigns)) return false;
		// A null optInData matches only a null optInData on the other side.
		if (optInData != null ? !optInData.equals(that.optInData) : that.optInData != null) {
			return false;
		}
		if (!uuid.equals(that.uuid)) return false;
		return uuid2.equals(that.uuid2);

	}

	@Override
	public int hashCode() {
		// Combines exactly the fields that equals compares, keeping the two consistent.
		int result = campaigns.hashCode();
		result = 31 * result + beaconDevices.hashCode();
		result = 31 * result + uuid.hashCode();
		result = 31 * result + uuid2.hashCode();
		result = 31 * result + enabled;
		result = 31 * result + (int) (lastUpdated ^ (lastUpdated >>> 32));
		result = 31 * result + update;
		result = 31 * result + refreshInterval;
		result = 31 * result + (optInData != null ? optInData.hashCode() : 0);
		return result;
	}

}
