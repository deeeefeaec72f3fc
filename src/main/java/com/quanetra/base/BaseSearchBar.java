/*
 * Drives a location search bar with a dropdown of place predictions, leaving the text fields and
 * selection handling to subclasses. Text changes and focus gains go to requestForPrediction, which
 * clears the shared predictions list. For blank text it starts GetPredictions at once; otherwise
 * it waits 300 ms and starts it only if the text is unchanged. GetPredictions gathers cached or
 * service results in the background and then refills the list that PredictionsListAdapter renders.
 * Tapping a place row runs GetDetail to resolve its coordinates before handleNewLocationSelected
 * is called. initUI must run before show, hide or the prediction methods, since it sets the views
 * they use.
 */
package com.quanetra.base;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetra.BackHandledFragment;
import com.quanetra.R;
import com.quanetra.StationFinder.StationFinderFragment;
import com.quanetra.ViewHelpers.DialogHelper;
import com.quanetra.location.Geocoder;
import com.quanetra.location.LocationPermissionRequestInterface;
import com.quanetra.models.Prediction;
import com.quanetra.utils.CacheHelper;
import com.quanetra.utils.NetworkStateHelper;
import com.quanetra.utils.PlaceDetailService;
import com.quanetra.utils.PredictionsService;

import java.util.ArrayList;

public abstract class BaseSearchBar {

    /**
     * Used both as the typing pause before a non-blank query is sent and as the start delay before
     * the list is hidden.
     */
    protected static final int PREDICTION_REQUEST_DELAY = 300;
    protected static final int SEARCH_BAR_ANIMATION_DURATION = 350;
    /**
     * Inserted at index 0 of the results for a blank query, so it takes the first row.
     */
    protected Prediction currentLocationPrediction = new Prediction();
    protected BackHandledFragment backHandledFragment;
    /**
     * Read from string resources in the constructor and passed to both the predictions service and
     * the place detail service.
     */
    private String PLACES_API_BROWSER_KEY;
    public ListView suggestionsList;
    public ImageView divider;
    protected boolean hasSelectedPredictionManually;
    private PredictionsListAdapter adapter;
    /**
     * The same list object the adapter displays, so clearing or refilling it and then calling
     * notifyDataSetChanged updates the rows.
     */
    private ArrayList<Prediction> predictions;
    protected boolean isShowingPredictions;
    private boolean isShowing;
    /**
     * Set by subclasses in setHeight; hide slides the bar up by exactly this many pixels.
     */
    protected int height;
    protected String backUpText;
    /**
     * Only one alpha animation is kept; showPredictions and hidePredictions each cancel the
     * previous one first.
     */
    ObjectAnimator suggestionsListAlphaAnimator;
    protected RelativeLayout searchBarLayout;

    public int getHeight() {
        return height;
    }

    public boolean isShowingPredictions() {
        return isShowingPredictions;
    }

    public boolean isShowing() {
        return isShowing;
    }

    public void setBackUpText(String backUpText) {
        this.backUpText = backUpText;
    }

    public void show() {
        isShowing = true;
        ObjectAnimator positionAnimator = ObjectAnimator.ofFloat(searchBarLayout, "translationY", 0);
        positionAnimator.setDuration(SEARCH_BAR_ANIMATION_DURATION);
        positionAnimator.start();
    }

    public void hide() {
        isShowing = false;
        // Moves the bar up by its own height so it sits just off the top; show returns
        // translationY to 0.
        ObjectAnimator positionAnimator = ObjectAnimator.ofFloat(searchBarLayout, "translationY", -height);
        positionAnimator.setDuration(SEARCH_BAR_ANIMATION_DURATION);
        positionAnimator.start();
    }

    public void showPredictions() {
        if (suggestionsListAlphaAnimator != null) {
            // Cancelling stops a pending delayed hide from making the list GONE after it has been
            // shown again.
            suggestionsListAlphaAnimator.cancel();
        }
        // Visibility is set after the cancel, since a cancelled hide animator may still run its
        // end listener, which makes the list GONE.
        suggestionsList.setVisibility(View.VISIBLE);
        suggestionsListAlphaAnimator = ObjectAnimator.ofFloat(suggestionsList, "alpha", 0, 1);
        // Zero duration makes the alpha jump to 1 straight away; the animator is kept only so a
        // later call can cancel it.
        suggestionsListAlphaAnimator.setDuration(0);
        suggestionsListAlphaAnimator.start();
        divider.setVisibility(View.GONE);
        isShowingPredictions = true;
        handleListVisibilityChange();
    }

    public abstract void handleListVisibilityChange();

    public void hidePredictions(final boolean shouldRestoreBackUpText) {
        if (suggestionsListAlphaAnimator != null) {
            suggestionsListAlphaAnimator.cancel();
        }
        suggestionsListAlphaAnimator = ObjectAnimator.ofFloat(suggestionsList, "alpha", 1, 0);
        suggestionsListAlphaAnimator.setDuration(0);
        // With zero duration and this delay, the list disappears 300 ms after the call, when the
        // end listener below runs.
        suggestionsListAlphaAnimator.setStartDelay(PREDICTION_REQUEST_DELAY);
        suggestionsListAlphaAnimator.start();
        suggestionsListAlphaAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Runs when the delayed hide finishes: the list leaves the layout and the divider
                // returns.
                suggestionsList.setVisibility(View.GONE);
                divider.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        // The flag is cleared before clearFocus, so if losing focus reaches onFocusChanged, it
        // sees no list showing and does not hide again.
        isShowingPredictions = false;
        if (adapter != null && adapter.getEditText() != null) {
            adapter.getEditText().clearFocus();
        }
        if (shouldRestoreBackUpText) {
            // Passing true requires the adapter to hold an edit text, which is bound when a
            // GetPredictions result is applied.
            restoreBackUpText(adapter.getEditText());
        }
        handleListVisibilityChange();
    }

    public BaseSearchBar(BackHandledFragment backHandledFragment) {
        this.predictions = new ArrayList<>();
        this.isShowingPredictions = false;
        this.isShowing = false;
        this.backUpText = "";
        this.backHandledFragment = backHandledFragment;
        this.hasSelectedPredictionManually = false;
        this.PLACES_API_BROWSER_KEY = backHandledFragment.getString(R.string.google_places_api_key);
    }

    protected void initUI(View view) {
        this.searchBarLayout = (RelativeLayout) view.findViewById(R.id.search_bar);
        suggestionsList = (ListView) view.findViewById(R.id.search_suggestions_list);
        divider = (ImageView) view.findViewById(R.id.search_text_divider);
        // The adapter starts with no edit text; GetPredictions.onPostExecute binds the field whose
        // results it shows.
        adapter = new PredictionsListAdapter(predictions, null );
        suggestionsList.setAdapter(adapter);
    }

    protected abstract void initSearchFields(View view);

    protected void setCLickListeners() {

    }

    protected abstract void setHeight();

    public abstract void requestFocus();

    protected abstract void clearEditTextFocus();

    private void filterOutUsedPredictions(ArrayList<Prediction> predictions) {
        // Matches are collected first and removed afterwards, as removing inside the for-each loop
        // would throw ConcurrentModificationException. The parameter hides the field, so only the
        // list passed in is changed.
        ArrayList<Prediction> oldPredictions = new ArrayList<>();
        for (Prediction prediction : predictions) {
            if (isPredictionUsed(prediction)) {
                oldPredictions.add(prediction);
            }
        }
        predictions.removeAll(oldPredictions);
    }

    public abstract void setSearchBarText(String searchText, EditText sourceEditText);

    public abstract boolean isPredictionUsed(Prediction prediction);

    protected void onFocusChanged(EditText editText, boolean hasFocus) {
        if (hasFocus) {
            // Gaining focus asks with empty text, which loads recent places and the
            // current-location row without the typing delay.
            requestForPrediction(editText, "");
        } else {
            if (isShowingPredictions) {
                hidePredictions(false);
            }
        }
    }

    protected TextWatcher setUpTextWatcher(final EditText editText, View view) {
        final TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke asks for predictions; the delay in requestForPrediction lets
                // only the last one in a quick burst reach the service.
                requestForPrediction(editText, s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        editText.addTextChangedListener(textWatcher);

        return textWatcher;
    }

    protected abstract void restoreBackUpText(EditText editText);

    protected void changeTextOfEditText(EditText editText, TextWatcher textWatcher, String TEXT) {
        // The watcher is detached during setText, so text set by code does not start a prediction
        // request.
        editText.removeTextChangedListener(textWatcher);
        editText.setText(TEXT);
        editText.addTextChangedListener(textWatcher);
    }

    public abstract void setTextFieldEnabled(boolean editable);

    protected void requestForPrediction(final EditText editText, final String s) {
        // Old rows are dropped straight away, so results for the previous text are not shown while
        // new ones load.
        predictions.clear();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        if (s.trim().equals("")) {
            new GetPredictions(editText, s).execute();
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Skips the request if the fragment was removed during the delay.
                    if (backHandledFragment.isFragmentRemoved()) {
                        return;
                    }
                    // If the text changed within the 300 ms, a newer runnable exists for it, so
                    // this one does nothing. Typing "a" then "ab" quickly sends only "ab".
                    if (s.equals(editText.getText().toString())) {
                        new GetPredictions(editText, s).execute();
                    }
                }
            }, PREDICTION_REQUEST_DELAY);
        }
    }

    public void showIME(EditText editText) {
        // Both IME methods do nothing while the fragment has no activity.
        if (backHandledFragment.getActivity() != null) {
            InputMethodManager imm = (InputMethodManager) backHandledFragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public void hideIME(TextView v) {
        if (backHandledFragment.getActivity() != null) {
            InputMethodManager imm = (InputMethodManager) backHandledFragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    protected abstract void handleNewLocationSelected(Prediction prediction, EditText searchBarEditText);

    protected abstract void handleCurrentLocationSelected(EditText searchBarEditText);

    public class PredictionsListAdapter extends ArrayAdapter<Prediction> {
        ArrayList<Prediction> predictions;
        EditText editText;

        public PredictionsListAdapter(ArrayList<Prediction> data, EditText editText) {
            super(backHandledFragment.getActivity(), R.layout.suggestions_list_row, data);
            this.predictions = data;
            this.editText = editText;
            for (Prediction prediction : data) {
                prediction.print();
            }
        }

        public EditText getEditText() {
            return editText;
        }

        public void setEditText(EditText editText) {
            this.editText = editText;
        }

        class PredictionListItemHolder {
            private ImageView icon;
            private TextView text;
            private View view;

            public void setUp(final Prediction prediction) {
                // Rows are recycled, so each branch sets the text, icon and click listener to
                // replace those left by the row's previous prediction. Blank padding rows get a
                // listener that does nothing, so tapping them has no effect.
                if (prediction.getId().equals("blank_prediction_id")) {
                    text.setText("");
                    icon.setImageDrawable(null);
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            //DO NOTHING
                        }
                    });
                } else if (prediction.getId().equals("prediction_dummy_id")) {
                    // The id prediction_dummy_id marks the current-location row.
                    text.setText("Current Location");
                    icon.setImageDrawable(backHandledFragment.getResources().getDrawable(R.drawable.icon_main_nav_target));
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Selecting this row needs fine location permission. Without it the
                            // home activity asks for it, and the selection goes ahead only in
                            // onAllow.
                            int permissionCheck = ActivityCompat.checkSelfPermission(backHandledFragment.getHome(), Manifest.permission.ACCESS_FINE_LOCATION);
                            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                                handleCurrentLocationSelected(editText);
                                hidePredictions(false);
                            } else {
                                backHandledFragment.getHome().requestLocationPermission(new LocationPermissionRequestInterface() {
                                    @Override
                                    public void onAllow() {
                                        handleCurrentLocationSelected(editText);
                                        hidePredictions(false);
                                    }

                                    @Override
                                    public void onDeny() {

                                    }

                                    @Override
                                    public int getDescriptionStringResId() {
                                        return R.string.permission_location_never_ask_again_dialog_station_finder_description;
                                    }
                                });
                            }
                        }
                    });
                } else {
                    text.setText(prediction.getDescription());
                    icon.setImageDrawable(null);
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The flag records that the user picked a row. The list is hidden at
                            // once while GetDetail resolves coordinates in the background.
                            hasSelectedPredictionManually = true;
                            new GetDetail(prediction, editText).execute();
                            hidePredictions(false);
                        }
                    });
                }
            }

            public PredictionListItemHolder(View view) {
                this.view = view;
                icon = (ImageView) view.findViewById(R.id.suggestions_list_row_icon);
                text = (TextView) view.findViewById(R.id.suggestions_list_row_text);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            PredictionListItemHolder holder;
            if (view == null) {
                view = backHandledFragment.getActivity().getLayoutInflater().inflate(R.layout.suggestions_list_row, parent, false);
                holder = new PredictionListItemHolder(view);
                view.setTag(holder);
            } else {
                holder = (PredictionListItemHolder) view.getTag();
            }
            // Skips setup for a position past the end of the list, as can happen when the list is
            // cleared before the views refresh; the view is then returned with its old content.
            if (predictions.size() >= position + 1) {
                holder.setUp(predictions.get(position));
            }
            return view;
        }
    }

    public class GetDetail extends AsyncTask<Void, Void, Void> {

        private Prediction prediction;
        private EditText editText;

        public GetDetail(Prediction prediction, EditText editText) {
            this.prediction = prediction;
            this.editText = editText;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Only predictions without coordinates are resolved. Those with a reference go to the
            // place detail service; the rest are geocoded from their description, and a recognized
            // address also replaces the description with the geocoder's wording.
            if (prediction.getLatLng() == null) {
                if (prediction.getReference() != null) {
                    PlaceDetailService placeDetailService = new PlaceDetailService(PLACES_API_BROWSER_KEY);
                    prediction.setLatLng(placeDetailService.getLatLng(prediction.getReference()));
                } else {
                    Prediction recognizedPrediction = Geocoder.getPredictionForAddress(prediction.getDescription());
                    if (recognizedPrediction != null) {
                        prediction.setDescription(recognizedPrediction.getDescription());
                        prediction.setLatLng(recognizedPrediction.getLatLng());
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Still having no coordinates means the lookup failed. The dialog shown depends on
            // whether the network is connected, and focus returns to the field so the text can be
            // edited.
            if (prediction.getLatLng() == null) {
                if (!NetworkStateHelper.isConnected(backHandledFragment.getHome())) {
                    DialogHelper.showNoNetworkDialog(backHandledFragment.getHome());
                } else {
                    DialogHelper.showUnrecognizableTextDialog(backHandledFragment.getHome(), prediction.getDescription());
                    if (backHandledFragment instanceof StationFinderFragment) {
                        ((StationFinderFragment) backHandledFragment).showUnrecognizedTextPrompts();
                    }
                }
                editText.requestFocus();
            } else {
                handleNewLocationSelected(prediction, editText);
            }
        }
    }

    public class GetPredictions extends AsyncTask<java.lang.Void, java.lang.Void, java.util.ArrayList<Prediction>> {

        private EditText searchBarEditText;
        private String searchString;

        public GetPredictions(EditText searchBarEditText, String searchString) {
            this.searchBarEditText = searchBarEditText;
            this.searchString = searchString;
        }

        @Override
        protected ArrayList<Prediction> doInBackground(java.lang.Void... params) {
            ArrayList<Prediction> foundPredictions = new ArrayList<>();
            try {
                // A blank query lists cached recent places with the current-location row inserted
                // first; otherwise the service supplies matches for the text.
                if (searchString.trim().equals("")) {
                    foundPredictions.addAll(CacheHelper.getRecentPredictions());
                    foundPredictions.add(0, currentLocationPrediction);
                } else {
                    PredictionsService predictionsService = new PredictionsService(PLACES_API_BROWSER_KEY);
                    foundPredictions.addAll(predictionsService.getPredictions(searchString));
                }
                filterOutUsedPredictions(foundPredictions);
                // Sorting applies only to typed queries, so a blank query keeps the
                // current-location row first.
                if (!searchString.trim().equals("")) {
                    CacheHelper.sortByFrequency(foundPredictions);
                }
                // Five blank rows are appended after the results; their setUp shows nothing and
                // ignores taps.
                for (int i = 0; i < 5; i++) {
                    Prediction blankPrediction = new Prediction();
                    blankPrediction.setId("blank_prediction_id");
                    foundPredictions.add(blankPrediction);
                }
            } catch (Exception e) {
                // Any failure is printed, and the predictions gathered so far are returned. A
                // failure before the loop leaves out the blank rows.
                e.printStackTrace();
            }

            return foundPredictions;
        }

        @Override
        protected void onPostExecute(ArrayList<Prediction> foundPredictions) {
            super.onPostExecute(foundPredictions);
            // Results apply only if this field still has focus and its text still matches the
            // query, or if the query was blank.
            synchronized (predictions) {
                if (searchBarEditText.isFocused()) {
                    if (searchString.equals(searchBarEditText.getText().toString()) || searchString.trim().equals("")) {
                        predictions.clear();
                        predictions.addAll(foundPredictions);
                        showPredictions();
                        // Binds the adapter to this field, so row taps and hidePredictions act on
                        // the field that produced the results.
                        adapter.setEditText(searchBarEditText);
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
