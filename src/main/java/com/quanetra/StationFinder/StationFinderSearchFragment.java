/*
 * Hosts the station search screen. When its view is created it builds a StationFinderSearchBar
 * over that view and wires the back button to open the home drawer. The search bar calls back into
 * searchStations, which records the chosen prediction, asks the home screen to show stations near
 * it and writes its description into the bar. The bar reads that prediction back through
 * getSearchPrediction when it gains focus. hasFragmentRemoved lets both this class and the bar's
 * delayed callbacks skip work once the fragment is removing or its activity is gone or finishing.
 */
package com.quanetra.StationFinder;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quanetra.BackHandledBaseFragment;
import com.quanetra.Home;
import com.quanetra.R;
import com.quanetra.ViewHelpers.DialogHelper;
import com.quanetra.base.BaseSearchBar;
import com.quanetra.models.Prediction;

public class StationFinderSearchFragment extends BackHandledBaseFragment {

    private static final String TAG = "Station Finder Search Fragment";

    private TextView backButton;
    private BaseSearchBar searchBar;

    private Prediction searchPrediction;

    public static StationFinderSearchFragment getInstance() {
        return new StationFinderSearchFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the view is not attached here and takes no layout params
        // from the container.
        return inflater.inflate(R.layout.station_finder_search_fragment, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initUI(view);
    }

    private void initUI(View baseView) {
        backButton = (TextView)baseView.findViewById(R.id.station_finder_search_back_button);
        searchBar = new StationFinderSearchBar(this, baseView);
        backButton.setText(R.string.address_text);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                home.openDrawer(true);
            }
        });
    }

    public void searchStations(Prediction prediction) {
        // A search arriving after removal is dropped without storing the prediction or navigating.
        if(hasFragmentRemoved()) {
            return;
        }
        this.searchPrediction = prediction;
        home.gotoStationNearAddress(prediction);
        searchBar.setSearchBarText(prediction.getDescription(), null);
    }

    public void showLocationNotDeterminedPrompts() {
        DialogHelper.showLocationNotFoundDialog(home);
    }

    public void showLocationServicesDisabledPrompts() {
        Home.showSettingDialog(home, searchBar);
    }

    public Prediction getSearchPrediction() { return searchPrediction; }

    public boolean hasFragmentRemoved() {
        return isRemoving() || getActivity() == null || getActivity().isFinishing();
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
    public String getTagText() {
        return TAG;
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }
}
