package com.meizu.gslb;

import android.net.Uri;

import com.meizu.gslb.network.CustomHostnameVerifier;
import com.meizu.gslb.network.urlconn.certificate.UrlConnHostnameVerifier;
import com.meizu.gslb.util.GslbLog;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * Holds the last opened connection so close() can disconnect it; one instance should not run
 * concurrent requests.
 */
public class GslbUrlConnHttpClient implements GslbHttpClient<GslbUrlConnResponse, GslbSimpleRequest> {

    public static final String CONTENT_TYPE = "Content-Type";
    public static final String CHARSET = "UTF-8";

    private HttpURLConnection mConnection;

    private void addHeaders(Map<String, String> headers) {
        if (headers != null && headers.size() > 0) {
            for (String key : headers.keySet()) {
                mConnection.setRequestProperty(key, headers.get(key));
            }
        }
    }

    /**
     * Form-encodes params as key=value&; the trailing '&' is kept, e.g. {a=1} gives "a=1&". Null
     * keys are skipped and null values become empty.
     */
    private byte[] params2Bytes(Map<String, String> params, String encoding) throws IOException {
        StringBuilder encodedParams = new StringBuilder();
        try {
            for (String key : params.keySet()) {
                if (key == null) {
                    continue;
                }
                String value = params.get(key);
                encodedParams.append(
                        URLEncoder.encode(key, encoding));
                encodedParams.append('=');
                if (value == null) {
                    encodedParams.append("");
                } else {
                    encodedParams.append(
                        URLEncoder.encode(value, encoding));
                }
                encodedParams.append('&');
            }
            return encodedParams.toString().getBytes(encoding);
        } catch (UnsupportedEncodingException uee) {
            // Wraps the encoding error so callers only see IOException.
            throw new IOException("Encoding not supported: " + encoding, uee);
        }
    }

    public void close() {
        if (mConnection != null) {
            mConnection.disconnect();
        }
    }

    @Override
    public GslbUrlConnResponse performRequest(GslbRequestProxy<GslbSimpleRequest> proxy) throws IOException {
        GslbSimpleRequest request = proxy.getGslbRequest();
        boolean isUseNewUrl = proxy.isUseNewUrl();
        GslbLog.d("request url: " + proxy.getUrl());
        URL url = new URL(proxy.getUrl());
        // Overwrites any earlier connection without disconnecting it.
        mConnection = (HttpURLConnection) url.openConnection();
        if (mConnection instanceof HttpsURLConnection) {
            HttpsURLConnection httpsConnection = (HttpsURLConnection) mConnection;
            SSLSocketFactory factory = request.getSSLSocketFactory(isUseNewUrl);
            HostnameVerifier verifier = request.getHostnameVerifier(isUseNewUrl);
            // When the proxy switched to a new URL, the host is checked against the request's
            // original URL host rather than the URL actually connected to.
            if (isUseNewUrl && verifier == null) {
                Uri uri = Uri.parse(request.getUrl());
                String host = uri.getHost();
                verifier = new UrlConnHostnameVerifier(new CustomHostnameVerifier(host));
            }
            if (factory != null) {
                httpsConnection.setSSLSocketFactory(factory);
            }
            if (verifier != null) {
                httpsConnection.setHostnameVerifier(verifier);
            }
        }
        // Proxy headers are added after request headers, so they win on equal names.
        addHeaders(request.getHeaders());
        addHeaders(proxy.getHeaders());
        // Only the connect timeout is set; reads have no timeout here.
        if (request.getTimeout() > 0) {
            mConnection.setConnectTimeout(request.getTimeout());
        }
        // Multipart requests take priority over params and are always sent as POST.
        if (request instanceof GslbMultipartRequest) {
            //file uploading
            GslbMultipartRequest multipartRequest = (GslbMultipartRequest) request;
            mConnection.setRequestMethod("POST");
            mConnection.setDoOutput(true);
            mConnection.setDoInput(true);
            mConnection.setUseCaches(false);
            mConnection.setRequestProperty(CONTENT_TYPE, multipartRequest.getContentType());
            // Opening the output stream sends the request, so method and headers must be set
            // before it.
            DataOutputStream dos = new DataOutputStream(mConnection.getOutputStream());
            multipartRequest.writeTo(dos);
            dos.close();
        } else {
            Map<String, String> params = request.getParams();
            if (params != null && params.size() > 0) {
                mConnection.setRequestMethod("POST");
                mConnection.setDoOutput(true);
                DataOutputStream dos = new DataOutputStream(mConnection.getOutputStream());
                dos.write(params2Bytes(params, CHARSET));
                dos.close();
            } else {
                // Requests with no params fall back to GET.
                mConnection.setRequestMethod("GET");
            }
        }
        mConnection.connect();
        return new GslbUrlConnResponse(mConnection);
    }

}
