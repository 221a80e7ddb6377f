/*
 * Limits how often named operations may run. Each registered name has a counter and a threshold,
 * and invoke allows a call and counts it only while the counter is below the threshold. A task
 * posted on the EventCore every five minutes shrinks every counter. That task is started by a
 * register call that finds the map empty, and it reposts itself only while names remain
 * registered. One instance is shared, built with the EventCore of the first get call.
 */
package com.meizu.platform.base;

import com.meizu.platform.event.EventCore;
import com.meizu.platform.util.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * The implementation of {Interceptor}.
 */
public class AndroidInterceptor implements Interceptor {

    private EventCore mEventCore;
    /**
     * Refresh period of 300,000 ms.
     */
    private long mInterval = 5 * 60 * 1000;
    /**
     * Maps each name to a pair of (calls counted, threshold).
     */
    private HashMap<String, Pair<Integer, Integer>> mThresholdMap;
    private static AndroidInterceptor sInstance;

    private AndroidInterceptor(EventCore eventCore) {
        mEventCore = eventCore;
        mThresholdMap = new HashMap<String, Pair<Integer, Integer>>();
    }

    /**
     * Get an {AndroidInterceptor}'s instance.
     *
     * @param eventCore the {EventCore}'s implement
     */
    public static synchronized AndroidInterceptor get(EventCore eventCore) {
        // Later calls return the existing instance and ignore their eventCore argument.
        if (sInstance == null) {
            sInstance = new AndroidInterceptor(eventCore);
        }
        return sInstance;
    }

    private void refresh() {
        for (Map.Entry<String, Pair<Integer, Integer>> entry : mThresholdMap.entrySet()) {
            Pair<Integer, Integer> pair = entry.getValue();
            // Runs under the map lock. Counters up to 4 drop to 0 and larger ones are divided by
            // four, so 10 becomes 2.
            if (pair.first <= 4) {
                pair.first = 0;
            } else {
                pair.first = pair.first >> 2;
            }
        }
    }

    @Override
    public boolean invoke(String name) {
        boolean ret = false;
        synchronized (mThresholdMap) {
            Pair<Integer, Integer> pair = mThresholdMap.get(name);
            if (pair != null) {
                // Unregistered names and names at their threshold are refused, and a threshold of
                // 0 or below refuses every call.
                if (pair.first < pair.second) {
                    ret = true;
                    pair.first++;
                    if (pair.first > pair.second) {
                        pair.first = pair.second;
                    }
                } else {
                    Logger.w("AndroidInterceptor", "[invoke] " + name + " invoke too frequently");
                }
            } else {
                Logger.w("AndroidInterceptor", "[invoke] " + name + " not registered");
            }
        }
        return ret;
    }

    @Override
    public void register(String name, int threshold) {
        synchronized (mThresholdMap) {
            if (mThresholdMap.isEmpty()) {
                mEventCore.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (mThresholdMap) {
                            refresh();
                            if (!mThresholdMap.isEmpty()) {
                                mEventCore.postDelayed(this, mInterval);
                            }
                        }
                    }
                }, mInterval);
            }
            Pair<Integer, Integer> pair = mThresholdMap.get(name);
            if (pair != null) {
                // Re-registering replaces only the threshold and keeps the current count. A
                // threshold lowered below the count refuses calls until refresh decays the count.
                pair.second = threshold;
            } else {
                pair = new Pair<Integer, Integer>(0, threshold);
                mThresholdMap.put(name, pair);
            }
        }
    }

    @Override
    public boolean registered(String name) {
        return mThresholdMap.containsKey(name);
    }

    @Override
    public void unregister(String name) {
        synchronized (mThresholdMap) {
            mThresholdMap.remove(name);
        }
    }
}
