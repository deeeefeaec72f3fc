/*
 * First tutorial page: it inflates a layout with an image, title and message. Each time it is
 * attached to a window it loads the "pl_tutorial_1" banner image and fills the title and message
 * from PluginConfig, with built-in defaults, applying the theme font color to both.
 */
package com.obrito.plugin;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Built by TutorialPagerAdapter for position 0.
 */
public class TutorialPageOneView
    extends LinearLayout {

    private ImageView imageView;
    private TextView titleView;
    private TextView labelView;

    public TutorialPageOneView(final Context context) {
        super(context);
        setupViews();
    }

    private void setupViews() {
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);

        final LayoutInflater inflater = LayoutInflater.from(getContext());

        final View view = inflater.inflate(R.layout.sypi_tutorial_pg1, this, true);
        titleView = (TextView) view.findViewById(R.id.tvTitle);
        labelView = (TextView) view.findViewById(R.id.tvLabel);
        imageView = (ImageView) view.findViewById(R.id.topImageView);
    }

    /**
     * Text and image are bound on attach rather than in setupViews, so every reattach reads the
     * current configuration and banner.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        loadImage();

        // text values
        final PluginConfig strings = PluginConfig.getInstance();

        // title
        final String title =
                strings.getString("pl_onboarding_title_label_text", "Persistent Login");
        titleView.setText(title);
        ThemeColors.applyFontColor(titleView);

        // label
        final String message = strings.getStringRes("pl_onboarding_msg_label_text",
                R.string.sypi_tutorial_pg1_msg);
        labelView.setText(message);
        ThemeColors.applyFontColor(labelView);
    }

    private void loadImage() {
        final AppSession session = AppSession.getInstance();

        // No banner, or a banner with an empty image URL, leaves the image view as the layout set
        // it.
        final Banner pl_tutorial_1 = session.findBannerInternal("pl_tutorial_1", null, true);
        if (pl_tutorial_1 == null) {
            return;
        }

        final String imageUrl = pl_tutorial_1.getImageUrl();
        if (!TextUtils.isEmpty(imageUrl)) {
            ImageLoader.load(imageUrl, imageView);
        }
    }
}
