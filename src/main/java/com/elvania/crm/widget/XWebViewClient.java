/*
 * Keeps every link inside the same WebView and turns page start and finish into two no-argument
 * hooks that subclasses override.
 */
package com.elvania.crm.widget;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebViewClient that keeps links in the same WebView and hands the page's start and finish to
 * doPageStarted / doPageFinished.
 */
public class XWebViewClient extends WebViewClient {

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning true after loading tells the WebView the app handled the navigation, so no
        // other app is asked to open the link.
        view.loadUrl(url);
        return true;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        doPageStarted();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        doPageFinished();
    }

    /** Called when a page starts loading. */
    public void doPageStarted() {
    }

    /** Called when a page has finished loading. */
    public void doPageFinished() {
    }
}
