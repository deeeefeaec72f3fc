/*
 * Offers a choice of Google Maps or Waze for directions to a station and can store that choice as
 * the default. show saves the address and the start and end coordinates, builds a fresh dialog,
 * finds its views and attaches listeners. Picking a map optionally saves it through
 * SharedPreferencesHelper, hands the coordinates to Home for navigation and closes the dialog. The
 * remember-choice toggle decides whether the save happens.
 */
package com.quanetra.base;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanetra.Constants;
import com.quanetra.Home;
import com.quanetra.R;
import com.quanetra.utils.SharedPreferencesHelper;
import com.google.android.gms.maps.model.LatLng;

public class ChooseDefaultMapAppDialog {

    private Home home;
    private Dialog dialog;
    private ImageButton closeButton;
    private TextView stationAddressTextView;
    private ImageView googleMapIcon;
    private ImageView wazeMapIcon;
    private View rememberChoiceLayout;
    private ImageView checkMarkIcon;
    /**
     * Starts true, so a pick is saved as the default unless the user unticks remember-choice. It
     * is not reset between show calls on the same instance.
     */
    private boolean isCheckMarkChecked = true;
    private Drawable checkMarkSelected;
    private Drawable checkMarkUnSelected;
    private String stationAddress;
    private LatLng src;
    private LatLng dest;

    public ChooseDefaultMapAppDialog(Home home) {
        this.home = home;
    }

    /**
     * Builds a new Dialog on every call; src and dest are kept for the map click handlers.
     */
    public void show(String stationAddress, LatLng src, LatLng dest) {

        this.stationAddress = stationAddress;
        this.src = src;
        this.dest = dest;

        checkMarkSelected = ContextCompat.getDrawable(home, R.drawable.check_mark_selected);
        checkMarkUnSelected = ContextCompat.getDrawable(home, R.drawable.check_mark_unselected);

        dialog = new Dialog(home);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Window attributes are edited before show so that they apply when the dialog first
        // appears.
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimationBottom;
        dialog.setContentView(R.layout.select_default_direction_app_dialog);
        dialog.getWindow().getAttributes().dimAmount = 0.8f;
        // initUI must follow setContentView, since it looks up views inside the dialog's layout.
        initUI();
        setOnClickListeners();
        dialog.show();
    }

    private void initUI() {

        closeButton = (ImageButton) dialog.findViewById(R.id.select_default_direction_app_dialog_close_button);
        stationAddressTextView = (TextView) dialog.findViewById(R.id.select_default_direction_app_station_name);
        stationAddressTextView.setText(stationAddress);
        googleMapIcon = (ImageView) dialog.findViewById(R.id.select_default_direction_app_google_maps);
        wazeMapIcon = (ImageView) dialog.findViewById(R.id.select_default_direction_app_waze_maps);
        rememberChoiceLayout = dialog.findViewById(R.id.select_default_direction_app_remember_choice_layout);
        checkMarkIcon = (ImageView) dialog.findViewById(R.id.select_default_direction_app_check_mark_icon);
    }

    private void setOnClickListeners() {
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancel();
            }
        });
        googleMapIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The preference is saved before navigation starts, so the choice is stored even
                // when launching the map leaves this screen.
                if (isCheckMarkChecked)
                    SharedPreferencesHelper.saveDefaultMapApp(Constants.GOOGLE_MAP);
                home.navigateToGoogleMap(src, dest);
                cancel();
            }
        });
        wazeMapIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isCheckMarkChecked)
                    SharedPreferencesHelper.saveDefaultMapApp(Constants.WAZE_MAP);
                home.navigateToWazeMap(src, dest);
                cancel();
            }
        });
        rememberChoiceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles the flag and swaps the check-mark drawable to match it.
                isCheckMarkChecked = !isCheckMarkChecked;
                if (isCheckMarkChecked)
                    checkMarkIcon.setImageDrawable(checkMarkSelected);
                else
                    checkMarkIcon.setImageDrawable(checkMarkUnSelected);
            }
        });
    }

    /**
     * Requires a prior show, because dialog is null until then.
     */
    public void cancel() {
        dialog.cancel();
    }
}
