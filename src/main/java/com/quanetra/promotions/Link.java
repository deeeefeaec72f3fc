/*
 * Describes a promotion's call-to-action button, with its title, target link and color text. It is
 * filled by Gson from JSON or by the two-argument constructor, and is written to and read from a
 * Parcel.
 */
package com.quanetra.promotions;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Link implements Parcelable {

	@SerializedName("button_title")
	private String buttonTitle;

	@SerializedName("button_link")
	private String buttonLink;

	@SerializedName("button_color")
	private String buttonColor;

	/**
	 * This constructor leaves buttonColor null, and callers that tint views skip tinting when the
	 * color is null.
	 */
	public Link(String buttonTitle, String buttonLink)
	{
		this.buttonTitle = buttonTitle;
		this.buttonLink = buttonLink;
	}

	public String getButtonTitle() {
		return buttonTitle;
	}

	public String getButtonLink() {
		return buttonLink;
	}

	public String getButtonColor() {
		return buttonColor;
	}

	/**
	 * Reads the three strings in the same order writeToParcel writes them; reordering one side
	 * alone would swap values, for example putting the link into the title.
	 */
	public Link (Parcel parcel) {
		buttonTitle = parcel.readString();
		buttonLink = parcel.readString();
		buttonColor = parcel.readString();
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(buttonTitle);
		out.writeString(buttonLink);
		out.writeString(buttonColor);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<Link> CREATOR
			= new Parcelable.Creator<Link>() {
		public Link createFromParcel(Parcel in) {
			return new Link(in);
		}

		public Link[] newArray(int size) {
			return new Link[size];
		}
	};
}
