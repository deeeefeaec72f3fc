/*
 * Static helpers for the plug-in views: a colour shading function, screen size conversions and
 * WebView setup for document views. setupWebView applies the shared settings and then installs a
 * plain WebViewClient. applyWebViewSettings applies the settings without touching the client.
 */
package com.obrito.plugin;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Colour, size and WebView helpers shared by the plug-in views.
 */
public final class ColorShades {

    private ColorShades() {
    }

    /**
     * Scales each RGB channel by factor (below 1 darkens), keeping alpha.
     */
    public static int shade(int color, float factor) {
        // Each channel is rounded and capped at 255; for example red 200 with factor 0.5 gives
        // 100, and with factor 1.5 gives 300, which is capped to 255.
        int r = Math.min(255, Math.round(Color.red(color) * factor));
        int g = Math.min(255, Math.round(Color.green(color) * factor));
        int b = Math.min(255, Math.round(Color.blue(color) * factor));
        return Color.argb(Color.alpha(color), r, g, b);
    }

    public static DisplayMetrics getDisplayMetrics() {
        // Uses the system resources, so no Context is needed and the metrics describe the device
        // screen.
        return Resources.getSystem().getDisplayMetrics();
    }

    public static float dpToPx(DisplayMetrics metrics, float dp) {
        // Converts dp to pixels using the density in metrics; 8dp at density 2.0 is 16px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
    }

    public static int getSpecSize(int measureSpec) {
        return View.MeasureSpec.getSize(measureSpec);
    }

    /**
     * Settings for the document views: JavaScript, zoom and fit-to-width, with the owner's
     * background.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public static void setupWebView(View owner, WebView webView) {
        applyWebViewSettings(owner, webView);
        // Once a WebViewClient is set, pages and links load inside this WebView rather than being
        // handed to another app.
        webView.setWebViewClient(new WebViewClient());
    }

    @SuppressLint("SetJavaScriptEnabled")
    public static void applyWebViewSettings(View owner, WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        // Falls back to white when PluginConfig has no instance yet.
        webView.setBackgroundColor(PluginConfig.getInstance() != null
                ? PluginConfig.getInstance().getBackgroundColor() : Color.WHITE);
    }

    /**
     * A WebViewClient whose subclasses track page load and zoom.
     */
    public static class ScaleTrackingWebViewClient extends WebViewClient {
        /**
         * Both callbacks only pass through to WebViewClient; subclasses override them to react to
         * page loads and zoom changes.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void onScaleChanged(WebView view, float oldScale, float newScale) {
            super.onScaleChanged(view, oldScale, newScale);
        }
    }
}
