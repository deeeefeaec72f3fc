/*
 * Binds one station row of the station finder list: the base holder fills the shared fields, then
 * this class picks the brand logo and wires the directions button. A station whose brand exactly
 * equals one string gets one logo; every other brand, including that string in a different case,
 * gets the other.
 */
package com.quanetra.StationFinder;

import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.quanetra.Home;
import com.quanetra.R;
import com.quanetra.base.BaseFragment;
import com.quanetra.base.BaseStationListItemHolder;
import com.quanetra.models.Station;
import com.google.android.gms.maps.model.LatLng;

public class StationFinderListItemHolder extends BaseStationListItemHolder {

    private ImageView stationIcon;

    public StationFinderListItemHolder(View rootView, BaseFragment fragment) {
        super(rootView, fragment);
        // The icon view is looked up in this row's own root view.
        stationIcon = (ImageView) rootView.findViewById(R.id.station_list_item_station_icon);
    }


    public void setup(final Home home, final StationFinderFragment fragment, final Station station, int position, int pagerWidth) {

        super.setup(home, fragment, station, position, pagerWidth);

        StationFinderFragment.getVisuallyEffectivePosition(position);

        // equals is case-sensitive, so only an exact match of the brand string selects the first
        // logo.
        if(station.getBrand().equals("Chevron"))
            stationIcon.setImageDrawable(ContextCompat.getDrawable(home, R.drawable.techron_logo_lockup));
        else
            stationIcon.setImageDrawable(ContextCompat.getDrawable(home, R.drawable.texaco_logo_new));

        directions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same location checks as the detail screen's directions button, but the logged
                // event names the list view as the source.
                if (home.getLocationHelper() != null && home.getLocationHelper().isConnected()) {
                    LatLng currentLoc = home.getLocationHelper().getLocation();
                    if (currentLoc != null) {
                        home.logEasyEvent("station finder", "Directions tapped", "Station Finder list view",  null);
                        home.callDirectionService(station.getSpannedAddress().toString(), currentLoc, new LatLng(station.getLat(), station.getLng()));
                    } else {
                        Toast.makeText(home, "Current location couldn't be determined.", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(home, "Current location couldn't be determined.", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

}
