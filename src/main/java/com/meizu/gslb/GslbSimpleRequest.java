/*
 * Holds a URL with optional form params and headers exactly as given. It also supplies the
 * per-request connection settings a sender reads: a connect timeout taken from the shared config
 * and, by default, no custom SSL socket factory or hostname verifier.
 */
package com.meizu.gslb;

import com.meizu.gslb.config.GslbConfigValue;

import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

/**
 * A request with form params (sent as POST when there are any, else GET) and request headers.
 */
public class GslbSimpleRequest implements GslbRequest {

    private String mUrl;
    /**
     * May be null, as the multipart subclass passes null params; the two-argument constructor
     * likewise leaves the headers null.
     */
    private Map<String, String> mParams;
    private Map<String, String> mHeaders;

    public GslbSimpleRequest(String url, Map<String, String> params) {
        this(url, params, null);
    }

    public GslbSimpleRequest(String url, Map<String, String> params, Map<String, String> headers) {
        mUrl = url;
        mParams = params;
        mHeaders = headers;
    }

    @Override
    public String getUrl() {
        return mUrl;
    }

    public Map<String, String> getParams() {
        return mParams;
    }

    @Override
    public Map<String, String> getHeaders() {
        return mHeaders;
    }

    /**
     * Connect timeout in milliseconds.
     */
    public int getTimeout() {
        // Every request gets this same shared value unless a subclass overrides the method.
        return GslbConfigValue.TRANSFORM_REQUEST_TIMEOUT;
    }

    /**
     * Null keeps the connection's default factory.
     */
    public SSLSocketFactory getSSLSocketFactory(boolean isUseNewUrl) {
        return null;
    }

    /**
     * Null keeps the connection's default verifier (the client supplies one for a new URL).
     */
    public HostnameVerifier getHostnameVerifier(boolean isUseNewUrl) {
        return null;
    }
}
