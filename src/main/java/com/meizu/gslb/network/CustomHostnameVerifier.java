/*
 * Holds the request's original host and asks the platform's default HTTPS hostname verifier
 * whether an SSL session matches that host, whatever host was actually connected.
 */
package com.meizu.gslb.network;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Checks a server certificate against the original host name of a request, whatever address was
 * connected to.
 */
public class CustomHostnameVerifier {

    private String mHost;

    public CustomHostnameVerifier(String host) {
        mHost = host;
    }

    public String getHost() {
        return mHost;
    }

    public boolean verify(SSLSession session) {
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(mHost, session);
    }
}
