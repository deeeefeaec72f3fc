/*
 * Promotion model that Gson fills from snake_case keys and that is passed between Android
 * components as a Parcelable. getType sorts an object into one of three kinds by its runtime class
 * and by whether it holds a nested campaign promotion. The expanded flag travels with the object
 * through the parcel along with the parsed fields.
 */
package com.quanetra.promotions;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class BasePromotion implements Parcelable {

    /**
     * Colour that getBackgroundColor returns when the data has none.
     */
    private static final String DEFAULT_BACKGROUND_COLOR = "#3d85f2";

    public static final int TYPE_CAMPAIGN = 1;
    public static final int TYPE_REGIONAL = 2;
    public static final int TYPE_STANDARD = 3;

    private boolean isExpanded = false;

    private String id;

    @SerializedName("icon_image")
    private String iconImage;

    @SerializedName("background_color")
    private String backgroundColor;

    private String title;
    private String description;

    @SerializedName("detail_message")
    private DetailMessage detailMessage;

    /**
     * A RegionalPromotion with a nested campaign gives TYPE_CAMPAIGN, and one without gives
     * TYPE_REGIONAL. Anything else gives TYPE_STANDARD, and so does null, because instanceof is
     * false for null.
     */
    public static int getType(BasePromotion basePromotion) {
        if (basePromotion instanceof RegionalPromotion) {
            if (((RegionalPromotion) basePromotion).getCampaignPromotion() != null) {
                return BasePromotion.TYPE_CAMPAIGN;
            } else {
                return BasePromotion.TYPE_REGIONAL;
            }
        } else {
            return BasePromotion.TYPE_STANDARD;
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getIconImage() {
        return iconImage;
    }

    public void setIconImage(String iconImage) {
        this.iconImage = iconImage;
    }

    public String getBackgroundColor() {
        // The stored field stays null, so the parcel carries the null and the default is applied
        // again on each read.
        return backgroundColor != null ? backgroundColor : DEFAULT_BACKGROUND_COLOR;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public DetailMessage getDetailMessage() {
        return detailMessage;
    }

    public void setDetailMessage(DetailMessage detailMessage) {
        this.detailMessage = detailMessage;
    }

    public void setExpanded(boolean expanded) {
        isExpanded = expanded;
    }

    public boolean isExpanded() {
        return isExpanded;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.iconImage);
        dest.writeString(this.backgroundColor);
        dest.writeString(this.title);
        dest.writeString(this.description);
        dest.writeParcelable(this.detailMessage, 0);
        // The boolean is written as a byte, 1 or 0, and read back as true for any nonzero value.
        dest.writeByte(isExpanded ? (byte) 1 : (byte) 0);
    }

    public BasePromotion() {
    }

    /**
     * Reads the fields in the order writeToParcel wrote them, loading DetailMessage with its own
     * class loader.
     */
    public BasePromotion(Parcel in) {
        this.id = in.readString();
        this.iconImage = in.readString();
        this.backgroundColor = in.readString();
        this.title = in.readString();
        this.description = in.readString();
        this.detailMessage = in.readParcelable(DetailMessage.class.getClassLoader());
        this.isExpanded = in.readByte() != 0;
    }

}
