/*
 * Fills the station detail panel with call, directions and feedback actions for one station, and
 * closes it on request. initUIInChild looks up the four buttons and wires close, which sets
 * isClosing and asks one of two screens to hide the detail; setUpInChild then binds the
 * per-station actions. The call and directions handlers return early once isClosing is set, so
 * their taps during the close are ignored. Feedback builds a street-address record from the
 * station and opens a feedback form with it.
 */
package com.quanetra.StationFinder;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.quanetra.Home;
import com.quanetra.R;
import com.quanetra.base.BaseDetailFragment;
import com.quanetra.feedback.FeedbackFormFragment;
import com.quanetra.models.Station;
import com.quanetra.models.WebApiStationData;
import com.quanetra.models.WebApiStreetAddress;
import com.quanetra.promotions.Utils;
import com.google.android.gms.maps.model.LatLng;

public class StationFinderDetailFragment extends BaseDetailFragment {

    private ImageButton closeButton;
    private Button directionsButton, callButton , feedbackButton;


    public ImageButton getCloseButton() {
        return closeButton;
    }

    @Override
    protected void initUIInChild(View view) {

        closeButton = (ImageButton)view.findViewById(R.id.station_finder_detail_fragment_close_button);
        directionsButton = (Button)view.findViewById(R.id.station_finder_detail_fragment_direction_buttom);
        callButton = (Button)view.findViewById(R.id.station_finder_detail_fragment_call_buttom);
        feedbackButton = (Button)view.findViewById(R.id.station_finder_detail_fragment_feedback_buttom);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isClosing = true;
                // Only the station finder screen is checked by name; any other selected screen is
                // treated as the search by ZIP and city screen.
                if (home.selectedBaseFragmentEnum == Home.FragmentsEnum.STATION_FINDER)
                    home.getStationFinderFragment().hideStationDetail();
                else
                    home.getStationsByZipAndCityFragment().hideStationDetail();
            }
        });
    }

    @Override
    protected void setUpInChild(final Station station) {

        // An empty phone string makes the button INVISIBLE, which keeps its space in the layout,
        // and unclickable. Otherwise the number becomes the button text, and a tap opens the
        // dialer with a tel: URI without placing the call.
        if (!station.getPhone().equals("")) {
            callButton.setClickable(true);
            callButton.setVisibility(View.VISIBLE);
            callButton.setText(station.getPhone());
            callButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isClosing)
                        return;
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + station.getPhone()));
                    startActivity(intent);
                }
            });
        }
        else {
            callButton.setClickable(false);
            callButton.setVisibility(View.INVISIBLE);
        }

        directionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isClosing)
                    return;
                // Directions need a connected location helper and a known current location; if
                // either is missing a short toast is shown instead. On success the event is logged
                // and the station's address text and coordinates go to the directions service.
                if (home.getLocationHelper() != null && home.getLocationHelper().isConnected()) {
                    LatLng currentLoc = home.getLocationHelper().getLocation();
                    if (currentLoc != null) {
                        home.logEasyEvent("station finder", "Directions tapped", "Station Detail",  null);
                        home.callDirectionService(station.getSpannedAddress().toString(), currentLoc, new LatLng(station.getLat(), station.getLng()));
                    } else {
                        Toast.makeText(home, "Current location couldn't be determined.", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(home, "Current location couldn't be determined.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        feedbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the 5-digit part of a ZIP+4 such as "12345-6789" is parsed. Leading zeros are
                // dropped, so "02134" becomes 2134.
                int zip = 0;
                try {
                    zip = Integer.parseInt(station.getZip().split("-")[0]);
                } catch (NumberFormatException e) {
                    // An empty or non-numeric postal code is sent as 0.
                }
                WebApiStreetAddress address = new WebApiStreetAddress(station.getAddress(),station.getCity(),station.getState(),zip);
                // The station id is cast to int and sent together with the value from
                // Utils.getUUID().
                WebApiStationData stationData = new WebApiStationData(address, (int)station.getId(), Utils.getUUID());
                FeedbackFormFragment feedbackFormFragment = FeedbackFormFragment.getInstance("Feedback", "https://www.fuel-feedback.example/feedback?step=appraisal&brand=chevron", stationData);
                home.showFeedbackFormFragment(feedbackFormFragment, false);

            }
        });

    }

}
