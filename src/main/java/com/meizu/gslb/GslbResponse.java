/*
 * Exposes only the HTTP status code of an answer, whatever its form.
 */
package com.meizu.gslb;

/**
 * The answer of a request sent through the gslb layer.
 */
public interface GslbResponse {
    public int getResponseCode();
}
