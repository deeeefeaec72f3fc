/*
 * Finds stations around a point and shows them as a scrolling list kept in step with a map,
 * together with a filter bar, a diesel-only bar and a redo-search button. The point comes from the
 * fragment arguments (coordinates, a search prediction, or coordinates plus a station id for a
 * deep link) or from the device's last known location. Every search goes through searchStations,
 * which resets the UI; getNearbyStations then sends the request built by getParams and hands the
 * parsed result to displayStations. displayStations fills allStations, draws the markers, inserts
 * a promotion placeholder row and may open one station's detail for a deep link. The scroll
 * listener moves the map to match the list's first visible row and steps over the promotion row,
 * while allStations, primaryPosition, mapState and the detail view are shared with the base
 * fragment through its fields and overridden hooks.
 */
package com.quanetra.StationFinder;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.quanetra.R;
import com.quanetra.ViewHelpers.DialogHelper;
import com.quanetra.ViewHelpers.StationsListAdapter;
import com.quanetra.base.BaseDetailFragment;
import com.quanetra.base.BaseFragment;
import com.quanetra.location.LocationHelper;
import com.quanetra.models.Prediction;
import com.quanetra.models.Station;
import com.quanetra.models.StationsList;
import com.quanetra.utils.CacheHelper;
import com.quanetra.utils.Common;
import com.quanetra.utils.HttpAsyncClient;
import com.quanetra.utils.Log;
import com.quanetra.utils.NetworkStateHelper;
import com.quanetra.utils.SharedPreferencesHelper;
import com.quanetra.utils.Strings;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.ParseException;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;

public class StationFinderFragment extends BaseFragment {

    private static final String TAG = "Station Finder Fragment";

    /**
     * Public argument keys read in onViewCreated; a missing show-filters flag is read as false.
     */
    public static final String EXTRA_MODE = "extra_mode";
    public static final String EXTRA_SHOW_FILTERS = "extra_show_filters";
    private static final String EXTRA_LAT = "extra_lat";
    private static final String EXTRA_LNG = "extra_lng";
    private static final String EXTRA_TEXT = "extra_text";
    private static final String EXTRA_STATION_ID = "extra_station_id";
    private static final String EXTRA_SEARCH_PREDICTION = "extra_search_prediction";

    /**
     * Finder mode searches from onViewCreated using a location, while zip mode searches only from
     * onMapReady, using the passed prediction.
     */
    public static final int MODE_STATION_FINDER = 1;
    public static final int MODE_STATION_BY_ZIP = 2;
    /**
     * Public and static, so every instance and the static getVisuallyEffectivePosition share one
     * value; displayStations sets it to 1 when the result holds one station and to 2 otherwise.
     */
    public static int TECHRON_PROMOTION_ROW_POSITION = 1;

    private int mode;
    private boolean haveToDisplayFilters;
    private Button redoSearchButton;
    /**
     * Set as soon as a show or hide animation starts, not when it finishes, so it reports the
     * state the button is heading to.
     */
    private boolean isShowingRedoButton = false;
    /**
     * Pixel distance the button is translated downward when it is hidden.
     */
    private int redoSearchAnimateDownHeight;
    private RelativeLayout headerLayout;

    private Prediction searchPrediction;
    private String stationText;
    private String stationId;
    private LatLng latLng;

    private StationFinderMapFragment stationFinderMapFragment;
    private DieselOnlyBar dieselOnlyBar;

    /**
     * Becomes true once a programmatic smooth scroll comes to rest and stays true until the user
     * touch-scrolls; while it is set, resting on a non-primary row snaps the list back to the
     * primary row instead of moving the map.
     */
    private boolean hasSmoothScrolled = false;
    /**
     * True from the start of searchStations until the response or failure callback handles the
     * result.
     */
    public boolean isLoadingResults = false;
    /**
     * Records whether a search marker is on the map, so the next search or error prompt can remove
     * it first.
     */
    private boolean isShowingSearchMarker = false;
    /**
     * Direction comes from comparing the first visible position with the value stored at the
     * previous scroll state change; an unchanged position keeps the previous direction.
     */
    private boolean isScrollingUp = false;
    private int lastFirstVisiblePosition = 0;
    /**
     * Set while the redo button is translating; taps on the button are ignored until
     * onAnimationEnd clears it.
     */
    private boolean isRedoSearchButtonAnimating = false;

    /**
     * Plain factory: only the mode and the show-filters flag, which onViewCreated passes on to the
     * filter bar.
     */
    public static StationFinderFragment instantiate(int mode, boolean isShowfilter) {
        Bundle args = new Bundle();
        args.putInt(EXTRA_MODE, mode);
        args.putBoolean(EXTRA_SHOW_FILTERS, isShowfilter);
        StationFinderFragment fragment = new StationFinderFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The prediction is searched from onMapReady, and only in zip mode.
     */
    public static StationFinderFragment instantiateWithSearch(int mode, Prediction prediction) {
        Bundle args = new Bundle();
        args.putInt(EXTRA_MODE, mode);
        args.putParcelable(EXTRA_SEARCH_PREDICTION, prediction);
        StationFinderFragment fragment = new StationFinderFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Coordinates travel as strings and are parsed by getConvertedLatLng; a non-empty text
     * replaces the prediction's description in the searched-address header.
     */
    public static StationFinderFragment instantiateWithLatLng(int mode, String lat, String lng,
                                                              String text) {
        Bundle args = new Bundle();
        args.putInt(EXTRA_MODE, mode);
        args.putString(EXTRA_LAT, lat);
        args.putString(EXTRA_LNG, lng);
        args.putString(EXTRA_TEXT, text);
        StationFinderFragment fragment = new StationFinderFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * A station id marks a deep link: onViewCreated sets haveToOpenDetailPageFromDeepLink, and
     * displayStations opens that station's detail when it is found in the results.
     */
    public static StationFinderFragment instantiateWithLatLngAndStationId(int mode, String lat,
                                                                          String lng, String stationId) {
        Bundle sf_args = new Bundle();
        sf_args.putInt(EXTRA_MODE, mode);
        sf_args.putString(EXTRA_LAT, lat);
        sf_args.putString(EXTRA_LNG, lng);
        sf_args.putString(EXTRA_STATION_ID, stationId);

        StationFinderFragment fragment = new StationFinderFragment();
        fragment.setArguments(sf_args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.station_finder_fragment, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Any key a factory did not put reads as null, false or 0, so every nullable field below
        // must be checked before use.
        mode = getArguments().getInt(EXTRA_MODE);
        haveToDisplayFilters = getArguments().getBoolean(EXTRA_SHOW_FILTERS, false);
        String lat = getArguments().getString(EXTRA_LAT);
        String lng = getArguments().getString(EXTRA_LNG);
        stationText = getArguments().getString(EXTRA_TEXT);
        stationId = getArguments().getString(EXTRA_STATION_ID);
        searchPrediction = getArguments().getParcelable(EXTRA_SEARCH_PREDICTION);
        // Null when either coordinate is absent or not numeric, which sends finder mode to the
        // last known location instead.
        latLng = getConvertedLatLng(lat, lng);

        filterBar = new StationFinderFilterBar(this, view, haveToDisplayFilters);
        dieselOnlyBar = new DieselOnlyBar(this, view);
        // The diesel-only bar appears on every creation until SharedPreferencesHelper reports that
        // the choice has been made.
        if (!SharedPreferencesHelper.isDieselOnlyChoiceMade()) {
            dieselOnlyBar.show();
        }

        // Only finder mode searches here; with location services off it shows a status and never
        // searches.
        if (mode == MODE_STATION_FINDER) {
            if (!LocationHelper.checkLocationServices(home)) {
                showStatus("Location services aren't enabled on device.");
            } else if (latLng != null) {
                if (stationId != null) {
                    // Makes getParams ignore the filters and drop the brand restriction, and makes
                    // displayStations look for stationId.
                    haveToOpenDetailPageFromDeepLink = true;
                }
                // Searches labelled "Current Location" get no search marker, and showErrorDialog
                // shows a status for them instead of the unrecognized-text dialog.
                searchStations(new Prediction("Current Location", latLng), false);
            } else {
                // try to get from last request
                if (home.getLocationHelper() != null && home.getLocationHelper().isConnected()) {
                    // Falls back to the location helper's last location, which is used only when
                    // the helper exists and is connected.
                    LatLng lastLatLng = home.getLocationHelper().getLocation();
                    if (lastLatLng != null) {
                        searchStations(new Prediction("Current Location", lastLatLng), false);
                    } else {
                        showStatus("Current location couldn't be determined.");
                    }
                } else {
                    showStatus("Current location couldn't be determined.");
                }
            }
        }
    }

    /**
     * Returns null when either string is empty or cannot be parsed; a NumberFormatException from
     * parseDouble is caught by the general handler. For example ("37.5", "-122.1") gives a LatLng,
     * while ("", "-122.1") and ("abc", "1") give null.
     */
    private LatLng getConvertedLatLng(String lat, String lng) {
        try {
            if (Strings.isEmpty(lat) || Strings.isEmpty(lng)) {
                return null;
            }
            double latDouble = Double.parseDouble(lat);
            double lngDouble = Double.parseDouble(lng);
            return new LatLng(latDouble, lngDouble);
        } catch (ParseException exception) {
            Log.d(String.format("Couldn't parse the latitude/longitude from string coordinates. Exception with message: %s",
                    exception.getMessage()));
            return null;
        } catch (Exception e) {
            Log.d(String.format("Exception with message: %s", e.getMessage()));
            return null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("StationFinderFragment -> onResume -> filterBar applyFilterStatesFromSharedPrefs");
        // Runs on every resume, so the filter bar always reflects the states stored in shared
        // preferences.
        filterBar.applyFilterStatesFromSharedPrefs();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Back presses are consumed in a fixed order: first the extended filter bar, then the station
     * detail, then one back-stack entry.
     */
    @Override
    public boolean onBackPressed() {
        // if extended filter bar is showing, close it.
        if (filterBar.isShowing()) {
            filterBar.hideFilterBar();
            return true;
        } else if (isShowingDetail) {
            // if detail is showing, close it.
            hideStationDetail();
            return true;
        } else if (home.getSupportFragmentManager().getBackStackEntryCount() > 0) {
            // pop the fragment from back stack
            home.popBackStack();
            // don't do anything in parent fragment
            return true;
        }

        // False leaves the back press to the caller.
        return false;
    }

    @Override
    protected void onMapReady() {
        super.onMapReady();

        // we have to search after map is initialized
        if (mode == MODE_STATION_BY_ZIP) {
            // With no prediction in the arguments, zip mode never searches on its own.
            if (searchPrediction != null) {
                searchStations(searchPrediction, false);
            }
        }
    }

    @Override
    protected void doMeasurementsInChild() {
        // Each dimension is truncated to whole pixels by the int cast.
        Resources resources = getResources();
        listTopPaddingDueToShadow = (int) resources.getDimension(R.dimen.stations_finder_list_top_padding);
        detailViewHeight = (int) resources.getDimension(R.dimen.stations_finder_station_detail_height);
        listViewHeight = (int) resources.getDimension(R.dimen.stations_finder_list_detail_height);
        normalListHeight = (int) resources.getDimension(R.dimen.stations_finder_list_normal_height);
        collapsedListHeight = (int) resources.getDimension(R.dimen.stations_finder_list_collapsed_height);
        topSpaceHeight = (int) resources.getDimension(R.dimen.stations_finder_list_top_space);
        headerHeight = (int) resources.getDimension(R.dimen.header_height);

        // With the map minimized, the bottom padding equals the list height used beside the detail
        // view.
        bottomPaddingForMinimizedMap = listViewHeight;
        // With the map maximized, the padding is the collapsed list height plus three shadow
        // paddings; for example 100 px and 4 px give 112 px.
        bottomPaddingForMaximizedMap = collapsedListHeight + (3 * listTopPaddingDueToShadow);

        // The amount the list grows or shrinks between its normal and collapsed heights.
        listHeightDifferenceBetweenAnimation = normalListHeight - collapsedListHeight;

        // Half the normal list height, so a 300 px list gives 150 px.
        THRESHOLD = normalListHeight / 2;
        redoSearchAnimateDownHeight = (int) resources.getDimension(R.dimen.redo_button_animate_down_length);
    }

    @Override
    protected void initUiInChild(View baseView) {

        primaryPosition = 0;
        headerText = "Station Finder";

        // map fragment, added only when none is already there
        FragmentManager childFragmentManager = getChildFragmentManager();
        // Looks up the map fragment by its container id first, so one that survived re-creation is
        // reused instead of being added a second time.
        stationFinderMapFragment = (StationFinderMapFragment) childFragmentManager.findFragmentById(R.id.station_finder_map_frame_layout);
        if (stationFinderMapFragment == null) {
            FragmentTransaction fragmentTransaction = childFragmentManager.beginTransaction();
            stationFinderMapFragment = new StationFinderMapFragment();
            fragmentTransaction.add(R.id.station_finder_map_frame_layout, stationFinderMapFragment);
            fragmentTransaction.commit();
        }

        // The base class reaches the map through baseMapFragment, so it must refer to the same
        // instance.
        baseMapFragment = stationFinderMapFragment;

        stationsListView = (ListView) baseView.findViewById(R.id.stations_list_view);
        redoSearchButton = (Button) baseView.findViewById(R.id.station_finder_fragment_redo_search_button);
        headerLayout = (RelativeLayout) baseView.findViewById(R.id.header);

        // The footer is added here, before displayStations sets an adapter.
        addFooter();
        // A zero-duration hide places the button below view from the start.
        hideRedoSearchButtonInstantly();
    }

    @Override
    protected void setListenersInChild() {
        redoSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isRedoSearchButtonAnimating) {
                    return;
                }
                // Searches at the map's current camera target; passing true skips the search
                // marker and the camera move.
                searchStations(new Prediction(
                        "Current View", stationFinderMapFragment.currentCameraTarget), true);
                hideRedoSearchButton();
            }
        });

        stationsListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                // While a detail is showing, scroll events change neither the direction, the
                // stored position nor the map.
                if (isShowingDetail) {
                    return;
                }

                int currentFirstVisiblePosition = stationsListView.getFirstVisiblePosition();
                if (currentFirstVisiblePosition > lastFirstVisiblePosition) {
                    isScrollingUp = false;
                } else if (currentFirstVisiblePosition < lastFirstVisiblePosition) {
                    isScrollingUp = true;
                }
                lastFirstVisiblePosition = currentFirstVisiblePosition;

                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // Snap to the primary row once a programmatic smooth scroll has finished.
                    if (isSmoothScrolling) {
                        hasSmoothScrolled = true;
                        setListSelection(stationsListView, primaryPosition);
                        isSmoothScrolling = false;
                    } else {
                        currentFirstVisiblePosition = stationsListView.getFirstVisiblePosition();
                        // A resting list never stays on the promotion row, and the method returns
                        // before the map is touched.
                        if (currentFirstVisiblePosition == TECHRON_PROMOTION_ROW_POSITION) {
                            // skip past the promotion row in the scrolling direction
                            if (adapter.getCount() > TECHRON_PROMOTION_ROW_POSITION + 1
                                    && !isScrollingUp) {
                                postSmoothScrollToPositionFromTop(stationsListView,
                                        TECHRON_PROMOTION_ROW_POSITION + 1, 200);
                            } else {
                                postSmoothScrollToPositionFromTop(stationsListView,
                                        TECHRON_PROMOTION_ROW_POSITION - 1, 500);
                            }
                            return;
                        }

                        // Converts the list position to the index of the station in the marker
                        // list, which has no placeholder.
                        int effectivePosition = getVisuallyEffectivePosition(
                                currentFirstVisiblePosition);

                        if (currentFirstVisiblePosition != primaryPosition) {
                            // After a programmatic scroll, stray movement restores the primary
                            // row; after a user scroll, the map follows the row that is now on
                            // top.
                            if (hasSmoothScrolled) {
                                setListSelection(stationsListView, primaryPosition);
                            } else {
                                stationFinderMapFragment.repositionToPosition(effectivePosition);
                            }
                        }
                        if (currentFirstVisiblePosition == primaryPosition) {
                            // Resting on the primary row lets the base class realign the list.
                            repositionList(stationsListView);
                        }
                    }
                } else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    // A touch scroll cancels any programmatic smooth-scroll state, so the next
                    // idle event is treated as a user scroll.
                    hasSmoothScrolled = false;
                    isSmoothScrolling = false;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
            }
        });
    }

    @Override
    protected void repositionMap() {
        stationFinderMapFragment.repositionToPrimary();
    }

    @Override
    protected void refreshMarkersOnMap() {
        // The promotion placeholder (id -1) has no location, so the map gets the stations only.
        ArrayList<Station> stations = new ArrayList<>();
        for (Station station : allStations) if (station.getId() != -1) stations.add(station);
        // The primary id is read from allStations, which still holds the placeholder, so a
        // primaryPosition that points at the placeholder passes -1.
        stationFinderMapFragment.showMarkersForStations(this, stations,
                allStations.get(primaryPosition).getId());
    }

    @Override
    protected void refreshStationList() {
        // This flag makes displayStations write the first station's city and state into the
        // header; displayStations clears it. Without a latLng no search runs and the flag stays
        // set.
        isStationListRefreshingForDeepLink = true;
        // we have the latlng to search with it
        if (latLng != null) {
            searchStations(new Prediction("Current Location", latLng), false);
        }
    }

    @Override
    protected void handleOnMapExpandInChild() {
    }

    @Override
    protected void handleOnMapCollapseInChild() {
        // Hides the redo button when the map collapses while mapState is MAP_STATE_EXPANDED.
        if (mapState == MAP_STATE_EXPANDED && isShowingRedoButton) {
            hideRedoSearchButton();
        }
    }

    @Override
    public void bringHeaderToFront() {
        headerLayout.bringToFront();
    }

    /**
     * Maps a list position to a station index by removing the placeholder's slot. With the
     * promotion at 2: positions 0 and 1 stay the same, 2 stays 2 and 3 becomes 2. The scroll
     * listener returns before calling this for the promotion row itself.
     */
    public static int getVisuallyEffectivePosition(int currentFirstVisiblePosition) {
        if (currentFirstVisiblePosition > TECHRON_PROMOTION_ROW_POSITION) {
            currentFirstVisiblePosition = currentFirstVisiblePosition - 1;
        }
        return currentFirstVisiblePosition;
    }

    public StationFinderMapFragment getStationFinderMapFragment() {
        return this.stationFinderMapFragment;
    }

    public DieselOnlyBar getDieselOnlyBar() {
        return this.dieselOnlyBar;
    }

    public boolean isStationsListEmpty() {
        // True before the first result (null list) and after resetDataAndUI has cleared the list.
        return allStations == null || allStations.size() == 0;
    }

    @Override
    public ListView getStationsListView() {
        return stationsListView;
    }

    public boolean isShowingRedoButton() {
        return isShowingRedoButton;
    }

    public int getMode() {
        return mode;
    }

    /**
     * Slides the button back to its resting translation with a decelerating curve; the listener is
     * added just after start and still gets the end callback, because start returns before the
     * animation runs.
     */
    protected void showRedoSearchButton() {
        ObjectAnimator animator = ObjectAnimator.ofFloat(redoSearchButton, "translationY", 0);
        animator.setDuration(REDO_SEARCH_BUTTON_ANIMATION_DURATION);
        animator.setInterpolator(new DecelerateInterpolator(2));
        animator.start();
        isRedoSearchButtonAnimating = true;
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Don't do anything.
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                isRedoSearchButtonAnimating = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // Don't do anything.
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                // Don't do anything.
            }
        });
        isShowingRedoButton = true;
    }

    public void hideRedoSearchButton() {
        hideRedoSearchButton(REDO_SEARCH_BUTTON_ANIMATION_DURATION);
    }

    /**
     * Zero duration moves the button down in one step, yet isRedoSearchButtonAnimating is still
     * cleared through onAnimationEnd.
     */
    private void hideRedoSearchButtonInstantly() {
        hideRedoSearchButton(0);
    }

    /**
     * Translates the button down by redoSearchAnimateDownHeight with an accelerating curve; the
     * button is hidden by moving it, not by changing its visibility.
     */
    protected void hideRedoSearchButton(int duration) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(
                redoSearchButton, "translationY", redoSearchAnimateDownHeight);
        animator.setDuration(duration);
        animator.setInterpolator(new AccelerateInterpolator(2));
        animator.start();
        isRedoSearchButtonAnimating = true;
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Don't do anything.
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                isRedoSearchButtonAnimating = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // Don't do anything.
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                // Don't do anything.
            }
        });

        isShowingRedoButton = false;
    }

    /**
     * Entry point for every new search: records the prediction, updates the search marker and
     * camera, then runs the common reset-and-request path.
     */
    public void searchStations(Prediction prediction, boolean isRedoSearch) {
        isLoadingResults = true;
        searchPrediction = prediction;

        // Any earlier search marker is always removed, even for redo searches.
        if (isShowingSearchMarker) {
            isShowingSearchMarker = false;
            stationFinderMapFragment.removeSearchMarker();
        }
        if (!isRedoSearch) {
            // The description is upper-cased with a fixed English locale before comparing, so the
            // check is case-insensitive and does not depend on the device locale.
            if (!searchPrediction.getDescription().toUpperCase(Locale.ENGLISH).equals("CURRENT LOCATION")) {
                isShowingSearchMarker = true;
                stationFinderMapFragment.addSearchMarker(prediction.getLatLng());
            }
            // The camera moves only if the map has initialized; otherwise only the marker is
            // added.
            if (stationFinderMapFragment.hasInitialized()) {
                stationFinderMapFragment.reposition(prediction.getLatLng());
            }
        }

        // The no-stations text is shown if building the request throws a JSONException.
        searchStations(home.getString(R.string.no_stations_found_text));
    }

    protected void searchStations(final String noStationsFoundErrorMsg) {
        // A pending redo button is hidden because a new search is starting.
        if (isShowingRedoButton) {
            hideRedoSearchButton();
        }

        int delay = 0;
        // With a detail open, the reset and request run 775 ms after hideStationDetail instead of
        // at once.
        if (isShowingDetail) {
            hideStationDetail();
            delay = 775;
        }

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                // The fragment can be removed during the delay, so the posted work checks again
                // before touching the views.
                if (isRemoving()) {
                    return;
                }
                resetDataAndUI();
                try {
                    getNearbyStations();
                } catch (JSONException e) {
                    showStatus(noStationsFoundErrorMsg);
                    e.printStackTrace();
                }
            }
        }, delay);
    }

    public void showLocationNotDeterminedPrompts() {
        resetDataAndUI();
        DialogHelper.showLocationNotFoundDialog(home);
        showStatus("Couldn't determine your location.");
        if (isShowingSearchMarker) {
            isShowingSearchMarker = false;
            stationFinderMapFragment.removeSearchMarker();
        }
    }

    public void showUnrecognizedTextPrompts() {
        resetDataAndUI();
        showStatus("Couldn't recognize search text.");
        if (isShowingSearchMarker) {
            isShowingSearchMarker = false;
            stationFinderMapFragment.removeSearchMarker();
        }
    }

    /**
     * Brings the UI to a loading state: the map collapses if expanded, old markers and rows are
     * cleared, the loader shows and the count reads 0.
     */
    private void resetDataAndUI() {
        if (mapState == MAP_STATE_EXPANDED) {
            mapCollapse();
            animateListExpand(LIST_DRAG_DURATION);
        }

        if (allStations != null) {
            allStations.clear();
            // Passing the cleared list removes every marker; 0 serves as the primary id.
            stationFinderMapFragment.showMarkersForStations(this, allStations, 0);
        }
        showLoader();
        stationsListView.setVisibility(View.GONE);
        listHeaderLayout.setVisibility(View.GONE);
        stationsCount.setText("0");
        // Resets the primary row so the next result starts focused on its first station.
        primaryPosition = 0;
        stationFinderMapFragment.primaryMarker = null;
    }

    private void getNearbyStations() throws JSONException {
        // Without a prediction there is no point to search, so only the loader is hidden.
        if (searchPrediction == null) {
            hideLoader();
            return;
        }

        // Offline: shows the dialog and status, and abandons a pending deep link so later searches
        // use the normal filters.
        if (!NetworkStateHelper.isConnected(home)) {
            DialogHelper.showNoNetworkDialog(home);
            showStatus("Not connected to network.");
            if (haveToOpenDetailPageFromDeepLink) {
                haveToOpenDetailPageFromDeepLink = false;
                searchedAddress.setText("");
            }
            return;
        }

        Log.d("Search LatLng : " + searchPrediction.getLatLng().latitude + ", " + searchPrediction.getLatLng().longitude);

        // Sends the nearby-stations request; each callback first checks hasFragmentRemoved,
        // because a reply can arrive after the fragment is gone.
        HttpAsyncClient.get("ws_getChevronTexacoNearMe_r2.aspx", getParams(),
                new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                        if (hasFragmentRemoved()) {
                            Log.d("Stations List Retrieved: but fragment has been removed. returning ...");
                            return;
                        }

                        if (response != null) {
                            // Decodes the bytes with the platform default charset before Gson
                            // parses them.
                            String result_server = new String(response);
                            Log.d(result_server);
                            Gson gson = new GsonBuilder().create();
                            StationsList stationsList = null;
                            try {
                                stationsList = gson.fromJson(result_server, StationsList.class);
                            } catch (JsonSyntaxException jsonEx) {
                                if (hasFragmentRemoved()) {
                                    Log.d("Stations List: json exception. returning ...");
                                    return;
                                }
                                // Malformed JSON clears the status text and shows the error
                                // dialog.
                                showStatus("");
                                jsonEx.printStackTrace();
                                showErrorDialog();
                                return;
                            }

                            if (hasFragmentRemoved()) {
                                Log.d("Stations List parsed: but fragment has been removed. returning ...");
                                return;
                            }

                            // A text passed in the arguments takes precedence over the
                            // prediction's description.
                            if (!Strings.isEmpty(stationText)) {
                                searchedAddress.setText(stationText);
                            } else {
                                searchedAddress.setText(searchPrediction.getDescription());
                            }

                            // A deep link blanks the header; displayStations later fills it with
                            // the station's city and state.
                            if (haveToOpenDetailPageFromDeepLink) {
                                searchedAddress.setText("");
                            }

                            // An empty or zero-count result keeps the header visible, so the
                            // status and the zero count can be seen.
                            if (stationsList == null || stationsList.getCount() <= 0) {
                                stationsCount.setText("0");
                                showStatus(home.getString(R.string.no_stations_found_text));

                                stationsListView.setVisibility(View.GONE);
                                listHeaderLayout.setVisibility(View.VISIBLE);

                                if (haveToOpenDetailPageFromDeepLink) {
                                    haveToOpenDetailPageFromDeepLink = false;
                                }
                            } else {
                                stationsCount.setText(
                                        String.valueOf(stationsList.getCount()));
                                // Only searches that return stations are saved to the frequency
                                // cache.
                                CacheHelper.savePredictionInFrequencyCache(searchPrediction);
                                hideLoader();
                                displayStations(stationsList);
                                hideStatus();
                            }
                        } else {
                            stationsCount.setText("0");
                            showStatus(home.getString(R.string.no_stations_found_text));
                            stationsListView.setVisibility(View.GONE);
                            listHeaderLayout.setVisibility(View.VISIBLE);
                            showErrorDialog();
                            if (haveToOpenDetailPageFromDeepLink) {
                                haveToOpenDetailPageFromDeepLink = false;
                                searchedAddress.setText("");
                            }
                        }

                        isLoadingResults = false;
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error) {

                        if (hasFragmentRemoved()) {
                            return;
                        }

                        // Any failure response shows the server-busy dialog and then the same
                        // error handling as a null body.
                        showStatus("Server didn't respond.");
                        DialogHelper.showServerBusyDialog(home);
                        showErrorDialog();
                        isLoadingResults = false;
                        if (haveToOpenDetailPageFromDeepLink) {
                            haveToOpenDetailPageFromDeepLink = false;
                            searchedAddress.setText("");
                        }
                    }
                });
    }

    private void displayStations(StationsList stationsList) {
        // One station puts the placeholder after it (index 1); two or more put it after the first
        // two (index 2).
        if (stationsList.getCount() == 1) {
            TECHRON_PROMOTION_ROW_POSITION = 1;
        } else {
            TECHRON_PROMOTION_ROW_POSITION = 2;
        }
        // A new list, so inserting the placeholder does not change the list held by stationsList.
        allStations = new ArrayList<>();
        allStations.addAll(stationsList.getStations());
        for (Station station : allStations) {
            // Each station's address texts are prepared once here, before the adapter shows them.
            station.formatAddressTexts();
        }
        setHasTexacoResults(allStations);

        Log.d("Map State : " + mapState);
        mapCollapse();
        animateListExpand(LIST_DRAG_DURATION);
        listHeaderLayout.setVisibility(View.VISIBLE);
        stationsListView.setVisibility(View.VISIBLE);

        // Markers are drawn before the placeholder is inserted, so the map gets only real
        // stations, with the first one as primary.
        stationFinderMapFragment.showMarkersForStations(this, allStations,
                primaryPosition >= 0 ? allStations.get(0).getId() : -1);

        // placeholder row for the promotion item
        Station station = new Station();
        station.setId(-1);
        // For three stations [A, B, C] the rows become [A, B, placeholder, C]; for one station [A]
        // they become [A, placeholder].
        allStations.add(TECHRON_PROMOTION_ROW_POSITION, station);

        adapter = new StationsListAdapter(this, allStations);
        stationsListView.setAdapter(adapter);
        stationsListView.setSelection(0);

        // from deep link
        if (haveToOpenDetailPageFromDeepLink) {
            // Starts with the first station's city and state, in case the target station is not in
            // the results.
            if (allStations.size() > 0) {
                searchedAddress.setText(
                        String.format("%s, %s", allStations.get(0).getCity(),
                                allStations.get(0).getState()));
            }
            // index counts list rows, placeholder included, so it matches the list position passed
            // to showDetail.
            int index = 0;
            for (Station station1 : allStations) {
                if (Long.toString(station1.getId()).equals(stationId)) {
                    setDetailFragmentForStation(station1);
                    showDetail(index, stationsListView);
                    searchedAddress.setText(
                            String.format("%s, %s", station1.getCity(), station1.getState()));
                    break;
                }
                index++;
            }
            // index equals the size only when the loop ends without a match; the OK action runs
            // refreshStationList, which searches at the same coordinates again.
            if (index == allStations.size()) {
                // this means we couldn't find the station.
                // show the not-found dialog; OK refreshes the list.
                DialogHelper.showStationNotFoundDialog(home, stationId,
                        new DialogHelper.DialogActionListener() {
                            @Override
                            public void onOkClick() {
                                refreshStationList();
                            }
                        });
                haveToOpenDetailPageFromDeepLink = false;
            }
        }

        if (isStationListRefreshingForDeepLink && allStations.size() > 0) {
            searchedAddress.setText(
                    String.format("%s, %s", allStations.get(0).getCity(),
                            allStations.get(0).getState()));
        }
        // Cleared after every display, so only the first result after refreshStationList rewrites
        // the header.
        isStationListRefreshingForDeepLink = false;
    }

    private RequestParams getParams() {
        RequestParams params = new RequestParams();
        // lat and lng are the search point; oLat and oLng are the device location, sent only when
        // the location helper can supply one.
        params.put("lat", String.valueOf(searchPrediction.getLatLng().latitude));
        params.put("lng", String.valueOf(searchPrediction.getLatLng().longitude));

        if (home.getLocationHelper() != null && home.getLocationHelper().isConnected()
                && home.getLocationHelper().getLocation() != null) {
            LatLng lastLatLng = home.getLocationHelper().getLocation();
            if (lastLatLng != null) {
                params.put("oLat", String.valueOf(lastLatLng.latitude));
                params.put("oLng", String.valueOf(lastLatLng.longitude));
            }
        }

        // Both brands are requested when the preference asks for both station types or for a deep
        // link; otherwise a single brand.
        if (SharedPreferencesHelper.isShowingBothStationTypes() || haveToOpenDetailPageFromDeepLink) {
            params.put("brand", "ChevronTexaco");
        } else {
            params.put("brand", "Chevron");
        }
        // A deep-link search sends none of the filter flags, so the target station cannot be
        // filtered out of the results.
        if (filterBar.isExtraMile() && !haveToOpenDetailPageFromDeepLink) {
            params.put("search5", "1");
        }
        if (filterBar.isDiesel() && !haveToOpenDetailPageFromDeepLink) {
            params.put("search11", "1");
        }
        if (filterBar.isCStore() && !haveToOpenDetailPageFromDeepLink) {
            params.put("search6", "1");
        }
        if (filterBar.isCarWash() && !haveToOpenDetailPageFromDeepLink) {
            params.put("search7", "1");
        }
        if (filterBar.isGrocery() && !haveToOpenDetailPageFromDeepLink) {
            params.put("loyalty", "1");
        }
        if (filterBar.isTapToPay() && !haveToOpenDetailPageFromDeepLink) {
            params.put("search15", "1");
        }
        // Radius is sent only for a selected distance above 0.
        if (filterBar.getSelectedWithinDistance() > 0 && !haveToOpenDetailPageFromDeepLink) {
            params.put("radius", filterBar.getSelectedWithinDistance());
        }
        return params;
    }

    private void showErrorDialog() {
        // With the drawer open no dialog or status is shown. Current-location searches get the
        // no-stations status, and any other description gets the unrecognized-text dialog that
        // names it.
        if (!home.isDrawerOpen()) {
            if (searchPrediction.getDescription().toUpperCase(Locale.ENGLISH).equals("CURRENT LOCATION")) {
                showStatus(getString(R.string.no_stations_found_text));
            } else {
                DialogHelper.showUnrecognizableTextDialog(home, searchPrediction.getDescription());
                showStatus("Couldn't recognize search text.");
            }
        }
    }

    @Override
    public boolean hasFragmentRemoved() {
        // Checked before touching views from callbacks: true while removing, after detaching from
        // the activity, or while the activity is finishing.
        return isRemoving() || getActivity() == null || getActivity().isFinishing();
    }

    private void addFooter() {
        // The footer is a LinearLayout filled from the list_footer layout, whose spacer height is
        // set below.
        footerView = new LinearLayout(home);

        LayoutInflater inflater = (LayoutInflater) home.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.list_footer, footerView);

        stationsListView.addFooterView(footerView);

        View footerSpace = footerView.findViewById(R.id.list_footer_space);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)
                footerSpace.getLayoutParams();
        // Spacer height is the normal list height minus one item height plus 2 dp in pixels; for
        // example 300 px, 80 px and 2 dp at density 2 give 224 px.
        params.height = (int) getResources().getDimension(R.dimen.stations_finder_list_normal_height)
                - (int) getResources().getDimension(R.dimen.stations_finder_list_item_height)
                + Common.convertDpToPixel(home, 2);
        footerSpace.setLayoutParams(params);
    }

    @Override
    protected BaseDetailFragment getNewDetailFragment() {
        // The base class uses this detail fragment type whenever a station's detail is shown.
        return new StationFinderDetailFragment();
    }

    public Prediction getSearchPrediction() {
        return searchPrediction;
    }

    @Override
    protected void showLoader() {
        statusBar.showLoader();
    }

    @Override
    protected void hideLoader() {
        statusBar.hideLoader();
    }

    @Override
    protected void showStatus(String text) {
        // Showing a status with the map expanded first collapses the map and expands the list, so
        // the status header is visible.
        if (mapState == MAP_STATE_EXPANDED) {
            mapCollapse();
            animateListExpand(LIST_DRAG_DURATION);
        }
        statusBar.showStatus(text);
        listHeaderLayout.setVisibility(View.VISIBLE);
    }

    @Override
    protected void hideStatus() {
        statusBar.hideStatus();
    }

    @Override
    public String getTagText() {
        return TAG;
    }
}
