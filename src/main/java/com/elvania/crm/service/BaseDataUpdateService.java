/*
 * Refreshes the locally stored department organization from the server on the IntentService worker
 * thread, then notifies in-process listeners with a local broadcast. onHandleIntent sets the
 * shared static started flag, runs updateOrganization, and then sends the update broadcast.
 * updateOrganization requests the full department info and hands the result data to
 * DataUtils.saveOrganizations. onDestroy clears the flag and cancels any request still held.
 */
package com.elvania.crm.service;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.reflect.TypeToken;
import com.elvania.crm.data.model.Department;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.Utils;
import com.elvania.saas.crm.R;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseDataUpdateService extends IntentService {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    private RequestResult<List<Department>> departsRequestResult;

    /**
     * Static, so isStarted can be read without a service instance; it is true from the first
     * handled intent until onDestroy runs.
     */
    public static boolean started = false;

    public BaseDataUpdateService() {
        super("BaseDataUpdateService");
    }

    public static boolean isStarted() {
        return started;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            logger.debug("BaseDataUpdateService started.");
            started = true;

            updateOrganization();

            // Reached only when updateOrganization returns; its own catch swallows save failures,
            // so listeners are notified even when saving failed, but an exception thrown by the
            // request call itself skips the broadcast.
            sendUpdateBroadcast();
        } catch (Exception e) {
            logger.error(Utils.getStackTrace(e));
        }
    }

    @Override
    public void onDestroy() {
        started = false;

        // Cancels a request still pending when the service is torn down; nulling the field keeps
        // it from being cancelled again.
        if (departsRequestResult != null) {
            departsRequestResult.cancle();
            departsRequestResult = null;
        }

        logger.debug("BaseDataUpdateService destoryed.");

        super.onDestroy();
    }

    private void updateOrganization() {
        // Drops any earlier request before issuing a new one, so the field only ever holds the
        // latest request.
        if (departsRequestResult != null) {
            departsRequestResult.cancle();
            departsRequestResult = null;
        }

        departsRequestResult = HttpRequestProxy.getInstance().request(
                new TypeToken<Result<List<Department>>>() {
                }.getType(), R.string.act_im_address_book_get_depart_full_info, null, null,
                Boolean.TRUE);

        try {
            if(departsRequestResult != null) {
            	// With no callback passed to request, the result data is read from the returned
            	// object right away; a failure while saving is logged here and does not stop the
            	// broadcast.
            	DataUtils.saveOrganizations(departsRequestResult.getResultData(),false);
            }            
        } catch (Exception e) {
        	logger.error(Utils.getStackTrace(e));
        }

    }

    /**
     * Public and static, so it can be called without a running service; LocalBroadcastManager
     * delivers the BASE_DATA_UPDATE action only to receivers registered in this process.
     */
    public static void sendUpdateBroadcast() {
        Intent i = new Intent("com.elvania.crm.BASE_DATA_UPDATE");
        LocalBroadcastManager.getInstance(MainApplication.getInstance()).sendBroadcast(i);
    }
}
