/*
 * Handles a broadcast carrying a ScheduleTask under "task". It posts a notification that opens the
 * main screen with that task, brings TaskNotifyActivity to the front and then briefly wakes the
 * screen. The task id serves both as the notification id and as the PendingIntent request code, so
 * a repeat broadcast for the same task replaces that task's earlier notification instead of adding
 * another.
 */
package com.elvania.crm.activity.task;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.elvania.crm.activity.MainPagerIndicatorActivity;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.model.task.ScheduleTask;
import com.elvania.saas.crm.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskReceiver extends BroadcastReceiver {
    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager mNotificationManager =
                (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without a task there is nothing to show and nothing to key the notification on, so the
        // broadcast is dropped after logging.
        ScheduleTask task = (ScheduleTask)intent.getSerializableExtra("task");
        if (task == null) {
            logger.error("Receive ScheduleTask is null, cancle this Notification, return");
            return;
        }
        Intent notificationIntent = new Intent(context, MainPagerIndicatorActivity.class);
        notificationIntent.putExtra("notifyType", Common.NotifyType.task.getValue());
        notificationIntent.putExtra("task", task);
        // 第二各参数，如果notifiactionIntent一致，产生的pendingIntent也一致
        // 导致点击一个消息后，所有消息没效果，所以requestCode要能区分开
        PendingIntent contentIntent = PendingIntent.getActivity(context, task.getId().intValue(), notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        String title = context.getString(R.string.task_notify_title);

        Notification.Builder builder = new Notification.Builder(context);
        // With auto-cancel off, tapping the notification opens the main screen but leaves the
        // entry in the tray.
        builder.setAutoCancel(false);
        builder.setContentTitle(title);
        builder.setContentText(task.getTitle());
        builder.setSmallIcon(R.mipmap.icon_app);
        builder.setContentIntent(contentIntent);
        builder.setOngoing(false);
        mNotificationManager.notify(task.getId().intValue(), builder.build());
        Intent i = new Intent(context, TaskNotifyActivity.class);
        i.putExtra("task", task);
        // A receiver's context is not an Activity, so starting an activity from here requires
        // FLAG_ACTIVITY_NEW_TASK.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
        wakeUpAndUnlock(context);
    }

    /**
     * 点亮屏幕方法
     */
    public void wakeUpAndUnlock(Context context) {
        KeyguardManager km = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
        KeyguardManager.KeyguardLock kl = km.newKeyguardLock("unLock");
        // 解锁
        kl.disableKeyguard();
        // 获取电源管理器对象
        PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_DIM_WAKE_LOCK, "bright");
        // 点亮屏幕
        wl.acquire();
        // 释放
        wl.release();
        // 恢复锁屏
        kl.reenableKeyguard();
    }
}
