/*
 * Runs Runnable callbacks after a delay by setting AlarmManager alarms that send a broadcast with
 * the given action, caught by a receiver registered on the context. Each timer is kept in a map
 * under its event string. That string is also put in the broadcast's data URI and extra, so
 * firing, cancel and cancelAll all find the same entry and the matching PendingIntent. The
 * receiver is registered when the map gains its first entry and unregistered whenever firing or
 * cancelling empties it. All map access, registration and unregistration happen under the map's
 * lock.
 */
package com.meizu.platform.base;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.meizu.platform.util.Logger;
import com.meizu.platform.util.Utility;

import java.util.HashMap;
import java.util.Map;

/**
 * An alarm wrapper base on broadcast action.
 */
public class AlarmWrapper {

    private Context mContext;
    private AlarmManager mAlarmManager;
    private String mAction;
    private WorkReceiver mTimerReceiver;
    /**
     * Pending timers keyed by event string; whether it is empty decides whether the receiver is
     * currently registered.
     */
    private HashMap<String, Timer> mTimerMap;

    private String mTag = "AlarmWrapper";
    private String mExtraEvent = "TimerEvent";
    private String mExtraScheme = "timer";

    /**
     * @param context The context to use for broadcast registering
     * @param action The action to use for broadcast registering
     */
    public AlarmWrapper(Context context, String action) {
        mContext = context;
        mAction = action;
        mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        // On a fired alarm, the timer is removed and the receiver possibly released under the
        // lock, and the callback then runs outside the lock. An event no longer in the map, such
        // as one cancelled just before its broadcast arrived, gives null and nothing runs.
        mTimerReceiver = new WorkReceiver() {

            @Override
            public void onHandleIntent(Context context, Intent intent) {
                Timer timer = null;
                synchronized (mTimerMap) {
                    timer = mTimerMap.remove(intent.getStringExtra(mExtraEvent));
                    if (mTimerMap.isEmpty()) {
                        mContext.unregisterReceiver(mTimerReceiver);
                        Logger.i(mTag, "[onHandleIntent] timer map is empty unregister " + mAction);
                    }
                }
                Logger.d(mTag, "[onReceive] " + timer);
                if (timer != null && timer.mCallback != null) {
                    timer.mCallback.run();
                }
            }
        };
        // Created after the receiver; the receiver reads it only when a broadcast arrives, which
        // needs a prior schedule call.
        mTimerMap = new HashMap<String, Timer>();
    }

    private PendingIntent getPendingIntent(String event) {
        Intent intent = new Intent(mAction);
        // Intents are matched by action and data but not by extras. Putting the event in the data
        // URI makes each event's PendingIntent distinct despite the shared request code 0, and
        // lets cancel rebuild an equal one.
        intent.setData(Uri.parse(mExtraScheme + "://" + mAction + "/" + event));
        intent.putExtra(mExtraEvent, event);
        // FLAG_ONE_SHOT allows this PendingIntent to be sent only once.
        return PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_ONE_SHOT);
    }

    /**
     * Cancel scheduled timer.
     *
     * @param event The event of scheduled timer.
     */
    public void cancel(String event) {
        // Null or empty events are ignored. An event no longer in the map, already fired or
        // cancelled, changes nothing.
        if (TextUtils.isEmpty(event)) return;
        synchronized (mTimerMap) {
            if (mTimerMap.remove(event) != null) {
                // The alarm is cancelled only for a known event; the rebuilt PendingIntent matches
                // the scheduled one because both carry the same action and data URI.
                mAlarmManager.cancel(getPendingIntent(event));
                Logger.i(mTag, "[cancel] " + event);
                if (mTimerMap.isEmpty()) {
                    mContext.unregisterReceiver(mTimerReceiver);
                    Logger.i(mTag, "[cancel] timer map is empty unregister " + mAction);
                }
            }
        }
    }

    /**
     * Cancel all scheduled timers.
     */
    public void cancelAll() {
        synchronized (mTimerMap) {
            // The guard keeps an empty map from unregistering a receiver that is not registered.
            if (!mTimerMap.isEmpty()) {
                for (Map.Entry<String, Timer> entry : mTimerMap.entrySet()) {
                    mAlarmManager.cancel(getPendingIntent(entry.getKey()));
                }
                mTimerMap.clear();
                mContext.unregisterReceiver(mTimerReceiver);
                Logger.i(mTag, "[cancelAll] timer map is empty unregister " + mAction);
            }
        }
    }

    /**
     * Schedule a callback for timer elapsed.
     *
     * @param period Timer will be triggered after [period] milliseconds
     * @param callback Will be invoked on timer elapsed
     * @param wakeup Whether or not to wake up the device when firing the timer
     * @param elapsed Use {SystemClock.elapsedRealtime} if true, otherwise {System.currentTimeMillis} to measure time
     * @return Event of scheduled timer
     */
    public String schedule(long period, Runnable callback, boolean wakeup, boolean elapsed) {
        int type;
        if (elapsed) {
            // Wakeup is used only for periods over one second: period 500 with wakeup true gives
            // ELAPSED_REALTIME, while period 2000 gives ELAPSED_REALTIME_WAKEUP.
            if (wakeup && period > 1000) {
                type = AlarmManager.ELAPSED_REALTIME_WAKEUP;
            } else {
                type = AlarmManager.ELAPSED_REALTIME;
            }
        } else {
            if (wakeup && period > 1000) {
                type = AlarmManager.RTC_WAKEUP;
            } else {
                type = AlarmManager.RTC;
            }
        }
        Timer timer = new Timer(type, period, callback);
        // The event string is the timer's toString, built from type, period, start time and
        // action.
        String event = timer.toString();
        synchronized (mTimerMap) {
            // The receiver is registered before the first timer's alarm is set. The filter needs
            // the data scheme because the broadcasts carry a data URI.
            if (mTimerMap.isEmpty()) {
                Logger.i(mTag, "[schedule] timer map is empty register " + mAction);
                IntentFilter filter = new IntentFilter(mAction);
                filter.addDataScheme(mExtraScheme);
                mContext.registerReceiver(mTimerReceiver, filter);
            }
            mTimerMap.put(event, timer);
            // setExact is used when Utility.compatApi accepts KITKAT, otherwise set. The trigger
            // is start time plus period on the clock the type selects; for example, an elapsed
            // start of 50,000 plus a period of 10,000 fires at 60,000.
            if (Utility.compatApi(Build.VERSION_CODES.KITKAT)) {
                mAlarmManager.setExact(type, timer.mSetTime + timer.mPeriod, getPendingIntent(event));
            } else {
                mAlarmManager.set(type, timer.mSetTime + timer.mPeriod, getPendingIntent(event));
            }
        }
        Logger.i(mTag, "[schedule] " + event);
        return event;
    }

    /**
     * One scheduled callback. Its start time is read from the clock that matches its alarm type:
     * wall-clock time for RTC types and time since boot otherwise.
     */
    private class Timer {

        long mPeriod;
        Runnable mCallback;
        int mType;
        long mSetTime;

        Timer(int type, long period, Runnable callback) {
            mType = type;
            mPeriod = period;
            mCallback = callback;
            if (mType == AlarmManager.RTC || mType == AlarmManager.RTC_WAKEUP) {
                mSetTime = System.currentTimeMillis();
            } else {
                mSetTime = SystemClock.elapsedRealtime();
            }
        }

        /**
         * Gives a readable label for the alarm type in the event string; any other value gives
         * Unknown.
         */
        private String nameString() {
            String type = "Unknown";
            switch (mType) {
                case AlarmManager.RTC:
                    type = "RTC";
                    break;
                case AlarmManager.RTC_WAKEUP:
                    type = "RTC_WAKEUP";
                    break;
                case AlarmManager.ELAPSED_REALTIME:
                    type = "ELAPSED_REALTIME";
                    break;
                case AlarmManager.ELAPSED_REALTIME_WAKEUP:
                    type = "ELAPSED_REALTIME_WAKEUP";
                    break;
            }
            return type;
        }

        @Override
        public String toString() {
            return "Timer{" +
                    "mType=" + nameString() +
                    ", mPeriod=" + mPeriod +
                    ", mSetTime=" + mSetTime +
                    ", mAction=" + mAction +
                    '}';
        }
    }

}
