/*
 * Snapshot opt-in screen that inflates its layout, styles and labels it, and may show one randomly
 * chosen banner from the session's snapshot_page_settings group. A switch is bound to the
 * session's snapshot opt-in flag: tapping the row toggles the switch, and every change stores the
 * flag and tracks an Enabled or Disabled event. All setup happens once, in initialize, called from
 * the constructor.
 */
package com.obrito.plugin;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.welsavel.sdk.utility.JsonTool;

import java.util.Random;

public class SnapshotSettingsView extends RelativeLayout
{
    final AppSession store = AppSession.getInstance();

    public SnapshotSettingsView(Context context)
    {
        super(context);

        initialize();
    }


    protected void initialize()
    {
        // Inflate layout from XML
        LayoutInflater.from(getContext()).inflate(R.layout.sypi_snapshot_settings, this, true);

        TextView snapshotText = findViewById(R.id.sypi_snapshot_settings_text_snapshot);
        View switchLayout = findViewById(R.id.sypi_snapshot_settings_layout_switch);
        TextView enableSnapshotText = findViewById(R.id.sypi_snapshot_settings_text_enable_snapshot);
        final SwitchCompat switchCompat = findViewById(R.id.sypi_snapshot_settings_switch);
        TextView descriptionText = findViewById(R.id.sypi_snapshot_settings_text_description);

        // Apply styling
        ThemeColors.applyBackgroundColor(snapshotText, "background_color_subnav");
        ThemeColors.applyFontColor(snapshotText, "font_color_subnav");
        ThemeColors.applyFontColor(enableSnapshotText, "font_color");
        ThemeColors.applyFontColor(descriptionText, "font_color");

        // Apply label text overrides
        snapshotText.setText(PluginConfig.getInstance().getString("more_snapshot_header_label_text"));
        enableSnapshotText.setText(PluginConfig.getInstance().getString("more_snapshot_switch_label_text"));
        descriptionText.setText(PluginConfig.getInstance().getString("more_snapshot_content_text"));

        /********************************************
         * Check for snapshot group banner images
         ********************************************/
        JsonArray snapshotPages = JsonTool.getJsonArray(store.getBannerGroups(), "snapshot_page_settings");

        // The banner is skipped when the group is missing or empty; otherwise nextInt(size) picks
        // an index from 0 to size-1, so size 3 gives 0, 1 or 2, and a different banner may appear
        // each time the view is built.
        if (snapshotPages != null && snapshotPages.size() > 0) {
            // The cast requires each array element to be a JSON object.
            final JsonObject banner = (JsonObject) snapshotPages.get(new Random().nextInt(snapshotPages.size()));
            // The banner's image value is appended to a fixed base path, so an empty value leaves
            // only the base path.
            String imageURL = "https://static.cdn.example/img/md5/" + JsonTool.getStringOrEmpty(banner, "image");

            // Display random banner image
            ImageView bannerImage = findViewById(R.id.sypi_snapshot_settings_banner);
            bannerImage.setContentDescription(JsonTool.getStringOrEmpty(banner, "label"));
            ImageLoader.load(imageURL, bannerImage);

            // Provide banner click callback
            bannerImage.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Track event
                    EventTracker.trackEvent("Banner", JsonTool.getStringOrEmpty(banner, "position_name"),
                            JsonTool.getStringOrEmpty(banner, "banner_id"));

                    // Handle banner based on its type
                    PlugInController.getInstance().runAction(JsonTool.getString(banner, "script_type", "NA"),
                            JsonTool.getString(banner, "script_value", ""));
                }
            });
        }

        switchLayout.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                switchCompat.toggle();
            }
        });

        ThemeColors.applySwitchTint(switchCompat, "more_snapshot_switch_color");
        // The stored state is applied before the change listener is attached, so showing it
        // neither writes it back nor tracks an event.
        switchCompat.setChecked(store.isSnapshotOptedIn());

        // Each change made through the switch or its row stores the new value and tracks it.
        switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (isChecked) {
                    store.setSnapshotOptIn(true);
                    EventTracker.trackEvent("More", "Snapshot", "Enabled");
                }
                else {
                    store.setSnapshotOptIn(false);
                    EventTracker.trackEvent("More", "Snapshot", "Disabled");
                }
            }
        });
    }
}
