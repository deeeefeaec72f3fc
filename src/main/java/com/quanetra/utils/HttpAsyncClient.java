/*
 * Static wrapper around one AsyncHttpClient. get prefixes the relative URL with Constants.BASE_URL
 * by plain concatenation and passes the params and handler through unchanged.
 */
package com.quanetra.utils;

import com.quanetra.Constants;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * Shared loopj client for the web API. Relative URLs are resolved against Constants.BASE_URL.
 */
public class HttpAsyncClient {

    private static AsyncHttpClient client = new AsyncHttpClient();

    public static void get(String relativeUrl, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client.get(getAbsoluteUrl(relativeUrl), params, responseHandler);
    }

    private static String getAbsoluteUrl(String relativeUrl) {
        return Constants.BASE_URL + relativeUrl;
    }
}
