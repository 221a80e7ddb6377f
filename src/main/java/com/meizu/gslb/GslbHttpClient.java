package com.meizu.gslb;

import com.meizu.gslb.network.CustomException;

import java.io.IOException;

/**
 * Sends a request through a proxy that chooses the URL and extra headers.
 */
public interface GslbHttpClient<R extends GslbResponse, T extends GslbRequest> {
    public R performRequest(GslbRequestProxy<T> gslbRequestProxy) throws IOException, CustomException;
}
