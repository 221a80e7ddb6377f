/*
 * Holds one cached gslb answer together with its server key, signature, network snapshot and age
 * in milliseconds, and decides whether the answer may still be used.
 */
package com.meizu.gslb.core;

import android.content.Context;

import com.meizu.gslb.config.GslbConfigValue;

/**
 * A cached gslb answer for one server key: the answer text, its signature, the network it was
 * fetched on and how long ago. It expires after the least load interval or when the network
 * changed since.
 */
public class DomainIpInfo {

    private String mText;
    private String mServerKey;
    private NetworkSnapshot mNetworkSnapshot;
    /**
     * Fixed at construction, so the age seen by isExpire never advances; a new age needs a new
     * object.
     */
    private long mAgeMill;
    private String mSign;

    public DomainIpInfo(Context ctx, String text, String serverKey, NetworkSnapshot networkSnapshot, long ageMill, String sign) {
        mText = text;
        mServerKey = serverKey;
        mNetworkSnapshot = networkSnapshot;
        mAgeMill = ageMill;
        mSign = sign;
    }

    public boolean isExpire(Context ctx) {
        // Age is checked first, so a stale entry is rejected without querying connectivity. For
        // example, an age one millisecond over the interval expires even on the same network.
        if (mAgeMill > GslbConfigValue.MIN_LOAD_IP_INTERVAL) {
            return true;
        }
        return !mNetworkSnapshot.isSame(NetworkSnapshot.instanceFromCurrent(ctx));
    }

    public String getText() {
        return mText;
    }

    public String getServerKey() {
        return mServerKey;
    }

    public String getSign() {
        return mSign;
    }
}
