/*
 * Runs a sliding search bar whose suggestion list offers places as the user types or focuses a
 * field. A focus or text change calls requestForPrediction. For empty text it loads recent
 * predictions with a current-location entry on top; otherwise it waits 300ms and asks the places
 * service. GetPredictions removes entries the subclass marks as used and adds five blank rows,
 * then fills the one shared predictions list that backs the adapter. Tapping a normal row runs
 * GetDetail, which finds the coordinates and passes the result to handleNewLocationSelected.
 * initUI must run before any show, hide or prediction call, since it binds the views and creates
 * the adapter.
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
import com.quanetra.ViewHelpers.DialogHelper;
import com.quanetra.feedback.FeedbackFragment;
import com.quanetra.location.Geocoder;
import com.quanetra.location.LocationPermissionRequestInterface;
import com.quanetra.models.Prediction;
import com.quanetra.utils.CacheHelper;
import com.quanetra.utils.NetworkStateHelper;
import com.quanetra.utils.PlaceDetailService;
import com.quanetra.utils.PredictionsService;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseFeedbackSearchBar{
    //Search Bar UI
    public ImageView divider;
    public ListView suggestionsList;
    protected RelativeLayout searchBarLayout;

    //Search Bar maintain variables
    protected int height;
    /**
     * Put at index 0 of the list whenever the search text is empty.
     */
    protected Prediction currentLocationPrediction=new Prediction();
    /**
     * Set to true when the user taps a normal (not current-location) suggestion.
     */
    protected boolean hasSelectedPredictionManually =false;
    /**
     * The same list object is handed to the adapter in initUI, so clearing or adding here changes
     * what the list shows once notifyDataSetChanged is called.
     */
    private ArrayList<Prediction> predictions=new ArrayList<>();
    protected boolean isShowingPredictions =false;
    private boolean isShowing =false;
    private PredictionsListAdapter adapter;
    /**
     * Text a subclass can restore into a field when hidePredictions(true) is called.
     */
    protected String backUpText = "";
    protected BackHandledFragment backHandledFragment;

    /**
     * Read from a string resource in the constructor, so the fragment must be attached when the
     * search bar is built or getString throws.
     */
    private String PLACES_API_BROWSER_KEY;
    public BaseFeedbackSearchBar(BackHandledFragment fragment) {
        this.backHandledFragment = fragment;
        PLACES_API_BROWSER_KEY = fragment.getString(R.string.google_places_api_key);
    }

    protected abstract void clearEditTextFocus();

    public int getHeight(){
        return height;
    }

    public boolean isShowingPredictions(){
        return isShowingPredictions;
    }
    public boolean isShowing(){
        return isShowing;
    }

    public abstract void requestFocus();


    public abstract boolean isPredictionUsed(Prediction prediction);

    public void setBackUpText(String backUpText){
        this.backUpText =backUpText;
    }

    protected abstract void restoreBackUpText(EditText editText);

    public abstract void setTextFieldEnabled(boolean b);

    public abstract void setSearchBarText(String text,EditText focusedField);


    public abstract void handleListVisibilityChange();

    /**
     * Used both as the typing debounce before a places request and as the delay before the
     * suggestion list hides.
     */
    protected static final int PREDICTION_REQUEST_DELAY = 300;
    protected static final int SEARCH_BAR_ANIMATION_DURATION=350;

    /**
     * Slides the bar back to its resting position (translationY 0) over 350ms.
     */
    public void show()
    {
        isShowing =true;
        ObjectAnimator slideInAnim= ObjectAnimator.ofFloat(searchBarLayout,"translationY",0);
        slideInAnim.setDuration(SEARCH_BAR_ANIMATION_DURATION);
        slideInAnim.start();
    }
    /**
     * Hide the search bar
     */
    public void hide()
    {
        isShowing =false;
        // Moves the bar up by its own height; with height 120 it animates to -120. setHeight must
        // have set height first, or the bar does not move.
        ObjectAnimator alphaAnim= ObjectAnimator.ofFloat(searchBarLayout,"translationY",-height);
        alphaAnim.setDuration(SEARCH_BAR_ANIMATION_DURATION);
        alphaAnim.start();
    }

    ObjectAnimator suggestionsListAlphaAnimator;

    public void showPredictions() {
        // Cancelling a pending hide can fire its end listener, which sets the list GONE, so the
        // cancel has to come before the list is made visible again.
        if(suggestionsListAlphaAnimator != null){
            suggestionsListAlphaAnimator.cancel();
        }
        suggestionsList.setVisibility(View.VISIBLE);
        suggestionsListAlphaAnimator = ObjectAnimator.ofFloat(suggestionsList, "alpha", 0, 1);
        // A zero duration makes the alpha jump straight to 1.
        suggestionsListAlphaAnimator.setDuration(0);
        suggestionsListAlphaAnimator.start();
        divider.setVisibility(View.GONE);
        isShowingPredictions = true;
        handleListVisibilityChange();
    }

    /**
     * The suggestion list is hidden when this is called
     * @param resetText whether to reset the edit text
     */
    public void hidePredictions(boolean resetText) {
        if(suggestionsListAlphaAnimator != null){
            suggestionsListAlphaAnimator.cancel();
        }
        suggestionsListAlphaAnimator = ObjectAnimator.ofFloat(suggestionsList, "alpha", 1, 0);
        suggestionsListAlphaAnimator.setDuration(0);
        // With this delay the list stays visible for 300ms before its alpha drops to 0 and the end
        // listener sets it GONE and shows the divider.
        suggestionsListAlphaAnimator.setStartDelay(PREDICTION_REQUEST_DELAY);
        suggestionsListAlphaAnimator.start();
        // The listener is added after start(); the 300ms start delay means the animation cannot
        // have ended by the time this line runs.
        suggestionsListAlphaAnimator.addListener(new Animator.AnimatorListener() {
            @Override public void onAnimationStart(Animator animation) {}
            @Override public void onAnimationEnd(Animator animation) {
                suggestionsList.setVisibility(View.GONE);
                divider.setVisibility(View.VISIBLE);
            }
            @Override public void onAnimationCancel(Animator animation) {}
            @Override public void onAnimationRepeat(Animator animation) {}
        });
        // The flag changes at once, even though the list itself disappears only after the delay.
        isShowingPredictions = false;

        if(adapter != null && adapter.getEditText() != null){
            adapter.getEditText().clearFocus();
        }
        if(resetText){
            // Passes the field that last received results, which is null if no results have
            // arrived yet.
            restoreBackUpText(adapter.getEditText());
        }
        handleListVisibilityChange();
    }
    protected void setCLickListeners() {
    }
    protected void initUI(View view) {
        searchBarLayout = (RelativeLayout)view.findViewById(R.id.feedback_fragment_search_bar);
        suggestionsList = (ListView) view.findViewById(R.id.feedback_fragment_search_suggestions_list);
        divider = (ImageView) view.findViewById(R.id.search_text_divider);

        // The adapter starts with no EditText; GetPredictions.onPostExecute assigns the field
        // whose search produced the rows.
        adapter = new PredictionsListAdapter(predictions, null);
        suggestionsList.setAdapter(adapter);
    }

    /**
     * This filters out the predictions that are already used
     * @param predictions passed prediction list
     */
    private void filterOutUsedPredictions(ArrayList<Prediction> predictions) {
        // Matches are collected first and removed after the loop, because removing from a list
        // while a for-each loop walks it throws ConcurrentModificationException; removeAll also
        // drops every entry equal to a matched one.
        List<Prediction> itemsForRemoval=new ArrayList<>();
        for(Prediction p :predictions)
        {
            if(isPredictionUsed(p)){
                itemsForRemoval.add(p);
            }
        }
        predictions.removeAll(itemsForRemoval);
    }

    protected abstract void initSearchFields(View view);


    public class PredictionsListAdapter extends ArrayAdapter<Prediction> {
        ArrayList<Prediction> predictions;
        EditText editText;

        public PredictionsListAdapter(ArrayList<Prediction> predictions, EditText editText) {
            super(backHandledFragment.getActivity(), R.layout.suggestions_list_row,predictions);
            this.predictions=predictions;
            this.editText = editText;
            for (Prediction p:predictions) {
                p.print();
            }
        }


        public EditText getEditText() {
            return editText;
        }
        public void setEditText(EditText editText) {
            this.editText = editText;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PredictionListItemHolder holder;
            // A recycled row already carries its holder in its tag, so its views are looked up
            // only when it is first inflated.
            if(convertView==null)
            {
                convertView=backHandledFragment.getActivity().getLayoutInflater().inflate(R.layout.suggestions_list_row,parent,false);
                holder = new PredictionListItemHolder(convertView);
                convertView.setTag(holder);
            }else{
                holder = (PredictionListItemHolder) convertView.getTag();
            }
            // Fills the row only when the list has that index; with 3 entries, position 3 is
            // skipped and the row keeps its old content.
            if(predictions.size()>=(position+1))
            {
                holder.setUp(predictions.get(position));
            }
            return convertView;
        }

        class PredictionListItemHolder{

            private View view;
            private ImageView icon;
            private TextView text;
            public PredictionListItemHolder(View v){
                this.view =v;
                icon=(ImageView)v.findViewById(R.id.suggestions_list_row_icon);
                text=(TextView)v.findViewById(R.id.suggestions_list_row_text);
            }

            public void setUp(final Prediction prediction) {
                // Three kinds of row, chosen by id: blank padding rows show nothing and their
                // click does nothing, the current-location row, and normal place rows.
                if(prediction.getId().equals("blank_prediction_id"))
                {
                    text.setText("");
                    icon.setImageDrawable(null);
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        }
                    });
                }else if(prediction.getId().equals("prediction_dummy_id")){
                    text.setText("Current Location");
                    icon.setImageDrawable(backHandledFragment.getResources().getDrawable(R.drawable.icon_main_nav_target));
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // With fine location permission already granted, the current location
                            // is used at once; otherwise Home asks for it, onAllow does the same
                            // work and onDeny does nothing.
                            if(ActivityCompat.checkSelfPermission(backHandledFragment.getHome(), Manifest.permission.ACCESS_FINE_LOCATION)== PackageManager.PERMISSION_GRANTED){
                                handleCurrentLocationSelected(editText);
                                hidePredictions(false);
                            }else {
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
                                        return R.string.permission_location_never_ask_again_dialog_generic_description;
                                    }
                                });
                            }
                        }
                    });
                }else {
                    text.setText(prediction.getDescription());
                    icon.setImageDrawable(null);
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The flag is set, then coordinates are resolved in the background
                            // while the list starts its delayed hide.
                            hasSelectedPredictionManually =true;
                            new GetDetail(prediction,editText).execute();
                            hidePredictions(false);
                        }
                    });
                }
            }

        }
    }

    /**
     * Gaining focus asks for suggestions with empty text, which gives recent places plus current
     * location; losing focus hides the list only if it is showing.
     */
    protected void onFocusChanged(EditText v, boolean hasFocus) {
        if(hasFocus){
            requestForPrediction(v, "");
        }else if(isShowingPredictions){
            hidePredictions(false);
        }
    }

    protected abstract void handleNewLocationSelected(Prediction prediction,EditText editText);
    protected abstract void handleCurrentLocationSelected(EditText editText);
    /**
     * Every text change asks for suggestions for the new text; the watcher is returned so
     * changeTextOfEditText can detach it later.
     */
    protected TextWatcher setUpTextWatcher(final EditText editText, final View button) {
        TextWatcher textWatcher = new TextWatcher() {
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                requestForPrediction(editText, s.toString());
            }
            @Override public void afterTextChanged(Editable s) {}
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        };
        editText.addTextChangedListener(textWatcher);
        return textWatcher;
    }
    protected void changeTextOfEditText(EditText editText, TextWatcher textWatcher, String text){
        // Detaching the watcher around setText keeps this programmatic change from starting a
        // prediction request.
        editText.removeTextChangedListener(textWatcher);
        editText.setText(text);
        editText.addTextChangedListener(textWatcher);
    }
    public void showIME(EditText editText) {
        ((InputMethodManager) (backHandledFragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))).showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    public void hideIME(TextView editText) {
        ((InputMethodManager) (backHandledFragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))).hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    protected abstract void setHeight();
    protected void requestForPrediction(final EditText editText,final String searchString){
        // The old rows are cleared and the adapter is told at once, so stale suggestions vanish
        // while the new ones load.
        predictions.clear();
        if(adapter != null){
            adapter.notifyDataSetChanged();
        }
        // Blank or whitespace-only text loads recent places at once; typed text goes through a
        // 300ms debounce.
        if (searchString.trim().equals("")) {
            new GetPredictions(editText, searchString).execute();
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Nothing is fetched if the fragment was removed during the wait.
                    if(backHandledFragment.isFragmentRemoved()){
                        return;
                    }
                    // The fetch runs only if the text has not changed. If "a" then "ab" is typed
                    // within 300ms, the check for "a" sees "ab" and skips, so only "ab" is
                    // fetched.
                    if (searchString.equals(editText.getText().toString())) {
                        new GetPredictions(editText, searchString).execute();
                    }
                }
            }, PREDICTION_REQUEST_DELAY);
        }
    }
    /***
     * GetPredictions is an AsyncTask that loads the recent predictions or calls Google Places API for
     * the list of Predictions for the search string and then displays them in list
     */
    public class GetPredictions extends AsyncTask<Void, Void, ArrayList<Prediction>> {
        private EditText searchBarEditText;
        private String searchString;
        public GetPredictions(EditText editText, String searchString) {
            this.searchBarEditText = editText;
            this.searchString = searchString;
        }
        @Override
        protected ArrayList<Prediction> doInBackground(Void... params) {
            // A fresh list is built on the background thread. If an exception is thrown, it is
            // printed and whatever was added so far is returned, possibly without the blank rows.
            ArrayList<Prediction> predictions=new ArrayList<>();
            try{
                if(searchString.trim().equals(""))
                {
                    predictions.addAll(CacheHelper.getRecentPredictions());
                    // Inserted after the recent entries so that current location is always first.
                    predictions.add(0,currentLocationPrediction);
                }
                else
                    predictions.addAll(new PredictionsService(PLACES_API_BROWSER_KEY).getPredictions(searchString));

                // The current-location entry also goes through isPredictionUsed and can be removed
                // too.
                filterOutUsedPredictions(predictions);
                // Only typed searches are sorted by frequency, so the recent list keeps its own
                // order.
                if(!searchString.trim().equals("")){
                    CacheHelper.sortByFrequency(predictions);
                }
                // Five blank rows are always appended; 3 results give 8 rows.
                for (int i=0;i<5;i++) {
                    Prediction blankPrediction = new Prediction();
                    blankPrediction.setId("blank_prediction_id");
                    predictions.add(blankPrediction);
                }

            }catch (Exception e){
                e.printStackTrace();
            }
            return predictions;
        }
        @Override
        protected void onPostExecute(ArrayList<Prediction> prediction) {
            super.onPostExecute(prediction);
            synchronized (predictions) {
                // Results are kept only if the field still has focus and its text still equals the
                // searched text, or the search was empty. Results for "a" that arrive after the
                // user typed "ab" are dropped.
                if (searchBarEditText.isFocused()&&(searchString.equals(searchBarEditText.getText().toString()) || searchString.trim().equals(""))) {
                    predictions.clear();
                    predictions.addAll(prediction);
                    showPredictions();
                    // Rows tapped later report to the field whose search produced them.
                    adapter.setEditText(searchBarEditText);
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /***
     * GetDetail is an AsyncTask that resolves the location of the prediction through
     * Google Places API or the geocoder
     */
    public class GetDetail extends AsyncTask<Void, Void, Void> {
        private Prediction prediction;
        private EditText editText;

        public GetDetail(Prediction prediction,EditText editText) {
            this.prediction = prediction;
            this.editText=editText;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Coordinates are looked up only when missing: by place reference through the details
            // service, or else by geocoding the description. A geocoder match also replaces the
            // description.
            if (prediction.getLatLng() == null) {

                if(prediction.getReference()!=null)
                    prediction.setLatLng(new PlaceDetailService(PLACES_API_BROWSER_KEY).getLatLng(prediction.getReference()));
                else{
                    Prediction tempPrediction= Geocoder.getPredictionForAddress(prediction.getDescription());
                    if(tempPrediction!=null){
                        prediction.setDescription(tempPrediction.getDescription());
                        prediction.setLatLng(tempPrediction.getLatLng());
                    }
                }
            }
            return null;
        }

        @Override

        protected void onPostExecute(Void meaninglessParam) {
            super.onPostExecute(meaninglessParam);
            // Still no coordinates: the no-network dialog appears when offline, otherwise the
            // unrecognized-text dialog (plus FeedbackFragment prompts). Focus then goes back to
            // the field.
            if (prediction.getLatLng() == null) {
                if(!NetworkStateHelper.isConnected(backHandledFragment.getHome()))
                {
                    DialogHelper.showNoNetworkDialog(backHandledFragment.getHome());
                }else{
                    DialogHelper.showUnrecognizableTextDialog(backHandledFragment.getHome(), prediction.getDescription());
                    /*feedback fragment specific method*/
                    if(backHandledFragment instanceof FeedbackFragment){
                        ((FeedbackFragment)backHandledFragment).showUnrecognizedTextPrompts();
                    }
                }
                editText.requestFocus();
            } else {
                // Coordinates were found, so the subclass decides what to do with the chosen
                // place.
                handleNewLocationSelected(prediction,editText);

            }
        }
    }

}
