/*
 * Holds four string fields that Gson fills through their @SerializedName keys, and can be passed
 * between components as a Parcelable. writeToParcel and the Parcel constructor move the fields in
 * one fixed order, and CREATOR rebuilds instances from that form. The getters only read the
 * fields.
 */
package com.quanetra.promotions;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * Filled by Gson from "campaign_promotions" of the promotions response. promo_id is matched against
 * a regional promotion's id.
 */
public class CampaignPromotion implements Parcelable {

  @SerializedName("promo_id")
  private String promoId;

  @SerializedName(Utils.EXTRA_STATE)
  private String state;

  @SerializedName(Utils.EXTRA_STATION_ID)
  private String stationId;

  @SerializedName(Utils.EXTRA_OPTED_IN)
  private String optin;

  public static final Parcelable.Creator<CampaignPromotion> CREATOR = new Parcelable.Creator<CampaignPromotion>() {
    public CampaignPromotion createFromParcel(Parcel in) {
      return new CampaignPromotion(in);
    }

    public CampaignPromotion[] newArray(int size) {
      return new CampaignPromotion[size];
    }
  };

  /**
   * Leaves every field null; Gson sets them after construction.
   */
  public CampaignPromotion() {
  }

  /**
   * Fields are read in the same order writeToParcel writes them.
   */
  public CampaignPromotion(Parcel in) {
    promoId = in.readString();
    state = in.readString();
    stationId = in.readString();
    optin = in.readString();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // A new field must be written here and read at the same position in the Parcel constructor, or
    // every later field shifts.
    dest.writeString(promoId);
    dest.writeString(state);
    dest.writeString(stationId);
    dest.writeString(optin);
  }

  public String getPromoId() {
    return promoId;
  }

  public String getState() {
    return state;
  }

  public String getStationId() {
    return stationId;
  }

  public String getOptin() {
    return optin;
  }
}
