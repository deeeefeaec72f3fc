/*
 * Binds one station row of the nearby stations list. The constructor looks up the row's views
 * once, and setup fills the name, address, distance and brand logo from a Station. Tapping the
 * row's select area builds a WebApiStreetAddress and WebApiStationData for that station and asks
 * Home to show a feedback form fragment carrying them.
 */
package com.quanetra.feedback;

import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetra.Home;
import com.quanetra.R;
import com.quanetra.models.Station;
import com.quanetra.models.WebApiStationData;
import com.quanetra.models.WebApiStreetAddress;
import com.quanetra.promotions.Utils;

/**
 * represents each individual stations to select in the "Nearby Stations" list.
 */
public class FeedbackStationsListItemHolder {

    private TextView stationName;
    private TextView stationAddress;
    private TextView stationMiles;
    private ImageView stationBrand;
    private RelativeLayout selectRow;

    private View itemView;

    /**
     * The views are resolved once per row view, so setup only sets values and can be called again
     * when the row shows another station.
     */
    public FeedbackStationsListItemHolder(View itemView) {
        this.stationName = (TextView) itemView.findViewById(R.id.feedback_station_list_item_name_textview);
        this.stationAddress = (TextView) itemView.findViewById(R.id.feedback_station_list_item_address_textview);
        this.stationMiles = (TextView) itemView.findViewById(R.id.feedback_station_list_item_distance_textview);
        this.stationBrand = (ImageView) itemView.findViewById(R.id.feedback_station_list_item_brand_imageview);
        this.selectRow = (RelativeLayout) itemView.findViewById(R.id.feedback_station_list_item_feedback_rl);
        this.itemView = itemView;
    }

    public void setup(final Home home, final Station station) {
        stationName.setText(station.getName());
        stationAddress.setText(station.getAddress());
        // A distance of 2.5 shows as "2.5 miles".
        stationMiles.setText(station.getDistance() + " miles");

        // Only an exact, case-sensitive match of the brand string picks the first logo; every
        // other brand value gets the second one.
        if(station.getBrand().equals("Chevron")) {
            stationBrand.setImageDrawable(ContextCompat.getDrawable(itemView.getContext(), R.drawable.ic_techron_logo_lockup));
        }
        else
        {
            stationBrand.setImageDrawable(ContextCompat.getDrawable(itemView.getContext(), R.drawable.texaco_logo_new));
        }

        // Each setup call replaces the click listener, so a reused row always opens feedback for
        // the station it last showed.
        selectRow.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Only the 5-digit part of a ZIP+4 such as "12345-6789" is parsed, and "02134"
                // becomes 2134.
                int zip = 0;
                try {
                    zip = Integer.parseInt(station.getZip().split("-")[0]);
                } catch (NumberFormatException e) {
                    // An empty or non-numeric postal code is sent as 0.
                }
                // The street line, city and state are taken as stored on the station; only the
                // postal code is converted.
                WebApiStreetAddress addr = new WebApiStreetAddress(station.getAddress(), station.getCity(), station.getState(), zip);
                // The station id is narrowed to int and paired with the value returned by
                // Utils.getUUID.
                WebApiStationData wsd = new WebApiStationData(addr, (int)station.getId(), Utils.getUUID());
                // The form is opened with the title "Feedback", a fixed form address and the
                // station data, and true is passed as showFeedbackFormFragment's second argument.
                home.showFeedbackFormFragment(FeedbackFormFragment.getInstance("Feedback", "https://www.fuelbrand.example/feedback?step=appraisal&brand=fuelbrand", wsd), true);
            }
        });
    }
}
