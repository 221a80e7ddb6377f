/*
 * Persists server configuration text in a private SharedPreferences file. Alongside each entry it
 * stores the save time, the network type and key, and a signature, each under the server key plus
 * a fixed suffix. saveServerCache writes all five values. getServerCache reads them back, rebuilds
 * a DomainIpInfo from the entry's age and the restored network snapshot, and returns it only if it
 * has not expired. An entry that fails the age check, the constructor or the expiry check is
 * removed with its sibling keys by deleteServerCache, while deleteAllCache clears the whole file.
 */
package com.meizu.gslb.server;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

import com.meizu.gslb.core.DomainIpInfo;
import com.meizu.gslb.core.NetworkSnapshot;
import com.meizu.gslb.util.GslbLog;

/**
 * 功能： 配置信息的缓存操作
 */
public class GslbServerCache {

    private static final String PRE_FILE_NAME = "gslb_server_cache";

    /**
     * The text itself is stored under the bare server key, and these suffixes name its four
     * companion values, so one server's entry can be removed key by key.
     */
    private static final String KEY_TIMESTAMP_TAIL = "_gslb_time_tail";
    private static final String KEY_NET_TYPE_TAIL = "_gslb_net_type_tail";
    private static final String KEY_NET_KEY_TAIL = "_gslb_net_key_tail";
    private static final String KEY_SIGN_TAIL = "_gslb_sign_tail";

    // 缓存配置信息
    private static final boolean CACHE_ENABLE = true;

    /**
     * 删除某个配置的缓存
     */
    public static void deleteServerCache(Context ctx, String serverKey) {
        SharedPreferences pre = getPre(ctx);
        Editor editor = pre.edit();
        editor.remove(serverKey);
        editor.remove(serverKey + KEY_TIMESTAMP_TAIL);
        editor.remove(serverKey + KEY_NET_TYPE_TAIL);
        editor.remove(serverKey + KEY_NET_KEY_TAIL);
        editor.remove(serverKey + KEY_SIGN_TAIL);
        // apply updates the in-memory preferences at once and writes the file in the background,
        // reporting no result.
        editor.apply();
    }

    /**
     * 删除所有配置缓存
     */
    public static void deleteAllCache(Context ctx) {
        SharedPreferences pre = getPre(ctx);
        Editor editor = pre.edit();
        editor.clear();
        editor.apply();
    }

    private static final SharedPreferences getPre(Context ctx) {
        return ctx.getSharedPreferences(PRE_FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 获取配置信息缓存
     */
    public static final DomainIpInfo getServerCache(Context ctx, String serverKey) {
        // 如果不支持直接反馈
        if (!CACHE_ENABLE) {
            return null;
        }
        SharedPreferences pre = getPre(ctx);
        DomainIpInfo info = null;
        // 从文件中加载配置信息
        do {
            // A server key that was never saved returns null without touching storage.
            if (!pre.contains(serverKey)) {
                break;
            }
            String serverText = pre.getString(serverKey, null);
            long timestamp = pre.getLong(serverKey + KEY_TIMESTAMP_TAIL, 0);
            int networkType = pre.getInt(serverKey + KEY_NET_TYPE_TAIL, -1);
            String networkKey = pre.getString(serverKey + KEY_NET_KEY_TAIL, null);
            String sign = pre.getString(serverKey + KEY_SIGN_TAIL, null);
            // 没有配置信息或者时间戳
            if (TextUtils.isEmpty(serverText) || timestamp <= 0) {
                // Empty text, or a zero or negative timestamp, leaves the loop before the cleanup
                // step, so such an entry stays stored and null is returned.
                break;
            }
            // 比较时间戳，超过当前时间戳说明不合法
            long nowTimeMill = System.currentTimeMillis();
            // 判断时间戳对不对
            if (nowTimeMill > timestamp) {
                // 已经超过的时间
                long overMill = nowTimeMill - timestamp;
                // 还原之前的网络环境
                NetworkSnapshot oldNetworkSnapshot = NetworkSnapshot.instanceFromHistory(networkType, networkKey);
                // 加载缓存
                try {
                    // The age is passed in milliseconds: saved at 1,000 and read at 61,000 gives
                    // 60,000. Any exception while building the item is only logged and leaves info
                    // null.
                    DomainIpInfo cacheItem = new DomainIpInfo(ctx, serverText, serverKey, oldNetworkSnapshot, overMill, sign);
                    // 判断过期
                    if (cacheItem.isExpire(ctx)) {
                        cacheItem = null;
                    }
                    // 返回对应对象
                    if (cacheItem != null) {
                        info = cacheItem;
                    }
                }
                catch (Exception e) {
                    GslbLog.e("Load proxy cache fail");
                }
            } else {
                // Reached when the saved time equals or is later than now, for example after the
                // clock was set back; the entry is then deleted below.
                GslbLog.e("Illegal load timestamp:" + nowTimeMill + "->" + timestamp);
            }
            // 如果加载出来null代表加载失败，删除这个缓存
            if (info == null) {
                // Every path that read the entry but produced nothing, whether expired, unparsable
                // or dated in the future, drops all five keys so the next read misses at once.
                deleteServerCache(ctx, serverKey);
            }
        }
        while (false);
        return info;
    }

    /**
     * 保存配置缓存信息
     */
    public static final void saveServerCache(Context ctx, String serverKey, NetworkSnapshot networkSnapshot, String text,
            String sign) {
        // 如果不支持缓存直接返回
        if (!CACHE_ENABLE) {
            return;
        }
        SharedPreferences pre = getPre(ctx);
        Editor editor = pre.edit();
        // The save time is taken here rather than passed in, so getServerCache measures age from
        // the moment of saving; networkSnapshot must be non-null because its fields are read
        // directly.
        editor.putString(serverKey, text);
        editor.putLong(serverKey + KEY_TIMESTAMP_TAIL, System.currentTimeMillis());
        editor.putInt(serverKey + KEY_NET_TYPE_TAIL, networkSnapshot.mType);
        editor.putString(serverKey + KEY_NET_KEY_TAIL, networkSnapshot.mKey);
        editor.putString(serverKey + KEY_SIGN_TAIL, sign);
        editor.apply();
    }

}
