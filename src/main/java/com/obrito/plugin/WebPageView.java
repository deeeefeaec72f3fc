/*
 * Pairs a themed title bar with a WebView. setupViews inflates and styles both, setTitle shows or
 * hides the title depending on its text, and loadUrl hands a URL straight to the WebView.
 */
package com.obrito.plugin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Shows a web page under an optional title
 */
public class WebPageView extends RelativeLayout
{
    private TextView titleView;
    private WebView webView;

    public WebPageView(Context context) {
        super(context);
        setupViews();
    }

	/**
	 * constructs required views
	 */
    @SuppressLint("SetJavaScriptEnabled")
    protected void setupViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.sypi_web,this,true);

        titleView = (TextView)findViewById(R.id.sypi_web_text_title);
        webView = (WebView)findViewById(R.id.sypi_web_view);

        ThemeColors.applyBackgroundColor(titleView,"background_color_subnav");
        ThemeColors.applyFontColor(titleView,"font_color_subnav");
		ColorShades.setupWebView(this, webView);
    }

    /**
     * Resolves the string resource id, then applies the same empty-title check as the String
     * overload.
     */
    public void setTitle(int title) {
        setTitle(getResources().getString(title));
    }

    public void setTitle(String title) {
        // A null or empty title hides the title bar; any other text shows it. The text is set
        // either way, so an empty title also clears the old text.
        if(TextUtils.isEmpty(title)) {
            titleView.setVisibility(GONE);
        } else {
            titleView.setVisibility(VISIBLE);
        }

        titleView.setText(title);
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }
}
