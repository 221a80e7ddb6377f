package com.elvania.crm.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.umeng.analytics.MobclickAgent;
import com.elvania.crm.activity.StartActivity;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.storage.PrefercesService;
import com.elvania.saas.crm.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Process-wide handler for uncaught exceptions: logs and reports the crash, shows a toast, then
 * either schedules a restart of StartActivity or just exits, and always kills the process.
 */
public class AppCrashHandler implements Thread.UncaughtExceptionHandler {

    private static Context context;
    private final Logger logger = LoggerFactory.getLogger(AppCrashHandler.class);
    private PendingIntent pending;
    private AlarmManager alarmManager;

    private AppCrashHandler() {
    }

    /**
     * Must be called once with a long-lived context; the context is kept in a static field and
     * used after the crash.
     */
    public static void initialize(Context c) {
        context = c;
        Thread.setDefaultUncaughtExceptionHandler(new AppCrashHandler());
    }

    /**
     * Tracks crash timestamps as a comma-separated list in preferences. The first and second crash
     * append their time and allow a restart. At the third, if it came within 15000 ms of the
     * first, restart is refused so a crash loop ends in exit. The list is cleared either way and
     * counting starts over. Example: "1000,5000,12000" gives 12000 - 1000 = 11000 < 15000, so no
     * restart.
     */
    private boolean checkNeedRestart() {
        boolean needRestart = true;

        String timeSeq = String.valueOf(System.currentTimeMillis());

        PrefercesService preferces = MainApplication.getInstance().getPreferces();
        String crashTimeSeq = preferces.get("APP_CRASH_TIME_SEQ");

        logger.debug("crashTimeSeq: " + crashTimeSeq);
        if (crashTimeSeq != null) {
            String[] timeSeqs = crashTimeSeq.split(",");

            if (timeSeqs.length >= 3) {
                // Index 2 is the oldest stored entry after the first two, not the current crash
                // time.
                long minus = Long.valueOf(timeSeqs[2]) - Long.valueOf(timeSeqs[0]);

                if (minus < 15000) {
                     needRestart = false;
                }

                preferces.put("APP_CRASH_TIME_SEQ", null);
            } else {
                preferces.put("APP_CRASH_TIME_SEQ", crashTimeSeq.concat(",").concat(timeSeq));
            }
        } else {
            preferces.put("APP_CRASH_TIME_SEQ", timeSeq);
        }

        logger.debug("needRestart: " + needRestart);

        return needRestart;
    }

    @Override
    public void uncaughtException(final Thread thread, final Throwable exception) {
        // The work runs on a new thread because the crashing thread may be the main thread, whose
        // looper can no longer run.
        new Thread() {
            public void run() {
                // Toast 显示需要出现在一个线程的消息队列中
                Looper.prepare();

                try {
                    logger.error(thread + ", " + Utils.getStackTrace(exception));

                    //umeng自定义统计错误
                    MobclickAgent.reportError(context, exception);
                    
                    // Must run before the toast is chosen, since it picks restart or exit text.
                    final boolean needRestart = checkNeedRestart();
                    int relId;
                    if (needRestart) {
                        relId = R.string.app_error_restart;
                    } else {
                        relId = R.string.app_error_exit;
                    }

                    try {
                        Utils.showToast(relId);
                    } catch (Exception e) {
                        logger.error("May be android.view.InflateException? ignore it: " + Utils.getStackTrace(e));
                    }

                    // Separate thread so the toast can show while this thread's looper runs; it
                    // sleeps 2000 ms to leave the toast visible before the process dies.
                    new Thread() {
                        public void run() {
                            try {
                                MainApplication.getInstance().removeAllActivities();

                                if (needRestart) {
                                    if (alarmManager == null) {
                                        Intent intent = new Intent(context, StartActivity.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        pending = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

                                        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                                        // Fires immediately, so StartActivity launches after the
                                        // process is killed.
                                        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis(), pending);
                                    }
                                } else {
                                    if (alarmManager != null) {
                                        alarmManager.cancel(pending);
                                        alarmManager = null;
                                    }
                                }

                                Thread.sleep(2000);
                            } catch (Exception e) {
                                logger.error(thread + ", exception: " + Utils.getStackTrace(e));
                            } finally {
                                android.os.Process.killProcess(android.os.Process.myPid());
                                System.exit(0);
                            }
                        }
                    }.start();
                } catch (Exception e) {
                    logger.error(thread + ", exception: " + Utils.getStackTrace(e));
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(0);
                }

                // Needed for the toast to display; the loop only ends when the process is killed.
                Looper.loop();
            }
        }.start();
    }
}
