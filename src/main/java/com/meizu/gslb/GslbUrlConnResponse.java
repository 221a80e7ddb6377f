/*
 * Wraps an HttpURLConnection after the request was sent. The constructor reads the status code
 * once, so later getResponseCode calls do no I/O.
 */
package com.meizu.gslb;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * The answer of a request sent over an HttpURLConnection; the status is read when it is made.
 */
public class GslbUrlConnResponse implements GslbResponse {

    private HttpURLConnection mConnection;
    private int mResponseCode;

    public GslbUrlConnResponse(HttpURLConnection connection) throws IOException {
        mConnection = connection;
        // This may wait for the server's answer, and an IOException from the connection makes the
        // construction fail too.
        mResponseCode = connection.getResponseCode();
    }

    public HttpURLConnection getRealResponse() {
        return mConnection;
    }

    @Override
    public int getResponseCode() {
        return mResponseCode;
    }
}
