/*
 * Parcelable pair of ints, length and offset. writeToParcel writes them and the Parcel constructor
 * reads them in that order, and CREATOR rebuilds instances from a Parcel.
 */
package com.quanetra.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A matched part of a prediction's description: length characters starting at offset.
 */
public class SubString implements Parcelable {

    private int length;
    private int offset;

    public static final Parcelable.Creator<SubString> CREATOR = new Parcelable.Creator<SubString>() {
        public SubString createFromParcel(Parcel in) {
            return new SubString(in);
        }

        public SubString[] newArray(int size) {
            return new SubString[size];
        }
    };

    public SubString(int length, int offset) {
        this.length = length;
        this.offset = offset;
    }

    /**
     * Reads must follow writeToParcel's order, length then offset; swapping either side would swap
     * the two values.
     */
    public SubString(Parcel in) {
        this.length = in.readInt();
        this.offset = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(length);
        out.writeInt(offset);
    }
}
