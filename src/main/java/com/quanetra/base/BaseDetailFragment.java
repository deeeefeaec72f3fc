/*
 * Shows one station's details in a fragment: its address, name, distance and which amenities it
 * offers. The fragment inflates its layout, binds the shared views in onViewCreated and then lets
 * the subclass bind its own views through initUIInChild. A caller then passes a Station to setUp,
 * which fills the shared views and hands the same station to setUpInChild. setUp relies on the
 * views bound in onViewCreated, so it has to run after the view has been created.
 */
package com.quanetra.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanetra.Home;
import com.quanetra.R;
import com.quanetra.models.Station;

/**
 * Base for station detail screens; subclasses add their own views and data through the two
 * abstract hooks, which are called after the base work is done.
 */
public abstract class BaseDetailFragment extends Fragment {
    private TextView streetAddressText;
    private TextView stationNameText;
    private TextView distanceText;
    private ImageView extraMileIcon;
    private TextView extraMileText;
    private ImageView dieselIcon;
    private TextView dieselText;
    private ImageView storeIcon;
    private TextView storeText;
    private ImageView washIcon;
    private TextView washText;
    private ImageView groceryIcon;
    private TextView groceryText;
    private ImageView tapToPayIcon;
    private TextView tapToPayText;
    /**
     * Reset to false on every setUp; subclasses read and set it.
     */
    protected boolean isClosing=false;
    protected Home home;
    private LinearLayout addressLayoutContainer,itemRowLayoutFirst,itemRowLayoutSecond,itemRowLayoutThird;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.station_finder_detail_fragment,null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The host activity must be a Home; any other activity makes this cast throw
        // ClassCastException.
        home=((Home)getActivity());
        // Runs after the Home reference is stored, so subclass code in initUIInChild can already
        // use home.
        initUI(view);
    }

    /**
     * Looks up every shared view by id, then calls initUIInChild last so the subclass sees the
     * base fields already bound.
     */
    private void initUI(View v) {
        streetAddressText= (TextView) v.findViewById(R.id.station_finder_detail_fragment_address_street);
        stationNameText= (TextView) v.findViewById(R.id.station_finder_detail_fragment_station_name);
        distanceText= (TextView) v.findViewById(R.id.station_finder_detail_fragment_distance);
        extraMileIcon= (ImageView) v.findViewById(R.id.station_finder_detail_fragment_extra_mile_icon);
        extraMileText= (TextView) v.findViewById(R.id.station_finder_detail_fragment_extra_mile);
        dieselIcon= (ImageView) v.findViewById(R.id.station_finder_detail_fragment_diesel_icon);
        dieselText= (TextView) v.findViewById(R.id.station_finder_detail_fragment_diesel);
        storeIcon= (ImageView) v.findViewById(R.id.station_finder_detail_fragment_store_icon);
        storeText= (TextView) v.findViewById(R.id.station_finder_detail_fragment_store);
        washIcon= (ImageView) v.findViewById(R.id.station_finder_detail_fragment_car_wash_icon);
        washText= (TextView) v.findViewById(R.id.station_finder_detail_fragment_car_wash);
        groceryIcon= (ImageView) v.findViewById(R.id.station_finder_detail_fragment_grocery_icon);
        groceryText= (TextView) v.findViewById(R.id.station_finder_detail_fragment_grocery);
        tapToPayIcon= (ImageView) v.findViewById(R.id.station_finder_detail_fragment_tap_to_pay_icon);
        tapToPayText= (TextView) v.findViewById(R.id.station_finder_detail_fragment_tap_to_pay);

        // Only this container of the four LinearLayout fields is looked up here.
        addressLayoutContainer= (LinearLayout) v.findViewById(R.id.station_finder_detail_fragment_address_layout);
        initUIInChild(v);
    }
    /**
     * Fills the shared views from the station; calling it before onViewCreated leaves the view
     * fields null and throws NullPointerException.
     */
    public void setUp(Station s)
    {
        isClosing =false;
        streetAddressText.setText(s.getSpannedAddress());
        stationNameText.setText(s.getName());
        // The distance is turned into text by string concatenation, so a distance of 2.4 shows as
        // "2.4 Miles".
        distanceText.setText(s.getDistance()+" Miles");

        // Each amenity label turns black when the station offers it and light grey when it does
        // not; only the text colour changes, and the icons are left as they are.
        if (s.hasExtramile()){
            extraMileText.setTextColor(getResources().getColor(android.R.color.black));
        }else {
            extraMileText.setTextColor(getResources().getColor(R.color.text_grey_light));
        }
        if (s.hasTapToPay()){
            tapToPayText.setTextColor(getResources().getColor(android.R.color.black));
        }else {
            tapToPayText.setTextColor(getResources().getColor(R.color.text_grey_light));
        }

        if (s.hasCarwash()){
            washText.setTextColor(getResources().getColor(android.R.color.black));
        }else {
            washText.setTextColor(getResources().getColor(R.color.text_grey_light));
        }

        if (s.hasDiesel()){
            dieselText.setTextColor(getResources().getColor(android.R.color.black));
        }else {
            dieselText.setTextColor(getResources().getColor(R.color.text_grey_light));
        }
        if (s.hasGrocery()){
            groceryText.setTextColor(getResources().getColor(android.R.color.black));
        }else {
            groceryText.setTextColor(getResources().getColor(R.color.text_grey_light));
        }
        if (s.hasCstore()){
            storeText.setTextColor(getResources().getColor(android.R.color.black));
        }else {
            storeText.setTextColor(getResources().getColor(R.color.text_grey_light));
        }
        // Called last so the subclass can override anything the base set above.
        setUpInChild(s);
    }
    /**
     * Picks tighter spacing when the station has a grocery: the first row gets a 14dp top and 12dp
     * bottom margin instead of 22dp and 20dp. Each dp value becomes pixels for the screen density
     * and is truncated to an int, so 14dp at density 2.0 gives 28px.
     */
    private void manageAmenitiesNewRow(Station s){

        int firstRowTopPadding=(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 22, getResources().getDisplayMetrics());
        int rowBottomPadding=(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
        int rowPadding=(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());

        int firstrowTopPaddingWithGrocery=(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, getResources().getDisplayMetrics());
        int rowBottomPaddingWithGrocery=(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        int lastRowPadding=(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());

        ((LinearLayout.LayoutParams)itemRowLayoutFirst.getLayoutParams())
                .setMargins(0, s.hasGrocery()?firstrowTopPaddingWithGrocery :firstRowTopPadding,0,s.hasGrocery()?rowBottomPaddingWithGrocery:rowBottomPadding);

        ((LinearLayout.LayoutParams)itemRowLayoutSecond.getLayoutParams()).setMargins(0,0,0,s.hasGrocery()?rowBottomPaddingWithGrocery:rowBottomPadding);

        ((LinearLayout.LayoutParams)itemRowLayoutThird.getLayoutParams()).setMargins(0,0,0,s.hasGrocery()?rowBottomPaddingWithGrocery:rowBottomPadding);

        // Side padding stays 15dp; with a grocery the top and bottom padding shrink to 10dp,
        // otherwise all four sides are 15dp.
        addressLayoutContainer.setPadding(rowPadding,s.hasGrocery()?lastRowPadding:rowPadding,rowPadding,!s.hasGrocery()?rowPadding:lastRowPadding);

    }
    /**
     * Hook for subclasses to bind their extra views; called at the end of initUI.
     */
    protected abstract void initUIInChild(View v);
    /**
     * Hook for subclasses to show station data in their own views; called at the end of setUp.
     */
    protected abstract void setUpInChild(Station s);

}
