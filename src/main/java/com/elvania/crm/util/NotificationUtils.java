/*
 * Builds and posts the app's status-bar notifications through one shared instance, created lazily
 * from the application context. The constructor looks up the system NotificationManager. On
 * Android 8.0 and later it also registers the channel that every notification built here is posted
 * to. Callers may set a tap intent, then call showSendingNotification or showCommonNotification;
 * each builds a notification with the app name as its title and posts it under the caller's id.
 * Posting again with the same id replaces the earlier notification, and cancleNotification removes
 * it.
 */
package com.elvania.crm.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import com.elvania.crm.storage.MainApplication;
import com.elvania.saas.crm.R;

/**
 * The app's status-bar notifications: showing, replacing and cancelling them by id.
 */
public class NotificationUtils {

    /**
     * NotificationWithProgressUtils also builds its notifications on this channel, so both kinds
     * share one entry in the system settings.
     */
    public static final String CHANNEL_ID = "crm_default";

    private static NotificationUtils instance;

    private final Context context;
    private final NotificationManager notificationManager;
    private PendingIntent contentIntent;

    private NotificationUtils(Context context) {
        this.context = context;
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26. Creating a channel whose id is already registered with
        // the same values changes nothing, so building the singleton again is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    /**
     * Synchronized so that two threads calling at once cannot each construct an instance and
     * register the channel twice.
     */
    public static synchronized NotificationUtils getInstance() {
        if (instance == null) {
            instance = new NotificationUtils(MainApplication.getInstance().getContext());
        }
        return instance;
    }

    /**
     * The icon of the app's notifications.
     */
    public static int getSmallIcon() {
        return R.mipmap.icon_app;
    }

    public NotificationManager getNotificationManager() {
        return notificationManager;
    }

    /**
     * What a tap on the next notification opens.
     */
    public NotificationUtils setContentIntent(PendingIntent contentIntent) {
        this.contentIntent = contentIntent;
        return this;
    }

    /**
     * Ongoing and auto-cancel are always opposite here. A sending notification cannot be swiped
     * away and survives a tap, while a common one disappears when tapped.
     */
    private Notification.Builder builder(CharSequence text, boolean ongoing) {
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, CHANNEL_ID) : new Notification.Builder(context);
        builder.setSmallIcon(getSmallIcon()).setContentTitle(context.getString(R.string.app_name)).setContentText(text)
                .setWhen(System.currentTimeMillis()).setOngoing(ongoing).setAutoCancel(!ongoing);
        // The intent is never cleared after use, so it applies to every later notification built
        // by this instance until setContentIntent replaces it.
        if (contentIntent != null) {
            builder.setContentIntent(contentIntent);
        }
        return builder;
    }

    /**
     * Shows that something is being sent; it stays until cancelled.
     */
    public void showSendingNotification(int id, CharSequence text) {
        showNotification(id, builder(text, true).build());
    }

    /**
     * Shows a message that a tap takes away.
     */
    public void showCommonNotification(int id, CharSequence text) {
        showNotification(id, builder(text, false).build());
    }

    public void showNotification(int id, Notification notification) {
        // The service lookup can yield null, and then showing and cancelling both quietly do
        // nothing.
        if (notificationManager != null) {
            notificationManager.notify(id, notification);
        }
    }

    public void cancleNotification(int id) {
        if (notificationManager != null) {
            notificationManager.cancel(id);
        }
    }
}
