/*
 * Adapts the original-host check to HttpsURLConnection. The host name the connection passes in is
 * ignored, and the session is checked against the host stored in the given CustomHostnameVerifier.
 */
package com.meizu.gslb.network.urlconn.certificate;

import com.meizu.gslb.network.CustomHostnameVerifier;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * HttpsURLConnection verifier that checks the certificate against the original host.
 */
public class UrlConnHostnameVerifier implements HostnameVerifier {

    private CustomHostnameVerifier mVerifier;

    public UrlConnHostnameVerifier(CustomHostnameVerifier verifier) {
        mVerifier = verifier;
    }

    @Override
    public boolean verify(String hostname, SSLSession session) {
        return mVerifier.verify(session);
    }
}
