/*
 * Records which network was active as a type and a key, either rebuilt from stored values or read
 * now from the connectivity service, and tells whether two records name the same network.
 */
package com.meizu.gslb.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The network a gslb answer was fetched on: its type (a ConnectivityManager type, -1 for none) and
 * a key telling networks of one type apart (the type name and extra info, e.g. the Wi-Fi name).
 */
public class NetworkSnapshot {

    public int mType;
    public String mKey;

    private NetworkSnapshot(int type, String key) {
        mType = type;
        mKey = key;
    }

    public static NetworkSnapshot instanceFromHistory(int type, String key) {
        return new NetworkSnapshot(type, key);
    }

    public static NetworkSnapshot instanceFromCurrent(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and no active network both give the (-1, null) snapshot,
        // so two such snapshots count as the same network.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null) {
            return new NetworkSnapshot(-1, null);
        }
        // The key joins the type name and the extra info with a colon; a null extra info becomes
        // the text null, not a missing key.
        return new NetworkSnapshot(info.getType(), info.getTypeName() + ":" + info.getExtraInfo());
    }

    public boolean isSame(NetworkSnapshot other) {
        // The key compare is null-safe, and a null other is never the same.
        return other != null && mType == other.mType
                && (mKey == null ? other.mKey == null : mKey.equals(other.mKey));
    }
}
