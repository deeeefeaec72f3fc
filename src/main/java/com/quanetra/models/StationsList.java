package com.quanetra.models;

import java.util.List;

/**
 * Station search response mapped by Gson: {"count": n, "stations": [...]}.
 */
public class StationsList {

    private int count;
    private List<Station> stations;

    public int getCount() {
        return count;
    }

    public List<Station> getStations() {
        return stations;
    }
}
