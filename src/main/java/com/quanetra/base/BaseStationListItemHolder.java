/*
 * Binds one station row in a station list and animates its panel of feature tags between collapsed
 * and expanded. setup copies the name, address, distance and feature flags from a Station into the
 * row's views and wires the details and show/hide taps. The expanded state is read from and
 * written back to the Station, so a reused row snaps to that state without animation. Expanding
 * grows the panel's height and then fades it in; collapsing fades it out and then shrinks its
 * height. A generation counter and a single current animator keep an earlier chain from undoing a
 * later toggle.
 */
package com.quanetra.base;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetra.Home;
import com.quanetra.R;
import com.quanetra.StationFinder.StationFinderFragment;
import com.quanetra.models.Station;

public abstract class BaseStationListItemHolder {

    // Fragment
    private BaseFragment baseFragment;

    // UI Elements
    public View view;
    protected TextView streetAddress;
    private TextView stationName;
    private TextView distance;
    private TextView extraMile;
    private TextView diesel;
    private TextView store;
    private TextView tapToPay;
    private TextView carWash;
    private TextView grocery;
    protected TextView directions;
    protected TextView detailsTv;
    protected TextView showHideTagTv;
    private LinearLayout filterContainer;
    private RelativeLayout collapsedLayout;

    // Variable
    private Station station;
    private int listRowNormalHeight;
    private static final int ANIMATION_DURATION = 300;
    /**
     * Animator currently driving the panel, either a fade or a height change, kept so
     * cancelFilterAnimation can stop it before a new chain starts.
     */
    private Animator currentFilterAnimator;
    /**
     * Incremented on every cancel. Each chain captures the value when it starts, and its end
     * listeners do nothing if the value has changed, because Android's cancel() still fires
     * onAnimationEnd.
     */
    private int filterAnimationGeneration;
    /**
     * Full panel height in pixels, read once from a dimension resource; expanding grows to it and
     * collapsing shrinks from it.
     */
    private int filterContainerHeight;
    private boolean canCalculateFilterHeight = true;
    public static final int COLLAPSE = 1;
    public static final int EXPAND = 2;

    public BaseStationListItemHolder(View view, BaseFragment baseFragment) {
        this.baseFragment = baseFragment;
        this.view = view;

        streetAddress = (TextView) view.findViewById(R.id.station_list_item_street_address);
        stationName = (TextView) view.findViewById(R.id.station_list_item_station_name);
        distance = (TextView) view.findViewById(R.id.station_list_item_distance);
        extraMile = (TextView) view.findViewById(R.id.station_list_item_filter_extra_mile);
        diesel = (TextView) view.findViewById(R.id.station_list_item_filter_diesel);
        store = (TextView) view.findViewById(R.id.station_list_item_filter_store);
        tapToPay = (TextView) view.findViewById(R.id.station_list_item_filter_tap_to_pay);
        carWash = (TextView) view.findViewById(R.id.station_list_item_filter_car_wash);
        grocery = (TextView) view.findViewById(R.id.station_list_item_filter_grocery_rewards);
        directions = (TextView) view.findViewById(R.id.station_list_item_direction);
        detailsTv = (TextView) view.findViewById(R.id.station_list_item_details_tv);
        showHideTagTv = (TextView) view.findViewById(R.id.station_list_item_show_hide_tag_tv);
        filterContainer = (LinearLayout) view.findViewById(R.id.station_list_item_filter_container);
        collapsedLayout = (RelativeLayout) view.findViewById(R.id.station_list_item_collapsed);
    }

    /**
     * Rebinds the row to a station and may run many times on one holder as rows are reused.
     * Listeners are replaced on each call so taps act on the current station and position. The
     * click handlers use the baseFragment argument, not the field set by the constructor.
     */
    public void setup(final Home activity, final BaseFragment baseFragment, final Station station, final int position, int offSet) {

        this.station = station;
        if (canCalculateFilterHeight) {
            // getDimension returns pixels as a float and the cast truncates, e.g. 96.75 becomes
            // 96.
            filterContainerHeight = (int) activity.getResources().getDimension(R.dimen.stations_finder_list_filter_layout_height);
            canCalculateFilterHeight = false;
        }

        // Zero duration makes a reused row show this station's state at once, instead of animating
        // from whatever the previous station left.
        if (station.isFilterExpanded())
            expandFiltersInstantly();
        else
            collapseFiltersInstantly();

        detailsTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                baseFragment.setDetailFragmentForStation(station);
                baseFragment.showDetail(position, baseFragment.stationsListView);
            }
        });

        showHideTagTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The Station's flag is flipped before the animation starts, so a rebind during
                // the animation already sees the new state.
                if (station.isFilterExpanded()) {
                    station.setFilterExpanded(false);
                    collapseFilters();
                } else {
                    station.setFilterExpanded(true);
                    expandFilters();
                }
            }
        });

        streetAddress.setText(station.getSpannedAddress());
        stationName.setText(station.getName());
        // A StationFinderFragment shows plain miles; any other fragment shows the distance from
        // the start point.
        distance.setText(station.getDistance() + (baseFragment instanceof StationFinderFragment ? " Mi" : " Mi From Start"));

        // Every feature label stays visible: dark grey text marks a feature the station has, light
        // grey one it lacks.
        if (station.hasExtramile())
            extraMile.setTextColor(ContextCompat.getColor(activity, R.color.text_grey_dark));
        else
            extraMile.setTextColor(ContextCompat.getColor(activity, R.color.text_grey_light));

        if (station.hasDiesel())
            diesel.setTextColor(ContextCompat.getColor(activity, R.color.text_grey_dark));
        else
            diesel.setTextColor(ContextCompat.getColor(activity, R.color.text_grey_light));

        if (station.hasCstore())
            store.setTextColor(ContextCompat.getColor(activity, R.color.text_grey_dark));
        else
            store.setTextColor(ContextCompat.getColor(activity, R.color.text_grey_light));

        if (station.hasTapToPay())
            tapToPay.setTextColor(ContextCompat.getColor(activity, R.color.text_grey_dark));
        else
            tapToPay.setTextColor(ContextCompat.getColor(activity, R.color.text_grey_light));

        if (station.hasCarwash())
            carWash.setTextColor(ContextCompat.getColor(activity, R.color.text_grey_dark));
        else
            carWash.setTextColor(ContextCompat.getColor(activity, R.color.text_grey_light));

        if (station.hasGrocery())
            grocery.setTextColor(ContextCompat.getColor(activity, R.color.text_grey_dark));
        else
            grocery.setTextColor(ContextCompat.getColor(activity, R.color.text_grey_light));
    }

    private void expandFiltersInstantly() {
        expandFilters(0);
    }

    private void collapseFiltersInstantly() {
        collapseFilters(0);
    }

    private void expandFilters() {
        expandFilters(ANIMATION_DURATION);
    }

    private void collapseFilters() {
        collapseFilters(ANIMATION_DURATION);
    }

    /**
     * Cancels any running chain and makes the panel visible but transparent. It then grows the
     * height from 0 to filterContainerHeight over duration, and only after that fades alpha to 1
     * over the same duration. With duration 0 neither step shows visible motion.
     */
    private void expandFilters(final int duration) {
        cancelFilterAnimation();
        final int generation = filterAnimationGeneration;
        filterContainer.setVisibility(View.VISIBLE);
        filterContainer.setAlpha(0);
        ValueAnimator anim = ValueAnimator.ofFloat(0, filterContainerHeight);

        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

                // A newer toggle cancelled this chain; fading in here would reveal a panel that is
                // being collapsed.
                if (generation != filterAnimationGeneration)
                    return;
                ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(filterContainer, "alpha", 1f);
                objectAnimator.setDuration(duration);
                currentFilterAnimator = objectAnimator;
                objectAnimator.start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        animateHeight(anim, filterContainer, duration, true);
    }

    /**
     * Fades alpha to 0, then shrinks the height to 0. The fade takes a fixed 50 ms when animated
     * and 0 when instant, while the shrink uses duration. Visibility stays VISIBLE, so zero height
     * is what hides the panel.
     */
    private void collapseFilters(final int duration) {
        cancelFilterAnimation();
        final int generation = filterAnimationGeneration;
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(filterContainer, "alpha", 0f);
        objectAnimator.setDuration(duration > 0 ? 50 : 0);
        currentFilterAnimator = objectAnimator;
        objectAnimator.start();

        objectAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

                // Skips the shrink if another expand or collapse has started since this fade
                // began.
                if (generation != filterAnimationGeneration)
                    return;
                ValueAnimator anim = ValueAnimator.ofFloat(filterContainerHeight, 0);
                anim.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {

                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                animateHeight(anim, filterContainer, duration, false);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    /**
     * Writes each animated float into the view's layout height, truncated to int (e.g. 57.8
     * becomes 57). It records the animator as current so it can be cancelled. The cast requires
     * the view's parent to be a RelativeLayout.
     */
    private void animateHeight(ValueAnimator anim, final View view, int duration, final boolean show) {
        anim.setDuration(duration);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
                layoutParams.height = ((Float) valueAnimator.getAnimatedValue()).intValue();
                view.setLayoutParams(layoutParams);
            }
        });
        currentFilterAnimator = anim;
        anim.start();
    }

    /**
     * Runs first in every expand and collapse. The generation is bumped before cancel(), so the
     * end callbacks fired by that cancel see a mismatch and do not chain further.
     */
    private void cancelFilterAnimation() {
        filterAnimationGeneration++;
        if (currentFilterAnimator != null) {
            currentFilterAnimator.cancel();
            currentFilterAnimator = null;
        }
    }
}
