/*
 * Builds the settings screen. It has a toggle row bound to the "show both stations" preference, a
 * privacy policy link that opens in the in-app browser, and a row that shows the saved default map
 * app with a button to clear it. Views are looked up in onViewCreated and then given their
 * listeners, so initUI must run before setListeners. The header's back button opens the drawer
 * through the inherited home reference.
 */
package com.quanetra.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetra.BackHandledBaseFragment;
import com.quanetra.BrowserFragment;
import com.quanetra.Constants;
import com.quanetra.R;
import com.quanetra.utils.SharedPreferencesHelper;
import com.quanetra.utils.Strings;

public class SettingsFragment extends BackHandledBaseFragment {

    private static final String TAG = "Settings Fragment";
    private TextView privacyPolicyText;
    private TextView backButton;
    private Button defaultMapClearButton;
    private TextView defaultMapNameTextView;
    private View defaultMapRow;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent means the root's layout parameters from XML are not
        // applied.
        return inflater.inflate(R.layout.setting, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initUI(view);
        setListeners();
    }

    private void initUI(View view) {
        backButton = (TextView) view.findViewById(R.id.header_menu_text);
        privacyPolicyText = (TextView) view.findViewById(R.id.settings_privacy_policy_text);
        // The Switch is not stored in a field; its click listeners hold a reference to it, so it
        // stays reachable through the views.
        new Switch(getActivity(),
                (RelativeLayout) view.findViewById(R.id.settings_show_both_stations_row),
                getResources().getString(R.string.settings_show_both_stations_text),
                "prefs_settings_show_both_stations");

        defaultMapRow = view.findViewById(R.id.settings_default_external_map_app_row);
        defaultMapNameTextView = (TextView) view.findViewById(R.id.settings_default_map_app_value_text);
        defaultMapClearButton =  (Button) view.findViewById(R.id.settings_clear_default_map_app_button);

        String defaultMapApp = SharedPreferencesHelper.getDefaultMapApp();

        // With no saved default, the whole row is hidden, including its clear button.
        if (Strings.isEmpty(defaultMapApp)) {
            defaultMapRow.setVisibility(View.GONE);
        } else {
            defaultMapRow.setVisibility(View.VISIBLE);

            // Only the two known keys map to display names. Any other saved value shows the row
            // with an empty name.
            String defaultMapName = "";
            if (defaultMapApp.equals(Constants.GOOGLE_MAP)) {
                defaultMapName = "Google Maps";
            } else if (defaultMapApp.equals(Constants.WAZE_MAP)) {
                defaultMapName = "Waze";
            }

            defaultMapNameTextView.setText(defaultMapName);
        }
    }

    private void setListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                home.openDrawer(true);
            }
        });

        privacyPolicyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                home.showBrowser(BrowserFragment.instantiate("Privacy Policy", "https://www.fuelapp.example/api/app/links/ws_getLinks.aspx?item=privacy"));
            }
        });

        defaultMapClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores an empty string in place of the app key and hides the row immediately,
                // without rebuilding the screen.
                SharedPreferencesHelper.saveDefaultMapApp("");
                defaultMapRow.setVisibility(View.GONE);
            }
        });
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
