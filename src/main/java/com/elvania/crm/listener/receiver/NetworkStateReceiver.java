/*
 * Broadcast receiver that turns connectivity broadcasts into connected or disconnected callbacks.
 * Listeners sit in a static list shared by every receiver instance. Components register with
 * addNetstateChangeListener and unregister with removeNetstateChangeListener. onReceive reads the
 * Wi-Fi and mobile states and calls every registered listener with the result. Until the first
 * registration the list is null and broadcasts are ignored.
 */
package com.elvania.crm.listener.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;

import com.elvania.crm.util.Utils;
import com.elvania.saas.crm.R;

import java.util.ArrayList;

/**
 * 网络状态变化接收器
 */
public class NetworkStateReceiver extends BroadcastReceiver {

    /**
     * Created lazily on the first add; being static, it outlives any single receiver instance.
     */
    private static ArrayList<NetworkStateChangeListener> listeners;

    public static void addNetstateChangeListener(NetworkStateChangeListener changeListener) {
        if (listeners == null) {
            listeners = new ArrayList<>();
        }
        // Null and already registered listeners are skipped, so each listener gets one callback
        // per broadcast.
        if (changeListener != null && !listeners.contains(changeListener)) {
            listeners.add(changeListener);
        }
    }

    public static void removeNetstateChangeListener(NetworkStateChangeListener changeListener) {
        // Removing a listener that was never added does nothing.
        if (listeners != null && listeners.contains(changeListener)) {
            listeners.remove(changeListener);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Null only before the first add; the list is never reset, so a disconnect still shows the
        // toast after every listener has been removed.
        if (listeners != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Without the service no state can be read, so the user sees network_disable and no
            // listener is called.
            if (connectivityManager == null) {
                Utils.showToast(R.string.network_disable);
                return;
            }

            State wifiState = null;
            State mobileState = null;
            NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo gprsNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (wifiNetworkInfo != null) {
                wifiState = wifiNetworkInfo.getState();
            }
            if (gprsNetworkInfo != null) {
                mobileState = gprsNetworkInfo.getState();
            }
            // Online means at least one of Wi-Fi or mobile reports CONNECTED; a missing
            // NetworkInfo leaves its state null, which counts as offline. Example: Wi-Fi
            // DISCONNECTED with mobile CONNECTED goes to connected().
            if (State.CONNECTED != wifiState && State.CONNECTED != mobileState) {
                Utils.showToast(R.string.network_disconnected);
                for (NetworkStateChangeListener listener : listeners) {
                    listener.disconnected();
                }
            } else {
                for (NetworkStateChangeListener listener : listeners) {
                    listener.connected();
                }
            }
        }
    }

    /**
     * 网络改变监听
     */
    public interface NetworkStateChangeListener {
        void disconnected();

        /**
         * @description 已连接网络
         */
        void connected();
    }
}
