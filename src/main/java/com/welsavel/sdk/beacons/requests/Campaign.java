/*
 * Holds one beacon campaign's settings and decides whether it may fire now. The decision combines
 * a cooldown based on the last recorded reaction with an optional start/end window, both measured
 * in whole seconds of wall-clock time. Callers check canSendForCampaign, and after acting call
 * campaignWasReactedTo so that isInCooldown blocks repeats until timeInterval has passed.
 * Instances arrive from JSON through the nested Gson adapter, which fills fields via the
 * package-private setters, and they travel between Android components as a Parcelable whose write
 * and read order must match field for field. createTrackingEventBuilder turns a beacon sighting of
 * this campaign into a metrics event builder.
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
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * POJO model for a beacon campaign, including the methods needed to track interaction.
 */
public class Campaign implements Parcelable {

    private String message = "";
    /**
     * Cooldown length in seconds; isInCooldown handles 0 differently from positive values.
     */
    private int timeInterval;
    private int enableBackground;
    private String scriptType = "";
    private String scriptValue = "";
    private String title = "";
    /**
     * Starts as UNKNOWN, but restoring from a Parcel can leave it null.
     */
    private BeaconProximity proximity = BeaconProximity.UNKNOWN;
	/**
	 * -1 is the value when no beacon id was set; it is also the JSON fallback.
	 */
	private int clientBeaconId = -1;
	/**
	 * Epoch seconds of the last reaction; 0 means none recorded. The JSON adapter neither reads
	 * nor writes it, so only the Parcel path carries it across.
	 */
	private long lastReactionTime = 0;

    /**
     * startTime and endTime are epoch seconds; a value of 0 or below disables that bound in
     * isActiveNow.
     */
    private long startTime;
    private long endTime;
    private int campaignId;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel fields are read back by position, so this order must match the Parcel constructor
        // exactly; a new field has to be added at the same spot in both.
        dest.writeString(this.message);
        dest.writeInt(this.timeInterval);
        dest.writeInt(this.enableBackground);
        dest.writeString(this.scriptType);
        dest.writeString(this.scriptValue);
        dest.writeString(this.title);
        // A null proximity is encoded as -1 because ordinals are never negative; the ordinal only
        // decodes correctly when both sides share the same enum order.
        dest.writeInt(this.proximity == null ? -1 : this.proximity.ordinal());
        dest.writeInt(this.clientBeaconId);
        dest.writeLong(this.startTime);
        dest.writeLong(this.endTime);
        dest.writeInt(this.campaignId);
        dest.writeLong(this.lastReactionTime);
    }

    private Campaign(Parcel in) {
        this.message = in.readString();
        this.timeInterval = in.readInt();
        this.enableBackground = in.readInt();
        this.scriptType = in.readString();
        this.scriptValue = in.readString();
        this.title = in.readString();
        int tmpProximity = in.readInt();
        // A -1 marker restores null here, not UNKNOWN.
        this.proximity = tmpProximity == -1 ? null : BeaconProximity.values()[tmpProximity];
        this.clientBeaconId = in.readInt();
        this.startTime = in.readLong();
        this.endTime = in.readLong();
        this.campaignId = in.readInt();
        this.lastReactionTime = in.readLong();
    }

    public static final Parcelable.Creator<Campaign> CREATOR = new Parcelable.Creator<Campaign>() {
        public Campaign createFromParcel(Parcel source) {
            return new Campaign(source);
        }

        public Campaign[] newArray(int size) {
            return new Campaign[size];
        }
    };

    public Campaign() {
	    super();
    }

    void setMessage(String message) {
        this.message = message;
    }

    void setTimeInterval(int timeInterval) {
        this.timeInterval = timeInterval;
    }

    void setEnableBackground(int enableBackground) {
        this.enableBackground = enableBackground;
    }

    void setScriptType(String scriptType) {
        this.scriptType = scriptType;
    }

	/**
	 * Scans the enum for a case-insensitive match on toString. Null, empty or unmatched names fall
	 * back to UNKNOWN, so this route never stores null.
	 */
	void setProximityByName(String proximityName) {
		BeaconProximity foundProximity = BeaconProximity.UNKNOWN;

		if (!SdkUtils.isNullOrEmpty(proximityName)) {
			for (BeaconProximity testProximity : BeaconProximity.values()) {
				if (proximityName.equalsIgnoreCase(testProximity.toString())) {
					foundProximity = testProximity;
					break;
				}
			}
		}
		setProximity(foundProximity);
	}

	void setProximity(BeaconProximity proximity) {
		this.proximity = proximity;
	}

    void setScriptValue(String scriptValue) {
        this.scriptValue = scriptValue;
    }

    void setTitle(String title) {
        this.title = title;
    }

	void setClientBeaconId(int clientBeaconId) {
		this.clientBeaconId = clientBeaconId;
	}

	void setStartTime(long startTime) {
		this.startTime = startTime;
	}

    void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    void setCampaignId(int campaignId) {
        this.campaignId = campaignId;
    }

	public void campaignWasReactedTo() {
		/*
		 * Records the current time as the time of the last reaction to this campaign.
		 */
		lastReactionTime = currentTimeSeconds();
	}

    public boolean canSendForCampaign() {
		/*
		 * A campaign can fire when it is not in cooldown and the current time lies within
		 * its start and end times.
		 * With a time interval of 0, a campaign that was reacted to stays in cooldown until
		 * the reaction is cleared; otherwise it fires once more than timeInterval seconds have passed.
		 */
		return !isInCooldown() && isActiveNow();
    }

	boolean isInCooldown() {
		// not in cooldown unless a reaction has been recorded
		boolean cooldown = false;

		if (lastReactionTime != 0) {
			// debounce
			long currentTimeStamp = currentTimeSeconds();
			// Both values are in whole seconds, so the difference is elapsed seconds since the
			// recorded reaction.
			long difference = currentTimeStamp - lastReactionTime;

			// With a zero interval the difference test alone would release the cooldown after one
			// second, so a positive timestamp keeps it locked regardless of elapsed time.
			if (timeInterval == 0 && lastReactionTime > 0) {
				cooldown = true;
			} else if (difference <= timeInterval) {
				cooldown = true;
			}
		}
		return cooldown;
	}

	public void clearTimeOfLastReaction() {
		/*
		 * USE WITH CAUTION. Clears the value tracking the timestamp of the last campaign reaction.
		 */
		lastReactionTime = 0;
	}

	/**
	 * Builds up a TrackingEvent builder for an incoming Bluetooth beacon impression.
	 *
	 * @param parentDevice the BeaconDevice object representing the beacon triggering the campaign/event.
	 * @param rssi the calculated signal strength between this receiving device and the beacon.
	 * @param txPower the power of the beacon at its source.
	 * @param calculatedRange  an rough estimate of the distance between receiver and beacon (in meters) based on Signal Strength and Power.
	 * @return the TrackingEvent builder, or null if parentDevice is null.
	 */
	public TrackingEvent.Builder createTrackingEventBuilder(BeaconDevice parentDevice,
																												 int rssi, int txPower, double calculatedRange) {
		if (parentDevice == null) {
			return null;
		}
		// Collects only the non-empty store names, so store "Main" with sub "East" joins to
		// "Main/East", a single name gets no slash, and neither yields an empty string. The MMID
		// breadcrumb reads like "100:7" for major 100 and minor 7, and sectionNames ends with the
		// beacon position id, position and this campaign's title.
		List<String> names = new ArrayList<>();
		//Store_Name
		String storeName = parentDevice.getStoreName();
		String subName = parentDevice.getStoreSubName();

		if (!SdkUtils.isNullOrEmpty(storeName)) {
			names.add(storeName);
		}
		if (!SdkUtils.isNullOrEmpty(subName)) {
			names.add(subName);
		}
		//create builder
		TrackingEvent.Builder builder = new TrackingEvent.Builder()
						.addEventField("Store_Name", TextUtils.join("/", names))
						.addBreadcrumbEntry("Beacon_MMID", parentDevice.getMajorID() + ":" + parentDevice.getMinorID())
						.addEventField("type", "section")
						.addBreadcrumbEntry("sectionNames", "Beacons", "Campaign",
										Integer.toString(parentDevice.getPositionID()),
										parentDevice.getPosition(), getTitle())
						.addEventField("RSSI", Integer.toString(rssi))
						.addEventField("TxPower", Integer.toString(txPower));
		//add range only if greater than zero
		if (calculatedRange > 0d) {
			// Zero, negative or NaN ranges all fail the > 0 test, so the Range field is left out
			// for them.
			builder.addEventField("Range",
								Double.toString(calculatedRange));
		}
		//return built object.
		return builder;
	}

    public String getMessage() {
        return message;
    }

    public int getTimeInterval() {
        return timeInterval;
    }

    public int getEnableBackground() {
        return enableBackground;
    }

    public String getScriptType() {
        return scriptType;
    }

    public String getScriptValue() {
        return scriptValue;
    }

    public String getTitle() {
        return title;
    }

    public BeaconProximity getProximity() {
        return proximity;
    }

	public int getClientBeaconId() {
		return clientBeaconId;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getEndTime() {
        return endTime;
    }

    public int getCampaignId() {
        return campaignId;
    }

	/**
	 * Both bounds are inclusive: with start 100 and end 200, times 100 and 200 count as active,
	 * while 201 does not.
	 */
	boolean isActiveNow() {
		// compare the current time to the start and end times for the campaign.
		final long currentTimeStamp = currentTimeSeconds();

		boolean started = startTime <= 0 || currentTimeStamp >= startTime;
		boolean notEnded = endTime <= 0 || currentTimeStamp <= endTime;

		return started && notEnded;
	}

	/**
	 * Truncates milliseconds to whole seconds, so every time comparison in this class works at
	 * second granularity and all stored times must be epoch seconds.
	 */
	long currentTimeSeconds() {
		return TimeUnit.MILLISECONDS.toSeconds(new Date().getTime());
	}

	/**
	 * Returns a fresh adapter on each call; the adapter holds no state.
	 */
	public static CampaignTypeAdapter getTypeAdapter() {
		return new CampaignTypeAdapter();
	}

    public static class CampaignTypeAdapter extends AbsGsonTypeAdapter {
        CampaignTypeAdapter() {
        }

        /**
         * Uses the same keys that deserializeCampaign reads, so a round trip restores every field
         * except lastReactionTime, which is not written.
         */
        public JsonElement serializeCampaign(Campaign campaign, Type type,
                                             JsonSerializationContext jsonSerializationContext) {
            JsonObject jsonObject = new JsonObject();

            jsonObject.addProperty("Message", campaign.getMessage());
            jsonObject.addProperty("timeInterval", campaign.getTimeInterval());
            jsonObject.addProperty("EnableBackground", campaign.getEnableBackground());
            jsonObject.addProperty("ScriptType", campaign.getScriptType());
            jsonObject.addProperty("Title", campaign.getTitle());
            // Written through toString, which setProximityByName matches case-insensitively when
            // reading it back.
            jsonObject.addProperty("Proximity", campaign.getProximity().toString());
            jsonObject.addProperty("ScriptValue", campaign.getScriptValue());
            jsonObject.addProperty("ClientBeaconID", campaign.getClientBeaconId());
            jsonObject.addProperty("StartTime", campaign.getStartTime());
            jsonObject.addProperty("EndTime", campaign.getEndTime());
            jsonObject.addProperty("CampaignID", campaign.getCampaignId());
            return jsonObject;
        }

        public Campaign deserializeCampaign(JsonElement jsonElement, Type type,
                                            JsonDeserializationContext jsonDeserializationContext) {
            // Gson's getAsJsonObject throws IllegalStateException when the element is not a JSON
            // object.
            JsonObject jsonObject = jsonElement.getAsJsonObject();
            Campaign campaign = new Campaign();

            campaign.setMessage(GsonParserUtils.getAsString(jsonObject, "Message"));
            campaign.setTimeInterval(GsonParserUtils.getAsInt(jsonObject, "timeInterval", 0));
            campaign.setEnableBackground(GsonParserUtils.getAsInt(jsonObject, "EnableBackground", 0));
            campaign.setScriptType(GsonParserUtils.getAsString(jsonObject, "ScriptType"));
            campaign.setTitle(GsonParserUtils.getAsString(jsonObject, "Title"));
            campaign.setProximityByName(GsonParserUtils.getAsString(jsonObject, "Proximity"));
            campaign.setScriptValue(GsonParserUtils.getAsString(jsonObject, "ScriptValue"));
	        campaign.setClientBeaconId(GsonParserUtils.getAsInt(jsonObject, "ClientBeaconID", -1));
	        // With these fallbacks, a missing StartTime of -1 passes isActiveNow through its <= 0
	        // check, and a missing EndTime of Long.MAX_VALUE passes because no second count
	        // exceeds it.
	        campaign.setStartTime(GsonParserUtils.getAsLong(jsonObject, "StartTime", -1L));
            campaign.setEndTime(GsonParserUtils.getAsLong(jsonObject, "EndTime", Long.MAX_VALUE));
            campaign.setCampaignId(GsonParserUtils.getAsInt(jsonObject, "CampaignID", 0));

            return campaign;
        }

        /**
         * Gson's generic entry points delegate to the typed methods; serialize casts its argument,
         * so passing any other type throws ClassCastException.
         */
        @Override
        public Object deserialize(JsonElement jsonElement, Type type,
                                  JsonDeserializationContext jsonDeserializationContext) {
            return deserializeCampaign(jsonElement, type, jsonDeserializationContext);
        }

        @Override
        public JsonElement serialize(Object o, Type type,
                                     JsonSerializationContext jsonSerializationContext) {
            return serializeCampaign((Campaign) o, type, jsonSerializationContext);
        }
    }

	/**
	 * Compares every field, lastReactionTime included, so campaignWasReactedTo and
	 * clearTimeOfLastReaction change both equality and hash code. String fields compare
	 * null-tolerantly.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		Campaign campaign = (Campaign) o;

		if (timeInterval != campaign.timeInterval) return false;
		if (enableBackground != campaign.enableBackground) return false;
		if (clientBeaconId != campaign.clientBeaconId) return false;
		if (startTime != campaign.startTime) return false;
		if (endTime != campaign.endTime) return false;
		if (campaignId != campaign.campaignId) return false;
		if (lastReactionTime != campaign.lastReactionTime) return false;
		if (message != null ? !message.equals(campaign.message) : campaign.message != null)
			return false;
		if (scriptType != null ? !scriptType.equals(campaign.scriptType) : campaign.scriptType != null)
			return false;
		if (scriptValue != null ? !scriptValue.equals(campaign.scriptValue) : campaign.scriptValue != null)
			return false;
		if (title != null ? !title.equals(campaign.title) : campaign.title != null) return false;
		return proximity == campaign.proximity;
	}

	@Override
	public int hashCode() {
		int result = message != null ? message.hashCode() : 0;
		result = 31 * result + timeInterval;
		result = 31 * result + enableBackground;
		result = 31 * result + (scriptType != null ? scriptType.hashCode() : 0);
		result = 31 * result + (scriptValue != null ? scriptValue.hashCode() : 0);
		result = 31 * result + (title != null ? title.hashCode() : 0);
		result = 31 * result + (proximity != null ? proximity.hashCode() : 0);
		result = 31 * result + clientBeaconId;
		// Folds the long's high and low 32 bits together into one int, the same formula
		// Long.hashCode uses.
		result = 31 * result + (int) (startTime ^ (startTime >>> 32));
		result = 31 * result + (int) (endTime ^ (endTime >>> 32));
		result = 31 * result + campaignId;
		result = 31 * result + (int) (lastReactionTime ^ (lastReactionTime >>> 32));
		return result;
	}
}
