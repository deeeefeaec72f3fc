/*
 * Maps each resource that the beacon opt-in screen and the manifest check messages need to an id
 * in the generated R class. Every getter returns a constant, so a subclass can override single
 * getters to point at other layouts, ids, styles or strings. res() hands out one shared default
 * instance, and the class is Serializable, so an instance can be stored wherever a Serializable
 * value is accepted.
 */
package com.welsavel.sdk.beacons;

import com.quanetra.R;

import java.io.Serializable;

/**
 * The app resources the beacon feature uses: opt-in layouts, ids, style attributes and manifest
 * check messages. Subclass it to point the opt-in screen at other resources.
 */
public class BeaconResources implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * The shared default; subclass instances are separate objects.
     */
    private static final BeaconResources INSTANCE = new BeaconResources();

    public BeaconResources() {
    }

    public static BeaconResources res() {
        return INSTANCE;
    }

    public int getLayoutActivityOptIn() {
        return R.layout.welsavel_activity_opt_in;
    }

    public int getLayoutOptInViewDefault() {
        return R.layout.welsavel_opt_in_view_default;
    }

    public int getIdOptInView() {
        return R.id.welsavel_opt_in_view;
    }

    public int getIdOptInYesButton() {
        return R.id.welsavel_opt_in_yes_button;
    }

    public int getIdOptInNoButton() {
        return R.id.welsavel_opt_in_no_button;
    }

    public int getIdOptInWebView() {
        return R.id.welsavel_opt_in_web_view;
    }

    public int getIdOptInLearnMoreUrl() {
        return R.id.welsavel_opt_in_learn_more_url;
    }

    public int getAttrOptInViewStyle() {
        return R.attr.optInViewStyle;
    }

    /**
     * The styleable array; the two index getters below give positions within it.
     */
    public int[] getStyleableOptInView() {
        return R.styleable.OptInView;
    }

    public int getStyleableYesButtonStyle() {
        return R.styleable.OptInView_yesButtonStyle;
    }

    public int getStyleableNoButtonStyle() {
        return R.styleable.OptInView_noButtonStyle;
    }

    public int getStringResIdPermissionEntryMissing() {
        return R.string.welsavel_permission_entry_missing;
    }

    public int getStringResIdServiceEntryMissing() {
        return R.string.welsavel_service_entry_missing;
    }

    public int getStringResIdReceiverEntryMissing() {
        return R.string.welsavel_receiver_entry_missing;
    }

    public int getStringResIdReceiverEntryMissingWithIntentFilter() {
        return R.string.welsavel_receiver_entry_missing_with_intent_filter;
    }

    public int getStringResIdServiceEntryIntentFilterAction() {
        return R.string.welsavel_service_entry_intent_filter_action;
    }

    public int getStringResIdMissingContentBody() {
        return R.string.welsavel_missing_content_body;
    }

    public int getStringResIdMissingYesButton() {
        return R.string.welsavel_missing_yes_button;
    }

    public int getStringResIdMissingNoButton() {
        return R.string.welsavel_missing_no_button;
    }
}
