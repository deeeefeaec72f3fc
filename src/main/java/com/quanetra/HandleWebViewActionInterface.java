/*
 * Declares one callback, with no arguments, for closing a web view.
 */
package com.quanetra;

public  interface HandleWebViewActionInterface {
    void closeWebView();
}
