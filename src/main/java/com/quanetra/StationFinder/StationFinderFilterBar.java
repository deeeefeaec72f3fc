package com.quanetra.StationFinder;

import android.view.View;

import com.quanetra.R;
import com.quanetra.base.BaseFilterBar;

/**
 * Filter bar of the Station Finder; re-runs the station search whenever
 * the filter selection changes.
 */
public class StationFinderFilterBar extends BaseFilterBar {

    private StationFinderFragment stationFinderFragment;

    public StationFinderFilterBar(StationFinderFragment stationFinderFragment, View v, boolean isDiesel) {
        super(stationFinderFragment, v, isDiesel);
        this.stationFinderFragment = stationFinderFragment;
    }

    /**
     * Runs after each filter toggle and searches again, using the localized "no stations" text as
     * the empty-result message.
     */
    @Override
    protected void wrapUpSelectionToggleInChild() {
        stationFinderFragment.searchStations(stationFinderFragment.getString(R.string.no_stations_found_text));
    }
}
