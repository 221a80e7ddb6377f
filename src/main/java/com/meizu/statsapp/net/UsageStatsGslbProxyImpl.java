/*
 * Binds GslbHttpClientProxy to the usage-stats request and response types, handing the given
 * client to it.
 */
package com.meizu.statsapp.net;

import com.meizu.gslb.GslbHttpClient;
import com.meizu.gslb.GslbHttpClientProxy;

public class UsageStatsGslbProxyImpl extends GslbHttpClientProxy<UsageStatsGslbResponseImpl, UsageStatsGslbRequestImpl> {
    public UsageStatsGslbProxyImpl(GslbHttpClient<UsageStatsGslbResponseImpl, UsageStatsGslbRequestImpl> gslbHttpClient) {
        super(gslbHttpClient);
    }
}
