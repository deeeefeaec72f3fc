/*
 * Settings screen with two switches: "keep me logged in" and fingerprint login. Both save their
 * state through static preference helpers. Turning fingerprint on first requires a successful
 * fingerprint authentication. A failed one flips the switch back without touching the stored
 * setting. refresh() runs on every attach to the window. It reloads the labels, theme colors,
 * group visibility and switch states from config and preferences.
 */
package com.obrito.plugin;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

public class LoginSettingsView extends LinearLayout {

    private View persistGroup;
    private SwitchCompat persistSwitch;

    private View fingerprintGroup;
    private SwitchCompat fingerprintSwitch;
    /**
     * May be null. refresh then hides the whole fingerprint group, so its switch can't be toggled.
     */
    private FingerprintLogin fingerprintManager;
    private TextView titleView;

    public LoginSettingsView(Context context) {
        super(context);
        init(context);
    }

    /**
     * Records the change as an analytics event and stores it as the persistent-login preference.
     */
    private final CompoundButton.OnCheckedChangeListener persistListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            EventTracker.trackEvent("More", "Keep Me Logged In", isChecked ? "Enabled" : "Disabled");
            LoginPreferences.setPlLoggedIn(isChecked);
        }
    };

    /**
     * Turning the switch on starts authentication, and the setting is only saved as enabled in the
     * success callback. Turning it off disables the setting right away, with no authentication.
     */
    private final CompoundButton.OnCheckedChangeListener fingerprintListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                fingerprintManager.authenticate(enableFingerprint, resetFingerprintSwitch);
            } else {
                FingerprintSettings.setFingerprintEnabled(false);
            }
        }
    };

    private final Runnable enableFingerprint = new Runnable() {

        @Override
        public void run() {
            FingerprintSettings.setFingerprintEnabled(true);
        }
    };

    /**
     * The listener is detached while unchecking. Otherwise setChecked(false) would re-enter
     * fingerprintListener and write a disabled setting for a change the user didn't make.
     */
    private final Runnable resetFingerprintSwitch = new Runnable() {

        @Override
        public void run() {
            fingerprintSwitch.setOnCheckedChangeListener(null);
            fingerprintSwitch.setChecked(false);
            fingerprintSwitch.setOnCheckedChangeListener(fingerprintListener);
        }
    };

    private void init(Context context) {
        // Created before any views, because refresh reads this field to decide whether the
        // fingerprint group is shown.
        this.fingerprintManager = FingerprintLogin.create(context);

        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);

        LayoutInflater.from(getContext()).inflate(R.layout.sypi_login_settings, this, true);

        persistGroup = findViewById(R.id.persistGroup);
        fingerprintGroup = findViewById(R.id.fpAuthGroup);

        titleView = (TextView) findViewById(R.id.tvTitle);

        persistSwitch = (SwitchCompat) findViewById(R.id.persistSwitch);
        persistSwitch.setOnCheckedChangeListener(persistListener);

        fingerprintSwitch = (SwitchCompat) findViewById(R.id.fpAuthSwitch);
    }

    public void refresh() {
        PluginConfig config = PluginConfig.getInstance();

        titleView.setText(config.getString("more_loginsettings_header_label_text", "Log In Settings"));
        ThemeColors.applyFontColor(titleView,"font_color_subnav");
        ThemeColors.applyBackgroundColor(titleView,"background_color_subnav");

        persistSwitch.setText(config.getString("more_loginsettings_switch_label_text", "Keep Me Logged In"));
        ThemeColors.applyFontColor(persistSwitch);
        ThemeColors.applySwitchTint(persistSwitch, "more_loginsettings_switch_color");

        fingerprintSwitch.setText(config.getString("more_touchid_switch_label_text", "Enable Finger Print Authentication"));
        ThemeColors.applyFontColor(fingerprintSwitch);
        ThemeColors.applySwitchTint(fingerprintSwitch, "more_touchid_switch_color");

        int groupVisibility = LoginPreferences.isPlEnabled() ? VISIBLE : GONE;
        persistGroup.setVisibility(groupVisibility);

        // The persist group is shown only when persistent login is enabled, but the switch state
        // is loaded either way.
        persistSwitch.setChecked(LoginPreferences.isPlLoggedIn());

        groupVisibility = (fingerprintManager == null) ? GONE : VISIBLE;
        fingerprintGroup.setVisibility(groupVisibility);

        // Detach, set, reattach: loading the stored state must not count as a user toggle, which
        // would start an authentication prompt whenever the stored value is true.
        fingerprintSwitch.setOnCheckedChangeListener(null);
        fingerprintSwitch.setChecked(FingerprintSettings.isLoginEnabled());
        fingerprintSwitch.setOnCheckedChangeListener(fingerprintListener);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        refresh();
    }
}
