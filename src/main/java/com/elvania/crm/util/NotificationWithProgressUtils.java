/*
 * Posts a notification whose body is a custom layout holding a message and a progress bar, through
 * one lazily created shared instance. The setters store the message, the progress and the bar's
 * visibility. showNotification then builds a fresh ongoing notification from those values, so
 * callers set first and show after; re-posting under the same id updates the notification in
 * place. showCommonNotification posts a plain, tap-dismissed message under the app name instead.
 * Either form can be removed at once or after a delay on the main thread. The stored values are
 * shared by all ids, so uploads running side by side see each other's last message and progress.
 */
package com.elvania.crm.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.RemoteViews;

import com.elvania.crm.storage.MainApplication;
import com.elvania.saas.crm.R;

/**
 * A notification with a message and a progress bar, for uploads that run in the background (a
 * dynamic, a work report, a mail). The id of each notification is chosen by its caller.
 */
public class NotificationWithProgressUtils {

    private static NotificationWithProgressUtils instance;

    private final Context context;
    private final NotificationManager notificationManager;
    /**
     * Bound to the main looper, so delayed cancels run on the main thread whichever thread
     * scheduled them.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String message = "";
    private int progress;
    /**
     * Holds a View visibility constant (VISIBLE, INVISIBLE or GONE), which showNotification passes
     * unchanged to setViewVisibility.
     */
    private int progressBarVisibility = View.VISIBLE;

    private NotificationWithProgressUtils(Context context) {
        this.context = context;
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Forces NotificationUtils to exist first, so on Android 8.0+ its channel is registered
        // before anything is posted to CHANNEL_ID from here.
        NotificationUtils.getInstance();
    }

    public static synchronized NotificationWithProgressUtils getInstance() {
        if (instance == null) {
            instance = new NotificationWithProgressUtils(MainApplication.getInstance().getContext());
        }
        return instance;
    }

    public void setMessage(String message) {
        this.message = message == null ? "" : message;
    }

    public void setProgressBar(int progress) {
        // Clamped to the bar's maximum of 100 used in showNotification: 150 becomes 100 and -5
        // becomes 0.
        this.progress = Math.max(0, Math.min(100, progress));
    }

    public void setProgressBarVisible(int visibility) {
        this.progressBarVisibility = visibility;
    }

    private Notification.Builder builder(boolean ongoing) {
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, NotificationUtils.CHANNEL_ID) : new Notification.Builder(context);
        builder.setSmallIcon(NotificationUtils.getSmallIcon()).setWhen(System.currentTimeMillis()).setOngoing(ongoing)
                .setAutoCancel(!ongoing);
        return builder;
    }

    /**
     * Shows (or updates) the notification with the message and the progress.
     */
    public void showNotification(int id) {
        // A new RemoteViews is built on every call, so the notification always reflects the
        // current stored message, progress and visibility.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.notification_whith_progress);
        views.setTextViewText(R.id.notification_progress_message, message);
        // The final false makes the bar determinate, showing progress out of 100.
        views.setProgressBar(R.id.notification_progress_bar, 100, progress, false);
        views.setViewVisibility(R.id.notification_progress_bar, progressBarVisibility);
        Notification.Builder builder = builder(true).setContentTitle(message).setContent(views);
        if (notificationManager != null) {
            notificationManager.notify(id, builder.build());
        }
    }

    /**
     * Shows a plain message in place of the progress.
     */
    public void showCommonNotification(int id, String text) {
        // This also overwrites the stored message, so a later showNotification without a new
        // setMessage shows this text above the bar.
        message = text == null ? "" : text;
        Notification.Builder builder = builder(false).setContentTitle(context.getString(R.string.app_name))
                .setContentText(message);
        if (notificationManager != null) {
            notificationManager.notify(id, builder.build());
        }
    }

    public void cancleNotification(int id) {
        if (notificationManager != null) {
            notificationManager.cancel(id);
        }
    }

    /**
     * Takes the notification away after the delay (milliseconds).
     */
    public void cancleNotification(final int id, long delay) {
        // The delay is in milliseconds. When it runs, the cancel takes away whatever is posted
        // under the id at that moment, including a notification re-posted in the meantime.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                cancleNotification(id);
            }
        }, delay);
    }
}
