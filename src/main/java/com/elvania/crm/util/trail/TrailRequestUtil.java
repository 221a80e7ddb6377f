/*
 * Sends two batch requests for trail records through HttpRequestProxy, transfer to another user
 * and delete, and reports each outcome to the caller's Handler as a message whose what is one of
 * the four REQUEST_TRANS_* codes. Both requests send the selected records as one comma-joined id
 * string built by trailListToString. Each kind of request keeps its pending RequestResult in a
 * static field, so starting a new transfer or delete calls cancle on one of the same kind that is
 * still tracked, and only the newest is kept.
 */
package com.elvania.crm.util.trail;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.trail.TrailInfo;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.util.Utils;
import com.elvania.saas.crm.R;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;

/**
 * 拜访请求接口工具类
 */
public class TrailRequestUtil {
    /**
     * Static, so one transfer and one delete are tracked for the whole process; each field is
     * replaced on every call of its method.
     */
    private static RequestResult<Object> trailTransRequestResult = null;
    private static RequestResult<Object> deleteCustomerRequestResult = null;
    /**
     * Message what codes sent to the caller's Handler; only transfer success carries data, the
     * other three are sent as empty messages.
     */
    public static final int REQUEST_TRANS_TRAIL_SUCCESS = 100000;
    public static final int REQUEST_TRANS_TRAIL_FAILED = 100001;
    public static final int REQUEST_TRANS_DEL_SUCCESS = 100002;
    public static final int REQUEST_TRANS_DEL_FAILED = 100003;

    /**
     * Bundle key under which a successful transfer hands the transferred list back to the handler.
     */
    public static String KEY_TRAIL = "trail";

    /**
     * 转交拜访
     */
    public static void transferCustomer(Context context, final Handler handler, final List<TrailInfo> custList, final String toUserId,
            final String employeeId) {

        // Calls cancle on the earlier transfer and clears the field before the new request is
        // stored in it.
        if (trailTransRequestResult != null) {
            trailTransRequestResult.cancle();
            trailTransRequestResult = null;
        }
        Map<String, String> paramsMap = new HashMap<String, String>();
        // leadsId takes the joined ids, for example "3,7"; userId is the receiving user and
        // CONSTANT_OWNERID the current employee.
        paramsMap.put("leadsId", trailListToString(custList));
        paramsMap.put("userId", toUserId);
        paramsMap.put("CONSTANT_OWNERID", employeeId);

        trailTransRequestResult = HttpRequestProxy.getInstance().request(Result.class, R.string.action_trail_transfer, paramsMap,
                new SubRequestCallback<Object>() {

                    @Override
                    public void success(Object result) {
                        // The success toast is shown only when a handler was given.
                        if (handler != null) {
                            Utils.showToast(R.string.trail_tip_transfer_success);
                            Message msg = handler.obtainMessage(REQUEST_TRANS_TRAIL_SUCCESS);
                            Bundle data = new Bundle();
                            // The cast needs custList to be a Serializable List implementation
                            // such as ArrayList, otherwise ClassCastException is thrown; the
                            // receiver gets the same list back together with the target user id.
                            data.putSerializable(KEY_TRAIL, (Serializable) custList);
                            data.putString("toUserId", toUserId);
                            msg.setData(data);
                            msg.sendToTarget();
                        }
                    }

                    @Override
                    public void responseError(int errorCode, String errorMsg) {
                        if (handler != null) {
                            // Server-reported errors and transport failures both map to the same
                            // failure code, with no error details attached.
                            handler.sendEmptyMessage(REQUEST_TRANS_TRAIL_FAILED);
                        }
                    }

                    @Override
                    public void serverFailure(RetrofitError error) {
                        if (handler != null) {
                            handler.sendEmptyMessage(REQUEST_TRANS_TRAIL_FAILED);
                        }
                    }

                }, true);

    }

    /**
     * Joins the ids of all records with commas; null and an empty list both give an empty string.
     * Example: ids 3 and 7 build "3,7," and the last character is cut to give "3,7".
     */
    public static String trailListToString(List<TrailInfo> custList) {
        String custListStr = "";
        if (custList == null) {
            return custListStr;
        }
        StringBuilder sb = new StringBuilder();
        Iterator<TrailInfo> it = custList.iterator();
        while (it.hasNext()) {
            TrailInfo c = it.next();
            sb.append(c.getId()).append(",");
        }
        custListStr = sb.toString();
        // The guard keeps substring from running on an empty string, where length minus one would
        // be -1.
        if (!TextUtils.isEmpty(custListStr)) {
            custListStr = custListStr.substring(0, custListStr.length() - 1);
        }
        return custListStr;
    }

    /**
     * Deletes the given records in one request, ids going in the "id" parameter, and posts
     * REQUEST_TRANS_DEL_SUCCESS or REQUEST_TRANS_DEL_FAILED to mHandler; no toast is shown here.
     */
    public static void delTrail(List<TrailInfo> trailInfoList, long employeeId, final Handler mHandler) {
        if (deleteCustomerRequestResult != null) {
            deleteCustomerRequestResult.cancle();
            deleteCustomerRequestResult = null;
        }
        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("id", trailListToString(trailInfoList));
        paramsMap.put("CONSTANT_OWNERID", String.valueOf(employeeId));
        deleteCustomerRequestResult = HttpRequestProxy.getInstance().request(Result.class, R.string.action_trail_del, paramsMap,
                new SubRequestCallback<Object>() {

                    @Override
                    public void success(Object object) {
                        // If sending the success message throws, a failure message is sent
                        // instead.
                        try {
                            mHandler.sendEmptyMessage(REQUEST_TRANS_DEL_SUCCESS);
                        } catch (Exception e) {
                            mHandler.sendEmptyMessage(REQUEST_TRANS_DEL_FAILED);
                        }
                    }

                    @Override
                    public void responseError(int errorCode, String errorMsg) {
                        mHandler.sendEmptyMessage(REQUEST_TRANS_DEL_FAILED);
                    }

                    @Override
                    public void serverFailure(RetrofitError error) {
                        mHandler.sendEmptyMessage(REQUEST_TRANS_DEL_FAILED);
                    }
                }, true);

    }
}
