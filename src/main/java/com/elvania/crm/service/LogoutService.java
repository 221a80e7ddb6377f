/*
 * Sends a logout request carrying the code passed as the intent's "code" extra, on the
 * IntentService worker thread. Nothing is sent when the network is unavailable or the extra is
 * missing. The request result is held in a local variable, so each intent issues its own request
 * and an exception cancels only that one.
 */
package com.elvania.crm.service;

import android.app.IntentService;
import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.util.PhoneUtils;
import com.elvania.crm.util.Utils;
import com.elvania.saas.crm.R;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogoutService extends IntentService {

    private final Logger logger = LoggerFactory.getLogger(LogoutService.class);

    private final Gson gson = new Gson();

    public LogoutService() {
        super("IMLogoutService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        RequestResult<String> logoutRequestResult = null;

        try {
            boolean status = PhoneUtils.isNetAvailable();
            if (status) {
                // A missing extra returns null, which skips the request entirely.
                String code = intent.getStringExtra("code");
                if (code != null) {
                    if (logoutRequestResult != null) {
                        logoutRequestResult.cancle();
                    }

                    Map<String, String> paramsMap = new HashMap<String, String>();
                    paramsMap.put("code", code);
                    // Both trailing flags are passed as FALSE; their effect is decided inside
                    // HttpRequestProxy.
                    logoutRequestResult = HttpRequestProxy.getInstance().request(new TypeToken<Result<String>>() {
                    }.getType(), R.string.act_logout, paramsMap, null, Boolean.FALSE, Boolean.FALSE);

                    if (logoutRequestResult != null) {
                        // The comparison is of the constant with itself, so stopSelf is reached
                        // whenever request returns a non-null result, whatever its status.
                        if (Common.HttpStatusCode.SUCCESS_OK.equals(Common.HttpStatusCode.SUCCESS_OK)) {
                            stopSelf();

                        }
                    }
                }
            }

        } catch (Exception e) {
            logger.error("Logout Exception: " + Utils.getStackTrace(e));
            // Cancels the request only if it was created before the exception was thrown.
            if (logoutRequestResult != null) {
                logoutRequestResult.cancle();
            }
        }
    }
}
