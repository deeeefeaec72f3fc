/*
 * Shows the terms step of the application: the terms in a web view, an agreement checkbox and an
 * accept-and-submit link. The checkbox can be toggled only after the scroll callback has marked
 * the terms as read. That callback compares the scroll position with the content height scaled by
 * the zoom that the web view client records. The accept link calls the TermsPresenter only while
 * the box is checked. The constructor does not call refresh, so the owner has to call refresh,
 * loadTerms and setStepNames.
 */
package com.obrito.plugin;

import android.content.Context;
import android.support.v4.widget.CompoundButtonCompat;
import android.support.v7.widget.AppCompatCheckBox;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welsavel.sdk.utility.UiThreadUtil;
import com.obrito.plugin.widget.CheckableRelativeLayout;
import com.obrito.plugin.widget.ObservableWebView;
import com.obrito.plugin.widget.StepProgressView;

import java.util.List;
import java.util.Locale;

public class ReviewTermsView extends LinearLayout {
    private CheckableRelativeLayout checkGroup;
    private AppCompatCheckBox checkBox;
    private TextView agreementView;
    private TextView acceptButton;
    private ObservableWebView webView;
    private View progressGroup;
    private StepProgressView stepProgressView;

    private TermsPresenter listener;


    public ReviewTermsView(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        setOrientation(VERTICAL);
        LayoutInflater.from(getContext()).inflate(R.layout.sypi_apply_review_terms, this, true);

        checkGroup = (CheckableRelativeLayout)findViewById(R.id.checkGroup);
        checkBox = (AppCompatCheckBox)findViewById(R.id.itemCheckBox);
        agreementView = (TextView)findViewById(R.id.tvAgreement);
        acceptButton = (TextView) findViewById(R.id.lnkAcceptAndSubmit);
        webView = (ObservableWebView)findViewById(R.id.sypi_web_view);
        progressGroup = findViewById(R.id.stepProgressGroup);
        stepProgressView = (StepProgressView)findViewById(R.id.stepProgressView);

        // The click handler is set on the whole row group, not on the checkbox.
        checkGroup.setOnClickListener(clickListener);

        // Web view settings are applied before the client and the scroll callback are attached.
        ColorShades.applyWebViewSettings(this, webView);

        webView.setWebViewClient(webViewClient);
        webView.setOnScrollChangedCallback(scrollListener);
    }


    public void setStepNames(List<String> names) {
        stepProgressView.setStepNames(names);
        // The current step is fixed at 2.
        stepProgressView.setCurrentStep(2);
    }

    public void setListener(TermsPresenter listener) {
        this.listener = listener;
    }

    public void refresh() {
        PluginConfig config = PluginConfig.getInstance();

        // Resetting the flag under the lock means that after each refresh the terms have to be
        // scrolled again before the box can be checked.
        synchronized (lock)
        {
            scrolledToEnd = false;
        }

        StepProgressView.applyTheme(stepProgressView, progressGroup);

        agreementView.setText(config.getStringRes("apply_terms_agreement_label_text", R.string.sypi_agreement_text));
        ThemeColors.applyFontColor(agreementView);

        // Tints the checkbox with the configured option color.
        CompoundButtonCompat.setButtonTintList(checkBox, ThemeColors.getButtonColorStateList("apply_terms_option_color"));

        String acceptText = config.getString("apply_terms_link_text", "Accept & Submit").toUpperCase(Locale.US);
        int linkColor = ThemeColors.resolveLinkColor("apply_terms_link_text_color");

        ThemeColors.applyClickableSpan(
            acceptButton,  linkSpan, acceptText, linkColor);
    }

    /**
     * Loading is delayed by 200 ms through UiThreadUtil, so the URL is loaded later on the UI
     * thread, not during this call.
     */
    public void loadTerms(final String url) {
        UiThreadUtil.postDelayed(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(url);
            }
        }, 200);
    }


    /**
     * While the terms are not marked as read, a message is shown and the box stays unchanged.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            synchronized (lock)
            {
                if (!scrolledToEnd)
                {
                    PluginConfig config = PluginConfig.getInstance();

                    ErrorDialogs.showMessage(
                        config.getString("apply_terms_instructions_text", "Please scroll and read the Terms & Conditions")
                    );

                    return;
                }
            }

            // After each toggle the accept link's enabled state is set to match the box.
            // updateDrawState reads that state to pick the link color.
            checkGroup.toggle();

            acceptButton.setEnabled(checkGroup.isChecked());
        }
    };

    private final ClickableSpan linkSpan = new ClickableSpan() {
        @Override
        public void onClick(View widget) {
            // Checks the box again, so a tap on the accept text does nothing while the box is
            // unchecked, whatever the enabled state of the text view.
            if (!checkGroup.isChecked()) return;
            if (listener != null) listener.acceptTerms();
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // An enabled link is drawn in the paint's link color; a disabled one uses the theme's
            // disabled color.
            if (acceptButton.isEnabled()) ds.setColor(ds.linkColor);
            else
            {
                int disabledColor = ThemeColors.getDisabledColor();

                ds.setColor(disabledColor);
            }

            ds.setUnderlineText(false);
        }
    };

    /**
     * Guards scale and scrolledToEnd. Web view callbacks write them, and refresh and the click
     * handler read or reset them.
     */
    private final Object lock = new Object();
    /**
     * Stays 0 until the first page finishes loading or the zoom changes. The scroll callback
     * treats 0 as not yet known.
     */
    private float scale;
    /**
     * Only the scroll callback sets this to true, and only refresh sets it back to false.
     */
    private boolean scrolledToEnd = false;

    private final WebViewClient webViewClient = new ColorShades.ScaleTrackingWebViewClient() {
        @Override
        public void onPageFinished(WebView webView, String s) {
            super.onPageFinished(webView, s);

            synchronized (lock)
            {
                scale = webView.getScale();
            }
        }

        @Override
        public void onScaleChanged(WebView webView, float oldScale, float newScale) {
            super.onScaleChanged(webView, oldScale, newScale);

            synchronized (lock)
            {
                scale = newScale;
            }
        }
    };

    private final ObservableWebView.OnScrollChangedCallback scrollListener =
            new ObservableWebView.OnScrollChangedCallback() {
        @Override
        public void onScrollChange(
                View view, int scrollX, int scrollY,
                int oldScrollX, int oldScrollY)
        {
            // getContentHeight is in unscaled units, so multiplying by the zoom gives a length
            // comparable to scrollY. For example, a height of 2000 at scale 1.5 gives 1500, so
            // scrollY must go beyond 1500.
            int height = webView.getContentHeight();

            synchronized (lock)
            {
                // The terms count as read once the user scrolled past half of the content
                float currentScale = scale > 0 ? scale : webView.getScale();
                float written = height * currentScale * 0.5f;
                int halfWay = (int) Math.ceil(written);

                if (scrollY > halfWay) {
                    scrolledToEnd = true;
                }
            }
        }
    };
}
