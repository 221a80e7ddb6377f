/*
 * Keeps the original URL, the URL actually used, the params and two header lists for an HTTP
 * stack, and leaves subclasses to say whether gslb and its retry apply. Both URLs start equal,
 * which makes isUseNewUrl false and makes the host check use the host that was connected to.
 */
package com.meizu.gslb.network;

import android.net.Uri;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * The parts of a request that any HTTP stack needs: URL, params and headers. The request headers
 * are the caller's own; the extra headers are those the gslb layer adds for a new URL.
 */
public abstract class AbstractRequestImpl {

    private String mRequestUrl;
    private String mActualRequestUrl;
    private List<Pair<String, String>> mRequestParams;
    /**
     * Both header lists start empty and are returned as the live lists, so callers fill them by
     * adding to the returned list.
     */
    private List<Pair<String, String>> mRequestHeaders = new ArrayList<Pair<String, String>>();
    private List<Pair<String, String>> mExtrasHeaders = new ArrayList<Pair<String, String>>();

    public AbstractRequestImpl(String requestUrl, List<Pair<String, String>> params) {
        mRequestUrl = requestUrl;
        mActualRequestUrl = requestUrl;
        mRequestParams = params;
    }

    public abstract boolean gslbEnable();

    public abstract boolean gslbRetryEnable();

    public String getRequestUrl() {
        return mRequestUrl;
    }

    /**
     * The URL connected to: the request's own unless gslb swapped it.
     */
    public String getActualRequestUrl() {
        return mActualRequestUrl;
    }

    public List<Pair<String, String>> getRequestParams() {
        return mRequestParams;
    }

    public List<Pair<String, String>> getRequestHeaders() {
        return mRequestHeaders;
    }

    public List<Pair<String, String>> getExtrasHeaders() {
        return mExtrasHeaders;
    }

    public boolean isUseNewUrl() {
        // Requires a non-null request URL, since equals is called on it.
        return !mRequestUrl.equals(mActualRequestUrl);
    }

    public boolean isHttpsRequest() {
        // Looks at the URL actually connected, ignoring case; a null actual URL counts as not
        // HTTPS.
        return mActualRequestUrl != null && mActualRequestUrl.toLowerCase().startsWith("https");
    }

    /**
     * Checks certificates against the host of the request's own URL.
     */
    public CustomHostnameVerifier getCustomHostVerifier() {
        // Uses the original host even when another URL is connected, so the certificate must match
        // the name the caller asked for.
        return new CustomHostnameVerifier(Uri.parse(mRequestUrl).getHost());
    }
}
