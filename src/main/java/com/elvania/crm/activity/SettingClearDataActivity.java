/*
 * Shows a screen of data-clearing actions. Each row click builds a ConfirmDialog, and the chosen
 * clearing runs only when the user confirms. IM clearing goes through the NIM MsgService, and each
 * IM-related clear then sends the local IM_ACTION_MESSAGE_LOCAL_DELETED broadcast. "Clear all"
 * wipes preferences, cache and app data, rebuilds the database tables, and then sends the user to
 * login.
 */
package com.elvania.crm.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.RelativeLayout;

import com.j256.ormlite.support.ConnectionSource;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.msg.MsgService;
import com.elvania.crm.storage.DBHelper;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.Utils;
import com.elvania.crm.widget.customer.ConfirmDialog;
import com.elvania.crm.widget.customer.WaitDialog2;
import com.elvania.saas.crm.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SettingClearDataActivity extends CommonActivity implements View.OnClickListener {

    private RelativeLayout rlIMRecent;
    private RelativeLayout rlIMMessage;
    private RelativeLayout rlOfflineData;
    private RelativeLayout rlCacheData;
    private RelativeLayout rlAllData;
    private RelativeLayout rlCleanShowData;

    /**
     * Declared but never used in this class.
     */
    private final Logger logger = LoggerFactory.getLogger(SettingClearDataActivity.class);

    @SuppressLint("ResourceAsColor")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTvLeft(0, R.mipmap.common_back);
        getTopbarTitle().setText(R.string.setting_item_clear_data);

        // The clean-show-data row is made visible only for admins; otherwise the layout's own
        // visibility is kept.
        if (DataUtils.isAdmin()) {
            rlCleanShowData.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void findView() {
        super.findView();
        rlIMRecent = (RelativeLayout) findViewById(R.id.rl_im_recent);
        rlIMMessage = (RelativeLayout) findViewById(R.id.rl_im_message);
        rlOfflineData = (RelativeLayout) findViewById(R.id.rl_offline_data);
        rlCacheData = (RelativeLayout) findViewById(R.id.rl_cache_data);
        rlAllData = (RelativeLayout) findViewById(R.id.rl_all_data);
        rlCleanShowData = (RelativeLayout) findViewById(R.id.rl_clean_show_data);
    }

    @Override
    protected void setListener() {
        super.setListener();
        rlIMRecent.setOnClickListener(this);
        rlIMMessage.setOnClickListener(this);
        rlOfflineData.setOnClickListener(this);
        rlCacheData.setOnClickListener(this);
        rlAllData.setOnClickListener(this);
        rlCleanShowData.setOnClickListener(this);
    }

    @Override
    protected void onTvLeftClick() {
        goBackward();
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.setting_clear_data;
    }

    private void goBackward() {
        finish();
    }

    @Override
    public void onClick(View v) {
        // A new dialog is built for every click; each case sets its message and confirm action
        // before showing it.
        final ConfirmDialog confirmDialog = new ConfirmDialog(this);
        confirmDialog.setCenter(true);
        confirmDialog.setmCancelText(getResources().getString(R.string.cancel));
        switch (v.getId()) {
            case R.id.rl_im_recent:
                confirmDialog.setMessageText(getString(R.string.setting_dialog_clear_im_recent));
                confirmDialog.setShowConfirm(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        confirmDialog.dismiss();
                        // clearIMRecent passes true to clearMsgDatabase, unlike clearIMMessage,
                        // which passes false; the broadcast lets other components react to the
                        // deletion.
                        clearIMRecent();
                        showToast(R.string.setting_message_clear_im_recent);
                        Intent intent = new Intent("com.elvania.crm.IM_ACTION_MESSAGE_LOCAL_DELETED");
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                    }
                });
                confirmDialog.show();
                break;
            case R.id.rl_im_message:
                confirmDialog.setMessageText(getString(R.string.setting_dialog_clear_im_message));
                confirmDialog.setShowConfirm(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        confirmDialog.dismiss();
                        clearIMMessage();
                        showToast(R.string.setting_message_clear_im_message);
                        Intent intent = new Intent("com.elvania.crm.IM_ACTION_MESSAGE_LOCAL_DELETED");
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                    }
                });
                confirmDialog.show();
                break;
            case R.id.rl_offline_data:
                confirmDialog.setMessageText(getString(R.string.setting_dialog_clear_offline_data));
                confirmDialog.setShowConfirm(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        confirmDialog.dismiss();
                        // Clears both the local database tables and the IM message database before
                        // the broadcast.
                        clearOfflineData();
                        Intent intent = new Intent("com.elvania.crm.IM_ACTION_MESSAGE_LOCAL_DELETED");
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                        showToast(R.string.setting_message_clear_offline_data);
                    }
                });
                confirmDialog.show();
                break;
            case R.id.rl_cache_data:
                confirmDialog.setMessageText(getString(R.string.setting_dialog_clear_cache_data));
                confirmDialog.setShowConfirm(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        confirmDialog.dismiss();
                        // Clears only the cache; preferences and the database are left as they
                        // are, so no broadcast or re-login follows.
                        Utils.clearCache();
                        showToast(R.string.setting_message_clear_cache_data);
                    }
                });
                confirmDialog.show();
                break;
            case R.id.rl_all_data:
                confirmDialog.setMessageText(getString(R.string.setting_dialog_clear_all_data));
                confirmDialog.setShowConfirm(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        confirmDialog.dismiss();

                        final WaitDialog2 waitDialog2 = new WaitDialog2(SettingClearDataActivity.this);
                        waitDialog2.show();

                        //空出时间给对话框显示
                        new Handler().postDelayed(new Runnable() {
                            // The Handler is created in a click callback, so this runnable runs on
                            // the UI thread one second later, while the wait dialog is showing.
                            public void run() {
                                MainApplication.getInstance().getPreferces().clear();
                                Utils.clearCache();
                                Utils.clearAppData();
                                // Written after the preferences clear so this one flag survives
                                // the wipe.
                                MainApplication.getInstance().getPreferces().putBoolean("isWhatsNewsShown", true);

                                // The helper is fetched again after releaseResource, and its
                                // tables are recreated so the database has a schema before the
                                // next login.
                                DBHelper.releaseResource();
                                DBHelper dbHelper = DBHelper.getInstance();
                                if (dbHelper != null) {
                                    ConnectionSource connectionSource = dbHelper.getConnectionSource();
                                    if (connectionSource != null) {
                                        dbHelper.createTables(connectionSource);
                                    }
                                }

                                if (waitDialog2 != null) {
                                    waitDialog2.dismiss();
                                }

                                SettingClearDataActivity.this.finish();
                                // The activity is finished before the application forwards to
                                // login, so it is not left in the back stack.
                                MainApplication.getInstance().clearPrefercesAndforwardLogin(SettingClearDataActivity.this);
                            }
                        }, 1000);
                    }
                });
                confirmDialog.show();
                break;
        }
    }

    private void clearIMRecent() {
        NIMClient.getService(MsgService.class).clearMsgDatabase(true);
    }

    private void clearIMMessage() {
        NIMClient.getService(MsgService.class).clearMsgDatabase(false);
    }

    private void clearOfflineData() {
        // Local tables are cleared first, then the IM database, with the same flag as
        // clearIMRecent.
        DBHelper.getInstance().clearTables();
        NIMClient.getService(MsgService.class).clearMsgDatabase(true);
    }

}
