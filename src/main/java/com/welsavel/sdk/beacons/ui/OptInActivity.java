package com.welsavel.sdk.beacons.ui;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.welsavel.sdk.WelsavelSdk;
import com.welsavel.sdk.beacons.BeaconResources;
import com.welsavel.sdk.beacons.SdkBeacons;
import com.welsavel.sdk.beacons.SdkBeaconsConfig;
import com.welsavel.sdk.ui.SdkActivity;

/**
 * This activity class is the default customer-facing interface for the SDK Beacon Opt-in.
 * <p></p>
 * The user interface for the activity is composed of a {@link OptInView} or other
 * {@link SdkUiOptIn} View implementation. The layout file used for rendering is provided either by
 * a {@link SdkBeaconsConfig.OptInUiConfig} passed with {@link #EXTRA_UI_CONFIG}, or by the
 * {@link BeaconResources#getLayoutActivityOptIn()} method.
 * <p></p>
 * Clicking the yes or no button stores the opt-in preference through {@link SdkBeacons} and
 * finishes the activity. The back button is ignored, so the user has to make a choice.
 */
public class OptInActivity extends SdkActivity {

    /** The log tag for this activity. */
    public static final String TAG = "OptInActivity";

    /** Intent extra for obtaining a {@link com.welsavel.sdk.beacons.SdkBeaconsConfig.OptInUiConfig} object.  */
    public static final String EXTRA_UI_CONFIG = "extra_ui_config";

    /**
     * Intent extra for obtaining the URL String opened by the "Learn More" view. If not provided,
     * clicking that view does nothing.
     */
    public static final String EXTRA_LEARN_MORE_URL = "extra_learn_more_url";

    /** Intent extra for obtaining the opt-in message. */
    public static final String BEACON_OPTIN_MESSAGE = "extra_beacon_optin_message";

    /**
     * Intent extra for obtaining a BeaconResources object; used if there is no
     * {@link com.welsavel.sdk.beacons.SdkBeaconsConfig.OptInUiConfig} present. */
    public static final String BEACON_RESOURCES = "extra_beacon_resources";

    /** The message to be displayed by the default opt-in view, formatted as HTML. */
    String optInMessage;

    /** The URL opened by the "Learn More" view. */
    String learnMoreUrl;

    /** View wrapping the main content area. */
    SdkUiOptIn optInView;

    /** Reference to the singleton beacons SDK, for updating opt-in. */
    SdkBeacons beacons;

    /** Beacon resources */
    BeaconResources beaconResources;

    /** The click listener implementation which calls the {@link #optIn()}, {@link #optOut()} or {@link #openLearnMoreUrl()} methods. */
    final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Set for every click, including the Learn More view, before the handler runs.
            optInClicked = true;
            // beaconResources is never null here because onCreate fills it before any view is
            // bound. Views are matched by the IDs it supplies.
            if (v.getId() == beaconResources.getIdOptInYesButton()) {
                optIn();
            } else if (v.getId() == beaconResources.getIdOptInNoButton()) {
                optOut();
            } else if (v.getId() == beaconResources.getIdOptInLearnMoreUrl()){
                openLearnMoreUrl();
            }
        }
    };

    /** Keep track of the fact that the opt-in activity has been interacted with. */
    boolean optInClicked = false;


    /**
     * Open the Learn More URL, if we have one. This method will not perform any actions at all if
     * {@link #learnMoreUrl} is null or empty.
     */
    void openLearnMoreUrl() {
        if (!TextUtils.isEmpty(learnMoreUrl)) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(learnMoreUrl));
            startActivity(intent);
        }
    }


    /**
     * Looks up the opt-in view first by the given ID and then by the default ID from
     * beaconResources. If neither is found, it throws. A view that has the ID but does not
     * implement SdkUiOptIn makes the cast throw ClassCastException instead of falling back.
     */
    void bindOptInView(final int optInViewId) {

        // first, try for a view with the ID from a UI config object, if used
        optInView = (SdkUiOptIn)findViewById(optInViewId);

        // if not found, try the ID from the beaconResources object.
        if (optInView == null) {
            optInView = (SdkUiOptIn) findViewById(beaconResources.getIdOptInView());
        }

        // If we didn't find a view, something is misconfigured. Throw a runtime exception on the
        // thread that called this unsuccessful attempt to initialize this activity.
        if (optInView == null) {
            String resName;
            try {
                // The resource name is used only to make the exception message readable.
                resName = getResources().getResourceEntryName(optInViewId);
            } catch (Resources.NotFoundException e) {
                WelsavelSdk.getLogger().w(TAG, "Caught while trying to get resource entry name for ID "
                        + optInViewId + ": " + e.getMessage(), e);
                // An unknown ID gives an empty name, which the message shows as "N/A".
                resName = "";
            }
            throw new IllegalStateException("Could not find valid SdkUiOptIn in the content view using ID: "
                    + (TextUtils.isEmpty(resName)? "N/A" : resName));
        }

        // now setup the message and clicking.
        optInView.setOptInMessaging(optInMessage);
        optInView.setOptInLearnMoreUrl(learnMoreUrl);
        // The view receives the message and URL before the listener, so it is fully set up before
        // the user can click.
        optInView.setOptInViewsOnClickListener(clickListener);

    }

    void applyUiConfig(final SdkBeaconsConfig.OptInUiConfig uiConfig) {
        // The content view must be set first, because findViewById in bindOptInView searches only
        // that layout.
        setContentView(uiConfig.getOptInLayoutId());
        bindOptInView(uiConfig.getOptInViewId());
    }

    /**
     * Looks up the SDK lazily. A failed lookup is logged and leaves beacons null, so the next
     * click tries again.
     */
    void initBeacons() {
        if (beacons == null) {
            // init the beacons
            try {
                beacons = SdkBeacons.getInstance();
            } catch (Exception e) {
                WelsavelSdk.getLogger().d(TAG, "Could not get SdkBeacons since it's not yet declared in the SDK object.");
            }
        }
    }

    void optIn() {
        initBeacons();
        if (beacons != null) {
            // If the SDK could not be obtained, no preference is stored, but the activity still
            // finishes.
            beacons.updateOptinPreference(true);
        }
        // finish() always runs, so a click on yes or no closes the screen even when storing fails.
        finish();
    }

    void optOut() {
        initBeacons();
        if (beacons != null) {
            beacons.updateOptinPreference(false);
        }
        finish();
    }

    /**
     * Back is ignored, so the only ways out are the yes and no buttons.
     */
    @Override
    public void onBackPressed() {
        // doing nothing intentionally; forcing user to choose opt-in or opt-out
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SdkBeaconsConfig.OptInUiConfig uiConfig = null;

        if (getIntent() != null) {
            Bundle extras = getIntent().getExtras();
            // If there are no extras or no UI config extra, uiConfig stays null and the default
            // layout below is used.
            uiConfig = extras != null? (SdkBeaconsConfig.OptInUiConfig) extras.getParcelable(EXTRA_UI_CONFIG) : uiConfig;

            // Either value may be null. The view hides an empty message, and openLearnMoreUrl
            // ignores an empty URL.
            optInMessage = extras != null? extras.getString(BEACON_OPTIN_MESSAGE) : null;
            learnMoreUrl = extras != null? extras.getString(EXTRA_LEARN_MORE_URL) : null;

            // try and get the resources
            beaconResources = (BeaconResources) getIntent().getSerializableExtra(BEACON_RESOURCES);
        }

        // Without a serialized resources extra, the default BeaconResources is used.
        if (beaconResources == null) {
            beaconResources = new BeaconResources();
        }

        // A UI config supplies both the layout and the view ID; otherwise both come from
        // beaconResources.
        if (uiConfig != null) {
            applyUiConfig(uiConfig);
        } else {

            // default view has all views required and the proper IDs in the hierarchy.
            setContentView(beaconResources.getLayoutActivityOptIn());

            // use the default ID for the opt-in view as specified by the default res object
            bindOptInView(beaconResources.getIdOptInView());
        }


    }
}
