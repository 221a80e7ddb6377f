/*
 * Pairs a request with the URL to connect to and the headers to add. Here the URL is always the
 * request's own, isUseNewUrl is always false, and the header map starts empty.
 */
package com.meizu.gslb;

import java.util.HashMap;
import java.util.Map;

/**
 * Wraps a request with the URL that is actually connected to and the extra headers that go with
 * it. No gslb address server is known here, so the URL stays the request's own and no headers are
 * added.
 */
public class GslbRequestProxy<T extends GslbRequest> {

    private T mGslbRequest;
    /**
     * The map is returned as is, so callers that add to it change this proxy's headers.
     */
    private Map<String, String> mHeaders = new HashMap<String, String>();

    public GslbRequestProxy(T gslbRequest) {
        mGslbRequest = gslbRequest;
    }

    public T getGslbRequest() {
        return mGslbRequest;
    }

    public boolean isUseNewUrl() {
        return false;
    }

    public String getUrl() {
        return mGslbRequest.getUrl();
    }

    public Map<String, String> getHeaders() {
        return mHeaders;
    }
}
