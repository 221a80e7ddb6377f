/*
 * Asks the server whether a newer app package exists and, when one does, offers an upgrade prompt
 * that downloads and installs it. onPreExecute cancels the task when there is no network and
 * otherwise shows a WaitDialog2 overlay. doInBackground sends the installed versionCode and
 * package type through the check_version request and returns the parsed Version or null.
 * onPostExecute hides the overlay and, for a non-null Version, shows a ConfirmDialog with the
 * caller's message; declining it closes the hosting activity.
 */
package com.elvania.crm.task;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.google.gson.reflect.TypeToken;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.Version;
import com.elvania.crm.logic.packageversion.manager.PackageManager;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.util.PhoneUtils;
import com.elvania.crm.util.Utils;
import com.elvania.crm.widget.customer.ConfirmDialog;
import com.elvania.crm.widget.customer.WaitDialog2;
import com.elvania.saas.crm.R;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 检查更新功能
 */
public class FunctionUpgradeTask extends AsyncTask<Void, Void, Version> {
    /**
     * Current request handle, cancelled before a new request is made and when the task is
     * cancelled.
     */
    private RequestResult<Version> versionRequestResult;

    private Logger logger = LoggerFactory.getLogger(FunctionUpgradeTask.class);

    private FragmentActivity activity;
    WaitDialog2 dialog;
    private String mMessage;

    public FunctionUpgradeTask(Context context, String message) {
        super();
        // The context must be a FragmentActivity, or this cast throws ClassCastException.
        this.activity = (FragmentActivity) context;
        this.mMessage = message;
    }

    @Override
    protected void onPreExecute() {
        if (!PhoneUtils.isNetAvailable()) {
            // Without a network no overlay is shown and the task is cancelled, so onCancelled runs
            // instead of onPostExecute.
            cancel(true);
        } else {
            showDialog();
        }
        super.onPreExecute();
    }

    @Override
    protected Version doInBackground(Void... params) {
        Version version = null;

        if (versionRequestResult != null) {
            versionRequestResult.cancle();
            versionRequestResult = null;
        }

        int type = 0;
        int versionCode = 0;
        type = PackageManager.getPackageManager().getCurrentPachageType();
        PackageInfo info = MainApplication.getInstance().getPackageInfo();
        if (info == null) {
            versionCode = 0;
        } else {
            versionCode = info.versionCode;
        }

        // type is always sent as "0", version carries the installed versionCode (0 when
        // PackageInfo is missing) and condition carries the package type.
        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("type", "0");
        paramsMap.put("version", String.valueOf(versionCode));
        paramsMap.put("condition", String.valueOf(type));

        // The TypeToken keeps the generic Result<Version> type so the response can be parsed into
        // it.
        Type type2 = new TypeToken<Result<Version>>() {
        }.getType();
        versionRequestResult = HttpRequestProxy.getInstance().request(type2,
                R.string.check_version, paramsMap, null, false);

        try {
            if (versionRequestResult != null) {
                // A null result or an exception from getResultData leaves version null, which
                // onPostExecute treats as nothing to offer.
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
            // The overlay is hidden first, so it goes away on both outcomes.
            dismissDialog();
            if (result == null) {
                cancel(true);
                return;
            } else {
                onFunctionUpdate(mMessage, result);
            }
        } catch (Exception e) {
            logger.error("onPostExecute:" + Utils.getStackTrace(e));
        }
        super.onPostExecute(result);
    }

    /**
     * 功能更新
     */
    @SuppressWarnings("deprecation")
    private void onFunctionUpdate(String message,final Version version) {
        final ConfirmDialog confirDialog = new ConfirmDialog(activity);
        confirDialog.setMessageText(message);
        confirDialog.setCenter(true);
        confirDialog.setmConfirmText(activity.getResources().getString(R.string.upgrade));
        confirDialog.setShowConfirm(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The APK download needs mounted external storage; otherwise only a toast is shown
                // and the prompt closes.
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    logger.debug(version.getUrl());
                    new DownAndInstallApkTask(version.getUrl()).execute();
                } else {
                    Utils.showToast(R.string.setting_sdcard_unusable);
                }
                confirDialog.dismiss();
            }
        });
        confirDialog.setmCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Declining the upgrade also finishes the hosting activity.
                confirDialog.dismiss();
                activity.finish();
            }
        });
        confirDialog.show();
    }

    /** 显示遮罩层 */
    protected void showDialog() {
        // No overlay is shown for a missing or finishing activity.
        if (activity == null || activity.isFinishing()) {
            return;
        }

        // Any earlier overlay is dismissed so that only one is open at a time.
        if (dialog != null) {
            dismissDialog();
        }
        dialog = new WaitDialog2(activity);
        dialog.show();
    }

    /** 隐藏遮罩层 */
    protected void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
        // Cleared even when it was already null, so dismissDialog can be called repeatedly.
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
