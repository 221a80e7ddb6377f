/*
 * Holds one lazily built Apache HttpClient shared by the whole app, with connect and socket
 * timeouts from Common, and the header set that is added to each post. Callers build an HttpPost,
 * call addHeaders, execute it with getHttpClient and read the body with getResponseText.
 * releaseResource closes the client and clears the field, and the next getHttpClient builds a new
 * one. Both client methods synchronize on the class, so creation and release never interleave.
 */
package com.elvania.crm.util;

import android.os.Build;

import com.elvania.crm.data.model.Login;
import com.elvania.crm.data.model.Tenant;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.storage.PrefercesService;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Plain HTTP helpers for the requests that go around Retrofit (mail attachment uploads): the
 * shared client, the app's headers and reading a response.
 */
public class HttpUtil {

    /**
     * Null until first use, and null again after releaseResource.
     */
    private static CloseableHttpClient httpClient;

    private HttpUtil() {
    }

    /**
     * "CRM/<version> (Android <release>; <model>)".
     */
    public static String getMobileInfo() {
        return "CRM/" + DataUtils.getVersionName() + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
    }

    /**
     * The id the server binds the device to.
     */
    public static String getMobileDeviceId() {
        // Same value that addHeaders sends as the deviceID header.
        return PhoneUtils.getDeviceId();
    }

    public static synchronized HttpClient getHttpClient() {
        if (httpClient == null) {
            RequestConfig config = RequestConfig.custom()
                    .setConnectTimeout(com.elvania.crm.data.constant.Common.HTTP_REQUEST_CONNECTION_TIMEOUT)
                    .setSocketTimeout(com.elvania.crm.data.constant.Common.HTTP_REQUEST_SOCKET_TIMEOUT).build();
            httpClient = HttpClients.custom().setDefaultRequestConfig(config).build();
        }
        return httpClient;
    }

    /**
     * Adds the device, login and version headers (and, with withContentType, the form content type).
     */
    public static void addHeaders(HttpPost httpPost, boolean withContentType) {
        httpPost.addHeader("User-Agent", getMobileInfo());
        httpPost.addHeader("deviceID", PhoneUtils.getDeviceId());
        // Login and tenant are read from preferences on every call, so a post built after a new
        // login carries the new values.
        PrefercesService preferces = MainApplication.getInstance().getPreferces();
        Login login = preferces.getLogin();
        Tenant tenant = preferces.getTenant();
        // The code and dbid headers are left out entirely, not sent empty, when there is no login
        // code or no tenant id.
        if (login != null && login.getCode() != null) {
            httpPost.addHeader("code", login.getCode());
        }
        if (tenant != null && tenant.getDbid() != null) {
            httpPost.addHeader("dbid", String.valueOf(tenant.getDbid()));
        }
        httpPost.addHeader("version", String.valueOf(DataUtils.getVersionCode()));
        httpPost.addHeader("Version_Name", String.valueOf(DataUtils.getVersionName()));
        if (withContentType) {
            httpPost.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        }
    }

    public static String getResponseText(HttpResponse response) throws IOException {
        // A null response, or a response without a body, gives null rather than an empty string; a
        // body is decoded as UTF-8.
        HttpEntity entity = response == null ? null : response.getEntity();
        return entity == null ? null : EntityUtils.toString(entity, "UTF-8");
    }

    /**
     * Closes the shared client; the next request makes a new one.
     */
    public static synchronized void releaseResource() {
        if (httpClient != null) {
            try {
                httpClient.close();
            } catch (IOException e) {
                // A failed close is only logged; the field is cleared anyway, so the next request
                // never gets the closed client.
                MainApplication.logger.error(Utils.getStackTrace(e));
            }
            httpClient = null;
        }
    }
}
