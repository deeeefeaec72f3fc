/*
 * Holds a promotion with a full image, a webview value and a nested CampaignPromotion. Gson fills
 * it from JSON, or it is rebuilt from a Parcel after the base class's fields.
 */
package com.quanetra.promotions;

import android.os.Parcel;

import com.google.gson.annotations.SerializedName;

public class RegionalPromotion extends BasePromotion {
  @SerializedName("full_image")
  private String fullImage;

  private String webview;

  private CampaignPromotion campaignPromotion;

  public RegionalPromotion() {
  }

  public String getFullImage() {
    return fullImage;
  }

  public void setFullImage(String fullImage) {
    this.fullImage = fullImage;
  }

  public String getWebview() {
    return webview;
  }

  public void setWebview(String webview) {
    this.webview = webview;
  }

  public CampaignPromotion getCampaignPromotion() {
    return campaignPromotion;
  }

  @Override
  public String getIconImage() {
    // For this kind of promotion the icon is the full image, overriding BasePromotion's icon.
    return fullImage;
  }

  public void setCampaignPromotion(CampaignPromotion campaignPromotion) {
    this.campaignPromotion = campaignPromotion;
  }

  public RegionalPromotion(Parcel in) {
    super(in);
    // Fields are read in the same order writeToParcel writes them, after the base fields; changing
    // one order without the other misreads every later field.
    fullImage = in.readString();
    webview = in.readString();
    campaignPromotion = in.readParcelable(CampaignPromotion.class.getClassLoader());
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    dest.writeString(fullImage);
    dest.writeString(webview);
    dest.writeParcelable(campaignPromotion, 0);
  }
}
