/*
 * WebView that forwards each scroll change, after the superclass handles it, to one optional
 * callback together with itself.
 */
package com.obrito.plugin.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;

/**
 * WebView that reports its scroll position changes to one callback.
 */
public class ObservableWebView extends WebView {

    /**
     * Receives the view and the new and old scroll offsets in pixels.
     */
    public interface OnScrollChangedCallback {
        void onScrollChange(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY);
    }

    /**
     * Only one callback is held: setting another replaces it, and null stops the reports.
     */
    private OnScrollChangedCallback scrollCallback = null;

    public ObservableWebView(Context context) {
        super(context);
    }

    public ObservableWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollChangedCallback(OnScrollChangedCallback callback) {
        scrollCallback = callback;
    }

    @Override
    protected void onScrollChanged(int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        super.onScrollChanged(scrollX, scrollY, oldScrollX, oldScrollY);
        if (scrollCallback != null) {
            scrollCallback.onScrollChange(this, scrollX, scrollY, oldScrollX, oldScrollY);
        }
    }
}
