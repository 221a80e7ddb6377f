package com.meizu.cloud.pushsdk.volley;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Builds the MD5 request signature over sorted key=value pairs followed by the secret.
 */
public class SignUtil {

    public static String signParams(Map<String, String> params, String secret) {
        // Sorting by key through TreeMap keeps the signature independent of the caller's map
        // order; a null key would throw here.
        Set<Map.Entry<String, String>> entries = new TreeMap(params).entrySet();
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : entries) {
            // Pairs are joined with no separator, so {a=1, b=2} with secret s hashes "a=1b=2s".
            builder.append(entry.getKey()).append("=").append(entry.getValue());
        }
        builder.append(secret);
        return md5(builder.toString());
    }

    public static String md5(String input) {
        String str = null;
        try {
            // getBytes() uses the platform default charset, so non-ASCII input hashes differently
            // across charsets.
            byte[] digest = MessageDigest.getInstance("MD5").digest(input.getBytes());
            StringBuffer buffer = new StringBuffer();
            for (byte b : digest) {
                int i = b & 255;
                // Pads single-digit bytes so the result is always 32 lowercase hex characters,
                // e.g. 0x0a gives "0a".
                if (i < 16) {
                    buffer.append(0);
                }
                buffer.append(Integer.toHexString(i));
            }
            str = buffer.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Returns null only when MD5 is unavailable.
        return str;
    }
}
