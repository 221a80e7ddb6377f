/*
 * Posts usage-stats data as multipart, form-encoded or JSON bodies and returns the server's reply
 * as text. Each post builds its body, wraps it in a UsageStatsGslbRequestImpl and runs it through
 * a new UsageStatsGslbClientImpl and UsageStatsGslbProxyImpl. It then reads the error stream when
 * one is present and the input stream otherwise. The client is closed in finally, which
 * disconnects the connection, and an IOException or CustomException is printed and leaves the
 * result as an empty string.
 */
package com.meizu.statsapp.util;

import com.meizu.gslb.network.CustomException;
import com.meizu.gslb.util.GslbLog;
import com.meizu.statsapp.net.UsageStatsGslbClientImpl;
import com.meizu.statsapp.net.UsageStatsGslbProxyImpl;
import com.meizu.statsapp.net.UsageStatsGslbRequestImpl;
import com.meizu.statsapp.net.requestBody.Part;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

/**
 * @hide
 */
public class HttpUrlConnectionUtils {

    private static final String TAG = HttpUrlConnectionUtils.class.getSimpleName();

    private static final String APPLICATION_CONTENT_TYPE = "application/x-www-form-urlencoded";
    private static final String MULTIPART_FORM_CONTENT_TYPE = "multipart/form-data";

    private static final String PARAMETER_SEPARATOR = "&";
    private static final String NAME_VALUE_SEPARATOR = "=";

    private static UsageStatsX509TrustManager xtm = new UsageStatsX509TrustManager();
    private static UsageStatsHostnameVerifier hnv = new UsageStatsHostnameVerifier();

    /**
     * Used both as the boundary bytes that Part.sendParts writes and in the Content-Type header,
     * so the two always match.
     */
    private static String MULT_BOUNDARY = "******";

    public static String postMultipart(String actionUrl, Part[] updateData) {
        String result = "";
        // A new client per call, since the client holds a single connection that close in finally
        // disconnects.
        UsageStatsGslbClientImpl client = new UsageStatsGslbClientImpl();
        UsageStatsGslbProxyImpl proxy = new UsageStatsGslbProxyImpl(client);
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The whole multipart body is built in memory before the request is created.
            Part.sendParts(baos, updateData, MULT_BOUNDARY.getBytes());

            Map<String, String> requestParams = new HashMap<String, String>();
            // The boundary parameter tells the server where each part ends.
            requestParams.put("Content-Type", MULTIPART_FORM_CONTENT_TYPE + ";boundary=" + MULT_BOUNDARY);
            // The part bytes are posted as they are, so binary parts reach the wire unchanged.
            UsageStatsGslbRequestImpl request = new UsageStatsGslbRequestImpl(actionUrl, requestParams, baos.toByteArray());
            HttpURLConnection connection = proxy.execute(request).getRealResponse();
            // getResponseCode makes the connection read the status line before the streams are
            // taken.
            GslbLog.e("response code:" + connection.getResponseCode());
            InputStream isError = connection.getErrorStream();
            InputStream is = connection.getInputStream();
            // The error body, when the connection has one, takes precedence over the normal body;
            // each stream is closed after it is read.
            if (isError != null) {
                result = inputStream2String(isError);
                isError.close();
            } else if (is != null) {
                result = inputStream2String(is);
                is.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (CustomException e) {
            e.printStackTrace();
        } finally {
            client.close();
        }
        // Empty when the request failed or neither stream was available.
        return result;
    }

    public static String postStringPart(String actionUrl, Map<String, String> contentParams) {
        String result = "";
        UsageStatsGslbClientImpl client = new UsageStatsGslbClientImpl();
        UsageStatsGslbProxyImpl proxy = new UsageStatsGslbProxyImpl(client);
        try {
            StringBuffer sb = new StringBuffer();
            // Built with UTF-8: for {a=1, b=x y} the body is "a=1&b=x+y", with pairs in the map's
            // iteration order.
            sb.append(format(contentParams, "UTF-8"));

            // No headers are added here, and an empty map gives an empty body, which the client
            // sends as a GET.
            UsageStatsGslbRequestImpl request = new UsageStatsGslbRequestImpl(actionUrl, null, sb.toString());
            HttpURLConnection connection = proxy.execute(request).getRealResponse();
            GslbLog.e("response code:" + connection.getResponseCode());
            InputStream isError = connection.getErrorStream();
            InputStream is = connection.getInputStream();
            if (isError != null) {
                result = inputStream2String(isError);
                isError.close();
            } else if (is != null) {
                result = inputStream2String(is);
                is.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (CustomException e) {
            e.printStackTrace();
        } finally {
            client.close();
        }
        return result;
    }

    public static String postJsonPart(String actionUrl, JSONObject data) {
        String result = "";
        UsageStatsGslbClientImpl client = new UsageStatsGslbClientImpl();
        UsageStatsGslbProxyImpl proxy = new UsageStatsGslbProxyImpl(client);
        try {
            StringBuffer sb = new StringBuffer();
            // The JSON text becomes the request content and is encoded as UTF-8 by getBody.
            sb.append(data.toString());

            UsageStatsGslbRequestImpl request = new UsageStatsGslbRequestImpl(actionUrl, null, sb.toString());
            HttpURLConnection connection = proxy.execute(request).getRealResponse();
            GslbLog.e("response code:" + connection.getResponseCode());
            InputStream isError = connection.getErrorStream();
            InputStream is = connection.getInputStream();
            if (isError != null) {
                result = inputStream2String(isError);
                isError.close();
            } else if (is != null) {
                result = inputStream2String(is);
                is.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (CustomException e) {
            e.printStackTrace();
        } finally {
            client.close();
        }
        return result;
    }

    /**
     * Copies the stream one byte at a time until end of stream and decodes with the platform
     * default charset; the caller closes the stream.
     */
    public static String inputStream2String(InputStream is) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        for (int i = -1; (i = is.read()) != -1; ) {
            baos.write(i);
        }
        return baos.toString();
    }

    /**
     * Format a sequence of name/value pairs as an "application/x-www-form-urlencoded" string.
     *
     * @param parameters the parameters to format
     * @param encoding   the charset name to use for encoding, defaults to ISO-8859-1
     * @return a string representing the URL-encoded form content
     * @throws IllegalArgumentException when the given character encoding is not supported.
     */
    private static String format(final Map<String, String> parameters, final String encoding) {
        final StringBuilder result = new StringBuilder();
        // The separator is added only before the second and later pairs, so there is no trailing
        // '&'; a null value gives "name=" with nothing after it.
        for (final Map.Entry<String, String> parameter : parameters.entrySet()) {
            final String encodedName = encode(parameter.getKey(), encoding);
            final String value = parameter.getValue();
            final String encodedValue = value != null ? encode(value, encoding) : "";
            if (result.length() > 0) {
                result.append(PARAMETER_SEPARATOR);
            }
            result.append(encodedName);
            result.append(NAME_VALUE_SEPARATOR);
            result.append(encodedValue);
        }
        return result.toString();
    }

    private static String decode(final String content, final String encoding) {
        try {
            // A null encoding falls back to ISO-8859-1, and an unsupported charset name is
            // rethrown as an unchecked IllegalArgumentException.
            return URLDecoder.decode(content, encoding != null ? encoding : "ISO-8859-1");
        } catch (UnsupportedEncodingException problem) {
            throw new IllegalArgumentException(problem);
        }
    }

    private static String encode(final String content, final String encoding) {
        try {
            // Same fallback and exception as decode; format calls it for each name and each
            // non-null value.
            return URLEncoder.encode(content, encoding != null ? encoding : "ISO-8859-1");
        } catch (UnsupportedEncodingException problem) {
            throw new IllegalArgumentException(problem);
        }
    }

    static class UsageStatsHostnameVerifier implements HostnameVerifier {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            // Accepts exactly what the platform default hostname verifier accepts.
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    }

    static class UsageStatsX509TrustManager implements X509TrustManager {

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {

        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {

        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return null;
        }
    }
}
