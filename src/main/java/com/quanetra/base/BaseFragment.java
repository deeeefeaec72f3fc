/*
 * Drives a station screen where a list container slides over a map and a detail panel slides up
 * from the bottom, while the map's padding follows both so the map content stays in the visible
 * gap. onViewCreated calls doMeasurementsInChild and then initUI, so sizes such as
 * detailViewHeight exist before the views use them. Touch and click listeners are attached only
 * when onMapReady runs. mapState, listContainerPosition and isShowingDetail are shared by the drag
 * handle, fling detector, toggle and detail paths, and they decide the padding handed to
 * baseMapFragment. Subclasses supply measurements, extra views, the detail fragment and the map,
 * marker and list refresh hooks.
 */
package com.quanetra.base;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetra.BackHandledBaseFragment;
import com.quanetra.Home;
import com.quanetra.R;
import com.quanetra.StationFinder.StationFinderFragment;
import com.quanetra.models.Station;
import com.quanetra.utils.Common;
import com.quanetra.utils.Log;

import java.util.ArrayList;

public abstract class BaseFragment extends BackHandledBaseFragment {
    public static final int MAP_STATE_EXPANDED = 1;
    public static final int MAP_STATE_COLLAPSED = 2;
    public static final int LIST_ITEM_HEIGHT_ANIMATION_DURATION = 150;
    public static final int REPOSITION_LIST_DURATION = 200;
    /**
     * Duration in milliseconds for toggle, drag-release and detail-open list slides; the fling
     * detector also scales it by fling speed.
     */
    protected static final int LIST_DRAG_DURATION = 350;
    public static final int FADE_ANIMATIONS_DURATION = 150;
    public static final int FADE_ANIMATIONS_START_STOP_DELAY = 75;

    protected static final int LIST_CONTAINER_TOP_SPACE_ANIMATION_DURATION = 200;

    protected static final int REDO_SEARCH_BUTTON_ANIMATION_DURATION = 500;
    public static final int STATION_DETAIL_ANIMATION_DURATION = 300;


    /**
     * Translated on Y: at 0 the full list shows with the map collapsed, and at
     * listHeightDifferenceBetweenAnimation the list is pushed down while the map is expanded.
     */
    protected RelativeLayout listContainer;
    private FrameLayout detailLayout;

    private RelativeLayout headerLayout;
    /**
     * Used three ways: as the detail layout's height, as the translation that hides the panel
     * below, and as the map's bottom padding while a detail is shown.
     */
    protected int detailViewHeight;

    protected Home home;

    protected BaseMapFragment baseMapFragment;
    /**
     * Map bottom padding that mapCollapse applies when no detail is shown.
     */
    protected int listViewHeight;

    public ArrayAdapter<Station> adapter;

    protected ArrayList<Station> allStations;
    protected int headerHeight;

    protected String headerText;
    protected BaseFilterBar filterBar;


    /**
     * Holds one of the two MAP_STATE values; mapExpand sets EXPANDED and mapCollapse sets
     * COLLAPSED.
     */
    public int mapState = MAP_STATE_COLLAPSED;
    protected int normalListHeight;
    protected int collapsedListHeight;

    /**
     * We will need to remember this because list height is actually different
     * during toggle animation and normal-collapsed state
     */
    public int bottomPaddingForMinimizedMap;
    /**
     * Map bottom padding applied by mapExpand.
     */
    protected int bottomPaddingForMaximizedMap;

    private View dragHandle;


    protected TextView stationsCount;
    protected TextView searchedAddress;
    protected ListView stationsListView;

    /**
     * This is the view at the bottom of the ListView to keep items from being inaccessible
     * because the drag handle is blocking them.
     */
    public LinearLayout footerView;

    protected RelativeLayout listHeaderLayout;
    protected int listTopPaddingDueToShadow;
    private TextView headerMenuButton;
    protected int topSpaceHeight;

    protected StatusBar statusBar;

    /**
     * When false, showDetail returns at once and the list's touch listener consumes every touch,
     * so the list cannot scroll.
     */
    public boolean shouldAllowDetailTransition = true;

    /**
     * This is being used when a deep-link or push-notification is opening a detail fragment on first load of this fragment.
     * As the adapter needs to be instantiated to show detail, we have to make sure that this happens after list is retrieved.
     */
    protected boolean haveToOpenDetailPageFromDeepLink = false;
    protected boolean isStationListRefreshingForDeepLink = false;

    /**
     * Implemented on child to provide an instance of the detail fragment
     */
    protected abstract BaseDetailFragment getNewDetailFragment();

    private BaseDetailFragment detailFragment;

    /**
     * Last translation requested for listContainer, stored when an animation starts rather than
     * when it ends, so drag math builds on the target value.
     */
    private int listContainerPosition = 0;

    /**
     * This is the space we add on top of list to account for map-list difference when doing animations
     */
    protected int listHeightDifferenceBetweenAnimation;
    /**
     * Set true before the detail panel animates in and false before it animates out; mapCollapse
     * and the detail animation's end listener read it.
     */
    protected boolean isShowingDetail = false;

    protected abstract void hideLoader();

    protected abstract void showLoader();

    protected abstract void showStatus(final String errorText);

    protected abstract void hideStatus();

    protected abstract void doMeasurementsInChild();

    protected abstract void initUiInChild(View v);

    protected abstract void setListenersInChild();

    protected abstract void handleOnMapExpandInChild();

    protected abstract void handleOnMapCollapseInChild();

    protected abstract void refreshMarkersOnMap();

    protected abstract void repositionMap();

    protected abstract void refreshStationList();

    /**
     * List index of the station whose detail is shown; repositionList scrolls back to it.
     */
    protected int primaryPosition;
    /**
     * Set by repositionList and cleared by any touch on the list.
     */
    protected boolean isSmoothScrolling = false;
    /**
     * dy, lastY, isGoingUp and hasGoneUp track a drag on the handle in raw screen pixels;
     * isGoingUp also decides the fling direction.
     */
    private int dy;
    private boolean isGoingUp;
    private boolean hasGoneUp;
    private int lastY;
    private GestureDetector gestureDetector;
    private ViewConfiguration viewConfiguration;
    /**
     * A release with listContainerPosition below this value snaps the list fully open; at or above
     * it, the list returns to its collapsed offset.
     */
    protected int THRESHOLD;
    private boolean hasTexacoResults = false;


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The activity must be a Home, or the cast throws ClassCastException. home must be set
        // before initUI, because SwipeGestureDetector reads it when it is constructed.
        home = (Home) this.getActivity();

        // In child fragment it must be executed so that we know how much measurements are to be adjusted for list for animation
        doMeasurementsInChild();

        initUI(view);
    }

    /**
     * Listeners are wired here rather than in initUI, so none of these custom handlers run before
     * the map is ready; stationsListView and filterBar must be assigned by then.
     */
    protected void onMapReady() {
        setListeners();
    }

    public int getPrimaryPosition() {
        return primaryPosition;
    }

    public void setPrimaryPosition(int _primaryPosition) {
        primaryPosition = _primaryPosition;
    }

    public boolean hasTexacoResults() {
        return hasTexacoResults;
    }

    public void setHasTexacoResults(ArrayList<Station> _personalStations) {
        // The flag reflects only this list. An empty list, or one without the brand, clears it.
        // A station with a null brand throws NullPointerException here.
        hasTexacoResults = false;
        for (Station station : _personalStations) {
            if (station.getBrand().equals("Texaco")) {
                hasTexacoResults = true;
                break;
            }
        }
    }

    private void initUI(View view) {

        this.initUiInChild(view);

        headerMenuButton = (TextView) view.findViewById(R.id.header_menu_text);
        headerMenuButton.setText("Address");
        headerLayout = (RelativeLayout) view.findViewById(R.id.header);
        listContainer = (RelativeLayout) view.findViewById(R.id.list_container);
        detailLayout = (FrameLayout) view.findViewById(R.id.station_list_item_detail);
        dragHandle = view.findViewById(R.id.list_container_drag_handle);
        searchedAddress = (TextView) view.findViewById(R.id.station_finder_fragment_searched_address);
        stationsCount = (TextView) view.findViewById(R.id.station_finder_fragment_station_count);
        listHeaderLayout = (RelativeLayout) view.findViewById(R.id.station_finder_fragment_list_header_layout);

        statusBar = new StatusBar(view);

        // One detail fragment lives inside detailLayout, reused if restored by the child fragment
        // manager; setDetailFragmentForStation refills it instead of replacing it.
        detailFragment = (BaseDetailFragment) getChildFragmentManager().findFragmentByTag("station Finder Detail");
        if (detailFragment == null) {
            detailFragment = getNewDetailFragment();
            getChildFragmentManager().beginTransaction().add(R.id.station_list_item_detail, detailFragment, "station Finder Detail").commit();
        }

        // The cast requires detailLayout's parent to be a RelativeLayout; the height is fixed to
        // detailViewHeight, which doMeasurementsInChild must already have set.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) detailLayout.getLayoutParams();
        params.height = detailViewHeight;
        detailLayout.setLayoutParams(params);

        // With duration 0 and isShowingDetail still false, the end listener sets the panel GONE,
        // so it starts hidden below its slot.
        hideStationDetailInstantly();

        viewConfiguration = ViewConfiguration.get(home);
        // The detector receives events only from the drag handle's touch listener.
        gestureDetector = new GestureDetector(new SwipeGestureDetector());
    }

    public boolean isListContainerVisible() {
        return (listContainer.getVisibility() == View.VISIBLE);
    }

    public ArrayList<Station> getAllStations() {
        return allStations;
    }

    public void showListContainer() {
        listContainer.setVisibility(View.VISIBLE);

    }

    public void repositionList(ListView stationsListView) {
        // The flag stays set until the user next touches the list.
        isSmoothScrolling = true;
        postSmoothScrollToPositionFromTop(stationsListView, primaryPosition, REPOSITION_LIST_DURATION);
    }

    public void postSmoothScrollToPositionFromTop(final ListView listView, final int position, final int duration) {
        // A Handler built with no arguments posts to the calling thread's Looper, so the scroll
        // runs after the current event or layout pass, for example after the adapter has
        // refreshed; callers must be on a Looper thread such as the UI thread.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                listView.smoothScrollToPositionFromTop(position, 0, duration);
            }
        });
    }

    public void setListSelection(ListView stationsListView, int position) {
        stationsListView.setSelection(position);
    }

    private void setListeners() {
        setListenersInChild();

        stationsListView.setOnTouchListener(new android.view.View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                isSmoothScrolling = false; // A touch on the list ends the programmatic smooth scroll state
                // Returning true consumes the touch, so while detail transitions are blocked the
                // list neither scrolls nor reacts to taps.
                return !shouldAllowDetailTransition;
            }
        });

        headerMenuButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Dismisses an open filter bar before navigating, so it is not left showing.
                if (filterBar.isShowing()) {
                    filterBar.hideFilterBar();
                }

                // With back stack entries the button acts as back; otherwise it opens the drawer.
                if (home.getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    home.popBackStack();
                } else {
                    home.openDrawer(true);
                }
            }
        });

        detailLayout.setOnTouchListener(new android.view.View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Plain taps pass through to the detail page
                    return false;
                } else {
                    // All other touch events on the detail page are consumed
                    return true;
                }
            }
        });

        dragHandle.setOnTouchListener(new android.view.View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // With no stations the handle consumes every event and nothing moves.
                if (allStations == null || allStations.size() == 0) {
                    return true;
                }

                // Only an expanded map has a draggable list; otherwise the event is passed on
                // unconsumed.
                if (mapState != MAP_STATE_EXPANDED) {
                    return false;
                }

                final int y = (int) event.getRawY();

                // A fling is handled by SwipeGestureDetector and ends processing here, so an UP
                // that completes a fling skips the threshold snap. The default onDown and onScroll
                // return false, so DOWN and MOVE still reach the branches below.
                if (gestureDetector.onTouchEvent(event)) {
                    return true;
                }

                if (event.getAction() == MotionEvent.ACTION_UP) {

                    // A tap or downward-only drag never sets hasGoneUp, so the release collapses
                    // the map and opens the list. Example with
                    // listHeightDifferenceBetweenAnimation 600 and THRESHOLD 300: dragging up 350
                    // px leaves the position at 250, below THRESHOLD, so the list opens; dragging
                    // up 100 px leaves 500, and the list slides back to 600.
                    if (!hasGoneUp) {
                        collapseMapIfExpanded();
                    } else if (listContainerPosition < THRESHOLD) {
                        animateListExpand(LIST_DRAG_DURATION);
                        mapCollapse();
                        repositionMap();
                    } else {
                        animateListCollapse(LIST_DRAG_DURATION);
                    }
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    // DOWN starts a new drag by resetting the reference Y and forgetting earlier
                    // movement.
                    lastY = y;
                    dy = 0;

                    hasGoneUp = false;

                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    // dy is the movement since the previous event and is negative when the finger
                    // moves up.
                    dy = y - lastY;
                    lastY = y;

                    isGoingUp = (dy < 0);

                    int newPosition = listContainerPosition + dy;
                    // Positions outside 0 to listHeightDifferenceBetweenAnimation are dropped
                    // rather than clamped, so the list stops at its last in-range offset. Example:
                    // at 10 with dy -20, the new position -10 is ignored and the list stays at 10.
                    if (newPosition >= 0 && newPosition < listHeightDifferenceBetweenAnimation) {
                        animateListPosition(newPosition, 0);
                        // Movement within 3 dp of the collapsed offset does not count as going up,
                        // so a slightly jittery tap still acts as a tap.
                        if (newPosition < (listHeightDifferenceBetweenAnimation - Common.convertDpToPixel(home, 3))) {
                            hasGoneUp = true;
                        }
                    }
                }
                // Every other action, including cancel, is consumed.
                return true;
            }
        });

    }


    public void showDetail(int position, ListView stationsListView) {
        showDetail(position, stationsListView, false);
    }

    private void showDetail(int position, ListView stationsListView, boolean useInstantheightChange) {

        // Ignored while a detail is shown or transitions are blocked, so a second tap cannot
        // restart the animation.
        if (isShowingDetail || (!shouldAllowDetailTransition)) {
            return;
        }

        // Set before showStationDetail so that mapCollapse and the padding below use
        // detailViewHeight.
        isShowingDetail = true;

        primaryPosition = position;

        // The instant variant skips both the redo-button hide and the list scroll.
        if (!useInstantheightChange) {
            if (this instanceof StationFinderFragment) {
                if (((StationFinderFragment) this).isShowingRedoButton()) {
                    ((StationFinderFragment) this).hideRedoSearchButton();
                }
            }

            // Puts the tapped row at the top of the list over 50 ms, after the current pass.
            postSmoothScrollToPositionFromTop(stationsListView, position, 50);
        }

        showStationDetail();
    }

    public void showStationDetail() {
        // From an expanded map, the list slides fully open and mapCollapse sets the bottom padding
        // to detailViewHeight, because showDetail has already set isShowingDetail.
        if (mapState == MAP_STATE_EXPANDED) {
            animateListExpand(LIST_DRAG_DURATION);
            mapCollapse();
        } else {
            // When the map is already collapsed, padding is set directly, with zero top padding
            // rather than the headerHeight / 3 that mapCollapse uses.
            if (isShowingDetail) {
                bottomPaddingForMinimizedMap = detailViewHeight;
            } else {
                bottomPaddingForMinimizedMap = normalListHeight;
            }

            baseMapFragment.adjustPadding(0, bottomPaddingForMinimizedMap);
            baseMapFragment.repositionToPrimary();
        }

        refreshMarkersOnMap();
        // Slides the panel from its current offset up to 0.
        animateStationDetail(0, true, STATION_DETAIL_ANIMATION_DURATION);
    }

    public void hideStationDetail() {
        // Guarded so that repeated calls do not replay the hide.
        if (!isShowingDetail) {
            return;
        }
        // Cleared before mapCollapse, so the map's bottom padding returns to listViewHeight.
        isShowingDetail = false;

        mapCollapse();
        baseMapFragment.repositionToPrimary();
        refreshMarkersOnMap();
        animateStationDetail(detailViewHeight, false, STATION_DETAIL_ANIMATION_DURATION);

        // This means user was taken straight to full page detail screen from deep-link or push notification. He went back from there.
        if (haveToOpenDetailPageFromDeepLink) {
            refreshStationList();
            haveToOpenDetailPageFromDeepLink = false;
        }
    }

    public void hideStationDetailInstantly() {
        animateStationDetail(detailViewHeight, false, 0);
    }

    private void animateStationDetail(int yAxisTranslation, final boolean expanding, int duration) {

        if (expanding) {
            // The panel is made visible before sliding in, since it is GONE after a hide.
            detailLayout.setVisibility(View.VISIBLE);
        }
        // With one value, ofFloat animates from the panel's current translationY to the target.
        ObjectAnimator animator = ObjectAnimator.ofFloat(detailLayout, "translationY", yAxisTranslation);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Checking isShowingDetail keeps the panel visible when a show started before this
                // hide finished.
                if (!expanding && !isShowingDetail) {
                    detailLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.setDuration(duration);
        animator.start();
    }

    /**
     * Only collapses the map if it's already expanded. This is used whenever user wants to change his view from Maximized map to Normal. e.g. Tapping something in the list
     */
    public void collapseMapIfExpanded() {
        if (mapState == MAP_STATE_EXPANDED) {
            toggleZoomState();
        }
    }

    /**
     * Changes between bigger and smaller map views
     */
    public void toggleZoomStateInstantly() {
        toggleZoomState(0);
    }

    public void toggleZoomState() {
        toggleZoomState(LIST_DRAG_DURATION);
    }

    /**
     * From collapsed, the map expands and the list slides down to its collapsed offset; from
     * expanded, the reverse happens. repositionMap runs after the padding has been updated.
     */
    private void toggleZoomState(int duration) {
        if (mapState == MAP_STATE_COLLAPSED) {
            mapExpand();
            animateListCollapse(duration);
        } else {
            mapCollapse();
            animateListExpand(duration);
        }

        repositionMap();
    }

    public void mapExpand() {
        Log.d("Map Expand");

        mapState = MAP_STATE_EXPANDED;

        // Example: with headerHeight 150, the map gets 50 px of top padding.
        int topPadding = headerHeight / 3;
        baseMapFragment.adjustPadding(topPadding, bottomPaddingForMaximizedMap);

        handleOnMapExpandInChild();
    }

    public void mapCollapse() {
        Log.d("Map Collapse");

        int topPadding = headerHeight / 3;
        // The bottom padding reserves room for whichever panel covers the bottom of the map: the
        // detail or the list.
        if (isShowingDetail) {
            bottomPaddingForMinimizedMap = detailViewHeight;
        } else {
            bottomPaddingForMinimizedMap = listViewHeight;
        }

        baseMapFragment.adjustPadding(topPadding, bottomPaddingForMinimizedMap);

        // Also called when already collapsed, in which case it only refreshes the padding and runs
        // the child hook.
        if (mapState == MAP_STATE_EXPANDED) {
            mapState = MAP_STATE_COLLAPSED;
        }

        handleOnMapCollapseInChild();
    }

    protected void animateListCollapse(int duration) {
        animateListPosition(listHeightDifferenceBetweenAnimation, duration);
        // The drag handle is shown only while the list is pushed down over an expanded map.
        dragHandle.setVisibility(View.VISIBLE);
    }

    protected void animateListExpand(int duration) {
        animateListPosition(0, duration);
        dragHandle.setVisibility(View.GONE);
    }

    private void animateListPosition(int yAxisTranslation, int duration) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(listContainer, "translationY", yAxisTranslation);
        animator.setDuration(duration);
        animator.start();

        // Stored as soon as the animation starts, so a drag that begins mid-animation builds on
        // the target offset.
        listContainerPosition = yAxisTranslation;

    }


    public void bringHeaderToFront() {
        headerLayout.bringToFront();
    }

    public void setDetailFragmentForStation(Station station) {
        detailFragment.setUp(station);
    }

    @Override
    public Home getHome() {
        return home;
    }

    public BaseFilterBar getFilterBar() {
        return this.filterBar;
    }

    public ListView getStationsListView() {
        return stationsListView;
    }

    public int getNormalListHeight() {
        return normalListHeight;
    }

    public int getCollapsedListHeight() {
        return collapsedListHeight;
    }

    public boolean isShowingDetail() {
        return isShowingDetail;
    }

    private class SwipeGestureDetector extends GestureDetector.SimpleOnGestureListener {
        /**
         * Converts 250 dp to pixels once at construction; this needs home, which onViewCreated
         * sets before initUI builds the detector.
         */
        private final int SWIPE_THRESHOLD_VELOCITY = Common.convertDpToPixel(home, 250);

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (allStations == null || allStations.size() == 0) {
                return true;
            }

            // velocityY is in pixels per second.
            if (Math.abs(velocityY) > viewConfiguration.getScaledMinimumFlingVelocity()) {
                // Faster flings give shorter list animations
                int duration = (int) (SWIPE_THRESHOLD_VELOCITY * (float) LIST_DRAG_DURATION / Math.abs(velocityY));
                // The direction comes from the last MOVE's dy, not from the sign of velocityY.
                if (isGoingUp) {
                    animateListExpand(duration);
                    mapCollapse();
                    repositionMap();
                } else {
                    animateListCollapse(duration);
                }

                return true;
            }
            return false;
        }
    }

    public void notifyAdapterOfDataSetChange() {
        // adapter must be assigned before this is called.
        adapter.notifyDataSetChanged();
    }


    public boolean hasFragmentRemoved() {
        // Lets late callbacks skip UI work once the fragment is being removed, has no activity, or
        // its activity is finishing.
        if (this.isRemoving() || this.getActivity() == null || this.getActivity().isFinishing()) {

            return true;
        }
        return false;
    }
}
