/*
 * Settings screen for alert notifications plus a separate beacons switch, built from an inflated
 * layout and kept in step with the device session held in AppSession. What is on screen, read
 * through getAlertSettings, is compared with the stored settings to decide whether Save is
 * enabled, and updateView redraws from the store and ends with Save disabled. Save sends a
 * set-alerts request and on success writes the on-screen settings back into the store, while Retry
 * fetches alerts and stores the parsed result. Success callbacks post their view changes to the UI
 * thread, and both error paths hide the loading indicator before showing a dialog.
 */
package com.obrito.plugin;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.welsavel.sdk.utility.JsonTool;
import com.welsavel.sdk.utility.UiThreadUtil;

import java.io.IOException;

public class NotificationSettingsView extends RelativeLayout
{
    /**
     * The single shared session: updateView and updateSaveButton read it, and the fetch and save
     * success paths write it.
     */
    final AppSession store = AppSession.getInstance();

    TextView retryText;
    TextView noAlertText;
    TextView headerText;
    TextView noteText;
    View pushSwitchLayout;
    TextView enablePushText;
    SwitchCompat pushSwitch;
    TextView selectText;
    View alertGroup;
    View noAlertGroup;
    AppCompatCheckBox paymentDueCheckbox;
    AppCompatCheckBox promoExpirationCheckbox;
    AppCompatCheckBox pastDueCheckbox;
    AppCompatCheckBox paymentReceivedCheckbox;
    AppCompatCheckBox offersCheckbox;
    View beaconsSwitchLayout;
    TextView enableBeaconsText;
    SwitchCompat beaconsSwitch;
    TextView disclaimerText;

    AppCompatButton saveButton;

    /**
     * Replaced on every saveSettings call, so it holds the callback of the latest save.
     */
    private ResponseCallback pendingSaveCallback;

    /**
     * Used by the retry path. Parsing and storing happen inside the posted runnable, and a null
     * parse result is handled as a fetch error, with the loading indicator hidden there.
     */
    private final ResponseCallback alertCallback = new ResponseCallback() {
        @Override
        public void onSuccess(JsonObject response) throws IOException {
            UiThreadUtil.post(new Runnable() {
                @Override
                public void run() {
                    AlertSettings alertSettings = AlertSettings.fromJson(response);
                    if (alertSettings == null) {
                        onFetchError();
                        return;
                    }

                    store.setDeviceSession(alertSettings);
                    updateView();
                    PlugInController.getInstance().hideLoading();
                }
            });
        }

        @Override
        public void onFailure(Exception throwable) {
            onFetchError();
        }
    };

    /**
     * If no request can be built, the error dialog is shown without the loading indicator ever
     * appearing.
     */
    private final View.OnClickListener retryListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SypiRequest request = AlertSettings.buildGetAlertsRequest();
            if (request == null) {
                onFetchError();
                return;
            }

            PlugInController.getInstance().showLoading();
            request.executeAsync(alertCallback);
        }
    };

    /**
     * Any checkbox click sets the push switch from hasAnyAlert of the checkbox states alone,
     * ignoring the switch's current state, and then rechecks Save. Example: unticking the last
     * ticked box turns push off.
     */
    private final View.OnClickListener alertChangeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AlertSettings alertSettings = getAlertSettingsIgnorePushNotificationSetting();
            pushSwitch.setChecked(alertSettings.hasAnyAlert());
            updateSaveButton();
        }
    };


    private final View.OnClickListener saveListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            saveSettings();
        }
    };

    public NotificationSettingsView(Context context)
    {
        super(context);

        initialize();
    }


    /**
     * Views are bound before styling and listeners. Both switches start checked before updateView
     * overrides them from the store. The beacons listener is attached before the first updateView,
     * so a beacons change made by updateView also runs updateSaveButton and trackScreen, but
     * updateView's final setEnabled(false) still leaves Save disabled.
     */
    void initialize()
    {
        // Inflate layout from XML
        LayoutInflater.from(getContext()).inflate(R.layout.sypi_notification_settings, this, true);

        bindViews();
        applyStyling();

        pushSwitch.setChecked(true);
        beaconsSwitch.setChecked(true);

        // Setup button click callbacks
        saveButton.setOnClickListener(saveListener);

        paymentDueCheckbox.setOnClickListener(alertChangeListener);
        promoExpirationCheckbox.setOnClickListener(alertChangeListener);
        pastDueCheckbox.setOnClickListener(alertChangeListener);
        paymentReceivedCheckbox.setOnClickListener(alertChangeListener);
        offersCheckbox.setOnClickListener(alertChangeListener);

        retryText.setOnClickListener(retryListener);

        // Turning push on redraws from the store, which restores the stored checkboxes and
        // disables Save; if the store has no alerts, updateView turns the switch back off. Turning
        // push off unticks every alert and enables Save when that differs from the store.
        pushSwitchLayout.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                pushSwitch.toggle();

                if (pushSwitch.isChecked()) {
                    updateView();
                } else {
                    uncheckAlerts();
                    updateSaveButton();
                }
                trackScreen();
            }
        });

        beaconsSwitchLayout.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                beaconsSwitch.toggle();
            }
        });
        // Fires for row taps, direct switch taps and programmatic changes made by updateView.
        beaconsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                updateSaveButton();
                trackScreen();
            }
        });

        updateView();
        trackScreen();
    }




    void bindViews() {
        alertGroup              = findViewById(R.id.alertGroup);
        noAlertGroup            = findViewById(R.id.noAlertGroup);
        retryText               = findViewById(R.id.retry_text);
        noAlertText             = findViewById(R.id.sypi_notification_no_alert_text);
        headerText              = findViewById(R.id.sypi_notification_settings_text_notifications);
        noteText                = findViewById(R.id.sypi_notification_settings_text_note);
        pushSwitchLayout        = findViewById(R.id.sypi_notification_settings_layout_switch_push);
        enablePushText          = findViewById(R.id.sypi_notification_settings_text_enable_push);
        pushSwitch              = findViewById(R.id.sypi_notification_settings_switch_push);
        selectText              = findViewById(R.id.sypi_notification_settings_text_select);
        paymentDueCheckbox      = findViewById(R.id.sypi_notification_settings_checkbox_payment_due);
        promoExpirationCheckbox = findViewById(R.id.sypi_notification_settings_checkbox_promo_expiration);
        pastDueCheckbox         = findViewById(R.id.sypi_notification_settings_checkbox_account_past_due);
        paymentReceivedCheckbox = findViewById(R.id.sypi_notification_settings_checkbox_payment_received);
        offersCheckbox          = findViewById(R.id.sypi_notification_settings_checkbox_offers);
        beaconsSwitchLayout     = findViewById(R.id.sypi_notification_settings_layout_switch_beacons);
        enableBeaconsText       = findViewById(R.id.sypi_notification_settings_text_enable_beacons);
        beaconsSwitch           = findViewById(R.id.sypi_notification_settings_switch_beacons);
        disclaimerText          = findViewById(R.id.sypi_notification_settings_text_disclaimer);
        saveButton              = findViewById(R.id.btnSave);
    }

    /**
     * Colours come from ThemeColors keys and every label from PluginConfig, so any text set in the
     * layout file is replaced here.
     */
    void applyStyling() {
        // Apply styles
        ThemeColors.applyBackgroundColor(headerText, "background_color_subnav");
        ThemeColors.applyFontColor(headerText, "font_color_subnav");
        ThemeColors.applyFontColor(noteText, "font_color");
        ThemeColors.applyFontColor(noAlertText, "font_color");
        ThemeColors.applyFontColor(enablePushText, "font_color");
        ThemeColors.applyFontColor(selectText, "font_color");
        ThemeColors.applyFontColor(paymentDueCheckbox, "font_color");
        ThemeColors.applyFontColor(promoExpirationCheckbox, "font_color");
        ThemeColors.applyFontColor(pastDueCheckbox, "font_color");
        ThemeColors.applyFontColor(paymentReceivedCheckbox, "font_color");
        ThemeColors.applyFontColor(offersCheckbox, "font_color");
        ThemeColors.applyFontColor(enableBeaconsText, "font_color");
        ThemeColors.applyFontColor(disclaimerText, "font_color");
        ThemeColors.applyLinkColor(retryText);
        ThemeColors.applyButtonColors(saveButton,"more_notificationsettingssave_button_color","more_notificationsettingssave_button_text_color");

        // Apply label text
        headerText.setText(PluginConfig.getInstance().getString("more_notificationsettings_header_label_text"));
        noteText.setText(PluginConfig.getInstance().getString("more_notificationsettingsdisc_label_text"));
        enablePushText.setText(PluginConfig.getInstance().getString("more_notificationsettings_switch_label_text"));
        selectText.setText(PluginConfig.getInstance().getString("more_notificationsettingsselect_label_text"));
        paymentDueCheckbox.setText(PluginConfig.getInstance().getString("more_notificationsettingspd_label_text"));
        promoExpirationCheckbox.setText(PluginConfig.getInstance().getString("more_notificationsettingspe_label_text"));
        pastDueCheckbox.setText(PluginConfig.getInstance().getString("more_notificationsettingsapd_label_text"));
        paymentReceivedCheckbox.setText(PluginConfig.getInstance().getString("more_notificationsettingspr_label_text"));
        offersCheckbox.setText(PluginConfig.getInstance().getString("more_notificationsettingsuop_label_text"));
        enableBeaconsText.setText(PluginConfig.getInstance().getString("more_notificationsettingsbeacon_switch_label_text"));
        disclaimerText.setText(PluginConfig.getInstance().getString("more_notificationsettingsbeacondisc_label_text"));
        saveButton.setText(PluginConfig.getInstance().getString("more_notificationsettingssave_button_text"));
        noAlertText.setText(PluginConfig.getInstance().getString("more_notificationsettings_get_error_message"));

    }


    /**
     * Renders one of three states. With no stored session, the error group with retry is shown and
     * save is hidden. With a session that has no alerts, everything is unchecked. Otherwise the
     * checkboxes mirror the session. The beacons switch mirrors the stored session when one exists.
     */
    public void updateView()
    {
        AlertSettings alertSettings = store.getDeviceSession();
        if(alertSettings == null) {
            alertGroup.setVisibility(View.GONE);
            saveButton.setVisibility(View.GONE);
            noAlertGroup.setVisibility(View.VISIBLE);
        }else if (!alertSettings.hasAnyAlert()) {
            pushSwitch.setChecked(false);
            pastDueCheckbox.setChecked(false);
            promoExpirationCheckbox.setChecked(false);
            paymentDueCheckbox.setChecked(false);
            paymentReceivedCheckbox.setChecked(false);
            offersCheckbox.setChecked(false);

            alertGroup.setVisibility(View.VISIBLE);
            saveButton.setVisibility(View.VISIBLE);
            noAlertGroup.setVisibility(View.GONE);
        }
        else {
            pushSwitch.setChecked(true);
            pastDueCheckbox.setChecked(alertSettings.isAccountPastDue());
            promoExpirationCheckbox.setChecked(alertSettings.isPromoExpiration());
            paymentDueCheckbox.setChecked(alertSettings.isPaymentDue());
            paymentReceivedCheckbox.setChecked(alertSettings.isPaymentReceived());
            offersCheckbox.setChecked(alertSettings.isOfferEnrollment());

            alertGroup.setVisibility(View.VISIBLE);
            saveButton.setVisibility(View.VISIBLE);
            noAlertGroup.setVisibility(View.GONE);
        }
        // Builds the on-screen settings with the extra flag forced to true and turns the beacons
        // switch on only when areEqual reports them equal to the stored settings; with no stored
        // session, the switch keeps its current state.
        if (alertSettings != null) {
            AlertSettings onScreen = getAlertSettings();
            onScreen.setExtraFlag(true);
            beaconsSwitch.setChecked(AlertSettings.areEqual(onScreen, alertSettings));
        }
        // After updating the view, disable save button
        saveButton.setEnabled(false);
    }


    /**
     * Leaves the push and beacons switches untouched; callers decide whether Save needs
     * rechecking.
     */
    public void uncheckAlerts() {
        paymentDueCheckbox.setChecked(false);
        promoExpirationCheckbox.setChecked(false);
        pastDueCheckbox.setChecked(false);
        paymentReceivedCheckbox.setChecked(false);
        offersCheckbox.setChecked(false);
    }


    /**
     * Save is enabled only when areEqual reports a difference between the screen and the stored
     * session, which is null when no session has been fetched.
     */
    void updateSaveButton()
    {
        if(AlertSettings.areEqual(getAlertSettings(),store.getDeviceSession())) {
            saveButton.setEnabled(false);
        }else{
            saveButton.setEnabled(true);
        }

    }



    private void trackScreen(){
        EventTracker.trackEvent("More", "Notification Settings");
    }



    /**
     * With push off, every alert is reported false whatever the checkboxes show; the extra flag
     * follows the beacons switch in both branches.
     */
    AlertSettings getAlertSettings()
    {
        AlertSettings alertSettings = new AlertSettings();

        if (!pushSwitch.isChecked()) {
            alertSettings.setAccountPastDue(false);
            alertSettings.setPromoExpiration(false);
            alertSettings.setPaymentDue(false);
            alertSettings.setPaymentReceived(false);
            alertSettings.setOfferEnrollment(false);
        } else{
            alertSettings.setAccountPastDue(pastDueCheckbox.isChecked());
            alertSettings.setPromoExpiration(promoExpirationCheckbox.isChecked());
            alertSettings.setPaymentDue(paymentDueCheckbox.isChecked());
            alertSettings.setPaymentReceived(paymentReceivedCheckbox.isChecked());
            alertSettings.setOfferEnrollment(offersCheckbox.isChecked());
        }
        alertSettings.setExtraFlag(beaconsSwitch.isChecked());

        return alertSettings;
    }


    /**
     * Reads the checkboxes regardless of the push switch, which lets alertChangeListener derive
     * the switch from the boxes alone.
     */
    AlertSettings getAlertSettingsIgnorePushNotificationSetting()
    {
        AlertSettings alertSettings = new AlertSettings();
        alertSettings.setAccountPastDue(pastDueCheckbox.isChecked());
        alertSettings.setPromoExpiration(promoExpirationCheckbox.isChecked());
        alertSettings.setPaymentDue(paymentDueCheckbox.isChecked());
        alertSettings.setPaymentReceived(paymentReceivedCheckbox.isChecked());
        alertSettings.setOfferEnrollment(offersCheckbox.isChecked());

        alertSettings.setExtraFlag(beaconsSwitch.isChecked());

        return alertSettings;
    }

    /**
     * Redraws on every attach, so a session stored while the view was detached is shown.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateView();
    }

    /**
     * The settings are captured before the request, so the value stored on success is exactly what
     * was sent, even if boxes change in the meantime. A null request returns with no feedback. A
     * response whose success field is not true, or is absent given the false default, goes to
     * onSaveError.
     */
    void saveSettings()
    {
        final AlertSettings alertSettings = getAlertSettings();

        SypiRequest request = alertSettings.buildSetAlertsRequest();
        if (request == null) {
            return;
        }

        PlugInController.getInstance().showLoading();
        pendingSaveCallback = new ResponseCallback() {
            @Override
            public void onSuccess(JsonObject response) throws IOException {
                if (!JsonTool.getBoolean(response, "success", false)) {
                    onSaveError();
                    return;
                }
                UiThreadUtil.post(new Runnable() {
                    @Override
                    public void run() {
                        store.setDeviceSession(alertSettings);
                        saveButton.setEnabled(false);
                        PlugInController.getInstance().hideLoading();
                    }
                });
            }

            @Override
            public void onFailure(Exception throwable) {
                onSaveError();
            }
        };

        request.executeAsync(pendingSaveCallback);
    }



    /**
     * The two error paths differ only in which dialog they show after hiding the loading
     * indicator.
     */
    void onSaveError() {
        PlugInController.getInstance().hideLoading();
        ErrorDialogs.showNotificationSettingsError();
    }

    void onFetchError() {
        PlugInController.getInstance().hideLoading();
        ErrorDialogs.showNotificationRetryError();
    }
}
