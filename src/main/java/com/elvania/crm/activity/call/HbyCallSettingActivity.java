/*
 * Settings screen for two server-backed switches: the call setting (biz_call on/off) and syncing
 * the device's call history. On creation, the call setting is fetched and shown, and the default
 * is used when the query fails. The sync switch is set from the cached SyncDataSwitch, or that
 * value is requested remotely and cached. A user change to either switch is sent to the server,
 * and on failure the switch is set back. isSaveSetting and isRevertingSync keep those programmatic
 * changes from being sent again, and the preferences hold the last known value of each setting.
 */
package com.elvania.crm.activity.call;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.call.BizCall;
import com.elvania.crm.data.model.call.telephony.SyncDataSwitch;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.service.SyncDataService;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.storage.PrefercesService;
import com.elvania.crm.util.PhoneUtils;
import com.elvania.crm.widget.ShSwitchView;
import com.elvania.saas.crm.R;

import java.util.HashMap;
import java.util.Map;

import retrofit.RetrofitError;

/**
 * Description:{'设置关联电话设置';'设置'}
 */
public class HbyCallSettingActivity extends CommonActivity implements ShSwitchView.OnSwitchStateChangeListener {
    /**
     * Values sent as on_off when the call setting is saved; the same string goes into the
     * preferences after a successful save.
     */
    public static final int PREF_TOGGLE_CALL_ON = 1;

    public static final int PREF_TOGGLE_CALL_OFF = 0;

    public static final boolean TOGGLE_CALL_ON = true;

    public static final boolean TOGGLE_CALL_OFF = false;

    /**
     * Shown and stored when the query fails or returns no data.
     */
    public static final boolean TOGGLE_CALL_DEFAULT = false;

    /** {'关联电话按钮'} */
    private ShSwitchView toggleCall;
    /** {'同步手机通话记录开关'} */
    private ShSwitchView toggleCallSyncDeviceData;

    private PrefercesService preferces;

    /**
     * Preferences key holding the call setting's last known value; it is set in onCreate before
     * any request uses it.
     */
    private String key;

    private TextView tvTips;

    private String moduleName;

    /**
     * Whether the next toggleCall change is a user change to be saved; it is false while a
     * programmatic setOn is expected.
     */
    private boolean isSaveSetting;

    /**
     * Cached sync state, read from the preferences or filled by the remote request; while it is
     * null, a successful sync change updates nothing in the preferences.
     */
    private SyncDataSwitch syncDataSwitch;

    /**
     * True only inside revertSyncDeviceData, so the restoring setOn does not send another request.
     */
    private boolean isRevertingSync;

    @SuppressLint("ResourceAsColor")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 左侧返回按钮
        setTvLeft(0, R.mipmap.common_back);

        // Title string resource passed by the caller; 0 keeps the default title.
        int topBar = getIntent().getIntExtra("topBar", 0);
        if (topBar != 0) {
            getTopbarTitle().setText(topBar);
        }

        preferces = MainApplication.getInstance().getPreferces();
        key = "isSettingCall";
        // tvTips and both switches must already be bound by findView at this point.
        tvTips.setText(R.string.setting_item_call);

        queryCallSettingData();

        syncDataSwitch = preferces.getSyncDataSwitch();
        // A cached value sets the sync toggle directly. Otherwise the value is fetched and stored
        // in the field and the preferences, and the toggle is not changed.
        if (syncDataSwitch != null) {
            toggleCallSyncDeviceData.setOn(syncDataSwitch.isEnabled());
        } else {
            SyncDataService.requestRemoteSwitch(HbyCallSettingActivity.this, new SubRequestCallback<SyncDataSwitch>() {
                @Override
                public void success(SyncDataSwitch syncDataSwitch) {
                    HbyCallSettingActivity.this.syncDataSwitch = syncDataSwitch;
                    if (syncDataSwitch != null) {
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
    }

    @Override
    protected void findView() {
        super.findView();
        toggleCall = (ShSwitchView) this.findViewById(R.id.toggle_call);
        toggleCallSyncDeviceData = (ShSwitchView) this.findViewById(R.id.toggle_hby_sync_device_call_history);
        tvTips = (TextView) this.findViewById(R.id.tv_tips);
    }

    @Override
    protected void setListener() {
        super.setListener();
        toggleCall.setOnSwitchStateChangeListener(this);
        toggleCallSyncDeviceData.setOnSwitchStateChangeListener(this);
    }

    @Override
    protected void onTvLeftClick() {
        goBackward();
    }

    /*********************************************************** HTTP ***********************************************************/
    private void queryCallSettingData() {
        isSaveSetting = false;
        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("Biz_type", "biz_call");

        HttpRequestProxy.getInstance().request(new TypeToken<Result<BizCall>>() {
        }.getType(), R.string.action_user_setting_switch_query, paramsMap, new SubRequestCallback<BizCall>() {
            @Override
            public void success(BizCall bizCall) {
                // When the server reports on, isSaveSetting stays false until the switch's change
                // callback sets it; when the server reports off, it is set here directly.
                if (bizCall != null) {
                    preferces.put(key, String.valueOf(bizCall.isOn_off()));
                    toggleCall.setOn(bizCall.isOn_off());
                    if (!bizCall.isOn_off()) {
                        isSaveSetting = true;
                    }
                } else {
                    preferces.put(key, String.valueOf(TOGGLE_CALL_DEFAULT));
                    toggleCall.setOn(TOGGLE_CALL_DEFAULT);
                    isSaveSetting = true;
                }
            }

            @Override
            public void responseError(int resultCode, String errorMessage) {
                // On failure the default is shown and later user toggles are saved.
                preferces.put(key, String.valueOf(TOGGLE_CALL_DEFAULT));
                toggleCall.setOn(TOGGLE_CALL_DEFAULT);
                isSaveSetting = true;
            }

            @Override
            public void serverFailure(RetrofitError error) {
                preferces.put(key, String.valueOf(TOGGLE_CALL_DEFAULT));
                toggleCall.setOn(TOGGLE_CALL_DEFAULT);
                isSaveSetting = true;
            }
        }, false);
    }

    private void saveCallSettingData(final boolean isOn) {
        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("Biz_type", "biz_call");
        // Example: turning the switch on sends on_off "1", and turning it off sends "0".
        final String s = isOn ? String.valueOf(PREF_TOGGLE_CALL_ON) : String.valueOf(PREF_TOGGLE_CALL_OFF);
        paramsMap.put("on_off", s);

        HttpRequestProxy.getInstance().request(new TypeToken<Result<BizCall>>() {
        }.getType(), R.string.action_user_setting_switch_save, paramsMap, new SubRequestCallback<BizCall>() {
            @Override
            public void success(BizCall bizCall) {
                // Only a confirmed save updates the cached value.
                preferces.put(key, s);
            }

            @Override
            public void responseError(int resultCode, String errorMessage) {
                revertCallToggle(isOn);
            }

            @Override
            public void serverFailure(RetrofitError error) {
                revertCallToggle(isOn);
            }
        }, true);
    }

    private void revertCallToggle(boolean isOn) {
        // A state change from restoring the switch is skipped, so it is not saved again; the
        // user's next toggle is saved.
        isSaveSetting = false;
        toggleCall.setOn(!isOn);
        isSaveSetting = true;
    }

    /*********************************************************** HTTP ***********************************************************/

    @Override
    protected int getLayoutResID() {
        return R.layout.mail_setting;
    }

    private void goBackward() {
        finish();
    }

    @Override
    public void onSwitchStateChange(ShSwitchView shSwitchView, boolean isOn) {
        switch (shSwitchView.getId()) {
            case R.id.toggle_call:
                // The first state change after loading is the programmatic one from
                // queryCallSettingData and is skipped, as is one restoring the switch after a
                // failed save; every other change is saved.
                if (isSaveSetting) {
                    saveCallSettingData(isOn);
                }
                isSaveSetting = true;
                break;
            case R.id.toggle_hby_sync_device_call_history:
                if (!isRevertingSync) {
                    goToSyncDeviceData(isOn);
                }
                break;
            default:
                break;
        }
    }

    private void goToSyncDeviceData(final boolean enabled) {
        // Sent with the new sync state, "1" for on and "0" for off.
        String deviceId = PhoneUtils.getDeviceId();
        Map<String, String> params = new HashMap<>();
        params.put("deviceID", deviceId);
        params.put("enabled", enabled ? "1" : "0");

        HttpRequestProxy.getInstance().request(Object.class, R.string.action_call_set_sync_enable, params, new SubRequestCallback<Object>() {
            @Override
            public void success(Object o) {
                // When no SyncDataSwitch was ever loaded, the server change succeeds but nothing
                // is cached.
                if (syncDataSwitch != null) {
                    syncDataSwitch.setEnabled(enabled);
                    preferces.setSyncDataSwitch(syncDataSwitch);
                }
            }

            @Override
            public void responseError(int resultCode, String errorMessage) {
                revertSyncDeviceData(enabled);
            }

            @Override
            public void serverFailure(RetrofitError error) {
                revertSyncDeviceData(enabled);
            }
        }, false);
    }

    /**
     * Example: the user turns sync on and the request fails. The switch goes back off while
     * isRevertingSync is true, so onSwitchStateChange skips goToSyncDeviceData(false).
     */
    private void revertSyncDeviceData(boolean enabled) {
        isRevertingSync = true;
        toggleCallSyncDeviceData.setOn(!enabled);
        isRevertingSync = false;
    }
}
