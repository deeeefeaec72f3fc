/*
 * Holds a standard promotion's blurb, type, priority, full image and price, all as strings that
 * Gson fills from the JSON keys.
 */
package com.quanetra.promotions;

import android.os.Parcel;

import com.google.gson.annotations.SerializedName;

public class StandardPromotion extends BasePromotion {

  private String blurb;

  private String type;

  private String priority;

  /**
   * Only full_image and promotion_price need annotations; the other fields map to JSON keys that
   * match their names.
   */
  @SerializedName("full_image")
  private String fullImage;

  @SerializedName("promotion_price")
  private String promotionPrice;

  public StandardPromotion(Parcel in) {
    super(in);
  }

  public String getPromotionPrice() {
    return promotionPrice;
  }

  public String getType() {
    return type;
  }

  public String getBlurb() {
    return blurb;
  }

  public String getPriority() {
    return priority;
  }

  public String getFullImage() {
    return fullImage;
  }

  public void setFullImage(String fullImage) {
    this.fullImage = fullImage;
  }
}
