/*
 * Builds the settings screen: it binds the rows and switches, reads saved values from
 * PrefercesService, and fills the switches from the server when no usable value is stored. Switch
 * changes go through onSwitchStateChange. The message-tail switch is stored only in local
 * preferences. The cloud-phone and device-call-history switches send a request and update the
 * cache only when the server reports success. isSaveSetting is shared between queryCallSettingData
 * and onSwitchStateChange so that the switch state set from the query is not sent back as a save.
 * The static onLogout tears down the session and the vendor push registration, and other callers
 * can use it with their own kickout flag. A local broadcast receiver, registered in onCreate and
 * unregistered in onDestroy, shows the new-version marker while the screen is open.
 */
package com.elvania.crm.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.huawei.hms.support.api.push.HuaweiPush;
import com.meizu.cloud.pushsdk.PushManager;
import com.netease.helper.IMManager;
import com.netease.helper.MessageHelper;
import com.netease.runnable.IMFileUpload;
import com.umeng.analytics.MobclickAgent;
import com.elvania.crm.activity.im.SettingMsgNotificationActivity;
import com.elvania.crm.data.model.Login;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.Version;
import com.elvania.crm.data.model.call.BizCall;
import com.elvania.crm.data.model.call.telephony.SyncDataSwitch;
import com.elvania.crm.receiver.huawei.HuaweiPushReceiver;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.service.SyncDataService;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.storage.PrefercesService;
import com.elvania.crm.task.CheckVersionTask;
import com.elvania.crm.util.PhoneUtils;
import com.elvania.crm.util.PushHelper;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.crm.widget.ShSwitchView;
import com.elvania.crm.widget.customer.ConfirmDialog;
import com.elvania.crm.widget.guide.SettingGuideView;
import com.elvania.saas.crm.R;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

import retrofit.RetrofitError;

public class SettingActivity extends CommonActivity implements View.OnClickListener,
        ShSwitchView.OnSwitchStateChangeListener {

    private RelativeLayout rlBusinessRemindSetting;
    private RelativeLayout rlCheckVersion;
    private RelativeLayout rlNotification;

    private TextView currentVersion;
    private PrefercesService preferces;

    /**
     * Cancelled in onDestroy when it is non-null; nothing in this class assigns it.
     */
    private RequestResult<Version> versionRequestResult;
    private ShSwitchView toggleTail;

    /**
     * Preference key for the message-tail switch; its value is stored as the string "true" or
     * "false".
     */
    private String keyTail;

    private ShSwitchView toggleCall;
    private ShSwitchView toggleCallSyncDeviceData;

    /**
     * Controls whether the next cloud-phone switch change is sent to the server.
     * queryCallSettingData clears it, and onSwitchStateChange sets it after each change it
     * handles.
     */
    private boolean isSaveSetting;
    private String keyCall;

    private RelativeLayout rlCache;
    private BroadcastReceiver checkNewVersionReceiver;
    private ImageView ivNew;

    /**
     * Cached copy of the device call-history sync switch. It may stay null when neither
     * preferences nor the remote request supplied one, and then goToSyncDeviceData skips its local
     * update.
     */
    private SyncDataSwitch syncDataSwitch;

    private View callHistoryLayout;
    private View topBarLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // toggleTail and toggleCallSyncDeviceData are dereferenced below, so findView must have
        // bound them by the time super.onCreate returns.
        super.onCreate(savedInstanceState);

        setTvLeft(0, R.mipmap.common_back);
        getTopbarTitle().setText(R.string.setting_nav);

        preferces = MainApplication.getInstance().getPreferces();

        keyTail = "isAddTail";
        String value = preferces.get(keyTail);
        // When no value is stored yet, the tail option defaults to on and is written back, so the
        // read just below always finds a value.
        if (!StringUtils.hasLength(value)) {
            preferces.put(keyTail, String.valueOf(true));
        }
        if (StringUtils.booleanValue(preferces.get(keyTail))) {
            toggleTail.setOn(true);
        }
        else {
            toggleTail.setOn(false);
        }
        keyCall = "isSettingCall";
        // The cloud-phone switch state comes from the server on every open, not from the cached
        // keyCall value.
        queryCallSettingData();

        syncDataSwitch = preferces.getSyncDataSwitch();
        if (syncDataSwitch != null) {
            toggleCallSyncDeviceData.setOn(syncDataSwitch.isEnabled());
        }
        else {
            // With no cached switch, the server value is fetched and kept in the field and
            // preferences for later toggles. The switch itself is not changed here, and failures
            // leave syncDataSwitch null.
            SyncDataService.requestRemoteSwitch(this, new SubRequestCallback<SyncDataSwitch>(){

                @Override
                public void success(SyncDataSwitch syncDataSwitch) {
                    if (syncDataSwitch != null) {
                        SettingActivity.this.syncDataSwitch = syncDataSwitch;
                        preferces.setSyncDataSwitch(syncDataSwitch);
                    }
                }

                @Override
                public void responseError(int resultCode, String errorMessage) {

                }

                @Override
                public void serverFailure(RetrofitError error) {

                }
            });
        }

        registerCheckNewVersionReceiver();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs each time the window regains focus, building a new SettingGuideView and passing it
        // callHistoryLayout.
        if (hasFocus) {
            SettingGuideView guideView = new SettingGuideView(this);
            guideView.showCallHistory(this, callHistoryLayout);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        dismissDialog();
    }

    @Override
    protected void onDestroy() {
        // The receiver was registered through the application context's LocalBroadcastManager, so
        // it is unregistered through the same manager.
        if (checkNewVersionReceiver != null) {
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(checkNewVersionReceiver);
        }
        if (versionRequestResult != null) {
            versionRequestResult.cancle();
        }

        super.onDestroy();
    }

    @Override
    protected void findView() {
        super.findView();
        toggleTail = (ShSwitchView) findViewById(R.id.toggle_tail);
        toggleCall = (ShSwitchView) findViewById(R.id.toggle_hby_setting);
        toggleCallSyncDeviceData = (ShSwitchView) findViewById(R.id.toggle_hby_sync_device_call_history);
        rlCache = (RelativeLayout) findViewById(R.id.rl_cache);
        rlBusinessRemindSetting = (RelativeLayout) findViewById(R.id.rl_business_remind_setting);
        rlCheckVersion = (RelativeLayout) findViewById(R.id.rl_check_version);
        rlNotification = (RelativeLayout) findViewById(R.id.rl_notification);

        // The marker is looked up and shown only when the flag is already set; otherwise ivNew
        // stays null until the receiver sets it.
        if (MainApplication.getInstance().getPreferces().isNewVerson()) {
            ivNew = (ImageView) findViewById(R.id.iv_new);
            ivNew.setVisibility(View.VISIBLE);
        }
        currentVersion = (TextView) findViewById(R.id.current_version);
        PackageInfo packageInfo = MainApplication.getInstance().getPackageInfo();
        if (null != packageInfo) {
            // For example, versionName "2.0" is shown as "V 2.0". If the package info is null, the
            // layout's text is kept.
            currentVersion.setText("V " + packageInfo.versionName);
        }

        callHistoryLayout = findViewById(R.id.setting_call_history_layout);
        topBarLayout = findViewById(R.id.setting_top_bar_layout);
    }

    @Override
    protected void setListener() {
        super.setListener();
        toggleTail.setOnSwitchStateChangeListener(this);
        toggleCall.setOnSwitchStateChangeListener(this);
        toggleCallSyncDeviceData.setOnSwitchStateChangeListener(this);
        rlCache.setOnClickListener(this);
        rlBusinessRemindSetting.setOnClickListener(this);
        rlCheckVersion.setOnClickListener(this);
        rlNotification.setOnClickListener(this);
        findViewById(R.id.rl_app_info).setOnClickListener(this);
        findViewById(R.id.logout).setOnClickListener(this);
    }

    @Override
    protected void onTvLeftClick() {
        finish();
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.setting;
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;

        switch (v.getId()) {
            /**
             * 注销登录
             */
            case R.id.logout:
                // Logging out asks for confirmation first; onLogout runs only from the dialog's
                // confirm button, with kickout false.
                MobclickAgent.onEvent(this, "at_Sign_out");
                final ConfirmDialog confirmDialog = new ConfirmDialog(this);
                confirmDialog.setCenter(true);
                confirmDialog.setmCancelText(getResources().getString(R.string.cancel));
                confirmDialog.setMessageText(getString(R.string.setting_logout_tips));
                confirmDialog.setShowConfirm(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        confirmDialog.dismiss();
                        onLogout(SettingActivity.this, logger, false);
                    }
                });
                confirmDialog.show();
                break;
            /**
             * 消息通知
             */
            case R.id.rl_notification:
                MobclickAgent.onEvent(this, "at_New_message_notification");
                intent = new Intent(this, SettingMsgNotificationActivity.class);
                // FLAG_ACTIVITY_CLEAR_TOP reuses an existing notification-settings activity in the
                // task and clears the activities above it, instead of stacking a second copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
            /**
             * 清理缓存
             */
            case R.id.rl_cache:
                MobclickAgent.onEvent(this, "at_Clear_data");
                intent = new Intent(this, SettingClearDataActivity.class);
                startActivity(intent);
                break;
            /**
             * 业务提醒设置
             */
            case R.id.rl_business_remind_setting:
                intent = new Intent(this, BusinessNotificationSettingActivity.class);
                startActivity(intent);
                break;
            /**
             * 检查最新版本
             */
            case R.id.rl_check_version:
                // The version check's own task handles the result; this screen's ivNew is updated
                // through the CHECK_VERSION_NEW broadcast.
                new CheckVersionTask(this, false, true).execute();
                break;
            /**
             * 关于app
             */
            case R.id.rl_app_info:
                MobclickAgent.onEvent(this, "at_about");
                intent = new Intent(this, AboutActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * Static so that callers other than this screen can end a session, passing kickout to the
     * login forward. Every step runs inside one try block, so an exception logs the stack trace
     * and skips all the steps after it.
     */
    public static void onLogout(Context context, Logger logger, boolean kickout) {
        try {

            MessageHelper.clearRecord();
            // The login is read before either forward call clears preferences. A temporary user
            // (getTmpUser() == 1) goes to the marketing flow, and everyone else goes to login.
            Login tmpLogin = MainApplication.getInstance().getPreferces().getLogin();
            if (tmpLogin != null && tmpLogin.getTmpUser() == 1) {
                MainApplication.getInstance().clearPrefercesAndforwardMarketing(context);
            }
            else {
                MainApplication.getInstance().clearPrefercesAndforwardLogin(context, kickout);
            }
            HttpRequestProxy.getInstance().shutdownThreadPool();
            // The task list filters are wiped so the next user starts unfiltered.
            SharedPreferences.Editor editor = context.getSharedPreferences("TaskListFilter", Context.MODE_PRIVATE).edit();
            editor.clear();
            editor.commit();
            IMManager.logoutIM();
            IMFileUpload.clearFileUploadQue();
            // Only one vendor push service is released, chosen by device brand. Other brands skip
            // push teardown.
            if (Utils.isBrand("HUAWEI")) {
                delHMSToken();
            }
            else if (Utils.isBrand("Xiaomi")) {
                closeXiaomiPush();
            }
            else if (Utils.isBrand("Meizu")) {
                closeMeizuPush();
            }

        }
        catch (Exception e) {
            logger.error(Utils.getStackTrace(e));
        }
    }

    private static void closeMeizuPush() {
        MainApplication context = MainApplication.getInstance();
        // Unregisters using the Meizu app id and key taken from string resources.
        PushManager.unRegister(context.getContext(), context.getResources().getString(R.string.MEIZU_PUSH_APPID), context
                .getResources().getString(R.string.MEIZU_PUSH_APPKEY));
    }

    private static void closeXiaomiPush() {
        MiPushClient.unregisterPush(MainApplication.getInstance().getContext());
    }

    private static void delHMSToken() {
        // Runs on a separate thread, and any exception is only printed, so onLogout never sees a
        // Huawei failure.
        new Thread() {
            @Override
            public void run() {
                try {
                    System.out.println("huawei logout" + (!TextUtils.isEmpty(HuaweiPushReceiver.token))
                            + (PushHelper.mHuaweiApiClient != null));
                    // The token is deleted only when both a token and a client exist; the client
                    // is then disconnected.
                    if (!TextUtils.isEmpty(HuaweiPushReceiver.token) && PushHelper.mHuaweiApiClient != null) {
                        HuaweiPush.HuaweiPushApi.deleteToken(PushHelper.mHuaweiApiClient, HuaweiPushReceiver.token);
                        PushHelper.mHuaweiApiClient.disconnect();
                        System.out.println("huaweilogout---" + PushHelper.mHuaweiApiClient.isConnected());
                    }
                }
                catch (Exception he) {
                    System.out.println("huawei delete token exception, " + he.toString());
                }
            }
        }.start();
    }

    @Override
    public void onSwitchStateChange(ShSwitchView view, boolean isOn) {

        switch (view.getId()) {
            case R.id.toggle_tail:
                MobclickAgent.onEvent(this, "at_Write_tail");
                // Stored as "true" or "false", the format onCreate reads back through
                // StringUtils.booleanValue.
                if (isOn) {
                    preferces.put(keyTail, String.valueOf(true));
                }
                else {
                    preferces.put(keyTail, String.valueOf(false));
                }
                break;
            case R.id.toggle_hby_setting:
                MobclickAgent.onEvent(this, "at_Cloud_phone");
                // The first change after queryCallSettingData, while isSaveSetting is false, is
                // swallowed. Every later change is saved.
                if (isSaveSetting) {
                    saveCallSettingData(isOn);
                }
                isSaveSetting = true;
                break;
            case R.id.toggle_hby_sync_device_call_history:
                // Every change of this switch is sent at once, with no guard like the one on the
                // cloud-phone switch.
                goToSyncDeviceData(isOn);
                break;
        }
    }

    private void goToSyncDeviceData(final boolean enabled) {
        String deviceId = PhoneUtils.getDeviceId();
        Map<String, String> params = new HashMap<String, String>();
        params.put("deviceID", deviceId);
        // The server gets the device id and "1" for enabled or "0" for disabled.
        params.put("enabled", enabled ? "1" : "0");
        HttpRequestProxy.getInstance().request(Object.class, R.string.action_call_set_sync_enable, params,
                new SubRequestCallback<Object>() {

                    @Override
                    public void success(Object o) {
                        // The local cache is updated only after the server accepts the change and
                        // only when a switch object exists. Errors leave both the cache and the
                        // switch unchanged.
                        if (syncDataSwitch != null) {
                            syncDataSwitch.setEnabled(enabled);
                            preferces.setSyncDataSwitch(syncDataSwitch);
                        }

                    }

                    @Override
                    public void responseError(int resultCode, String errorMessage) {

                    }

                    @Override
                    public void serverFailure(RetrofitError error) {

                    }
                }, true);
    }

    private void saveCallSettingData(boolean isOn) {
        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("Biz_type", "biz_call");
        String onff;
        // The switch state is sent as on_off "1" or "0" for biz_call.
        if (isOn) onff = "1";
        else onff = "0";
        paramsMap.put("on_off", onff);
        final String onffValue = onff;

        HttpRequestProxy.getInstance().request(new TypeToken<Result<BizCall>>(){}.getType(),
                R.string.action_user_setting_switch_save, paramsMap, new SubRequestCallback<BizCall>() {

                    @Override
                    public void success(BizCall bizCall) {
                        // The sent "1" or "0" is cached under keyCall only on success; failures
                        // change nothing locally.
                        preferces.put(keyCall, onffValue);
                    }

                    @Override
                    public void responseError(int status, String message) {

                    }

                    @Override
                    public void serverFailure(RetrofitError error) {

                    }
                }, true);
    }

    private void queryCallSettingData() {
        // Cleared before the request so that a switch change caused while applying the result is
        // not saved back to the server.
        isSaveSetting = false;
        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("Biz_type", "biz_call");

        HttpRequestProxy.getInstance().request(new TypeToken<Result<BizCall>>(){}.getType(),
                R.string.action_user_setting_switch_query, paramsMap, new SubRequestCallback<BizCall>() {

                    @Override
                    public void success(BizCall bizCall) {
                        if (null != bizCall) {
                            preferces.put(keyCall, String.valueOf(bizCall.isOn_off()));
                            toggleCall.setOn(bizCall.isOn_off());
                            // When the server reports on, isSaveSetting stays false, so the next
                            // switch change is swallowed. When it reports off, later changes save
                            // at once.
                            if (!bizCall.isOn_off()) isSaveSetting = true;
                        }
                        else {
                            // A null body is treated as off, and saving is enabled right away.
                            preferces.put(keyCall, String.valueOf(false));
                            toggleCall.setOn(false);
                            isSaveSetting = true;
                        }
                    }

                    @Override
                    public void responseError(int status, String errorMsg) {
                        // On a response error or a server failure the switch is shown off and
                        // cached as "false". isSaveSetting stays false, so the user's first toggle
                        // afterwards only enables saving.
                        preferces.put(keyCall, String.valueOf(false));
                        toggleCall.setOn(false);
                    }

                    @Override
                    public void serverFailure(RetrofitError error) {
                        preferces.put(keyCall, String.valueOf(false));
                        toggleCall.setOn(false);
                    }

                }, false);

    }

    private void registerCheckNewVersionReceiver() {
        // The null check keeps a second call from registering another receiver.
        if (checkNewVersionReceiver == null) {
            checkNewVersionReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    if (MainApplication.getInstance().getPreferces().isNewVerson()) {
                        if (MainApplication.getInstance().getPreferces().isNewVerson()) {
                            ivNew = (ImageView) findViewById(R.id.iv_new);
                            ivNew.setVisibility(View.VISIBLE);
                        }
                    }
                }
            };
            // Local broadcast only, so just senders inside this app reach it; the marker is shown
            // whenever the new-version flag is set at delivery.
            IntentFilter intentFilter = new IntentFilter("com.elvania.crm.CHECK_VERSION_NEW");
            LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(checkNewVersionReceiver,
                    intentFilter);
        }
    }
}
