/*
 * Builds the snapshot opt-in screen. It inflates a layout into this frame, themes a header, two
 * texts and three buttons from configuration keys, and reports an "Account"/"Enable Snapshot"
 * event each time an instance is built. Each button is wired to one presenter callback: enroll,
 * not now and don't ask. The presenter is supplied later through setListener, so taps made before
 * then do nothing.
 */
package com.obrito.plugin;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public class EnrollSnapshotView extends FrameLayout {

    /**
     * Receives the three button choices. It is null until setListener runs, and every click
     * handler checks it first, so a tap with no presenter is silently dropped.
     */
    private SnapshotOptInPresenter listener = null;

    private final TextView headerText;
    private final TextView optInText;
    private final ImageView bannerImage;
    private final TextView descriptionText;
    private final AppCompatButton yesButton;
    private final AppCompatButton laterButton;
    private final AppCompatButton noButton;


    public EnrollSnapshotView(Context context) {
        super(context);
        // Inflating with attachToRoot true puts the layout's children directly under this
        // FrameLayout, so the findViewById calls below must come after this line or they would
        // return null.
        LayoutInflater.from(context).inflate(R.layout.sypi_rc_snapshot_login, this, true);
        headerText = (TextView) findViewById(R.id.headerText);
        optInText = (TextView) findViewById(R.id.optInText);
        bannerImage = (ImageView) findViewById(R.id.bannerImg);
        descriptionText = (TextView) findViewById(R.id.descriptionText);
        yesButton = (AppCompatButton) findViewById(R.id.yesButton);
        laterButton = (AppCompatButton) findViewById(R.id.laterButton);
        noButton = (AppCompatButton) findViewById(R.id.noButton);

        applyText(context);
        bindClickListeners();

        // Runs in the constructor, so the event is reported once for every new instance, whether
        // or not the view is ever shown or tapped.
        EventTracker.trackEvent("Account", "Enable Snapshot");
    }

    /**
     * Each widget gets its colors from ThemeColors under a theme key and its text from the
     * PluginConfig singleton under a string key. The enroll button uses the primary button styling
     * and the other two use the secondary styling.
     */
    private void applyText(Context context) {
        PluginConfig config = PluginConfig.getInstance();

        ThemeColors.applyBackgroundColor(headerText, "background_color_subnav");
        ThemeColors.applyFontColor(headerText, "font_color_subnav");
        headerText.setText(config.getString("act_ensnapshot_header_label_text"));

        ThemeColors.applyFontColor(optInText, "font_color");
        optInText.setText(config.getString("act_ensnapshot_header2_label_text"));

        ThemeColors.applyFontColor(descriptionText, "font_color");
        descriptionText.setText(config.getString("act_ensnapshot_content_text"));

        ThemeColors.applyButtonColors(yesButton, "act_ensnapshotenroll_button_color", "act_ensnapshotenroll_button_text_color");
        yesButton.setText(config.getString("act_ensnapshotenroll_button_text"));

        ThemeColors.applySecondaryButtonColors(laterButton, "act_ensnapshotnotnow_button_color", "act_ensnapshotnotnow_button_text_color");
        laterButton.setText(config.getString("act_ensnapshotnotnow_button_text"));

        ThemeColors.applySecondaryButtonColors(noButton, "act_ensnapshotdntask_button_color", "act_ensnapshotdntask_button_text_color");
        noButton.setText(config.getString("act_ensnapshotdntask_button_text"));
    }

    private void bindClickListeners() {
        yesButton.setOnClickListener(enrollClickListener);
        laterButton.setOnClickListener(laterClickListener);
        noButton.setOnClickListener(noClickListener);
    }

    /**
     * The three listeners each map one button to one presenter method: enroll to onYesClicked,
     * later to onNotNowClicked, no to onDontAskClicked. Each passes the tapped view along.
     */
    private final OnClickListener enrollClickListener = new OnClickListener() {

        @Override
        public void onClick(View view) {
            if (listener != null) {
                listener.onYesClicked(view);
            }
        }
    };

    private final OnClickListener laterClickListener = new OnClickListener() {

        @Override
        public void onClick(View view) {
            if (listener != null) {
                listener.onNotNowClicked(view);
            }
        }
    };

    private final OnClickListener noClickListener = new OnClickListener() {

        @Override
        public void onClick(View view) {
            if (listener != null) {
                listener.onDontAskClicked(view);
            }
        }
    };

    /**
     * Replaces any earlier presenter. Passing null turns all three buttons into no-ops without
     * removing their click listeners.
     */
    public void setListener(SnapshotOptInPresenter listener) {
        this.listener = listener;
    }
}
