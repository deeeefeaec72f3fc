/*
 * Carries the single integer status of a device-health update response, moves it between Android
 * components as a Parcelable, and bases equality and hash on that value alone.
 */
package com.welsavel.sdk.beacons.requests;

import android.os.Parcel;
import android.os.Parcelable;

import com.welsavel.sdk.network.response.SdkAbsGsonResponse;

public class UpdateDeviceHealthStatusResponse extends SdkAbsGsonResponse implements Parcelable {

    /**
     * Within this class only the Parcel constructor writes this field; otherwise it stays at its
     * default of 0.
     */
    private int success;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.success);
    }

    protected UpdateDeviceHealthStatusResponse(Parcel in) {
        this.success = in.readInt();
    }

    public UpdateDeviceHealthStatusResponse() {
        super();
    }

    public static final Creator<UpdateDeviceHealthStatusResponse> CREATOR =
            new Creator<UpdateDeviceHealthStatusResponse>() {
                public UpdateDeviceHealthStatusResponse createFromParcel(Parcel source) {
                    return new UpdateDeviceHealthStatusResponse(source);
                }

                public UpdateDeviceHealthStatusResponse[] newArray(int size) {
                    return new UpdateDeviceHealthStatusResponse[size];
                }
            };

    public int getSuccess() {
        return success;
    }

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		UpdateDeviceHealthStatusResponse that = (UpdateDeviceHealthStatusResponse) o;

		return success == that.success;

	}

	@Override
	public int hashCode() {
		// Returning the int itself keeps hashCode consistent with equals, which compares only
		// success.
		return success;
	}
}
