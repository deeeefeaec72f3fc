/*
 * The "More" menu is a RecyclerView list of text labels. Labels come from plugin config with
 * string resources or literals as fallback. refreshMenu rebuilds the list from session and feature
 * state on each attach to the window and on logout or login events. A tapped item is identified by
 * its label text, and each label either logs out or pushes a detail view, such as notification
 * settings, snapshot, web pages, contact or login settings, onto the MORE destination.
 */
package com.obrito.plugin;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

public class MoreView extends RelativeLayout implements StateListener, MoreAdapter.OnItemClickListener {

    private RecyclerView menuList;
    private RecyclerView.LayoutManager layoutManager;

    /**
     * Captured once when the view is created. All later menu and click logic uses this reference
     * rather than fetching the session again.
     */
    final AppSession session = AppSession.getInstance();

    /**
     * Each label is both the text shown and the tag sent back on click. If config gives two items
     * the same text, onItemClick takes the first branch that matches, in the order written there.
     */
    private String termsLabel;
    private String privacyLabel;
    private String contactUsLabel;
    private String notificationSettingsLabel;
    private String loginSettingsLabel;
    private String snapshotLabel;
    private String logoutLabel;
    private String privacyHeader;
    private String termsHeader;

    public MoreView(Context context) {
        super(context);
        init();
    }

    protected void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.sypi_more, this, true);
        menuList = (RecyclerView) findViewById(R.id.sypi_more);
        menuList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getContext());
        menuList.setLayoutManager(layoutManager);

        PluginConfig config = PluginConfig.getInstance();

        notificationSettingsLabel = config.getStringRes("more_mn_notificationsettings_label_text", R.string.sypi_more_notification_settings);
        snapshotLabel = config.getStringRes("more_mn_snapshot_label_text", R.string.sypi_more_snapshot);
        termsLabel = config.getStringRes("more_mn_termsandcond_label_text", R.string.sypi_more_terms_conditions);
        privacyLabel = config.getStringRes("more_mn_privacypolicy_label_text", R.string.sypi_more_privacy_policy);
        contactUsLabel = config.getStringRes("more_mn_contactus_label_text", R.string.sypi_more_contact_us);
        logoutLabel = config.getStringRes("more_mn_logout_label_text", R.string.sypi_log_out);
        loginSettingsLabel = config.getString("more_mn_loginsettings_label_text", "Log In Settings");
        privacyHeader = config.getStringRes("more_privacypolicy_header_label_text", R.string.sypi_more_privacy_policy);
        termsHeader = config.getStringRes("more_termsandcond_header_label_text", R.string.sypi_more_terms_conditions);

        // Registers for session state events so the menu follows login and logout without being
        // re-attached.
        AppSession.getInstance().addListener(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        refreshMenu();
    }

    /**
     * Builds the items in a fixed order. Session-only items come first, then the three items that
     * always appear, and logout last when a session exists. With no session the list is terms,
     * privacy and contact. With a session and every feature on, it holds seven items.
     */
    public void refreshMenu() {
        List<String> data = new ArrayList<>();

        boolean activeSession = session.hasSession();
        if (activeSession) {
            // Login settings appears when persistent login is allowed or fingerprint login is
            // ready, matching the two groups LoginSettingsView can show.
            if (LoginPreferences.isPlEnabled() || FingerprintSettings.isFingerprintReady(getContext())){
                data.add(loginSettingsLabel);
            }
            if (session.isRetailCard() && session.getSessionState().isSnapshotEnabled()) {
                data.add(snapshotLabel);
            }
            if (PluginConfig.getInstance().isNotificationsEnabled()) {
                data.add(notificationSettingsLabel);
            }
        }
        data.add(termsLabel);
        data.add(privacyLabel);
        data.add(contactUsLabel);
        if (activeSession) {
            data.add(logoutLabel);
        }
        // A fresh adapter replaces the old one on every rebuild instead of updating its data.
        MoreAdapter adapter = new MoreAdapter(getContext(), data, this);
        menuList.setAdapter(adapter);
    }

    @Override
    public void onStateChanged(StateEvent event) {
        // Only LOG_OUT and LOGIN_UPDATED change which items qualify. Other events leave the list
        // as it is.
        switch (event) {
            case LOG_OUT:
            case LOGIN_UPDATED:
                refreshMenu();
                break;
        }
    }

    @Override
    public void onItemClick(String tag) {

        // For logout, the controller is reset before the session's logout is called.
        if (tag.equals(logoutLabel)) {
            EventTracker.trackEvent("More", "Logout");
            PlugInController.getInstance().reset();
            session.logout();
        } else if (tag.equals(notificationSettingsLabel)) {
            EventTracker.trackEvent("More", "Notification Settings");
            PlugInController.getInstance().pushView(PlugInController.Destination.MORE, new NotificationSettingsView(getContext()));
        } else if (tag.equals(snapshotLabel)) {
            EventTracker.trackEvent("More", "Snapshot");
            PlugInController.getInstance().pushView(PlugInController.Destination.MORE, new SnapshotSettingsView(getContext()));
        } else if (tag.equals(termsLabel)) {
            EventTracker.trackEvent("More", "Terms & Conditions");

            // The terms and privacy branches build the page address from the session's asset key
            // and set the configured header as the page title.
            WebPageView web = new WebPageView(getContext());
            web.loadUrl("https://assets.example/assets/" + session.getAssetKey() + "/terms_and_conditions");
            web.setTitle(termsHeader);
            PlugInController.getInstance().pushView(PlugInController.Destination.MORE, web);

        } else if (tag.equals(privacyLabel)) {
            EventTracker.trackEvent("More", "Privacy Policy");

            WebPageView web = new WebPageView(getContext());
            web.loadUrl("https://assets.example/assets/" + session.getAssetKey() + "/privacy_policy");
            web.setTitle(privacyHeader);
            PlugInController.getInstance().pushView(PlugInController.Destination.MORE, web);

        } else if (tag.equals(contactUsLabel)) {
            EventTracker.trackEvent("More", "Contact Us");
            PlugInController.getInstance().pushView(PlugInController.Destination.MORE, new ContactUsView(getContext()));
        }  else if (tag.equals(loginSettingsLabel)) {
            EventTracker.trackEvent("More", "Login Settings");
            PlugInController.getInstance().pushView(PlugInController.Destination.MORE, new LoginSettingsView(getContext()));
        }

    }
}
