/*
 * Carries a station's street address, numeric id and message id, with JSON keys fixed by
 * @SerializedName. The fields are set only through the constructor.
 */
package com.quanetra.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class WebApiStationData implements Serializable {


    @SerializedName("StreetAddress")
    private WebApiStreetAddress streetAddress;

    @SerializedName("StationID")
    private int stationId;

    @SerializedName("MessageID")
    private String messageId;

    public WebApiStationData(WebApiStreetAddress streetAddress, int stationId, String messageId) {
        this.streetAddress = streetAddress;
        this.stationId = stationId;
        this.messageId = messageId;
    }
}
