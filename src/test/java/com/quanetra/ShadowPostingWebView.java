/*
 * Extends Robolectric's WebView shadow so the last postUrl call is kept in two fields that tests
 * read through the getters. Each call overwrites the one before.
 */
package com.quanetra;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Robolectric's WebView shadow plus the last postUrl call, which it does not record. */
@Implements(WebView.class)
public class ShadowPostingWebView extends ShadowWebView {
    /**
     * Both stay null until the first postUrl.
     */
    private String lastPostedUrl;
    private String lastPostData;

    @Implementation
    protected void postUrl(String url, byte[] postData) {
        lastPostedUrl = url;
        // Decoded with the platform default charset, for comparing as text.
        lastPostData = new String(postData);
    }

    public String getLastPostedUrl() {
        return lastPostedUrl;
    }

    public String getLastPostData() {
        return lastPostData;
    }
}
