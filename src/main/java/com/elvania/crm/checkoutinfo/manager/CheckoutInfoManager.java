/*
 * Sends the checkout-info HTTP requests through the shared HttpRequestProxy and turns each outcome
 * into a listener call. Each method builds or takes a parameter map, picks the request action from
 * a string resource, and passes an anonymous SubRequestCallback. Its success forwards the parsed
 * body, and both error paths collapse into onFailure. Only bindEquipmentCode also shows a toast on
 * error. One instance is created lazily and shared through the static accessor.
 */
package com.elvania.crm.checkoutinfo.manager;

import android.os.Build;

import com.elvania.crm.checkoutinfo.beans.UserDeviceBean;
import com.elvania.crm.checkoutinfo.interfaces.ChecklsAboutToExpireListener;
import com.elvania.crm.checkoutinfo.interfaces.CommHttpListener;
import com.elvania.crm.checkoutinfo.interfaces.ICheckoutInfoManager;
import com.elvania.crm.checkoutinfo.interfaces.VerifyEquipmentBindListener;
import com.elvania.crm.data.model.ChecklsExpireInfo;
import com.elvania.crm.data.model.Login;
import com.elvania.crm.logic.packageversion.manager.PackageManager;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.HttpUtil;
import com.elvania.crm.util.Utils;
import com.elvania.saas.crm.R;

import java.util.HashMap;
import java.util.Map;

import retrofit.RetrofitError;

public class CheckoutInfoManager implements ICheckoutInfoManager{

    /**
     * Shared instance, set on the first call to getCheckoutInfoManager; being public, it can also
     * be read or replaced directly.
     */
    public static CheckoutInfoManager checkoutInfoManager;

    /**
     * Double-checked lazy creation: the outer null test skips locking once the instance exists,
     * and the inner test stops two threads that both passed the outer test from each creating one.
     */
    public static CheckoutInfoManager getCheckoutInfoManager() {
        if (checkoutInfoManager == null) {
            synchronized (PackageManager.class) {
                if (checkoutInfoManager == null) {
                    checkoutInfoManager = new CheckoutInfoManager();
                }
            }
        }
        return checkoutInfoManager;
    }

    @Override
    public void verifyEquipmentBindCode(final VerifyEquipmentBindListener listener,boolean isDealBindEquipment) {
        // Identifies the user by database id and user id, and the device by its brand and device
        // id.
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("dbid", String.valueOf(DataUtils.getDbId()));
        paramsMap.put("uid", String.valueOf(DataUtils.getUserId()));
        paramsMap.put("deviceType", Build.BRAND);
        paramsMap.put("deviceNum", HttpUtil.getMobileDeviceId());
        // isCheck is sent only when isDealBindEquipment is false, so its value is always the
        // string "false"; when true the key is left out.
        if(!isDealBindEquipment){
            paramsMap.put("isCheck", ""+isDealBindEquipment);
        }
        // The response is parsed into UserDeviceBean; a server-reported error and a transport
        // failure both end in onFailure, so callers cannot tell them apart.
        HttpRequestProxy.getInstance().request(UserDeviceBean.class, R.string.action_crmUser_getUserDeviceInfo, paramsMap, new SubRequestCallback<UserDeviceBean>() {
            @Override
            public void success(UserDeviceBean userDeviceBean) {
                // A null listener is allowed; the result is then dropped.
                if(listener != null){
                    listener.onSuccess(userDeviceBean);
                }
            }

            @Override
            public void responseError(int resultCode, String errorMessage) {
                if(listener != null){
                    listener.onFailure();
                }
            }

            @Override
            public void serverFailure(RetrofitError error) {
                if(listener != null){
                    listener.onFailure();
                }
            }
        }, true);
    }

    @Override
    public void bindEquipmentCode(final CommHttpListener<Object> listener, Map<String,String> paramsMap) {
        // Sends the caller's map unchanged and passes the parsed response on as a plain Object.
        HttpRequestProxy.getInstance().request(Object.class, R.string.action_common_validateCode, paramsMap, new SubRequestCallback<Object>() {
            @Override
            public void success(Object object) {
                if(listener != null){
                    listener.onSuccess(object);
                }
            }

            @Override
            public void responseError(int resultCode, String errorMessage) {
                // Shows the server's error message before reporting failure; the other methods
                // report errors without a toast.
                Utils.showToast(errorMessage);
                if(listener != null){
                    listener.onFailure();
                }
            }

            @Override
            public void serverFailure(RetrofitError error) {
                // Transport failures show the generic network-error string from resources rather
                // than details from the RetrofitError.
                Utils.showToast(MainApplication.getInstance().getContext().getString(R.string.net_connection_error));
                if(listener != null){
                    listener.onFailure();
                }
            }
        }, false);
    }

    @Override
    public void getVerifyCode(final CommHttpListener<Object> listener,Map<String,String> paramsMap) {
        // Requests a verification code with the caller's parameters; any error reaches the
        // listener only as onFailure, with no message or toast.
        HttpRequestProxy.getInstance().request(Object.class, R.string.action_common_getCode, paramsMap, new SubRequestCallback<Object>() {
            @Override
            public void success(Object object) {
                if(listener != null){
                    listener.onSuccess(object);
                }
            }

            @Override
            public void responseError(int resultCode, String errorMessage) {
                if(listener != null){
                    listener.onFailure();
                }
            }

            @Override
            public void serverFailure(RetrofitError error) {
                if(listener != null){
                    listener.onFailure();
                }
            }
        }, true);
    }

    @Override
    public void checklsAboutToExpire(final ChecklsAboutToExpireListener listener) {
        // No parameters are added, so the map is sent empty.
        Map<String, String> paramsMap = new HashMap<>();
        HttpRequestProxy.getInstance().request(Login.class, R.string.action_verify_checklsAboutToExpire, paramsMap, new SubRequestCallback<ChecklsExpireInfo>() {
            @Override
            public void success(ChecklsExpireInfo expireInfo) {
                if(listener != null){
                    listener.onSuccess(expireInfo);
                }
            }

            @Override
            public void responseError(int resultCode, String errorMessage) {
                if(listener != null){
                    listener.onFailure();
                }
            }

            @Override
            public void serverFailure(RetrofitError error) {
                if(listener != null){
                    listener.onFailure();
                }
            }
        }, false);
    }
}
