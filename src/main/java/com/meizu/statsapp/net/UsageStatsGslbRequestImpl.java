/*
 * Describes one usage-stats request for the client: a URL, optional headers, and a body kept
 * either as text or as raw bytes. getBody gives the client the bytes to send. The TLS getters
 * leave the socket factory at its default and pick a hostname verifier based on whether the proxy
 * has replaced the URL.
 */
package com.meizu.statsapp.net;

import android.net.Uri;

import com.meizu.gslb.GslbSimpleRequest;

import com.meizu.statsapp.UsageStatusLog;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

public class UsageStatsGslbRequestImpl extends GslbSimpleRequest {
    private static final String TAG = "UsageStatsGslbRequestImpl";

    private String mContent;
    /** Raw body bytes; when set they are sent as they are instead of the UTF-8 of mContent. */
    private byte[] mBody;

    public UsageStatsGslbRequestImpl(String url, String content) {
        super(url, null);
        mContent = content;
    }

    public UsageStatsGslbRequestImpl(String url, Map<String, String> requestHeaders, String content) {
        super(url, null, requestHeaders);
        mContent = content;
    }

    public UsageStatsGslbRequestImpl(String url, Map<String, String> requestHeaders, byte[] body) {
        super(url, null, requestHeaders);
        mBody = body;
    }

    public String getContent() {
        // A null content maps to "", which getBody turns into zero bytes and the client turns into
        // a GET.
        return mContent == null ? "" : mContent;
    }

    /**
     * The bytes to post: the raw body when one was given, else the content as UTF-8.
     */
    public byte[] getBody() throws UnsupportedEncodingException {
        return mBody != null ? mBody : getContent().getBytes("UTF-8");
    }

    private String getDomain(String url) {
        Uri uri = Uri.parse(url);
        return uri.getHost();
    }

    @Override
    public SSLSocketFactory getSSLSocketFactory(boolean isUseNewUrl) {
        return null;
    }

    @Override
    public HostnameVerifier getHostnameVerifier(boolean isUseNewUrl) {
        // On a replaced URL the verifier checks against the host of getUrl(), the original
        // address; otherwise it checks against the host actually connected to.
        return isUseNewUrl ? new UsageStatsGslbHostnameVerifier(getDomain(getUrl())) : new UsageStatsHostnameVerifier();
    }

    static class UsageStatsHostnameVerifier implements HostnameVerifier {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            UsageStatusLog.d(TAG, "verify:" + hostname);
            HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();
            // Delegates to the platform default verifier and only adds logging.
            return hv.verify(hostname, session);
        }
    }

    static class UsageStatsGslbHostnameVerifier implements HostnameVerifier {
        private final String mDomain;

        public UsageStatsGslbHostnameVerifier(String originalDomain) {
            mDomain = originalDomain;
        }

        @Override
        public boolean verify(String s, SSLSession sslSession) {
            UsageStatusLog.d(TAG, "verify:" + mDomain + ">" + s);
            HostnameVerifier verifier = new UsageStatsHostnameVerifier();
            // A certificate matching the original domain is accepted first; otherwise the host
            // actually connected to, such as a substituted IP, is checked.
            boolean success = verifier.verify(mDomain, sslSession);

            return success ? true : verifier.verify(s, sslSession);
        }
    }


}
