/*
 * Holds an answer that was already read in full: its status code, header map and body text, kept
 * as passed in.
 */
package com.meizu.gslb;

import java.util.List;
import java.util.Map;

/**
 * A fully read answer: status, headers and body text.
 */
public class GslbSimpleResponse implements GslbResponse {

    private int mCode;
    /**
     * Each header name maps to the list of all its values.
     */
    private Map<String, List<String>> mHeaders;
    private String mBody;

    public GslbSimpleResponse(int code, Map<String, List<String>> headers, String body) {
        mCode = code;
        mHeaders = headers;
        mBody = body;
    }

    @Override
    public int getResponseCode() {
        return mCode;
    }

    public Map<String, List<String>> getHeaders() {
        return mHeaders;
    }

    public String getBody() {
        return mBody;
    }
}
