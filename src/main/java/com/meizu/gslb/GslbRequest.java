/*
 * Declares what a sender needs from any request: its target URL and its header map.
 */
package com.meizu.gslb;

import java.util.Map;

/**
 * A request the gslb layer can send: the URL it names and the headers it carries.
 */
public interface GslbRequest {
    public String getUrl();

    public Map<String, String> getHeaders();
}
