/*
 * Builds the apply-for-credit screen, with a banner image, a call-to-action button, a login link
 * and links to the terms and the privacy policy, all themed from PluginConfig and ThemeColors. The
 * constructor inflates the layout and calls refresh, which can be called again later to reapply
 * text, colors, click handlers and the banner. Clicks go to an InterstitialPresenter held through
 * a weak reference set by setListener. If no presenter was set, or it has been garbage-collected,
 * the click handlers do nothing.
 */
package com.obrito.plugin;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrito.plugin.widget.PaddedLayout;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class ApplyInterstitialView extends PaddedLayout {
    private ImageView bannerView;
    private AppCompatButton ctaButton;
    private TextView loginLabelView;
    private TextView loginLinkView;
    private TextView termsLinkView;
    private TextView privacyLinkView;

    /**
     * Starts as an empty reference, so get() returns null until setListener is called and each
     * handler skips its call. Because the reference is weak, this view does not keep the presenter
     * alive.
     */
    private WeakReference<InterstitialPresenter> listener = new WeakReference<>(null);


    public ApplyInterstitialView(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        setFillViewport(false);

        // The same dimension is used for all four sides.
        int padding = getResources().getDimensionPixelSize(R.dimen.sypi_apply_margin);
        setPadding(padding, padding, padding, padding);

        // attachToRoot is true, so the inflated children become children of this view, and the
        // findViewById calls below depend on that.
        LayoutInflater.from(getContext()).inflate(R.layout.sypi_apply_interstitial, this, true);
        bannerView = (ImageView)findViewById(R.id.valuePropBanner);
        ctaButton = (AppCompatButton)findViewById(R.id.ctaButton);
        loginLabelView = (TextView)findViewById(R.id.loginLabel);
        loginLinkView = (TextView)findViewById(R.id.loginLink);
        termsLinkView = (TextView)findViewById(R.id.termsLink);
        privacyLinkView = (TextView)findViewById(R.id.privacyLink);

        // Only the CTA handler is set here. The three link handlers are set inside refresh, so
        // each refresh sets them again.
        ctaButton.setOnClickListener(ctaClickListener);

        refresh();
    }


    /**
     * Each text falls back to the literal default when the config has no value for its key. The
     * banner is resolved last, because it may return early.
     */
    public void refresh() {
        PluginConfig config = PluginConfig.getInstance();

        setBackgroundColor(config.getBackgroundColor());

        ctaButton.setText(config.getString(
            "apply_cta_button_text", "Apply for Credit Card")
        );

        ThemeColors.applyButtonColors(ctaButton,
                "apply_cta_button_color",
                "apply_cta_button_text_color");

        loginLabelView.setText(config.getString(
            "apply_login_label_text", "Already Have an account?"));

        ThemeColors.applyFontColor(loginLabelView);

        // Uppercasing with Locale.US makes the result independent of the device locale, which
        // matters for letters such as "i" in Turkish.
        String link = config.getString(
                "apply_login_link_text",
                "Login").toUpperCase(Locale.US);

        loginLinkView.setText(link);

        ThemeColors.applyLinkColor(
            loginLinkView, "apply_login_link_text_color"
        );

        loginLinkView.setOnClickListener(loginClickListener);

        termsLinkView.setText(config.getString(
                "apply_terms_conditions_link_text",
                "Terms & Conditions"));

        ThemeColors.applyLinkColor(
            termsLinkView, "apply_terms_conditions_link_text_color"
        );

        termsLinkView.setOnClickListener(termsClickListener);

        privacyLinkView.setText(config.getString(
                "apply_privacy_policy_link_text",
                "Privacy policy"));

        ThemeColors.applyLinkColor(
            privacyLinkView, "apply_privacy_policy_link_text_color");

        privacyLinkView.setOnClickListener(privacyClickListener);

        AppSession manager = AppSession.getInstance();

        Banner banner = manager.findBannerInternal(
            "apply_interstitial", null, true
        );

        // If no banner is found and the SDK is disabled, the method does not return here. It goes
        // on to bindCardArt with a null banner, url stays null, and no image is loaded by this
        // method.
        if ((null == banner) && AppSession.isSdkEnabled()) {
            // No banner configured: fall back to the default image
            ImageLoader.load("https://static.media.example/img/md5/" +
                "60326a59730c326f35576cd19ed98e6ced16971a2d83d9667893df0b050b0393", bannerView
            );

            return;
        }

        SypiFlowController.bindCardArt(banner, bannerView);

        // Guards against the SDK-disabled case above, where banner can still be null at this
        // point.
        String url = banner != null ? banner.getImageUrl() : null;

        // TextUtils.isEmpty is true for both null and "", so no load is attempted for either.
        if (!TextUtils.isEmpty(url))
            ImageLoader.load(url, bannerView);
    }

    /**
     * Replaces the reference rather than mutating it. Passing null clears the listener.
     */
    public void setListener(InterstitialPresenter listener) {
        this.listener = new WeakReference<>(listener);
    }


    /**
     * The CTA button only asks the presenter to close. The view starts no apply flow itself.
     */
    private final View.OnClickListener ctaClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            InterstitialPresenter listener = ApplyInterstitialView.this.listener.get();
            if (listener != null) listener.close();
        }
    };

    private final View.OnClickListener termsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            InterstitialPresenter listener = ApplyInterstitialView.this.listener.get();
            if (listener != null) listener.openTerms();
        }
    };

    private final View.OnClickListener loginClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            InterstitialPresenter listener = ApplyInterstitialView.this.listener.get();
            if (listener != null) listener.openLogin();
        }
    };

    private final View.OnClickListener privacyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            InterstitialPresenter listener =
                    ApplyInterstitialView.this.listener.get();
            if (listener != null) listener.loadPrivacyLink();
        }
    };
}
