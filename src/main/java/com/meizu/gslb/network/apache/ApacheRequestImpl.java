/*
 * Turns the URL, form parameters and headers held by the base request into an Apache HttpClient
 * request, using POST when parameters exist and GET otherwise. For HTTPS it can also supply an SSL
 * socket factory with a custom hostname verifier. GSLB and GSLB retry are always enabled for this
 * request type.
 */
package com.meizu.gslb.network.apache;

import android.util.Pair;

import com.meizu.gslb.network.AbstractRequestImpl;
import com.meizu.gslb.network.apache.certificate.ApacheHostnameVerifier;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.message.BasicNameValuePair;

public class ApacheRequestImpl extends AbstractRequestImpl {

    public ApacheRequestImpl(String requestUrl, List<Pair<String, String>> params) {
        super(requestUrl, params);
    }

    /**
     * UnsupportedEncodingException can only come from building the UTF-8 form entity.
     */
    public HttpUriRequest getApacheRequest() throws UnsupportedEncodingException {
        HttpRequestBase base = null;
        // A null or empty parameter list yields a GET. For example, a single pair ("a","1") yields
        // a POST whose UTF-8 form body is a=1.
        if (getRequestParams() != null && getRequestParams().size() > 0) {
            HttpPost postRequest = new HttpPost(getActualRequestUrl());
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            for (Pair<String,String> param : getRequestParams()) {
                nameValuePairs.add(new BasicNameValuePair(param.first, param.second));
            }
            postRequest.setEntity(new UrlEncodedFormEntity(nameValuePairs, "utf-8"));
            base = postRequest;
        } else {
            base = new HttpGet(getActualRequestUrl());
        }

        // setHeader replaces any header with the same name. Because the extras are applied second,
        // they override request headers with that name, and within one list a later pair wins.
        if (getRequestHeaders() != null && getRequestHeaders().size() > 0) {
            for (Pair<String, String> pair: getRequestHeaders()) {
                base.setHeader(pair.first, pair.second);
            }
        }

        if (getExtrasHeaders() != null && getExtrasHeaders().size() > 0) {
            for (Pair<String, String> pair: getExtrasHeaders()) {
                base.setHeader(pair.first, pair.second);
            }
        }
        return base;
    }

    @Override
    public boolean gslbEnable() {
        return true;
    }

    @Override
    public boolean gslbRetryEnable() {
        return true;
    }

    /**
     * A factory is returned only when isUseNewUrl() and isHttpsRequest() both hold; in every other
     * case the result is null, which callers must handle.
     */
    public SSLSocketFactory getSSLSocketFactory() {
        if (isUseNewUrl()) {
            if (isHttpsRequest()) {
                return ApacheHostnameVerifier.getHostnameVerifierSocketFactory(getCustomHostVerifier());
            }
        }
        return null;
    }
}
