/*
 * Downloads an APK from a URL into external storage while showing a progress notification, then
 * opens the installer. onPreExecute posts a notification built on a custom RemoteViews layout.
 * doInBackground picks a directory with enough free space and streams the file in 1024-byte
 * chunks, publishing progress in steps of 2. onProgressUpdate rewrites the notification views.
 * onPostExecute either launches the install intent or marks the notification as failed. The layout
 * resource id doubles as the notification id, so every post replaces the same notification.
 */
package com.elvania.crm.task;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.widget.RemoteViews;

import com.elvania.crm.activity.MainPagerIndicatorActivity;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.util.FileUtils;
import com.elvania.crm.util.NotificationUtils;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.saas.crm.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DownAndInstallApkTask extends AsyncTask<String, Integer, File> {
    private Logger logger = LoggerFactory.getLogger(DownAndInstallApkTask.class);

    private Context context;

    /**
     * The URL comes only from the constructor; the varargs passed to execute are ignored.
     */
    private String downloadUrl;

    /**
     * Optional. When set, it names the saved file and replaces the default ticker and progress
     * text.
     */
    private String fileName;

    private Notification notif;

    private NotificationManager manager;

    /**
     * Starts true, becomes false when the background work begins, and becomes true again in
     * onPostExecute.
     */
    private boolean isDownLoadTaskFinish = true;

    public DownAndInstallApkTask(String url) {
        this.context = MainApplication.getInstance().getContext();
        this.downloadUrl = url;
    }

    public DownAndInstallApkTask(String url, String fileName) {
        this.context = MainApplication.getInstance().getContext();
        this.downloadUrl = url;
        this.fileName = fileName;
    }

    public boolean isDownLoadTaskFinish() {
        return isDownLoadTaskFinish;
    }

    @Override
    protected void onPreExecute() {
        Intent intent = new Intent(context, MainPagerIndicatorActivity.class);
        // Tapping the notification opens MainPagerIndicatorActivity.
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, 0);
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notif = new Notification();
        notif.icon = NotificationUtils.getSmallIcon();
        System.out.println("fileName:" + fileName);
        notif.tickerText = context.getResources().getString(R.string.setting_version_download);
        if (StringUtils.hasLength(fileName)) {
            notif.tickerText = fileName + context.getResources().getString(R.string.downloading);
        }
        notif.contentView = new RemoteViews(context.getPackageName(), R.layout.notification_whith_progress);
        notif.contentIntent = pIntent;
        // Posts the notification before any bytes arrive, so later progress updates and the
        // failure message modify this same entry.
        manager.notify(R.layout.notification_whith_progress, notif);
    }

    @Override
    protected File doInBackground(String... arg0) {
        isDownLoadTaskFinish = false;
        File file = null;
        URL url;
        HttpURLConnection conn = null;
        FileOutputStream outputStream = null;
        InputStream inputStream = null;
        try {
            // Prepares a Looper on the worker thread if it has none. This method calls
            // Utils.showToast from this thread.
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }
            File storageDirImpl = null;
            url = new URL(downloadUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(60000);
            conn.setRequestMethod("GET");
            // Any status other than 200 skips the download entirely, leaves file null and ends in
            // the failure notification.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                int fileLength = conn.getContentLength();

                String sdCardState = Environment.getExternalStorageState();
                if (sdCardState.equals(Environment.MEDIA_MOUNTED)) {
                    File sdCardDir = Environment.getExternalStorageDirectory();// 获取SDCard根目录
                    // Prefers the external storage root when its free space exceeds the content
                    // length. Otherwise it takes the first other storage directory that has enough
                    // space, skipping the root path itself.
                    if (FileUtils.getDirAvailableSize(sdCardDir) > fileLength) {
                        storageDirImpl = sdCardDir;
                    } else {
                        File[] storageDirecs = FileUtils.getStorageDirectory();
                        if (storageDirecs != null && storageDirecs.length > 0) {
                            for (File storageDir : storageDirecs) {
                                if (!sdCardDir.getAbsolutePath().equals(storageDir.getAbsolutePath())) {
                                    if (FileUtils.getDirAvailableSize(storageDir) > fileLength) {
                                        storageDirImpl = storageDir;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }

                // When no directory has room, the user only sees a toast and the method carries
                // on.
                if (storageDirImpl == null) {
                    Utils.showToast(R.string.setting_sdcard_full);
                }

                String end_name = context.getString(R.string.app_name_en);
                File file_dir = new File(storageDirImpl, end_name);
                // Ensures a directory named after app_name_en exists. A plain file with that name
                // is deleted and replaced by a directory.
                if (!file_dir.exists()) {
                    file_dir.mkdirs();
                } else {
                    if (!file_dir.isDirectory()) {
                        file_dir.delete();
                        file_dir.mkdirs();
                    }
                }

                logger.debug("file_dir: " + file_dir);
                String[] fileEndingApk = context.getResources().getStringArray(R.array.fileEndingPackage);
                // Uses the caller's fileName if present; otherwise the app name followed by entry
                // 4 of the fileEndingPackage array.
                if (StringUtils.hasLength(fileName)) {
                    file = new File(file_dir, fileName);
                } else {
                    file = new File(file_dir, end_name + fileEndingApk[4]);
                }
                // Deletes an earlier file of the same name so the download fully replaces it.
                if (file.exists()) {
                    file.delete();
                }

                inputStream = conn.getInputStream();
                outputStream = new FileOutputStream(file);
                byte[] buf = new byte[1024];
                int len = 0;
                long total = 0;
                int mProgress = 0;
                int mProgress_temp = 0;
                while ((len = inputStream.read(buf)) != -1) {
                    outputStream.write(buf, 0, len);
                    total += len;
                    // Example with a 1,000,000-byte file: the temp value reaches 3 at 30,000 bytes
                    // and 2 is published, then 4 is published at 5%. Each publish raises the shown
                    // value by 2, and reaching 100 also forces a publish.
                    mProgress_temp = (int) (total * 100 / fileLength);
                    if (mProgress_temp - 2 > mProgress || mProgress_temp == 100) {
                        mProgress += 2;
                        publishProgress(mProgress);
                    }
                }
                outputStream.flush();
            }
        } catch (Exception e) {
            logger.error("Exception:" + Utils.getStackTrace(e));
            Utils.showToast(R.string.download_fail);
            file = null;
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    logger.error("IOException:" + Utils.getStackTrace(e));
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    logger.error("IOException:" + Utils.getStackTrace(e));
                }
            }
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception e) {
                    logger.error("Exception:" + Utils.getStackTrace(e));
                }
            }
        }
        return file;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        String messageStr = context.getString(R.string.setting_version_download_progress);
        // The message shows the caller's fileName when one is set; otherwise it shows the generic
        // progress string.
        if (StringUtils.hasLength(fileName)) {
            messageStr = fileName;
        }
        notif.contentView.setTextViewText(R.id.notification_message, messageStr);// 提示消息
        notif.contentView.setTextViewText(R.id.progress_value, progress[0] + "%");
        notif.contentView.setProgressBar(R.id.notification_progress, 100, progress[0], false);// 100为最大值，progress为当前进度
        manager.notify(R.layout.notification_whith_progress, notif);
    }

    @Override
    protected void onPostExecute(File file) {
        // Success removes the progress notification and starts the installer.
        // FLAG_ACTIVITY_NEW_TASK is added only when Utils.isVersion(Build.VERSION_CODES.N) returns
        // false.
        isDownLoadTaskFinish = true;
        if (file != null) {// 安装Apk
            cancelNotification();
            Intent intent = FileUtils.getApkFileIntent(file);
            if (!Utils.isVersion(Build.VERSION_CODES.N)) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        } else {// 消息通知处理
            // Failure keeps the notification and replaces its message with the download-failed
            // text.
            notif.contentView.setTextViewText(R.id.notification_message, context.getString(R.string.download_fail));
            manager.notify(R.layout.notification_whith_progress, notif);
        }
    }

    /**
     * Removes the notification posted under the layout id. The manager is assigned in
     * onPreExecute, so this depends on that step having run.
     */
    public void cancelNotification() {
        manager.cancel(R.layout.notification_whith_progress);
    }
}
