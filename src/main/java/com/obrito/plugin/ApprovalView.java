/*
 * Builds the approval screen as a vertical LinearLayout inflated from a layout resource, which a
 * presenter then fills with the title, credit line, phone number, card art and step progress.
 * initViews runs once from the constructor and finds the child views. bind must be called after
 * that to apply configured texts, theme colors and the visibility of the two download buttons.
 * Taps on the close link, the phone link and the download buttons go to the ApprovalPresenter
 * given to setListener, and they do nothing while no presenter is set.
 */
package com.obrito.plugin;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatButton;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obrito.plugin.widget.StepProgressView;

import java.util.List;
import java.util.Locale;

public class ApprovalView extends LinearLayout {

    private TextView titleView;
    private TextView labelView;
    private TextView phoneView;
    private TextView creditLineView;
    /**
     * Receives every tap on this screen; it stays null until setListener is called, and each click
     * handler checks for null before forwarding.
     */
    private ApprovalPresenter listener = null;
    private ImageView cardArtView;
    private TextView closeLink;
    private View progressGroup;
    private StepProgressView progressView;
    private AppCompatButton downloadTermsButton;
    private AppCompatButton downloadRbpButton;

    /**
     * Span for the close link: a tap forwards to the presenter's close, and updateDrawState turns
     * off the underline that a ClickableSpan draws by default.
     */
    private final ClickableSpan closeSpan = new ClickableSpan() {
        @Override
        public void onClick(View view) {
            if (listener != null) {
                listener.close();
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setUnderlineText(false);
        }
    };

    /**
     * Sends taps on the terms button to the presenter; it is held as a field so the same instance
     * is attached once in initViews.
     */
    private final View.OnClickListener downloadTermsClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (listener != null) {
                listener.openTermsDocument();
            }
        }
    };

    private final View.OnClickListener rbpClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (listener != null) {
                listener.openRbpDocument();
            }
        }
    };

    /**
     * Span for the phone number text: a tap asks the presenter to call support, and the text is
     * drawn without an underline.
     */
    private final ClickableSpan phoneSpan = new ClickableSpan() {
        @Override
        public void onClick(View view) {
            if (listener != null) {
                listener.callSupport();
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setUnderlineText(false);
        }
    };

    public ApprovalView(@NonNull Context context) {
        super(context);
        initViews();
    }

    /**
     * The layout is inflated with attachToRoot true, so its children become children of this view,
     * and the findViewById calls below rely on that. Button listeners are attached here once,
     * while texts, colors and visibility wait for bind.
     */
    private void initViews() {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);

        LayoutInflater.from(getContext())
                .inflate(R.layout.sypi_apply_approval, this, true);

        progressGroup = findViewById(R.id.stepProgressGroup);
        progressView = (StepProgressView) findViewById(R.id.stepProgressView);
        titleView = (TextView) findViewById(R.id.tvApprovalTitle);
        labelView = (TextView) findViewById(R.id.tvApprovalLabel);
        phoneView = (TextView) findViewById(R.id.tvPhoneNumber);
        creditLineView = (TextView) findViewById(R.id.tvCreditLine);
        closeLink = (TextView) findViewById(R.id.lnkClose);
        cardArtView = (ImageView) findViewById(R.id.selectedCardArt);
        downloadTermsButton = (AppCompatButton) findViewById(
                R.id.btnDownloadTerms);
        downloadTermsButton.setOnClickListener(downloadTermsClick);
        downloadRbpButton = (AppCompatButton) findViewById(R.id.btnDownloadRBP);
        downloadRbpButton.setOnClickListener(rbpClick);
    }

    /**
     * Reads every text, color and flag from the PluginConfig singleton. Each getString and
     * getBoolean call passes a default that applies when the key has no value, so with no
     * configuration both download buttons end up GONE.
     */
    public void bind() {
        final PluginConfig config = PluginConfig.getInstance();

        StepProgressView.applyTheme(progressView, progressGroup);

        ThemeColors.applyFontColor(titleView);
        labelView.setText(
                config.getStringRes(
                        "apply_approval_label_text",
                        R.string.sypi_approval_text));
        ThemeColors.applyFontColor(labelView);

        String text = config.getString(
                "apply_approval_download_terms_button_text",
                "Download Terms & Conditions");
        downloadTermsButton.setText(text);
        ThemeColors.applyButtonColors(
                downloadTermsButton,
                "apply_approval_download_terms_button_color",
                "apply_approval_download_terms_button_text_color");
        text = config.getString(
                "apply_approval_rbp_download_button_text",
                "Risk-Based Pricing");
        downloadRbpButton.setText(text);
        ThemeColors.applyButtonColors(
                downloadRbpButton,
                "apply_approval_rbp_download_button_color",
                "apply_approval_rbp_download_button_text_color");
        // The close text is upper-cased with Locale.US so the result does not depend on the device
        // language; for example, "Close" becomes "CLOSE".
        text = config.getString(
                "apply_approval_close_link_text",
                "Close").toUpperCase(Locale.US);

        ThemeColors.applyClickableSpan(
                closeLink,
                closeSpan,
                text,
                ThemeColors.resolveLinkColor(
                        "apply_approval_close_link_text_color"));
        // Button visibility is set at the end of bind, so an earlier setRbpVisible call is
        // replaced by the apply_rbp_enabled flag.
        boolean visible = config.getBoolean(
                "apply_approval_download_terms_enabled",
                false);
        downloadTermsButton.setVisibility(visible ? View.VISIBLE : View.GONE);

        visible = config.getBoolean(
                "apply_rbp_enabled",
                false);
        downloadRbpButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the number through applyClickableSpan with phoneSpan, so a tap on it reaches the
     * presenter's callSupport; the text uses the theme's link color.
     */
    public void setPhoneNumber(String number) {
        ThemeColors.applyClickableSpan(
                phoneView,
                phoneSpan,
                number,
                ThemeColors.getLinkColor());
    }

    /**
     * Joins the configured prefix and the account name with one space; for example, "You have been
     * approved for the" and "Gold Card" give "You have been approved for the Gold Card".
     */
    public void setApprovedName(String accountName) {
        PluginConfig config = PluginConfig.getInstance();
        String text = config.getString(
                "apply_approval_title_label_text",
                "You have been approved for the");
        titleView.setText(String.format("%s %s", text, accountName));
    }

    /**
     * Looks up a banner for the "apply_approval" placement and the given URL, and hands the result
     * to bindCardArt even when it is null. An image is loaded into cardArtView only when a banner
     * was found.
     */
    public void setCardArtUrl(String url) {
        AppSession settings = AppSession.getInstance();

        Banner banner = settings.findBannerInternal(
                "apply_approval",
                url,
                false);
        SypiFlowController.bindCardArt(banner, cardArtView);
        if (banner != null) {
            ImageLoader.load(banner.getImageUrl(), cardArtView);
        }
    }

    /**
     * Turns the Rbp button on or off directly, without reading the config flag that bind uses.
     */
    public void setRbpVisible(boolean visible) {
        downloadRbpButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Passes the names to the progress widget and always marks step 3 as the current step on this
     * screen.
     */
    public void setStepNames(List<String> stepNames) {
        progressView.setStepNames(stepNames);
        progressView.setCurrentStep(3);
    }

    public void setListener(ApprovalPresenter presenter) {
        listener = presenter;
    }

    /**
     * Builds the text "label $ amount" with only the " $ " part and the amount in bold. start is
     * taken before the append, so with the label "Credit Line:" (12 characters) and the amount
     * "5,000", the bold span covers indexes 12 to 20.
     */
    public void setCreditLine(String creditLine) {
        PluginConfig config = PluginConfig.getInstance();
        ThemeColors.applyFontColor(creditLineView);

        String creditLabel = config.getString(
                "apply_approval_creditlne_label_text",
                "Credit Line:");
        SpannableStringBuilder builder = new SpannableStringBuilder(
                creditLabel);
        int start = builder.length();
        builder.append(" $ ").append(creditLine);
        int end = builder.length();
        StyleSpan span = new StyleSpan(Typeface.BOLD);
        // SPAN_EXCLUSIVE_EXCLUSIVE stops text inserted later at either edge from taking the bold
        // style.
        builder.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        creditLineView.setText(builder);
    }
}
