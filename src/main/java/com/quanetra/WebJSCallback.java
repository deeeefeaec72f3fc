package com.quanetra;

import android.webkit.JavascriptInterface;

/**
 * JavaScript bridge for the feedback form page, registered as "NativeCode". The page reads the
 * station data from it and asks it to close the form.
 */
public class WebJSCallback {

    private String json;
    private HandleWebViewActionInterface handleWebViewActionInterface;

    public WebJSCallback(String json) {
        this.json = json;
    }

    public void setHandleWebViewActionInterface(HandleWebViewActionInterface handleWebViewActionInterface) {
        this.handleWebViewActionInterface = handleWebViewActionInterface;
    }

    /**
     * The station data (WebApiStationData as JSON) the form is filled with.
     */
    @JavascriptInterface
    public String getStationData() {
        return json;
    }

    /**
     * Called by the page when the form is done.
     */
    @JavascriptInterface
    public void closeWebView() {
        if (handleWebViewActionInterface != null) {
            handleWebViewActionInterface.closeWebView();
        }
    }
}
