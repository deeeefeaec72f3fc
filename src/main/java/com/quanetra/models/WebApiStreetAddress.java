package com.quanetra.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Street address part of WebApiStationData. The JSON keys are PascalCase like its parent's.
 */
public class WebApiStreetAddress implements Serializable {

    @SerializedName("Address")
    private String address;

    @SerializedName("City")
    private String city;

    @SerializedName("State")
    private String state;

    @SerializedName("Zip")
    private int zip;

    public WebApiStreetAddress(String address, String city, String state, int zip) {
        this.address = address;
        this.city = city;
        this.state = state;
        this.zip = zip;
    }
}
