package com.elvania.crm.service;

import android.app.Activity;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.ResultReceiver;

import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.call.telephony.DeviceCallHistoryItem;
import com.elvania.crm.data.model.call.telephony.SyncDataSwitch;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.storage.PrefercesService;
import com.elvania.crm.util.ContactUtils;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.PhoneUtils;
import com.elvania.crm.util.Utils;
import com.elvania.saas.crm.R;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Background work with the server that no screen waits for: the login log of each start, and the
 * upload of the device's call history when the user has switched that on.
 */
public class SyncDataService extends IntentService {

    public static final String ACTION_NOTIFY_LOGIN_LOG = "com.elvania.crm.service.ACTION_NOTIFY_LOGIN_LOG";
    public static final String ACTION_SYNC_DEVICE_CALL_HISTORY_ON = "com.elvania.crm.service.ACTION_SYNC_DEVICE_CALL_HISTORY_ON";
    public static final String ACTION_SYNC_DEVICE_CALL_HISTORY_START = "com.elvania.crm.service.ACTION_SYNC_DEVICE_CALL_HISTORY_START";
    public static final String PARAM_RESULT_RECEIVER = "param_result_receiver";

    private static final String PREF_LAST_SYNC_TIME = "device_call_history_last_sync_time";

    private final Logger logger = LoggerFactory.getLogger(SyncDataService.class);

    public SyncDataService() {
        super("SyncDataService");
    }

    /**
     * Asks the server whether this device's call history is synchronized.
     */
    public static void requestRemoteSwitch(Context context, SubRequestCallback<SyncDataSwitch> callback) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("deviceID", PhoneUtils.getDeviceId());
        HttpRequestProxy.getInstance().request(SyncDataSwitch.class, R.string.action_call_get_sync_enable, params, callback,
                false);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }
        try {
            String action = intent.getAction();
            ResultReceiver receiver = intent.getParcelableExtra(PARAM_RESULT_RECEIVER);
            if (ACTION_NOTIFY_LOGIN_LOG.equals(action)) {
                notifyLoginLog();
            } else if (ACTION_SYNC_DEVICE_CALL_HISTORY_ON.equals(action)) {
                checkSwitch(receiver);
            } else if (ACTION_SYNC_DEVICE_CALL_HISTORY_START.equals(action)) {
                syncDeviceCallHistory();
                if (receiver != null) {
                    receiver.send(Activity.RESULT_FIRST_USER, null);
                }
            }
        } catch (Exception e) {
            logger.error(Utils.getStackTrace(e));
        }
    }

    private void notifyLoginLog() {
        if (DataUtils.getUserId() == null) {
            return;
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("deviceID", PhoneUtils.getDeviceId());
        params.put("version", String.valueOf(DataUtils.getVersionName()));
        HttpRequestProxy.getInstance().request(Object.class, R.string.action_login_log, params, null, false);
    }

    /**
     * With no switch known yet the screen is told (RESULT_OK) to ask the user; with the switch on
     * the history is uploaded; the screen then goes on (any other code).
     */
    private void checkSwitch(ResultReceiver receiver) {
        SyncDataSwitch syncDataSwitch = MainApplication.getInstance().getPreferces().getSyncDataSwitch();
        if (syncDataSwitch == null) {
            if (receiver != null) {
                receiver.send(Activity.RESULT_OK, null);
            }
            return;
        }
        if (syncDataSwitch.isEnabled()) {
            syncDeviceCallHistory();
        }
        if (receiver != null) {
            receiver.send(Activity.RESULT_CANCELED, null);
        }
    }

    /**
     * Uploads the calls made since the last upload, when the switch is on.
     */
    private void syncDeviceCallHistory() {
        PrefercesService preferces = MainApplication.getInstance().getPreferces();
        SyncDataSwitch syncDataSwitch = preferces.getSyncDataSwitch();
        if (syncDataSwitch == null || !syncDataSwitch.isEnabled()) {
            return;
        }
        String last = preferces.get(PREF_LAST_SYNC_TIME);
        String where = last == null ? null : android.provider.CallLog.Calls.DATE + " > " + Long.parseLong(last);
        List<DeviceCallHistoryItem> items = ContactUtils.getDeviceCallHistory(where);
        if (items == null || items.isEmpty()) {
            return;
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("deviceID", PhoneUtils.getDeviceId());
        params.put("items", new Gson().toJson(items));
        try {
            RequestResult<Object> request = HttpRequestProxy.getInstance()
                    .request(Object.class, R.string.action_call_upload_device_history, params, null, false);
            Result<Object> result = request == null ? null : request.getResult();
            if (result != null && result.getResultCode() == Common.HttpStatusCode.SUCCESS_OK.getValue()) {
                preferces.put(PREF_LAST_SYNC_TIME, String.valueOf(items.get(items.size() - 1).getDatetime()));
            }
        } catch (Exception e) {
            logger.error(Utils.getStackTrace(e));
        }
    }
}
