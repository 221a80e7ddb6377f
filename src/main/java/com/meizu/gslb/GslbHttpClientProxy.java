/*
 * Thin wrapper that hands each request to the GslbHttpClient given at construction, wrapped in a
 * GslbRequestProxy, and returns its response; IOException and CustomException from performRequest
 * pass through unchanged.
 */
package com.meizu.gslb;

import com.meizu.gslb.network.CustomException;

import java.io.IOException;

/**
 * Sends requests through a {@link GslbHttpClient}. No gslb address server is known here, so each
 * request goes to the URL it names.
 */
public class GslbHttpClientProxy<R extends GslbResponse, T extends GslbRequest> {

    private GslbHttpClient<R, T> mGslbHttpClient;

    public GslbHttpClientProxy(GslbHttpClient<R, T> gslbHttpClient) {
        mGslbHttpClient = gslbHttpClient;
    }

    public R execute(T request) throws IOException, CustomException {
        return mGslbHttpClient.performRequest(new GslbRequestProxy<T>(request));
    }
}
