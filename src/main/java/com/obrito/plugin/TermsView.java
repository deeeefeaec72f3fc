/*
 * Shows terms and conditions in a WebView under a themed title, with a download link whose tap is
 * reported to an InterestTermsStep. Callers construct the view and call applyConfig to colour and
 * label the title and link. They attach a listener with setTermsListener, then load content
 * through loadHtml or loadUrl. setTitle overrides the configured title.
 */
package com.obrito.plugin;

import android.content.Context;
import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

public class TermsView extends FrameLayout {
    InterestTermsStep listener;
    private TextView titleView;
    private TextView downloadLink;
    private WebView webView;
    /**
     * A click calls listener.onShown() only when a listener has been set. updateDrawState turns
     * off the underline that ClickableSpan draws by default.
     */
    private final ClickableSpan linkSpan = new ClickableSpan() {
        @Override
        public void onClick(View widget) {
            if (listener != null) {
                listener.onShown();
            }
        }

        @Override
        public void updateDrawState(TextPaint ds){
            ds.setUnderlineText(false);
        }
    };

    public TermsView(Context context) {
        super(context);
        setupViews();
    }

    public void setTermsListener(InterestTermsStep listener) {
        this.listener = listener;
    }

    private void setupViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.sypi_apply_terms_conditions,this,true);

        titleView = (TextView)findViewById(R.id.tvTitle);
        downloadLink = (TextView)findViewById(R.id.lnkDownloadTerms);
        webView = (WebView)findViewById(R.id.sypi_web_view);
        ColorShades.setupWebView(this, webView);
    }


    public void applyConfig() {
        PluginConfig config = PluginConfig.getInstance();

        // Each colour lookup passes two config keys and a fallback colour: gray for the title
        // background and black for the title text.
        titleView.setBackgroundColor(config.getColor("apply_nav_bg_color", "nav_font_Color_bg", Color.GRAY));
        titleView.setText(config.getString("apply_terms_download_title_label_text", "Terms & Conditions"));
        titleView.setTextColor(config.getColor("apply_nav_font_color_prim", "nav_font_Color_prim", Color.BLACK));

        // The link text defaults to "Download Terms"; its colour is resolved from the link colour
        // key.
        ThemeColors.applyClickableSpan(downloadLink, linkSpan,
                config.getString("apply_terms_download_link_text", "Download Terms"),
                ThemeColors.resolveLinkColor("apply_terms_download_link_text_color"));
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void loadHtml(String data) {
        // The HTML is loaded with a null base URL and utf-8 encoding, as text/html.
        webView.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }
}
