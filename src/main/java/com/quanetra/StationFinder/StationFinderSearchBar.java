package com.quanetra.StationFinder;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanetra.R;
import com.quanetra.ViewHelpers.RequestPermissionHelperDialogs;
import com.quanetra.base.BaseSearchBar;
import com.quanetra.location.LocationHelper;
import com.quanetra.models.Prediction;
import com.google.android.gms.maps.model.LatLng;

/**
 * Search bar for the station finder. It shows the current search's text, clears it on focus and
 * restores it from backUpText.
 */
public class StationFinderSearchBar extends BaseSearchBar {

    private StationFinderSearchFragment stationFinderSearchFragment;
    private EditText searchBarEditText;
    private ImageView searchBarClearButton;

    private TextWatcher searchBarTextWatcher;

    public StationFinderSearchBar(StationFinderSearchFragment fragment, View baseView) {
        super(fragment);
        super.initUI(baseView);
        super.setCLickListeners();
        this.stationFinderSearchFragment = fragment;
        initSearchFields(baseView);
        setHeight();
    }

    /**
     * Request focus for the station finder bar. (views get focus)
     */
    @Override
    public void requestFocus() { searchBarEditText.requestFocus(); }

    /**
     * Sets the text of the current search bar
     * @param text the text to set search bar to
     */
    @Override
    public void setSearchBarText(String text, EditText toClear) {
        // toClear is not used; text always goes to this bar's own field, passing its watcher.
        changeTextOfEditText(searchBarEditText, searchBarTextWatcher, text);
    }

    @Override
    protected void clearEditTextFocus() {
        searchBarEditText.clearFocus();
    }

    @Override
    protected void setHeight() {
        height = (int)stationFinderSearchFragment.getResources().getDimension(R.dimen.stations_finder_search_bar_height);
    }

    public String getText() {
        // Trimmed, so whitespace-only input reads as empty.
        return searchBarEditText.getText().toString().trim();
    }

    @Override
    public void handleListVisibilityChange() { }

    /**
     * Called in order to initialize the Station Finder Search Fragment's search field. Sets on KeyListener for
     * enter/done action.
     * @param baseView The view of the containing Fragment, used to lookup View's in the xml asset.
     */
    @Override
    protected void initSearchFields(View baseView) {
        searchBarEditText = (EditText)baseView.findViewById(R.id.station_finder_search_edit_text);
        searchBarClearButton = (ImageView)baseView.findViewById(R.id.station_finder_search_editor_clear_button);
        searchBarTextWatcher = setUpTextWatcher(searchBarEditText, baseView);
        searchBarClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchBarEditText.setText("");
                searchBarEditText.requestFocus();
            }
        });
        searchBarEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On focus, text matching the current search (or any text when the description is
                // empty) is moved into backUpText and the field is cleared. Any other focus change
                // only updates the backup with non-empty text.
                if(hasFocus && stationFinderSearchFragment.getSearchPrediction() != null) {
                    // set text to empty and hold onto backup
                    if (stationFinderSearchFragment.getSearchPrediction().getDescription().equals("")
                            || searchBarEditText.getText().toString().equals(stationFinderSearchFragment.getSearchPrediction().getDescription())) {
                        backUpText = searchBarEditText.getText().toString();
                        searchBarEditText.setText("");
                    }
                } else {
                    // make backup the current text
                    if (!searchBarEditText.getText().toString().equals("")) {
                        backUpText = searchBarEditText.getText().toString();
                    }
                }
                onFocusChanged(searchBarEditText, hasFocus);
            }
        });
        searchBarEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // Blank input or "current location" in any case searches from the device
                    // location. Leading spaces stop the phrase from matching. Any other text is
                    // looked up as a free-text place.
                    if (!searchBarEditText.getText().toString().trim().equals("") && !searchBarEditText.getText().toString().toUpperCase().equals("CURRENT LOCATION")) {
                        String keyboardInput = searchBarEditText.getText().toString();
                        Prediction tempPrediction = new Prediction(keyboardInput);
                        new GetDetail(tempPrediction, searchBarEditText).execute();
                    } else {
                        handleCurrentLocationSelected(searchBarEditText);
                    }
                    hidePredictions(false);
                    // Only the search action is consumed; other actions fall through to default
                    // handling.
                    handled = true;
                }
                return handled;
            }
        });

        // Focus and keyboard are delayed by 500 ms. The fragment may be gone by then, hence the
        // check.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(stationFinderSearchFragment.hasFragmentRemoved()) {
                    return;
                }
                requestFocus();
                showIME(searchBarEditText);
            }
        }, 500L);

        searchBarLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchBarEditText.requestFocus();
                showIME(searchBarEditText);
            }
        });
    }

    @Override
    protected void restoreBackUpText(EditText toClear) {
        setSearchBarText(backUpText, null);
    }

    @Override
    protected void handleCurrentLocationSelected(EditText toClear) {
        hideIME(toClear);

        // Each check must pass in order: permission, location services, a connected helper, then a
        // location fix. Only then does a search start.
        if(ActivityCompat.checkSelfPermission(stationFinderSearchFragment.getHome(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            RequestPermissionHelperDialogs.showLocationPermissionNeverAskAgainDialog(stationFinderSearchFragment.getActivity());
        } else if(!LocationHelper.checkLocationServices(stationFinderSearchFragment.getHome())) {
            stationFinderSearchFragment.showLocationServicesDisabledPrompts();
        } else {
            if(stationFinderSearchFragment.getHome().getLocationHelper() == null || !stationFinderSearchFragment.getHome().getLocationHelper().isConnected()) {
                stationFinderSearchFragment.showLocationNotDeterminedPrompts();
            } else {
                LatLng current = stationFinderSearchFragment.getHome().getLocationHelper().getLocation();
                if(current == null) {
                    stationFinderSearchFragment.showLocationNotDeterminedPrompts();
                } else {
                    Prediction tempPrediction = new Prediction(current);
                    stationFinderSearchFragment.searchStations(tempPrediction);
                }
            }
        }
    }

    /**
     * Handles when a selection from Google Place Suggestions is
     * made. Starts a station search for the prediction and shows
     * its description in the search bar.
     * @param prediction the prediction associated with these events
     * @param toClear the edit text to clear
     */
    @Override
    protected void handleNewLocationSelected(Prediction prediction, EditText toClear) {
        hideIME(toClear);
        stationFinderSearchFragment.searchStations(prediction);
        setSearchBarText(prediction.getDescription(), toClear);
    }

    /**
     * Enables/disables the search bar
     * @param flag true to enable the search bar
     */
    @Override
    public void setTextFieldEnabled(boolean flag) {
        searchBarEditText.setEnabled(flag);
    }

    /**
     * Returns a flag indicating whether or not the passed in prediction is currently shown
     * by this search bar
     * @param prediction the prediction to check
     * @return true if the search bar shows the prediction
     */
    @Override
    public boolean isPredictionUsed(Prediction prediction) {
        if (prediction.equals(currentLocationPrediction)) {
            // The match is exact and case-sensitive, unlike the search action, which accepts any
            // case.
            return searchBarEditText.getText().toString().equals("Current Location") ? true : false;
        } else {
            return searchBarEditText.getText().toString().equals(prediction.getDescription()) ? true : false;
        }
    }
}
