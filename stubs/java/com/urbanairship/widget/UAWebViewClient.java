// Stand-in for Urban Airship UAWebViewClient: a plain WebViewClient for UAWebView.
package com.urbanairship.widget;

import android.webkit.WebViewClient;

public class UAWebViewClient extends WebViewClient {
}
