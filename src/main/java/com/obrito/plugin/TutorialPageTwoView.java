/*
 * Second tutorial page: it inflates title, message, image and link views and binds the configured
 * texts once, at construction. On each attach it loads the "pl_tutorial_2" banner image and tracks
 * a page view. The link text carries a ClickableSpan in the configured link color. Tapping it
 * tracks the event and asks PlugInController to finish the tutorial.
 */
package com.obrito.plugin;

import android.content.Context;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TutorialPageTwoView
    extends LinearLayout {

    private TextView labelView;
    private TextView titleView;
    private ImageView imageView;
    private TextView linkStartView;

    public TutorialPageTwoView(final Context context) {
        super(context);
        setupViews();
    }

    private void setupViews() {
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);

        final LayoutInflater inflater = LayoutInflater.from(getContext());

        final View view = inflater.inflate(R.layout.sypi_tutorial_pg2, this, true);

        // banner image
        imageView = (ImageView) view.findViewById(R.id.topImageView);

        // views for text values
        titleView = (TextView) view.findViewById(R.id.tvTitle);
        labelView = (TextView) view.findViewById(R.id.tvLabel);
        linkStartView = (TextView) view.findViewById(R.id.linkStart);

        // Bound once at construction, so a configuration change reaches only views created after
        // it.
        bindText();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Fires on every attach, so a page the pager rebuilds is counted again.
        loadImage();
        EventTracker.trackEvent("App Tutorial", "Persistent Login 2");
    }

    void bindText() {
        final PluginConfig strings = PluginConfig.getInstance();

        // title
        final String title = strings.getString("pl_onboarding2_title_label_text", "Opt Out");
        titleView.setText(title);
        ThemeColors.applyFontColor(titleView);

        // description
        final String message = strings.getStringRes("pl_onboarding2_msg_label_text",
                R.string.sypi_tutorial_pg2_msg);
        labelView.setText(message);
        ThemeColors.applyFontColor(labelView);

        // link color
        final String details = strings.getString("pl_onboarding_cta_link_text", "Get Started!");
        // The link color is resolved from its own config key, separate from the theme font color
        // used for the other texts.
        final int linkColor = ThemeColors.resolveLinkColor("pl_onboarding_cta_link_text_color");
        ThemeColors.applyClickableSpan(linkStartView, getStartedSpan, details, linkColor);
    }

    private void loadImage() {
        final AppSession session = AppSession.getInstance();

        // No banner, or an empty image URL, leaves the image view as laid out.
        final Banner pl_tutorial_2 = session.findBannerInternal("pl_tutorial_2", null, true);
        if (pl_tutorial_2 == null) {
            return;
        }

        final String imageUrl = pl_tutorial_2.getImageUrl();
        if (!TextUtils.isEmpty(imageUrl)) {
            ImageLoader.load(imageUrl, imageView);
        }
    }

    /**
     * Underline is turned off so the link stands out by color only.
     */
    private final ClickableSpan getStartedSpan = new ClickableSpan() {
        @Override
        public void updateDrawState(final TextPaint ds) {
            ds.setUnderlineText(false);
        }

        @Override
        public void onClick(final View widget) {
            EventTracker.trackEvent("App Tutorial", "Persistent Login 2",
                    "Get Started");

            final PlugInController nav = PlugInController.getInstance();
            nav.finishTutorial();
        }
    };
}
