/*
 * Runs the post-login device checks against the shared CheckoutInfoManager and routes the user by
 * the result. A device-binding lookup passes its UserDeviceBean to dealBindEquipment. That method
 * opens the forbidden-user tip, opens the verification screen, or loads base data. Only a
 * successful base data load opens the main pager screen. Binding a device, sending a verification
 * code and the expiry check also go through the manager with callbacks, and each branch that ends
 * the flow calls Utils.dismissDialog.
 */
package com.elvania.crm.checkoutinfo;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.google.gson.reflect.TypeToken;
import com.elvania.crm.activity.MainPagerIndicatorActivity;
import com.elvania.crm.activity.login.ForbidUserTipActivity;
import com.elvania.crm.activity.login.LoginVerifyActivity;
import com.elvania.crm.checkoutinfo.beans.UserDeviceBean;
import com.elvania.crm.checkoutinfo.interfaces.ChecklsAboutToExpireListener;
import com.elvania.crm.checkoutinfo.interfaces.CommHttpListener;
import com.elvania.crm.checkoutinfo.interfaces.ICheckoutInfoManager;
import com.elvania.crm.checkoutinfo.interfaces.VerifyEquipmentBindListener;
import com.elvania.crm.checkoutinfo.manager.CheckoutInfoManager;
import com.elvania.crm.data.model.BaseData;
import com.elvania.crm.data.model.ChecklsExpireInfo;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.GetBaseDataCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.saas.crm.R;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import retrofit.RetrofitError;

/**
 * 鉴权信息模块
 * 
 */
public class CheckoutInfoModule {

    /**
     * Every Intent here is built and started from this activity, including those started from
     * request callbacks.
     */
    private FragmentActivity activity;
    /**
     * Shared instance from CheckoutInfoManager.getCheckoutInfoManager, used for every request in
     * this module.
     */
    ICheckoutInfoManager checkoutInfoManager;

    /**
     * Result callback for bindEquipmentCode: onBindEquipmentSuccess after a successful bind, once
     * any base data request has been issued, and onFail otherwise.
     */
    public interface onBindEquipmentListener {
        public void onBindEquipmentSuccess();

        public void onFail();
    }

    public CheckoutInfoModule(FragmentActivity activity) {
        this.activity = activity;
        checkoutInfoManager = CheckoutInfoManager.getCheckoutInfoManager();
    }

    /**
     * 
     *<p>
     * 获取设备绑定码:
     *</p>
     */
    public String getCheckoutEquipmentCode(final boolean isDealBindEquipment) {
        // number is never reassigned, so the method returns its initial value. The device data is
        // acted on only inside the listener, and only when isDealBindEquipment is true.
        String number = "";
        checkoutInfoManager.verifyEquipmentBindCode(new VerifyEquipmentBindListener() {
            @Override
            public void onSuccess(UserDeviceBean userDeviceBean) {
                if (isDealBindEquipment) {
                    dealBindEquipment(userDeviceBean); //处理返回的数据，是否需要绑定设备
                }
            }

            @Override
            public void onFailure() {
                if (isDealBindEquipment) {//如果是处理绑定则会有弹框
                    Utils.dismissDialog();
                    Utils.showToast(R.string.verify_bind_fail);
                }

            }
        }, isDealBindEquipment);
        return number;
    }

    /**
     * 
     *<p>
     * 跳转到登录鉴权页面
     *</p>
     * @param userDeviceBean
     */
    private void intentVerifyActivity(UserDeviceBean userDeviceBean) {
        if (userDeviceBean != null) {
            Intent intent = new Intent(activity, LoginVerifyActivity.class);
            intent.putExtra("data", userDeviceBean); //返回鉴权信息
            activity.startActivity(intent);
        }
    }

    /**
     * 
     *<p>
     * 跳转到用户被禁页面
     *</p>
     */
    private void intentForbidActivity() {
        Intent intent = new Intent(activity, ForbidUserTipActivity.class);
        activity.startActivity(intent);
    }

    /**
     * 
     *<p>
     * 处理绑定设备事件:
     *</p>
     * 
     * @param userDeviceBean
     */
    private boolean dealBindEquipment(UserDeviceBean userDeviceBean) {
        // A null bean takes no branch and dismisses nothing; the return value is always false.
        if (userDeviceBean != null) {
            // A forbidden user gets the tip screen. Verification is needed only when the switch is
            // on, the device is bound and a mobile number exists; otherwise base data loads at once
            // and the user goes on to the main screen.
            if ("1".equals(userDeviceBean.getForbid())) {
                Utils.dismissDialog();
                intentForbidActivity(); //用户被禁用，跳转到提示页面
            } else if ("1".equals(userDeviceBean.getIsOn())
                && "1".equals(userDeviceBean.getBind())
                && StringUtils.hasLength(userDeviceBean.getMobile())) {
                Utils.dismissDialog();
                intentVerifyActivity(userDeviceBean); //跳转到鉴权（验证）页面
            } else {
                Map<String, String> map = new HashMap<>();
                // The current user id is the only parameter of the base data request.
                map.put("userId", String.valueOf(DataUtils.getUserId()));
                getBaseData(map);
            }
        }
        return false;
    }

    /**
     * 
     *<p>
     * 绑定设备
     *</p>
     * @param map
     */
    public void bindEquipmentCode(Map<String, String> map, final onBindEquipmentListener listener, final boolean isGetBaseDate) {
        checkoutInfoManager.bindEquipmentCode(new CommHttpListener<Object>() {
            @Override
            public void onSuccess(Object object) {
                // When isGetBaseDate is true, the base data request is issued before the listener
                // hears of success, and that request's own success opens the main screen.
                if (isGetBaseDate) {
                    Map<String, String> map = new HashMap<>();
                    map.put("userId", String.valueOf(DataUtils.getUserId()));
                    getBaseData(map);
                }
                // listener may be null; both callbacks check it.
                if (listener != null) {
                    listener.onBindEquipmentSuccess();
                }
            }

            @Override
            public void onFailure() {
                if (listener != null) {
                    listener.onFail();
                }
            }
        }, map);
    }

    /**
     * 
     *<p>
     * 检查是否即将到期:checklsAboutToExpire
     *</p>
     */
    public void dealExpire() {
        // Both callbacks ignore their arguments, so the expiry result has no effect here.
        checkoutInfoManager.checklsAboutToExpire(new ChecklsAboutToExpireListener() {
            @Override
            public void onSuccess(ChecklsExpireInfo checklsExpireInfo) {
            }

            @Override
            public void onFailure() {
            }
        });
    }

    /**
     * 
     *<p>
     * 获取基础数据：登录成功获取基础数据
     *</p>
     */
    private RequestResult<BaseData> getBaseData(Map<String, String> paramsMap) {
        // The anonymous TypeToken subclass keeps the generic type Result<BaseData> at runtime, so
        // the response can be parsed despite type erasure.
        Type type = new TypeToken<Result<BaseData>>() {
        }.getType();
        // Both callers in this module ignore the returned RequestResult.
        return HttpRequestProxy.getInstance().request(type, R.string.act_get_base_data, paramsMap, new GetBaseDataCallback.OnResultCheckListener() {

            @Override
            public void success(BaseData baseData) {
                Utils.dismissDialog();
            }

            @Override
            public void serverFailure(RetrofitError error) {
                Utils.dismissDialog();
            }

            @Override
            public void responseError(int resultCode, String errorMessage) {
                Utils.dismissDialog();
            }

            // Only this no-argument success opens MainPagerIndicatorActivity; every other callback
            // just dismisses the dialog and leaves the user on the current screen.
            @Override
            public void success() {
                Utils.dismissDialog();
                Intent intent = new Intent(activity, MainPagerIndicatorActivity.class);
                activity.startActivity(intent);
            }

            @Override
            public void error() {
                Utils.dismissDialog();
            }
        }, true);
    }

    /**
     * Requests a verification code; results go straight to the caller's listener.
     */
    public void sentCode(CommHttpListener<Object> listener, Map<String, String> param) {
        checkoutInfoManager.getVerifyCode(listener, param);
    }
}
