package com.quanetra.base;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetra.R;
import com.quanetra.StationFinder.StationFinderFragment;
import com.quanetra.utils.SharedPreferencesHelper;
import com.quanetra.utils.UrbanAirshipHelper;

/**
 * Filter bar shared by the station finder and route planner screens. Each is* flag always changes
 * together with its row's look through the select/deselect methods, so set flags through those
 * methods and not directly. Subclasses decide what a changed selection does in
 * wrapUpSelectionToggleInChild.
 */
public abstract class BaseFilterBar {

	private static final int FILTER_BAR_ANIMATION_DURATION = 300;

	protected BaseFragment baseFragment;
	private Resources res;
	private String eventCategoryTag; // used to log station finder / route
	// planner filter events

	private boolean isShowing = false;

	private LinearLayout filterBarLayout;
	private View filterBarBackgroundLayer;
	private LinearLayout filterOption;
	protected int filterBarHeight;
	private RelativeLayout distanceSelectorLayout;
	private TextView distanceText;
	private TextView resetAllBtn;
	private TextView showResultBtn;

	private ImageView closeBtn;

	private LinearLayout extraMileLayout;
	private ImageView extraMileIcon;
	private TextView extraMileText;

	private LinearLayout dieselLayout;
	private ImageView dieselIcon;
	private TextView dieselText;

	private LinearLayout tapToPayLayout;
	private ImageView tapToPayIcon;
	private TextView tapToPayText;

	private LinearLayout carWashLayout;
	private ImageView carWashIcon;
	private TextView carWashText;

	private LinearLayout groceryLayout;
	private ImageView groceryIcon;
	private TextView groceryText;

	private LinearLayout storeLayout;
	private ImageView storeIcon;
	private TextView storeText;

	/**
	 * Distances offered in the picker, in display order. The last entry is the default used on
	 * reset and when nothing valid is stored.
	 */
	private int[] withinDistanceList = {1, 3, 5, 10, 15, 20, 25, 30, 35};
    private int selectedWithinDistance;

	private boolean isExtraMile;
	private boolean isDiesel;
	private boolean isCStore;
	private boolean isCarWash;
	private boolean isGrocery;
	private boolean isTapToPay;

    /**
     * create the Base Filter Bar layout showing the filters powered by this Object
     * Once instantiated, the filter bar supports three primary actions:
     * 1. Toggle show/hide
     * 2. Execute a search
     * 3. Reset all filters
     *
     * @param frag the fragment containing the filter bar
     * @param view the view containing the UI elements (child, inflated layout)
     * @param showOnInit a flag used to determine if the filter bar should be shown on init.
     */
    public BaseFilterBar(BaseFragment frag, View view, boolean showOnInit) {
        baseFragment = frag;
        res = baseFragment.getResources();

		/*
		 * Determine if the fragment is a station finder or route planner fragment
		 */
        boolean isStationFinder = baseFragment instanceof StationFinderFragment;

        // Any fragment that is not a StationFinderFragment logs its filter events under "route
        // planner".
        eventCategoryTag = isStationFinder ? "station finder" : "route planner";
        // The views must be looked up before listeners are set or the bar is shown or hidden,
        // since all three steps use them.
        initUI(view);
        setClickListeners();
        // Both paths also set isShowing and the row listeners, so the bar starts in a consistent
        // state.
        if (showOnInit) {
            showFilterBarInstantly();
        } else {
            hideFilterBarInstantly();
        }
    }

    /**
     * get a flag can be used to determine if the filter bar is showing
     * @return true if the filter bar is showing
     */
    public boolean isShowing() {
        return isShowing;
    }

    /**
     * Unlike a tap on the diesel row, this saves every filter state right away and notifies the
     * subclass. The preference writes come first; for false, deselectDiesel clears diesel-only
     * again anyway.
     */
    public void setDieselOnlyChoice(boolean diesel) {
        // records that the diesel-only choice has been made and stores it
        SharedPreferencesHelper.setIsDieselOnlyChoiceMade();
        SharedPreferencesHelper.setIsDieselOnly(diesel);

        isDiesel = diesel;
        if (isDiesel) {
            selectDiesel();
        }else{
            deselectDiesel();
        }

        saveFilterStates();
		/*
		 * check for filter on results
		 */
        wrapUpSelectionToggle();
    }

    /**
     * inflate all components and instantiate global objects
     * @param view child layout (have already being inflated by the fragment that owns this instance)
     */
	private void initUI(View view) {
		filterBarLayout = (LinearLayout) view
				.findViewById(R.id.filter_bar_layout);
		filterBarBackgroundLayer = view
				.findViewById(R.id.filter_bar_background_layer);
		filterOption = (LinearLayout) view
				.findViewById(R.id.station_finder_fragment_filter_option_layout);
		distanceSelectorLayout = (RelativeLayout) view
				.findViewById(R.id.filter_bar_distance_selector_layout);
		distanceText = (TextView) view
				.findViewById(R.id.filter_bar_distance_iv);
		resetAllBtn = (TextView) view
				.findViewById(R.id.filter_bar_reset_all_tv);
		showResultBtn = (TextView) view
				.findViewById(R.id.filter_bar_show_result_tv);

		closeBtn = (ImageView) view.findViewById(R.id.filter_bar_close_iv);

		extraMileLayout = (LinearLayout) view
				.findViewById(R.id.filter_bar_extra_mile);
		extraMileIcon = (ImageView) view
				.findViewById(R.id.filter_bar_extra_mile_icon);
		extraMileText = (TextView) view
				.findViewById(R.id.filter_bar_extra_mile_text);

		dieselLayout = (LinearLayout) view
				.findViewById(R.id.filter_bar_diesel);
		dieselIcon = (ImageView) view
				.findViewById(R.id.filter_bar_diesel_icon);
		dieselText = (TextView) view
				.findViewById(R.id.filter_bar_diesel_text);

		tapToPayLayout = (LinearLayout) view
				.findViewById(R.id.filter_bar_tap_to_pay);
		tapToPayIcon = (ImageView) view
				.findViewById(R.id.filter_bar_tap_to_pay_icon);
		tapToPayText = (TextView) view
				.findViewById(R.id.filter_bar_tap_to_pay_text);

		carWashLayout = (LinearLayout) view
				.findViewById(R.id.filter_bar_car_wash);
		carWashIcon = (ImageView) view
				.findViewById(R.id.filter_bar_car_wash_icon);
		carWashText = (TextView) view
				.findViewById(R.id.filter_bar_car_wash_text);

		groceryLayout = (LinearLayout) view
				.findViewById(R.id.filter_bar_grocery);
		groceryIcon = (ImageView) view
				.findViewById(R.id.filter_bar_grocery_icon);
		groceryText = (TextView) view
				.findViewById(R.id.filter_bar_grocery_text);

		storeLayout = (LinearLayout) view.findViewById(R.id.filter_bar_store);
		storeIcon = (ImageView) view.findViewById(R.id.filter_bar_store_icon);
		storeText = (TextView) view.findViewById(R.id.filter_bar_store_text);

		// The hide animation uses this value as its slide distance.
		filterBarHeight = (int) res.getDimension(R.dimen.filter_bar_height);

		// Applying the saved states also writes every row's look, so all rows start matching their
		// flags.
		applyFilterStatesFromSharedPrefs();

        // the following logic is only handled in the base class
        if (SharedPreferencesHelper.isDieselOnly()) {
            isDiesel = true;
            selectDiesel();
        }
	}

	public void applyFilterStatesFromSharedPrefs() {
		if (SharedPreferencesHelper.getExtraMileFilterState()) {
			isExtraMile = true;
			selectExtraMile();
		} else {
			isExtraMile = false;
			deselectExtraMile();
		}

		if (SharedPreferencesHelper.getDieselFilterState()) {
			isDiesel = true;
			selectDiesel();
		} else {
			isDiesel = false;
			deselectDiesel();
		}

		if (SharedPreferencesHelper.getStoreFilterState()) {
			isCStore = true;
			selectStore();
		} else {
			isCStore = false;
			deselectStore();
		}

		if (SharedPreferencesHelper.getTapToPayFilterState()) {
			isTapToPay = true;
			selectTapToPay();
		} else {
			isTapToPay = false;
			deselectTapToPay();
		}

		if (SharedPreferencesHelper.getCarWashFilterState()) {
			isCarWash = true;
			selectCarWash();
		} else {
			isCarWash = false;
			deselectCarWash();
		}

		if (SharedPreferencesHelper.getGroceryFilterState()) {
			isGrocery = true;
			selectGrocery();
		} else {
			isGrocery = false;
			deselectGrocery();
		}

		// A stored value of 0 or less is treated as "no choice" and falls back to the last list
		// entry. For example, a stored 0 shows "35 miles".
		if (SharedPreferencesHelper.getWithinDistance() <= 0) {
			selectedWithinDistance = withinDistanceList[withinDistanceList.length - 1];
		} else {
			selectedWithinDistance = SharedPreferencesHelper.getWithinDistance();
		}
		setWithinDistance();
	}

	/**
	 * Saves the current states of the respective filters
	 */
	private void saveFilterStates() {
		SharedPreferencesHelper.setExtraMileFilterState(isExtraMile);
		SharedPreferencesHelper.setDieselFilterState(isDiesel);
		SharedPreferencesHelper.setStoreFilterState(isCStore);
		SharedPreferencesHelper.setTapToPayFilterState(isTapToPay);
		SharedPreferencesHelper.setCarWashFilterState(isCarWash);
		SharedPreferencesHelper.setGroceryFilterState(isGrocery);
		// Distance is saved together with the flags, so this is the only point where the on-screen
		// distance is persisted.
		SharedPreferencesHelper.setWithinDistance(selectedWithinDistance);
	}

	/**
	 * Reset filters back to their default states
	 */
	private void resetFiltersState() {
		deselectExtraMile();
		deselectDiesel();
		deselectStore();
		deselectTapToPay();
		deselectCarWash();
		deselectGrocery();
		setWithinDistanceToDefault();
	}

	/**
	 * Sets up non filter objects on click listeners.
	 */
	private void setClickListeners() {
		/*
		 * Click listner for filter option layout
		 */
		filterOption.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!isShowing) {
					showFilterBar();
					baseFragment.home.handleItemTouch();
					// Reloads the saved states each time the bar opens. Toggles from an earlier
					// session that was closed without Show Result are thrown away here.
					applyFilterStatesFromSharedPrefs();
				}
			}
		});

		showResultBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				hideFilterBar();
				// Saving must come before wrapUpSelectionToggle, so the subclass sees the
				// persisted states when it reacts.
				saveFilterStates();
				/*
				 * Check for filter on results
				 */
				wrapUpSelectionToggle();
			}
		});

		/*
		 * Click event for reset all
		 */
		resetAllBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only the fields and the UI change here. Nothing is saved and the subclass is not
				// told until Show Result, except that the diesel-only preference is cleared
				// through deselectDiesel.
				resetFiltersState();
			}
		});

		/*
		 * Sets click event for close button; only hides the filter bar while
		 * it is showing.
		 */
		closeBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Closing hides the bar without saving. Unsaved toggles stay in the fields until
				// the next open reloads the saved states.
				if (isShowing) {
					hideFilterBar();
				}
			}
		});

		/*
		 * Sets click event for distanceSelector
		 */
		distanceSelectorLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				String[] list = new String[withinDistanceList.length];

				for (int i = 0; i < list.length; i++) {
					// A distance of 1 gets the singular "mile"; every other value gets "miles",
					// e.g. "3 miles".
					list[i] = withinDistanceList[i]
							+ (withinDistanceList[i] == 1 ? " mile" : " miles");
				}

				AlertDialog.Builder dialog = new AlertDialog.Builder(baseFragment.getHome());
				dialog.setItems(list, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The index of the tapped item maps straight into
								// withinDistanceList because the labels were built in the same
								// order. The choice is only shown here; it is saved on Show
								// Result.
								selectedWithinDistance = withinDistanceList[which];
								setWithinDistance();
							}
						});
				dialog.create().show();
			}

		});
	}

	/**
	 * Sets Filter click listeners. This may only get called once whenever the
	 * filter bar panel is opened.
	 */
	private void setFilterClickListeners() {
		/*
		 * Click listners for filter layouts
		 */
		extraMileLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isExtraMile) {
					deselectExtraMile();
					baseFragment.getHome().logEasyEvent(eventCategoryTag,
							"extraMile filter deselected", null, null);
				} else {
					selectExtraMile();
					baseFragment.getHome().logEasyEvent(eventCategoryTag,
							"extraMile filter selected", null, null);
				}

			}
		});

		dieselLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isDiesel) {
					deselectDiesel();
					baseFragment.getHome().logEasyEvent(eventCategoryTag,
							"diesel filter deselected", null, null);
				} else {
					selectDiesel();
					baseFragment.getHome().logEasyEvent(eventCategoryTag,
							"diesel filter selected", null, null);
				}
			}
		});

		tapToPayLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isTapToPay) {
					UrbanAirshipHelper.removeTag("TapToPayActiveUser");
					deselectTapToPay();
					baseFragment.getHome().logEasyEvent(eventCategoryTag,
							"tap to pay filter deselected", null, null);
				} else {
					UrbanAirshipHelper.addTag("TapToPayUser");
					UrbanAirshipHelper.addTag("TapToPayActiveUser");
					selectTapToPay();
					baseFragment.getHome().logEasyEvent(eventCategoryTag,
							"tap to pay filter selected", null, null);
				}
			}
		});

		carWashLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isCarWash) {
					deselectCarWash();
					baseFragment.getHome().logEasyEvent(eventCategoryTag,
							"car wash filter deselected", null, null);
				} else {
					selectCarWash();
					baseFragment.getHome().logEasyEvent(eventCategoryTag,
							"car wash filter selected", null, null);
				}
			}
		});

		groceryLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isGrocery) {
					deselectGrocery();
					baseFragment.getHome().logEasyEvent(eventCategoryTag,
							"grocery filter deselected", null, null);
				} else {
					selectGrocery();
					baseFragment.getHome().logEasyEvent(eventCategoryTag,
							"grocery filter selected", null, null);
				}
			}
		});

		storeLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isCStore) {
					deselectStore();
					baseFragment.getHome().logEasyEvent(eventCategoryTag,
							"store filter deselected", null, null);
				} else {
					selectStore();
					baseFragment.getHome().logEasyEvent(eventCategoryTag,
							"store filter selected", null, null);
				}
			}
		});

	}

	/**
	 * Removes Filter click listeners. This may only get called once whenever
	 * the filter bar panel is closed.
	 */
	private void removeFilterClickListeners() {
		/*
		 * Click listners for filter layouts
		 */
		extraMileLayout.setOnClickListener(null);
		dieselLayout.setOnClickListener(null);
		storeLayout.setOnClickListener(null);
		tapToPayLayout.setOnClickListener(null);
		carWashLayout.setOnClickListener(null);
		groceryLayout.setOnClickListener(null);
	}

	/**
	 * Toggles filters
	 */

	private void selectExtraMile() {
		extraMileLayout.setBackground(ContextCompat.getDrawable(baseFragment.getHome(),
				R.drawable.row_item_blu_bg));
		extraMileIcon.setImageDrawable(res
				.getDrawable(R.drawable.filter_icon_extramile_white));
		extraMileText
				.setTextColor(res.getColor(android.R.color.white));
		isExtraMile = true;
	}

	private void deselectExtraMile() {
		extraMileLayout.setBackground(ContextCompat.getDrawable(baseFragment.getHome(),
				R.drawable.row_item_bg));
		extraMileIcon.setImageDrawable(res
				.getDrawable(R.drawable.filter_icon_extramile_black));
		extraMileText.setTextColor(res.getColor(android.R.color.black));
		isExtraMile = false;
	}

	private void selectDiesel() {
		dieselLayout.setBackground(ContextCompat.getDrawable(baseFragment.getHome(),
				R.drawable.row_item_blu_bg));
		dieselIcon.setImageDrawable(res
				.getDrawable(R.drawable.filter_icon_diesel_white));
		dieselText.setTextColor(res.getColor(android.R.color.white));
		isDiesel = true;
	}

	/**
	 * Any path that turns diesel off also drops the diesel-only preference, and that write is
	 * persisted at once. This includes tapping the row, Reset All, and loading a saved "off"
	 * diesel state.
	 */
	private void deselectDiesel() {
        if (SharedPreferencesHelper.isDieselOnly()) {
            SharedPreferencesHelper.setIsDieselOnly(false);
        }
		dieselLayout.setBackground(ContextCompat.getDrawable(baseFragment.getHome(),
				R.drawable.row_item_bg));
		dieselIcon.setImageDrawable(res
				.getDrawable(R.drawable.filter_icon_diesel_black));
		dieselText.setTextColor(res.getColor(android.R.color.black));
		isDiesel = false;
	}

	private void selectStore() {
		storeLayout.setBackground(ContextCompat.getDrawable(baseFragment.getHome(),
				R.drawable.row_item_blu_bg));
		storeIcon.setImageDrawable(res
				.getDrawable(R.drawable.filter_icon_store_white));
		storeText.setTextColor(res.getColor(android.R.color.white));
		isCStore = true;
	}

	private void deselectStore() {
		storeLayout.setBackground(ContextCompat.getDrawable(baseFragment.getHome(),
				R.drawable.row_item_bg));
		storeIcon.setImageDrawable(res
				.getDrawable(R.drawable.filter_icon_store_black));
		storeText.setTextColor(res.getColor(android.R.color.black));
		isCStore = false;
	}

	private void selectCarWash() {
		carWashLayout.setBackground(ContextCompat.getDrawable(baseFragment.getHome(),
				R.drawable.row_item_blu_bg));
		carWashIcon.setImageDrawable(res
				.getDrawable(R.drawable.filter_icon_car_wash_white));
		carWashText.setTextColor(res.getColor(android.R.color.white));
		isCarWash = true;
	}

	private void deselectCarWash() {
		carWashLayout.setBackground(ContextCompat.getDrawable(baseFragment.getHome(),
				R.drawable.row_item_bg));
		carWashIcon.setImageDrawable(res
				.getDrawable(R.drawable.filter_icon_car_wash_black));
		carWashText.setTextColor(res.getColor(android.R.color.black));
		isCarWash = false;
	}

	private void selectTapToPay() {
		tapToPayLayout.setBackground(ContextCompat.getDrawable(baseFragment.getHome(),
				R.drawable.row_item_blu_bg));
		tapToPayIcon.setImageDrawable(res
				.getDrawable(R.drawable.filter_icon_tap_to_pay_white));
		tapToPayText.setTextColor(res.getColor(android.R.color.white));
		isTapToPay = true;
	}

	private void deselectTapToPay() {
		tapToPayLayout.setBackground(ContextCompat.getDrawable(baseFragment.getHome(),
				R.drawable.row_item_bg));
		tapToPayIcon.setImageDrawable(res
				.getDrawable(R.drawable.filter_icon_tap_to_pay_black));
		tapToPayText.setTextColor(res.getColor(android.R.color.black));
		isTapToPay = false;
	}

	private void selectGrocery() {
		groceryLayout.setBackground(ContextCompat.getDrawable(baseFragment.getHome(),
				R.drawable.row_item_blu_bg));
		groceryIcon
				.setImageDrawable(res
						.getDrawable(R.drawable.filter_icon_grocery_rewards_white));
		groceryText.setTextColor(res.getColor(android.R.color.white));
		isGrocery = true;
	}

	private void deselectGrocery() {
		groceryLayout.setBackground(ContextCompat.getDrawable(baseFragment.getHome(),
				R.drawable.row_item_bg));
		groceryIcon
				.setImageDrawable(res
						.getDrawable(R.drawable.filter_icon_grocery_rewards_black));
		groceryText.setTextColor(res.getColor(android.R.color.black));
		isGrocery = false;
	}

	/*
	 * Shows the selected distance followed by mile/miles
	 */
	private void setWithinDistance() {
		// Updates only the label; it is the caller's job to set selectedWithinDistance first.
		distanceText.setText(selectedWithinDistance
				+ (selectedWithinDistance == 1 ? " mile" : " miles"));
	}

	/*
	 * Selects last distance button
	 */
	private void setWithinDistanceToDefault() {
		selectedWithinDistance = withinDistanceList[withinDistanceList.length - 1];
		setWithinDistance();
	}

	/**
	 * Within distance getter
	 * 
	 * @return distance selected
	 */
	public int getSelectedWithinDistance() {
		return selectedWithinDistance;
	}
	
	/*
	 * getters
	 */
	public boolean isExtraMile() {
		return isExtraMile;
	}

	public boolean isDiesel() {
		return isDiesel;
	}

	/**
	 * Sets only the field. The row's look, the saved state and the diesel-only preference stay as
	 * they were.
	 */
	public void setDiesel(boolean isDiesel) {
	    this.isDiesel = isDiesel;
    }

	public boolean isCStore() {
		return isCStore;
	}

	public boolean isCarWash() {
		return isCarWash;
	}

	public boolean isGrocery() {
		return isGrocery;
	}

	public boolean isTapToPay() {
		return isTapToPay;
	}

	/**
	 * Perform action
	 */
	protected void wrapUpSelectionToggle() {
		// A hook subclasses may override, which by default hands straight to the abstract
		// callback.
		wrapUpSelectionToggleInChild();
	}

	/**
	 * Lets the implementation react to changed filter selections
	 */
	protected abstract void wrapUpSelectionToggleInChild();

	/**
	 * Calculates proper padding for map adjustment
	 * <p>
	 * Padding sets proper focus area on map part of the screen
	 *
	 * @return padding
	 */
	protected int calculateBottomPaddingForMap() {
		// Only MAP_STATE_COLLAPSED takes the normal list height; every other value uses the collapsed
		// list height.
		if (baseFragment.mapState == BaseFragment.MAP_STATE_COLLAPSED) {
			return baseFragment.getNormalListHeight();
		} else {
			return baseFragment.getCollapsedListHeight();
		}
	}

    /**
     * show the filter bar instantly (without animation)
     */
    public void showFilterBarInstantly() {
        showFilterBar(0);
    }

	/**
	 * Shows the filter bar with animation
	 */
	public void showFilterBar(){
        showFilterBar(FILTER_BAR_ANIMATION_DURATION);
    }

	private void showFilterBar(int duration){
		// The filter rows only react to taps while the bar is showing. setOnClickListener replaces
		// any earlier listener, so repeated shows do not stack handlers.
		setFilterClickListeners();

		/*
		 * Shows filter bar and moves filter bar into view
		 */

		filterBarLayout.setVisibility(View.VISIBLE);
		// Set before the animation runs, so the bar counts as showing from the moment the slide
		// starts.
		isShowing = true;

		// Slides the bar back to its resting position. With a duration of 0 it jumps there at
		// once.
		ObjectAnimator objAnimator = ObjectAnimator.ofFloat(filterBarLayout,
				"translationY", 0);
		objAnimator.setDuration(duration);
		objAnimator.start();
		/*
		 * Background layer behind the filter bar
		 */
		filterBarBackgroundLayer.setVisibility(View.VISIBLE);
		// Order matters: the background layer first, then the bar above it, then the fragment
		// header above both.
		filterBarBackgroundLayer.bringToFront();
		filterBarLayout.bringToFront();
		baseFragment.bringHeaderToFront();
	}

    /**
     * hide the filter bar instantly (without animation)
     */
    private void hideFilterBarInstantly() {
        hideFilterBar(0);
    }

	/**
	 * Hides the filter bar with animation
	 * 
	 */
	public void hideFilterBar(){
        hideFilterBar(FILTER_BAR_ANIMATION_DURATION);
    }

	private void hideFilterBar(int duration){
		// Detaches the row listeners so taps during the slide-out, or while hidden, cannot change
		// the selection.
		removeFilterClickListeners();

		/*
		 * Hides filter bar and moves filter bar out of view
		 */
		isShowing = false;

		// Moves the bar down by its own height, so it ends just out of view.
		ObjectAnimator animator = ObjectAnimator.ofFloat(filterBarLayout,
				"translationY", filterBarHeight);
		animator.setDuration(duration);
		animator.start();
		animator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
				// nothing
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// skip when the fragment has already been removed or the bar was shown again
				if (baseFragment.hasFragmentRemoved() || isShowing) {
					return;
				}

				// The bar stays laid out during the slide and is removed from layout only after
				// the animation ends.
				filterBarLayout.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationCancel(Animator animation) {
				// nothing
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
				// nothing
			}
		});

		/*
		 * Hides background layer behind filter bar
		 */
		filterBarBackgroundLayer.setVisibility(View.GONE);
	}
}
