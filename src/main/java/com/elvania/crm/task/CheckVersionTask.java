/*
 * Asks the server for the latest app version on a background thread and decides on the main thread
 * whether to offer an update. onPreExecute checks the network and shows a wait dialog.
 * doInBackground sends the installed versionCode and package type through HttpRequestProxy.
 * onPostExecute compares the returned code with the installed one. When it is newer, the task sets
 * the new-version preference, sends the CHECK_VERSION_NEW local broadcast and shows
 * CheckVersionDialog, whose buttons can start DownAndInstallApkTask, toggle the "isTipsAgain"
 * preference or close the app. Nearly every outcome ends with onPreCheckListener.onChecked(0,
 * true); the one exception is the branch that starts a download.
 */
package com.elvania.crm.task;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.CheckBox;

import com.google.gson.reflect.TypeToken;
import com.elvania.crm.activity.MainPagerIndicatorActivity;
import com.elvania.crm.activity.NewVersionInfoActivity;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.Version;
import com.elvania.crm.listener.OnPreCheckListener;
import com.elvania.crm.logic.packageversion.manager.PackageManager;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.storage.PrefercesService;
import com.elvania.crm.util.PhoneUtils;
import com.elvania.crm.util.Utils;
import com.elvania.crm.widget.customer.CheckVersionDialog;
import com.elvania.crm.widget.customer.WaitDialog2;
import com.elvania.saas.crm.R;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CheckVersionTask extends AsyncTask<Void, Void, Version> {
    private Logger logger = LoggerFactory.getLogger(CheckVersionTask.class);

    private FragmentActivity activity;

    /**
     * True for an automatic check. It suppresses the "already newest" toast and lets a stored
     * "isTipsAgain" value of "no" skip the dialog.
     */
    private boolean autoDetected;

    /**
     * Gates every toast in this task and is also passed through to the HTTP request.
     */
    private boolean showPromption;

    private PrefercesService preferces;

    /**
     * The wait dialog shown while the request runs. Inside onPostExecute a local
     * CheckVersionDialog named dialog shadows this field.
     */
    WaitDialog2 dialog;

    private OnPreCheckListener onPreCheckListener;

    /**
     * Kept so that a new doInBackground run or onCancelled can cancel a request that is still in
     * flight.
     */
    private RequestResult<Version> versionRequestResult;

    public CheckVersionTask(FragmentActivity activity, boolean autoDetected, boolean showPromption) {
        this.activity = activity;
        this.autoDetected = autoDetected;
        this.showPromption = showPromption;
        preferces = MainApplication.getInstance().getPreferces();
    }

    public CheckVersionTask(FragmentActivity activity, boolean autoDetected, boolean showPromption,
            OnPreCheckListener onPreCheckListener) {
        this(activity, autoDetected, showPromption);
        this.onPreCheckListener = onPreCheckListener;
    }

    @Override
    protected void onPreExecute() {
        // With no network, cancel(true) makes AsyncTask call onCancelled instead of onPostExecute.
        // The listener is therefore notified here, because no later step will do it.
        if (!PhoneUtils.isNetAvailable()) {
            // 无网络
            if (showPromption) {
                Utils.showToast(R.string.net_connection_unavailable);
            }
            if (onPreCheckListener != null) {
                onPreCheckListener.onChecked(0, true);
            }
            cancel(true);
        } else {
            // 有网络
            showDialog();
        }
        super.onPreExecute();
    }

    @Override
    protected Version doInBackground(Void... params) {
        Version version = null;
        // Cancels and drops any earlier request before starting a new one, so at most one request
        // is tracked.
        if (versionRequestResult != null) {
            versionRequestResult.cancle();
            versionRequestResult = null;
        }
        PackageManager packageManager = PackageManager.getPackageManager();
        int condition = packageManager.getCurrentPachageType();
        PackageInfo packageInfo = MainApplication.getInstance().getPackageInfo();
        // If the package info is missing, versionCode stays 0. The server then sees version 0, and
        // onPostExecute treats any positive remote code as newer.
        int versionCode = 0;
        if (packageInfo != null) {
            versionCode = packageInfo.versionCode;
        }
        Map<String, String> map = new HashMap<String, String>();
        map.put("type", "0");
        map.put("version", String.valueOf(versionCode));
        map.put("condition", String.valueOf(condition));
        // The anonymous TypeToken keeps the generic type Result<Version> so the response can be
        // parsed into a Version.
        versionRequestResult = HttpRequestProxy.getInstance().<String, Version> request(
                new TypeToken<Result<Version>>() {

                }.getType(), R.string.check_version, map, null, showPromption);
        // An exception while reading the result is logged and leaves version null, which
        // onPostExecute handles as a failed fetch.
        try {
            if (versionRequestResult != null) {
                version = versionRequestResult.getResultData();
            }
        } catch (Exception e) {
            logger.error(Utils.getStackTrace(e));
        }
        return version;
    }

    @Override
    protected void onPostExecute(final Version result) {
        try {
            dismissDialog();
            // A null result means the fetch failed: an optional toast is shown and the listener is
            // told the check finished.
            if (result == null) {
                if (showPromption) {
                    Utils.showToast(R.string.check_version_msg_error_fetch);
                }
                if (onPreCheckListener != null) {
                    onPreCheckListener.onChecked(0, true);
                }

                cancel(true);
            } else {
                PackageInfo packageInfo = MainApplication.getInstance().getPackageInfo();
                int versionCode = 0;
                if (packageInfo != null) {
                    versionCode = packageInfo.versionCode;
                }
                int remoteVersion = result.getCode();
                // Example: installed 35 and remote 36 takes the update path; remote 35 or lower
                // takes the "already newest" path.
                if (remoteVersion > versionCode) {
                    preferces.setNewVerson(true);
                    Intent localIntent = new Intent("com.elvania.crm.CHECK_VERSION_NEW");
                    LocalBroadcastManager.getInstance(activity).sendBroadcast(localIntent);
                    String isTipsAgain = MainApplication.getInstance().getPreferces()
                            .get("isTipsAgain");
                    // Only an automatic check honours "no". A manual check always shows the
                    // dialog, whatever the preference holds.
                    if (autoDetected && "no".equals(isTipsAgain)) {
                        if (onPreCheckListener != null) {
                            onPreCheckListener.onChecked(0, true);
                        }
                    } else {
                        final CheckVersionDialog dialog = new CheckVersionDialog(activity);
                        dialog.setVersion(result);
                        dialog.setAutoDetected(autoDetected);
                        dialog.setClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                switch (v.getId()) {
                                // Updating needs a non-null URL and mounted external storage. On
                                // success the download starts, "isTipsAgain" is reset to "yes",
                                // and the early return skips the listener call at the end of the
                                // click handler.
                                case R.id.dialog_item_03:// 立即更新
                                    dialog.dismiss();
                                    if (result.getUrl() == null) {
                                        if (showPromption) {
                                            Utils.showToast(R.string.check_version_msg_error_url);
                                        }
                                    } else {
                                        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                                            logger.debug("apk_download_url: " + result.getUrl());
                                            new DownAndInstallApkTask(result.getUrl()).execute();
                                            preferces.put("isTipsAgain", "yes");
                                            return;
                                        } else {
                                            if (showPromption) {
                                                Utils.showToast(R.string.setting_sdcard_unusable);
                                            }
                                        }
                                    }
                                    break;

                                case R.id.ll_dialog_item_06:// 不在提醒
                                    // The checkbox is found inside the clicked row and flipped by
                                    // hand. Checking it stores "no", which later makes automatic
                                    // checks skip the dialog; unchecking it stores "yes".
                                    CheckBox checkBox = (CheckBox) v.findViewById(R.id.dialog_item_06);
                                    if (checkBox.isChecked()) {
                                        preferces.put("isTipsAgain", "yes");
                                        checkBox.setChecked(false);
                                    } else {
                                        preferces.put("isTipsAgain", "no");
                                        checkBox.setChecked(true);
                                    }
                                    break;
                                case R.id.dialog_item_07:// 新版本简介
                                    if (activity != null) {
                                        activity.startActivity(new Intent(activity, NewVersionInfoActivity.class));
                                    }
                                    break;

                                // Any other click, such as closing the dialog, is handled here.
                                // When mustUpdate is "Y", "isTipsAgain" is reset and both this
                                // activity and the main pager activity are finished, so the app
                                // cannot be used without updating; otherwise only the dialog is
                                // dismissed.
                                default:
                                    if (result.getMustUpdate().equals("Y")) {
                                        preferces.put("isTipsAgain", "yes");
                                        activity.finish();
                                        if (MainPagerIndicatorActivity.getInstance() != null) {
                                            MainPagerIndicatorActivity.getInstance().finish();
                                        }
                                    } else {
                                        dialog.dismiss();
                                    }
                                    break;
                                }

                                // Reached after every click except the one that starts a download,
                                // so the listener may fire more than once if the dialog stays
                                // open.
                                if (onPreCheckListener != null) {
                                    onPreCheckListener.onChecked(0, true);
                                }
                            }
                        });

                        dialog.show();
                    }
                } else {
                    // 当前版本已经是最新版本
                    if (!autoDetected) {
                        // 当手动扫描的时候才提示
                        if (showPromption) {
                            Utils.showToast(R.string.setting_version_is_newest);
                        }
                    }
                    if (onPreCheckListener != null) {
                        onPreCheckListener.onChecked(0, true);
                    }
                }
            }
        } catch (Exception e) {
            // 异常时依然提示获取失败
            if (showPromption) {
                Utils.showToast(R.string.check_version_msg_error_fetch);
            }
            logger.error("onPostExecute:" + Utils.getStackTrace(e));
            if (onPreCheckListener != null) {
                onPreCheckListener.onChecked(0, true);
            }
        }
    }

    /**
     * Shows the wait dialog only while the activity is alive, replacing any dialog already
     * showing.
     */
    protected void showDialog() {
        if (activity != null && !activity.isFinishing()) {
            if (dialog != null) {
                dismissDialog();
            }

            dialog = new WaitDialog2(activity);
            dialog.show();
        }
    }

    protected void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }

        // The field is cleared even when no dialog existed, so a repeated dismiss is harmless.
        dialog = null;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (versionRequestResult != null) {
            versionRequestResult.cancle();
            versionRequestResult = null;
        }
    }
}
