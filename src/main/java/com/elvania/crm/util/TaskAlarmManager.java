/*
 * Schedules and cancels one wake-up alarm per task. Each alarm fires a broadcast to TaskReceiver
 * that carries the task. Every id with a pending alarm is also written to a string set in private
 * preferences. That set is the only record of what is pending, which lets cancelTaskAlarm() clear
 * every alarm at once and lets resetTaskAlarm rebuild them from the stored tasks of the signed-in
 * user. Every method reaches the system through the application context held by MainApplication.
 */
package com.elvania.crm.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.elvania.crm.activity.task.TaskReceiver;
import com.elvania.crm.data.model.task.ScheduleTask;
import com.elvania.crm.storage.DBHelper;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.storage.dao.task.ScheduleTaskDaoImpl;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The reminders of tasks: an alarm at a task's alert time (its end time less the reminder's lead)
 * that starts TaskReceiver. The ids of the set alarms are kept, so all of them can be cancelled at
 * logout and set again after a reboot.
 */
public class TaskAlarmManager {

    private static final String PREFERENCES = "task_alarm";
    private static final String KEY_IDS = "ids";

    private TaskAlarmManager() {
    }

    private static Context context() {
        return MainApplication.getInstance().getContext();
    }

    /**
     * Sets the reminder of a task that asks for one ("Y"), is not finished and whose alert time is
     * still ahead; any other task loses its reminder.
     */
    public static void setTaskAlarm(ScheduleTask task) {
        if (task == null || task.getId() == null) {
            return;
        }
        Long alertTime = task.getAlertTime();
        // The form keeps the lead before the end time; -1 (kept by the server as the end time) is 准时.
        if (alertTime != null && task.getEndTime() != null) {
            // The kept value is a lead before the end time. With an end of 10:00 as epoch millis
            // and a value of 900000, the alarm is set for 09:45. A value equal to the end time is
            // read as an alarm at the end time itself.
            alertTime = alertTime == -1L || alertTime.equals(task.getEndTime()) ? task.getEndTime() : task.getEndTime() - alertTime;
        }
        boolean finished = "Y".equals(task.getIsFinished()) || "1".equals(task.getIsFinished());
        // Only "Y" turns the alert on, while a finished task is marked "Y" or "1". A reminder
        // whose time has already passed is removed instead of firing at once.
        if (!"Y".equals(task.getIsAlert()) || finished || alertTime == null || alertTime <= System.currentTimeMillis()) {
            cancelTaskAlarm(task.getId());
            return;
        }
        AlarmManager alarmManager = (AlarmManager) context().getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }
        // The alarm is set before the id is recorded. set() lets the system defer delivery
        // somewhat on newer Android releases.
        alarmManager.set(AlarmManager.RTC_WAKEUP, alertTime, pendingIntent(task.getId(), task));
        Set<String> ids = savedIds();
        ids.add(String.valueOf(task.getId()));
        saveIds(ids);
    }

    public static void setTaskAlarm(List<ScheduleTask> tasks) {
        if (tasks == null) {
            return;
        }
        for (ScheduleTask task : tasks) {
            setTaskAlarm(task);
        }
    }

    /**
     * The cancel works with an intent that has no task attached, because alarms are matched on
     * action, target and request code, not on extras.
     */
    public static void cancelTaskAlarm(Long taskId) {
        if (taskId == null) {
            return;
        }
        AlarmManager alarmManager = (AlarmManager) context().getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.cancel(pendingIntent(taskId, null));
        }
        Set<String> ids = savedIds();
        if (ids.remove(String.valueOf(taskId))) {
            saveIds(ids);
        }
    }

    /**
     * Cancels every reminder that was set.
     */
    public static void cancelTaskAlarm() {
        // The loop walks a copy of the set, and each call rewrites the stored set, so the final
        // save of an empty set also clears any entry that would not parse.
        for (String id : savedIds()) {
            try {
                cancelTaskAlarm(Long.valueOf(id));
            } catch (NumberFormatException e) {
                // a damaged entry
            }
        }
        saveIds(new HashSet<String>());
    }

    /**
     * Sets the reminders of the signed-in user's tasks again (alarms don't survive a reboot).
     */
    public static void resetTaskAlarm() {
        try {
            Long userId = DataUtils.getUserId();
            if (userId == null) {
                return;
            }
            ScheduleTaskDaoImpl dao = (ScheduleTaskDaoImpl) DBHelper.getInstance().getDao(ScheduleTask.class);
            // Each task re-reads and rewrites the stored id set. Any failure, including one from
            // the database, is logged and leaves the alarms set so far in place.
            setTaskAlarm(dao.getDataByUserId(userId));
        } catch (Exception e) {
            MainApplication.logger.error(Utils.getStackTrace(e));
        }
    }

    private static PendingIntent pendingIntent(Long taskId, ScheduleTask task) {
        Intent intent = new Intent(context(), TaskReceiver.class);
        // The task id in the action keeps each task's intent distinct. Without it, ids whose
        // intValue() is the same would share one alarm.
        intent.setAction("com.elvania.crm.TASK_ALARM_" + taskId);
        if (task != null) {
            intent.putExtra("task", task);
        }
        // FLAG_UPDATE_CURRENT replaces the extras of an existing alarm, so setting a task again
        // delivers its newest data.
        return PendingIntent.getBroadcast(context(), taskId.intValue(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static Set<String> savedIds() {
        SharedPreferences preferences = context().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // The set returned by the preferences must not be changed in place, so callers always get
        // their own copy to edit.
        return new HashSet<String>(preferences.getStringSet(KEY_IDS, new HashSet<String>()));
    }

    private static void saveIds(Set<String> ids) {
        context().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putStringSet(KEY_IDS, ids).apply();
    }
}
