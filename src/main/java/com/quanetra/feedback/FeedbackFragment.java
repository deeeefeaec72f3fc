/*
 * Lists fuel stations near a location so one can be chosen for feedback. After finding views and
 * setting listeners, it checks the fine location permission: if granted, it searches around the
 * current position; if not, it shows a settings prompt and clears canFetchStations, which makes
 * onResume check again when the user returns. A search stores a Prediction, resets the list, then
 * getNearbyStations sends the search point, the device position when known and a brand filter to a
 * web service. The reply is parsed with Gson into a StationsList and shown through
 * FeedbackStationsListAdapter, or replaced by a status message and dialogs. The response
 * callbacks, the search bar and the public prompt methods share searchPrediction, allStations,
 * adapter and the flags.
 */
package com.quanetra.feedback;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetra.BackHandledBaseFragment;
import com.quanetra.Home;
import com.quanetra.R;
import com.quanetra.ViewHelpers.DialogHelper;
import com.quanetra.ViewHelpers.FeedbackStationsListAdapter;
import com.quanetra.base.BaseFeedbackSearchBar;
import com.quanetra.models.Prediction;
import com.quanetra.models.Station;
import com.quanetra.models.StationsList;
import com.quanetra.utils.CacheHelper;
import com.quanetra.utils.HttpAsyncClient;
import com.quanetra.utils.Log;
import com.quanetra.utils.NetworkStateHelper;
import com.quanetra.utils.SharedPreferencesHelper;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;

public class FeedbackFragment extends BackHandledBaseFragment {
	private static final String TAG = "Station Finder Home Fragment";
	private ProgressBar searchLoader;
	private ImageButton backButton;
	private TextView statusText;
	private TextView settingBtn;
	private ListView stationsListView;
	/**
	 * Null until the first results arrive; displayStations replaces it with a new adapter on each
	 * display.
	 */
	public ArrayAdapter<Station> adapter;
	private BaseFeedbackSearchBar searchBar;
	private TextView findAnotherLocationBtn;
	private TextView closeSearchListBtn;
	private RelativeLayout searchBarContainer;
	private ListView searchListview;
	/**
	 * Refilled as a new list on each display and emptied in place by resetDataAndUI.
	 */
	private ArrayList<Station> allStations;
	/**
	 * Set by searchStations(Prediction) and cleared at the end of onSuccess and onFailure; paths
	 * that return early leave it set.
	 */
	private boolean isLoadingResults = false;
	private boolean hasTexacoResults = false;
	/**
	 * Cleared when the permission prompt is shown and set again by any successful response;
	 * onResume repeats the permission check while it is false.
	 */
	private boolean canFetchStations = true;
	/**
	 * Null until a search starts; getNearbyStations sends nothing while it is null.
	 */
	private Prediction searchPrediction;

	public static FeedbackFragment getInstance() {
		return new FeedbackFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.feedback_fragment, null);

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initUI(view);
		setListeners();
		// Runs last because the permission branch writes to views that initUI has just found.
		checkLocationPermissionAndSearchForStations();
	}
	
	public void checkLocationPermissionAndSearchForStations(){
		int permissionCheck = ActivityCompat.checkSelfPermission(home,
				Manifest.permission.ACCESS_FINE_LOCATION);

		if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
			requestForStations();
		} else {
			showLocationSettings();
		}
	}
	
	private void requestForStations(){
		LatLng location = null;
		if (home.getLocationHelper() != null) {
			location = home.getLocationHelper().getLocation();
		}
		if (location != null) {
			// The "Current Location" label matters later: showErrorDialog compares it in upper
			// case and shows a plain status instead of the unrecognized-text dialog.
			this.searchStations(new Prediction("Current Location",location));
		} else {
			// Reached when the location helper is absent or has no position yet.
			showStatus("Current location couldn't be determined.");
		}
	}

	private void showLocationSettings() {
		showStatus("Please enable location services to see near by stations.");
		settingBtn.setVisibility(View.VISIBLE);
		statusText.setVisibility(View.VISIBLE);
		stationsListView.setVisibility(View.GONE);
		// Makes onResume retry the check, for example after the user comes back from the settings
		// screen.
		canFetchStations = false;
	}

	private void initUI(View view){
		backButton = (ImageButton) view.findViewById(R.id.feedback_fragment_back_button);
		searchLoader = (ProgressBar) view.findViewById(R.id.feedback_fragment_search_bar_loader);
		// The search bar is given this fragment and the root view.
		searchBar = new FeedbackSearchBar(this, view);
		stationsListView = (ListView) view.findViewById(R.id.feedback_fragment_stations_list_view);
		findAnotherLocationBtn = (TextView) view.findViewById(R.id.feedback_fragment_find_location_text);
		closeSearchListBtn = (TextView) view.findViewById(R.id.feedback_fragment_close_text);
		statusText = (TextView) view.findViewById(R.id.feedback_fragment_status_message_text);
		searchBarContainer = (RelativeLayout) view.findViewById(R.id.feedback_fragment_search_bar);
		searchListview = (ListView) view.findViewById(R.id.feedback_fragment_search_suggestions_list);
		settingBtn = (TextView) view.findViewById(R.id.feedback_fragment_settings_button);
	}
	
	private void setListeners() {
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				home.openDrawer(true);
			}
		});
		
		findAnotherLocationBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				activateSearchBar(true);
			}
		});

		closeSearchListBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				activateSearchBar(false);
			}
		});

		settingBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				// A "package:" URI opens this app's details page in system settings, where the
				// permission can be granted. The flags start it as a new task that leaves no
				// history entry and does not appear in recents.
				i.setData(Uri.parse("package:" +  home.getPackageName()));
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				home.startActivity(i);

			}
		});
	}

	/**
	 * Switches between two exclusive modes: true shows the search container, suggestions and close
	 * text and hides the station list and the find-another text; false does the reverse.
	 */
	private void activateSearchBar(boolean shouldActivate){
		if (shouldActivate){
			this.searchBar.suggestionsList.setVisibility(View.VISIBLE);
			this.searchBarContainer.setVisibility(View.VISIBLE);
			this.searchBar.requestFocus();
			this.closeSearchListBtn.setVisibility(View.VISIBLE);
			this.findAnotherLocationBtn.setVisibility(View.GONE);
			this.stationsListView.setVisibility(View.GONE);
		}else {
			this.searchBarContainer.setVisibility(View.GONE);
			this.searchBar.suggestionsList.setVisibility(View.GONE);
			this.closeSearchListBtn.setVisibility(View.GONE);
			this.findAnotherLocationBtn.setVisibility(View.VISIBLE);
			this.stationsListView.setVisibility(View.VISIBLE);
		}
		
	}
	
	public void searchStations(Prediction prediction) {
		isLoadingResults = true;
		// Stored before the String overload runs, because getNearbyStations and getParams read the
		// prediction from this field.
		searchPrediction = prediction;
		searchBar.setSearchBarText(prediction.getDescription(),null);
		searchStations(home.getString(R.string.no_stations_found_text));
	}

	/**
	 * message is shown only if getNearbyStations throws JSONException.
	 */
	protected void searchStations(final String message) {
		try{
			resetDataAndUI();
			getNearbyStations();
		}catch (JSONException e) {
			showStatus(message);
			e.printStackTrace();
		}
	}
	
	/**
	 * Copies the stations into a fresh list, formats each address, updates the Texaco flag, and
	 * binds a new adapter scrolled to the top.
	 */
	private void displayStations(StationsList list){
		allStations = new ArrayList<Station>();
		allStations.addAll(list.getStations());
		for (Station s : allStations) {
			s.formatAddressTexts();
		}
		setHasTexacoResults(allStations);
		stationsListView.setVisibility(View.VISIBLE);
		adapter = new FeedbackStationsListAdapter(this, allStations);
		stationsListView.setAdapter(adapter);
		stationsListView.setSelection(0);
	}

	/**
	 * Sets the flag if any brand equals exactly "Texaco" (case-sensitive), and clears it
	 * otherwise.
	 */
	public void setHasTexacoResults(ArrayList<Station> stations){
		hasTexacoResults = false;
		for(Station s:stations){
			if(s.getBrand().equals("Texaco")){
				hasTexacoResults = true;
				break;
			}
		}
	}

	/**
	 * Shows the loader first; each early exit hides it again, either directly or through
	 * showStatus.
	 */
	private void getNearbyStations() throws JSONException {
		showLoader();
		if(searchPrediction == null){
			hideLoader();
			return;
		}

		if (!NetworkStateHelper.isConnected(home)) {
			DialogHelper.showNoNetworkDialog(home);
			this.showStatus("Internet connection appears to be offline.");
			hideLoader();
			return;
		}
		Log.d("Search LatLng : " + this.searchPrediction.getLatLng().latitude
				+ ", " + this.searchPrediction.getLatLng().longitude);
		// The reply arrives after this method has returned, so the fragment may be gone by then;
		// each callback checks isFragmentRemoved before touching views.
		HttpAsyncClient.get("ws_getChevronTexacoNearMe_r2.aspx", this.getParams(),
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
						// Set before the removal check, so a success response clears the
						// permission retry even for a removed fragment.
						canFetchStations = true;
						if(isFragmentRemoved()){
							Log.d("Stations List Retrieved: but fragment has been removed. returning ...");
							return;
						}

						if (responseBody != null) {
							// The bytes are decoded with the platform default charset.
							String json = new String(responseBody);
							Log.d(json);
							Gson gson = new GsonBuilder().create();
							StationsList stationsList;
							try {
								stationsList = gson.fromJson(json,
										StationsList.class);
							} catch (JsonSyntaxException e) {
								if(isFragmentRemoved()){
									Log.d("Stations List: json exception. returning ...");
									return;
								}
								// An unparsable reply clears the status text and falls through to
								// showErrorDialog.
								showStatus("");
								e.printStackTrace();
								showErrorDialog();
								return;

							}

							if(isFragmentRemoved()){
								Log.d("Stations List parsed: but fragment has been removed. returning ...");
								return;
							}

							// Only a non-empty result is cached through CacheHelper and shown; an
							// empty one shows the no-stations text.
							if (stationsList != null
									&& stationsList.getCount() > 0) {
								CacheHelper
										.savePredictionInFrequencyCache(searchPrediction);
								displayStations(stationsList);
							} else {
								showStatus(home.getString(R.string.no_stations_found_text));
							}
							hideLoader();
							// performClick runs the close listener at once, so
							// activateSearchBar(false) hides the search UI and shows the list.
							closeSearchListBtn.performClick();
						} else {
							// showStatus also hides the loader on this path.
							showStatus(home.getString(R.string.no_stations_found_text));
							showErrorDialog();
						}
						isLoadingResults = false;
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
										  Throwable error) {
						if(isFragmentRemoved()){
							return;
						}
						// The server-busy dialog appears first, then showErrorDialog may add its
						// own status and dialog.
						showStatus("Server didn't respond.");
						DialogHelper.showServerBusyDialog(home); 
						showErrorDialog();
						isLoadingResults = false;

					}

				});
	}



	private void showErrorDialog() {
		// Nothing is shown while the drawer is open. It is called only from the response
		// callbacks, after a request was sent with a non-null prediction; a search labelled
		// "current location" in any case gets the no-stations text, and any other text gets the
		// unrecognized-text dialog.
		if (!home.isDrawerOpen()) {
			if (this.searchPrediction.getDescription()
					.toUpperCase(Locale.ENGLISH).equals("CURRENT LOCATION")) {
				this.showStatus(getString(R.string.no_stations_found_text));

			} else {
				DialogHelper.showUnrecognizableTextDialog(home,
						searchPrediction.getDescription());
				this.showStatus("Couldn't recognize search text.");
			}
		}
	}

	private RequestParams getParams() {
		RequestParams params = new RequestParams();

		// For a search point of 1.5, 2.5 this sends lat "1.5" and lng "2.5".
		params.put("lat", String.valueOf(this.searchPrediction.getLatLng().latitude));
		params.put("lng", String.valueOf(this.searchPrediction.getLatLng().longitude));
		// oLat and oLng carry the device position separately from the search point, and are sent
		// only when the helper exists, is connected and has a position.
		if(home.getLocationHelper() != null && home.getLocationHelper().isConnected() && home.getLocationHelper().getLocation() != null){
			params.put("oLat", String.valueOf(home.getLocationHelper().getLocation().latitude));
			params.put("oLng", String.valueOf(home.getLocationHelper().getLocation().longitude));
		}
		// Sends "ChevronTexaco" when both station types are enabled and "Chevron" otherwise.
		if(SharedPreferencesHelper.isShowingBothStationTypes())
			params.put("brand", "ChevronTexaco");
		else
			params.put("brand", "Chevron");
		return params;
	}

	public void showLocationNotDeterminedPrompts() {
		// Each of these prompts resets the list first; showStatus then hides the loader that the
		// reset turned on.
		resetDataAndUI();
		DialogHelper.showLocationNotFoundDialog(home);
		showStatus("Couldn't determine your location.");
	}

	public void showUnrecognizedTextPrompts() {
		resetDataAndUI();
		showStatus("Couldn't recognize search text.");
	}

	public void showLocationServicesDisabledPrompts() {
		resetDataAndUI();
		// The settings dialog is given the search bar along with the activity.
		Home.showSettingDialogForFeedback(home, searchBar);
		showStatus("Location Services aren't enabled on device.");
	}
	
	/**
	 * Clears the shared station list in place and notifies the adapter, so the previous rows are
	 * dropped before a new search.
	 */
	private void resetDataAndUI(){
		if(allStations != null)
			allStations.clear();
		if(adapter != null)
			adapter.notifyDataSetChanged();
		showStatus("");
		searchBar.setBackUpText("");
		// Must follow showStatus(""), which hides the loader, so that the reset ends with the
		// loader visible.
		showLoader();
		stationsListView.setVisibility(View.GONE);
		settingBtn.setVisibility(View.GONE);
	}
	private void showStatus(String message) {
		// Any message ends the loading state, because the loader is hidden before the text
		// appears.
		hideLoader();
		statusText.setVisibility(View.VISIBLE);
		statusText.setText(message);
	}

	private void showLoader() {
		searchLoader.setVisibility(View.VISIBLE);
	}

	private void hideLoader() {
		searchLoader.setVisibility(View.GONE);
	}

	public Prediction getSearchPrediction(){
		return searchPrediction;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if(!canFetchStations){
			checkLocationPermissionAndSearchForStations();
		}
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
