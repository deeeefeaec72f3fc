/*
 * Start screen of the station finder: a background map, three choices that lead on to station
 * searches, and a header button that opens the navigation drawer. onViewCreated looks up the
 * views, attaches the map child fragment if needed, then sets the listeners, which hand each
 * choice to home. The nearby and that-have choices both go through a permission check and differ
 * only in the boolean they pass; the address choice goes straight to the search screen.
 */
package com.quanetra.StationFinder;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetra.BackHandledBaseFragment;
import com.quanetra.R;

public class StationFinderHomeFragment extends BackHandledBaseFragment {

    /**
     * Returned by getTagText() to identify this screen.
     */
    private static final String TAG = "Station Finder Home Fragment";

    private RelativeLayout nearByBtn;
    private RelativeLayout nearAddressBtn;
    private RelativeLayout thatHaveBtn;
    private TextView backButton;

    private StationFinderHomeMapFragment stationFinderMapFragment;


    public static StationFinderHomeFragment getInstance(){
        return new StationFinderHomeFragment();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the view is not attached here and its root layout params are
        // not taken from the container.
        return inflater.inflate(R.layout.station_finder_home_fragment, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initUI(view);
        setListeners();
    }

    private void initUI(View v) {
        backButton = (TextView) v.findViewById(R.id.header_menu_text);
        nearByBtn = (RelativeLayout) v.findViewById(R.id.station_finder_home_fragment_near_by_btn);
        nearAddressBtn = (RelativeLayout) v.findViewById(R.id.station_finder_home_fragment_near_address_btn);
        thatHaveBtn = (RelativeLayout) v.findViewById(R.id.station_finder_home_fragment_that_have_btn);

        // The map is a child fragment. A new instance is added to the frame only when none is
        // already there.
        stationFinderMapFragment = (StationFinderHomeMapFragment) getChildFragmentManager().findFragmentById(R.id.station_finder_home_fragment_map_frame_layout);
        if (stationFinderMapFragment == null) {
            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            stationFinderMapFragment = new StationFinderHomeMapFragment();
            fragmentTransaction.add(R.id.station_finder_home_fragment_map_frame_layout, stationFinderMapFragment);
            // commit() schedules the transaction, so the map fragment is attached later by the
            // child fragment manager, not before this method returns.
            fragmentTransaction.commit();
        }
    }

    private void setListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                home.openDrawer(true);
            }
        });

        nearByBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                  home.checkPermissionsAndGotoStationFinder(false);
            }
        });

        nearAddressBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                home.gotoStationFinderSearchFragment();
            }
        });
        thatHaveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                home.checkPermissionsAndGotoStationFinder(true);

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean onBackPressed() {
        // Returning false reports the back press as not handled by this screen.
        return false;
    }


    @Override
    public String getTagText() {
        return TAG;
    }

}
