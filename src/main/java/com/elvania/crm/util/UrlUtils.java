/*
 * Percent-encodes only the characters of an absolute address that cannot appear in one. Letters,
 * digits, reserved characters and '%' pass through, which leaves the address's structure and
 * existing escapes as they are. Text without "://" is returned untouched.
 */
package com.elvania.crm.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Address helpers.
 */
public class UrlUtils {

    /**
     * '%' is included so that an address which is already encoded is not encoded a second time.
     */
    private static final String KEEP = ":/?#[]@!$&'()*+,;=%-._~";

    private UrlUtils() {
    }

    /**
     * Percent-encodes the characters of an address that may not stand in one (Chinese, spaces ...)
     * and leaves its structure and any existing escapes as they are. A local path (no scheme, as a
     * file about to be sent) is no address and stays as it is.
     */
    public static String encodeUrl(String url) {
        if (url == null || !url.contains("://")) {
            return url;
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < url.length(); i++) {
            char c = url.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || KEEP.indexOf(c) >= 0) {
                builder.append(c);
            } else if (c == ' ') {
                // The space gets its own case because URLEncoder would turn it into '+', which a
                // path does not read as a space.
                builder.append("%20");
            } else {
                try {
                    int end = i + 1;
                    if (Character.isHighSurrogate(c) && end < url.length()) {
                        end++;
                    }
                    builder.append(URLEncoder.encode(url.substring(i, end), "UTF-8"));
                    // The loop's own increment then moves past the low surrogate as well.
                    i = end - 1;
                } catch (UnsupportedEncodingException e) {
                    builder.append(c);
                }
            }
        }
        return builder.toString();
    }
}
