// Stand-in for Huawei Mobile Services (com.huawei.hms.api): the app's connection to the HMS
// service; connecting only marks it connected (no service is reached).
package com.huawei.hms.api;

import android.content.Context;

public class HuaweiApiClient {

    private final Context mContext;
    private boolean mConnected;

    public HuaweiApiClient(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public void connect() {
        // Marks the client connected at once and calls no one back, whereas the real client
        // connects asynchronously and reports the outcome through its connection callbacks.
        mConnected = true;
    }

    public void disconnect() {
        mConnected = false;
    }

    public boolean isConnected() {
        return mConnected;
    }
}
