/*
 * Performs one HTTP exchange for a GslbRequestProxy over HttpURLConnection. It opens the proxy's
 * URL, sets TLS options from the request, copies headers, chooses GET or POST from the body,
 * connects, and wraps the live connection in a UsageStatsGslbResponseImpl. The mConnection field
 * ties performRequest, addHeaders and close together, so an instance handles one request at a
 * time. close should follow once the response has been read.
 */
package com.meizu.statsapp.net;

import android.net.Uri;
import android.util.Pair;

import com.meizu.gslb.GslbHttpClient;
import com.meizu.gslb.GslbRequestProxy;
import com.meizu.gslb.network.CustomHostnameVerifier;
import com.meizu.gslb.network.urlconn.certificate.UrlConnHostnameVerifier;
import com.meizu.gslb.util.GslbLog;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class UsageStatsGslbClientImpl implements GslbHttpClient<UsageStatsGslbResponseImpl, UsageStatsGslbRequestImpl> {

    /**
     * Set by performRequest before addHeaders uses it; each call overwrites the reference to the
     * previous connection.
     */
    private HttpURLConnection mConnection;

    @Override
    public UsageStatsGslbResponseImpl performRequest(GslbRequestProxy<UsageStatsGslbRequestImpl> requestProxy) throws IOException {
        UsageStatsGslbRequestImpl request = requestProxy.getGslbRequest();
        // True when the proxy sends to a URL other than the request's own; the original host is
        // then read from request.getUrl() below.
        boolean isUseNewUrl = requestProxy.isUseNewUrl();

        GslbLog.d("request url: " + requestProxy.getUrl());
        mConnection = (HttpURLConnection)new URL(requestProxy.getUrl()).openConnection();
        if (mConnection instanceof HttpsURLConnection) {
            HttpsURLConnection httpsURLConnection = (HttpsURLConnection) mConnection;
            // With UsageStatsGslbRequestImpl as shown, the factory is null and the verifier is
            // non-null. The connection keeps its default factory, and the fallback below is not
            // reached.
            SSLSocketFactory sslSocketFactory = request.getSSLSocketFactory(isUseNewUrl);
            HostnameVerifier hostnameVerifier = request.getHostnameVerifier(isUseNewUrl);

            // 用新ip请求时，证书域名验证用原始域名的HostnameVerifier，否则无法验证新ip。
            if (isUseNewUrl && hostnameVerifier == null) {
                String host = Uri.parse(request.getUrl()).getHost();
                hostnameVerifier = new UrlConnHostnameVerifier(new CustomHostnameVerifier(host));
            }

            if (sslSocketFactory != null) {
                httpsURLConnection.setSSLSocketFactory(sslSocketFactory);
            }
            if (hostnameVerifier != null) {
                httpsURLConnection.setHostnameVerifier(hostnameVerifier);
            }
        }

        // Request headers go first and proxy headers second. setRequestProperty replaces an
        // existing value, so a name present in both ends up with the proxy's value.
        addHeaders(request.getHeaders());
        addHeaders(requestProxy.getHeaders());

        byte[] body = request.getBody();
        // A non-empty body makes the request a POST, and an empty one sends a GET. getBody
        // never returns null. The method and headers must be set before getOutputStream, which
        // opens the connection.
        if (body.length > 0) {
            mConnection.setRequestMethod("POST");
            mConnection.setDoOutput(true);
            DataOutputStream out = new DataOutputStream(mConnection.getOutputStream());
            out.write(body);
            out.close();
        } else {
            mConnection.setRequestMethod("GET");
        }
        // For a POST, getOutputStream has already connected, so this call does nothing; for a GET
        // it opens the connection.
        mConnection.connect();

        return new UsageStatsGslbResponseImpl(mConnection);

    }

    private void addHeaders(Map<String, String> headers) {
        // A null or empty map sets nothing.
        if (headers != null && headers.size() > 0) {
            Iterator<String> iterator = headers.keySet().iterator();
            while (iterator.hasNext()) {
                String property = iterator.next();
                mConnection.setRequestProperty(property, headers.get(property));
            }
        }
    }

    /**
     * Joins each pair as name=value followed by '&', so the result keeps a trailing separator:
     * [(a,1),(b,x y)] in UTF-8 gives "a=1&b=x+y&". An unknown charset name becomes a
     * RuntimeException.
     */
    private byte[] params2Bytes(List<Pair<String, String>> params, String paramsEncoding) {
        StringBuilder encodedParams = new StringBuilder();
        try {
            for (Pair<String, String> entry : params) {
                encodedParams.append(URLEncoder.encode(entry.first, paramsEncoding));
                encodedParams.append('=');
                encodedParams.append(URLEncoder.encode(entry.second, paramsEncoding));
                encodedParams.append('&');
            }
            return encodedParams.toString().getBytes(paramsEncoding);
        } catch (UnsupportedEncodingException uee) {
            throw new RuntimeException("Encoding not supported: " + paramsEncoding, uee);
        }
    }

    public void close() {
        // Does nothing when performRequest never opened a connection.
        if (mConnection != null) {
            mConnection.disconnect();
        }
    }
}
