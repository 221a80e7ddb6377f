/*
 * Types a GslbUrlConnResponse around the client's HttpURLConnection for the usage-stats proxy.
 */
package com.meizu.statsapp.net;

import com.meizu.gslb.GslbUrlConnResponse;

import java.io.IOException;
import java.net.HttpURLConnection;

public class UsageStatsGslbResponseImpl extends GslbUrlConnResponse {
    public UsageStatsGslbResponseImpl(HttpURLConnection connection) throws IOException {
        super(connection);
    }
}
