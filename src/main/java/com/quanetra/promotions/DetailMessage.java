/*
 * Holds the extra promotion text, an optional call-to-action link and the details text, filled by
 * Gson from JSON and moved between Android components through a Parcel.
 */
package com.quanetra.promotions;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class DetailMessage implements Parcelable {

	/**
	 * Only additionalText is renamed for JSON; link and details use their field names as JSON
	 * keys.
	 */
	@SerializedName("additional_text")
	private String additionalText;
	private Link link;
	private String details;

	public String getAdditionalText() {
		return additionalText;
	}

	public Link getLink() {
		return link;
	}

	public String getDetails() {
		return details;
	}

	/**
	 * Reads fields in the exact order writeToParcel writes them, so the two must change together.
	 */
	public DetailMessage (Parcel parcel) {
		additionalText = parcel.readString();
		link = parcel.readParcelable(Link.class.getClassLoader());
		details = parcel.readString();
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(additionalText);
		out.writeParcelable(link, 0);
		out.writeString(details);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<DetailMessage> CREATOR
			= new Parcelable.Creator<DetailMessage>() {
		public DetailMessage createFromParcel(Parcel in) {
			return new DetailMessage(in);
		}

		public DetailMessage[] newArray(int size) {
			return new DetailMessage[size];
		}
	};
}
