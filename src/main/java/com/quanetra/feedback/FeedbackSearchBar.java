/*
 * Drives the single location search field on the feedback screen on top of the shared behavior in
 * BaseFeedbackSearchBar. Pressing the keyboard search action does one of two things: it wraps the
 * typed text in a Prediction for the base GetDetail task, or, for blank text or "current location"
 * in any letter case, it reads the device position. Both paths can end in
 * FeedbackFragment.searchStations. Focus changes save the visible text into the inherited
 * backUpText, which restoreBackUpText puts back. Text set by code goes through
 * changeTextOfEditText together with the field's TextWatcher.
 */
package com.quanetra.feedback;

import android.Manifest;
import android.content.pm.PackageManager;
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
import com.quanetra.base.BaseFeedbackSearchBar;
import com.quanetra.location.LocationHelper;
import com.quanetra.models.Prediction;
import com.google.android.gms.maps.model.LatLng;

/**
 * Search bar interface for Feedback fragment.
 */
public class FeedbackSearchBar extends BaseFeedbackSearchBar {

    // UI
    private ImageView searchBarClearButton;
    private EditText searchBarEditText;
    private FeedbackFragment feedbackFragment;

    // Text Watchers
    private TextWatcher searchBarTextWatcher;

    /**
     * The order matters. setHeight reads resources through feedbackFragment, so it runs after the
     * assignment. The listeners installed by initSearchFields read feedbackFragment only later,
     * when events fire.
     */
    public FeedbackSearchBar(FeedbackFragment home, View homeLayout) {
        super(home);
        initUI(homeLayout);
        super.setCLickListeners();
        this.feedbackFragment = home;
        initSearchFields(homeLayout);
        setHeight();
    }

    @Override
    public void requestFocus() {
        searchBarEditText.requestFocus();
        // Focus is moved first and the base showIME is then given the same field.
        showIME(searchBarEditText);
    }

    @Override
    public void setSearchBarText(String text, EditText editTextToExclude) {
        // The base helper is handed the field's TextWatcher along with the field and the new text.
        changeTextOfEditText(searchBarEditText, searchBarTextWatcher, text);
    }

    @Override
    protected void clearEditTextFocus() {
        searchBarEditText.clearFocus();
    }

    @Override
    protected void setHeight() {
        // Stores the bar height in pixels; the cast truncates, so a dimension of 48.6px becomes
        // 48.
        height = (int)feedbackFragment.getResources().getDimension(R.dimen.stations_finder_search_bar_height);
    }

    public String getText() {
        // Trimmed, so "  Main St " returns "Main St" and text of only spaces returns "".
        return searchBarEditText.getText().toString().trim();
    }

    @Override
    protected void initSearchFields(View homeLayout) {
        searchBarEditText = (EditText) homeLayout.findViewById(R.id.station_finder_search_edit_text);
        searchBarClearButton = (ImageView) homeLayout.findViewById(R.id.station_finder_search_editor_clear_button);

        // Kept in a field so later text changes made by code can pass this watcher to
        // changeTextOfEditText.
        searchBarTextWatcher = setUpTextWatcher(searchBarEditText, homeLayout);

        searchBarClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Empties the field and keeps focus in it so the user can type a new search at
                // once.
                searchBarEditText.setText("");
                searchBarEditText.requestFocus();
            }
        });

        searchBarEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Gaining focus while the fragment holds a prediction empties the field, but only
                // if that prediction's description is empty or equals the field text. The old text
                // is saved first: "Austin, TX" shown and matching becomes backUpText "Austin, TX"
                // and an empty field. In every other case, including losing focus or having no
                // prediction, any non-empty text is just saved.
                if (b && feedbackFragment.getSearchPrediction() != null) {
                    if (feedbackFragment.getSearchPrediction().getDescription().equals("") || searchBarEditText.getText().toString().equals(feedbackFragment.getSearchPrediction().getDescription())) {
                        backUpText = searchBarEditText.getText().toString();
                        searchBarEditText.setText("");
                    }
                } else if (!searchBarEditText.getText().toString().equals("")) {
                    backUpText = searchBarEditText.getText().toString();
                }
                // The base class sees the focus change only after backUpText and the field text
                // have been updated.
                FeedbackSearchBar.super.onFocusChanged(searchBarEditText, b);
            }
        });
        searchBarEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the search action is handled; any other action returns false so the default
                // handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // Trimmed text must be non-empty and the untrimmed upper-cased text must not
                    // equal "CURRENT LOCATION". So "current location" and "   " both take the
                    // device-location branch, while " current location" with a leading space is
                    // sent to GetDetail.
                    if (!searchBarEditText.getText().toString().trim().equals("") && !searchBarEditText.getText().toString().toUpperCase().equals("CURRENT LOCATION")) {
                        String detailDescription = searchBarEditText.getText().toString();
                        Prediction detailPrediction = new Prediction(detailDescription);
                        // The raw typed text becomes the description of a new Prediction, which is
                        // given to the base GetDetail task along with the field.
                        new FeedbackSearchBar.GetDetail(detailPrediction, searchBarEditText).execute();
                    }else {
                        handleCurrentLocationSelected(searchBarEditText);
                    }
                    // The predictions list is hidden on both branches, and the action is reported
                    // as consumed.
                    hidePredictions(false);
                    handled = true;
                }
                return handled;
            }
        });

        // A tap anywhere on the bar focuses the field, which in turn runs the focus listener
        // above.
        this.searchBarLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchBarEditText.requestFocus();
            }
        });
    }

    @Override
    protected void restoreBackUpText(EditText editText) {
        // This bar has one field, so the saved text is always put into it, whatever editText is
        // passed.
        setSearchBarText(backUpText, null);
    }

    @Override
    protected void handleCurrentLocationSelected(EditText selectedEditText) {
        // The keyboard is hidden first so it is dismissed even when the permission check below
        // returns early.
        hideIME(selectedEditText);

        // validate permission
        if (ActivityCompat.checkSelfPermission(feedbackFragment.getHome(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // permission is disabled.
            RequestPermissionHelperDialogs.showLocationPermissionNeverAskAgainDialog(feedbackFragment.getActivity());
            // Without fine location permission a dialog is shown and no station search is made.
            return;
        }

        // True when either the GPS or the network provider is enabled on the device.
        if (LocationHelper.checkLocationServices(feedbackFragment.getHome())) {

            LatLng latLngFromGPS;

            // The helper must exist and report connected. Even then getLocation can return null,
            // for example when no fix exists yet, and that case gets the same "not determined"
            // prompt.
            if (feedbackFragment.getHome().getLocationHelper() != null && feedbackFragment.getHome().getLocationHelper().isConnected()) {
                latLngFromGPS = feedbackFragment.getHome().getLocationHelper().getLocation();
                if (latLngFromGPS == null) {
                    feedbackFragment.showLocationNotDeterminedPrompts();
                } else
                    feedbackFragment.searchStations(new Prediction(latLngFromGPS));
            } else {
                feedbackFragment.showLocationNotDeterminedPrompts();
            }
        } else {
            feedbackFragment.showLocationServicesDisabledPrompts();
        }
    }

    @Override
    protected void handleNewLocationSelected(Prediction detailPrediction, EditText selectedEditText) {
        hideIME(selectedEditText);
        // The search starts first, and then the field is set to the prediction's description.
        feedbackFragment.searchStations(detailPrediction);
        setSearchBarText(detailPrediction.getDescription(), selectedEditText);
    }

    @Override
    public void handleListVisibilityChange() {

    }
    @Override
    public void setTextFieldEnabled(boolean isEnabled) {
        searchBarEditText.setEnabled(isEnabled);
    }

    @Override
    public boolean isPredictionUsed(Prediction prediction) {
        // The current-location prediction counts as used only when the field reads exactly
        // "Current Location", case included, unlike the upper-case test in the search action. Any
        // other prediction counts as used when the field text equals its description.
        if(prediction.equals(currentLocationPrediction))
        {
            if(searchBarEditText.getText().toString().equals("Current Location"))
                return true;
        }
        else
        {
            if(searchBarEditText.getText().toString().equals(prediction.getDescription()))
                    return true;
        }
        return false;
    }
}
