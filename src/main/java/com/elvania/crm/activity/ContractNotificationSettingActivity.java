/*
 * Loads and saves four contract reminder switches and two day counts for the employee in
 * employeeId. getContractNotify fetches the settings while the empty view shows loading, then
 * setData copies them into the switches, the boolean flags and the day fields. The user then
 * changes switches, which onSwitchStateChange mirrors into the flags. The save button runs
 * onTvRightNextClick, which checks the day fields, builds the request from the flags through
 * getParamsMap and closes the screen once the server accepts it.
 */
package com.elvania.crm.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;

import com.elvania.crm.data.model.BusinessNotify;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.widget.ShSwitchView;
import com.elvania.crm.widget.empty.BaseEmptyView;
import com.elvania.crm.widget.empty.BasicEmptyView;
import com.elvania.saas.crm.R;

import java.util.HashMap;
import java.util.Map;

import retrofit.RetrofitError;

/**
 * 描述 合同提醒
 */
public class ContractNotificationSettingActivity extends CommonActivity implements ShSwitchView.OnSwitchStateChangeListener {
    private BasicEmptyView mEmptyView;

    private ShSwitchView mTogglePayment, mToggleExpiredPayment;
    private ShSwitchView mToggleBeforeExpire, mToggleBeforePaymentPlanExpire;
    private EditText mBeforeExpireDays, mBeforePaymentPlanDays;
    /**
     * These flags mirror the switches, written by setData and onSwitchStateChange; save reads
     * them, not the switches.
     */
    private boolean isPaymentToggleOn, isExpirePaymentToggleOn, isBeforeExpireToggleOn, isBeforePaymentPlanExpireOn;

    /**
     * Holds the fetch in flight so a retry can cancel it before starting another; mSaveRequest
     * does the same for saving.
     */
    private RequestResult<BusinessNotify> mGetContractNotifyRequest;
    private RequestResult<Object> mSaveRequest;

    @Override
    protected int getLayoutResID() {
        return R.layout.activity_contract_notification_setting;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initTitle();

        initData();
    }

    @Override
    protected void findView() {
        super.findView();

        mEmptyView = (BasicEmptyView) findViewById(R.id.emptyview_contract_notify_setting);

        mTogglePayment = (ShSwitchView) findViewById(R.id.toggle_payment);
        mToggleExpiredPayment = (ShSwitchView) findViewById(R.id.toggle_expired_payment);

        mToggleBeforeExpire = (ShSwitchView) findViewById(R.id.toggle_before_expire);
        mToggleBeforePaymentPlanExpire = (ShSwitchView) findViewById(R.id.toggle_before_payment_plan_expire);

        mBeforeExpireDays = (EditText) findViewById(R.id.et_before_expire_days);
        mBeforePaymentPlanDays = (EditText) findViewById(R.id.et_before_payment_plan_expire_days);
    }

    @Override
    protected void setListener() {
        super.setListener();

        mTogglePayment.setOnSwitchStateChangeListener(this);
        mToggleExpiredPayment.setOnSwitchStateChangeListener(this);

        mToggleBeforeExpire.setOnSwitchStateChangeListener(this);
        mToggleBeforePaymentPlanExpire.setOnSwitchStateChangeListener(this);

        // Tapping the error view re-runs the fetch, so a failed load can be retried without
        // leaving the screen.
        mEmptyView.setEmptyViewListener(new BaseEmptyView.EmptyViewListener() {
            @Override
            public void onErrorViewClick(BaseEmptyView view) {
                getContractNotify();
            }
        });
    }

    private void initTitle() {
        setTvLeft(0, R.mipmap.common_back);
        getTopbarTitle().setText(R.string.contract_notification_setting);
        setTvRightNextText(R.string.save);
    }

    private void initData() {
        getContractNotify();
    }

    private void getContractNotify() {
        // Cancelling the earlier fetch keeps an old reply from overwriting the data of a newer
        // one.
        if (mGetContractNotifyRequest != null) {
            mGetContractNotifyRequest.cancle();
            mGetContractNotifyRequest = null;
        }

        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("userid", employeeId);

        mEmptyView.showLoading();
        // On success the content is shown before setData fills it; both error paths show the error
        // view, which leads back here through the listener above.
        mGetContractNotifyRequest = HttpRequestProxy.getInstance().request(BusinessNotify.class, R.string.action_select_contract_notify, paramsMap, new SubRequestCallback<BusinessNotify>() {
            @Override
            public void success(BusinessNotify result) {
                mEmptyView.showContent();

                setData(result);
            }

            @Override
            public void responseError(int resultCode, String errorMessage) {
                mEmptyView.showError();
            }

            @Override
            public void serverFailure(RetrofitError error) {
                dismissDialog();

                mEmptyView.showError();
            }
        }, true);
    }

    private void setData(BusinessNotify notify) {
        // Only the exact text "Y" counts as on, so "N", any other text or a missing value turns
        // the switch off; each assignment inside setOn writes the flag and the switch in one step.
        mTogglePayment.setOn(isPaymentToggleOn = "Y".equals(notify.getRemitNotify()));
        mToggleExpiredPayment.setOn(isExpirePaymentToggleOn = "Y".equals(notify.getEnddateMoneyNotify()));
        mToggleBeforeExpire.setOn(isBeforeExpireToggleOn = "Y".equals(notify.getBeforeEnddateNotify()));
        mToggleBeforePaymentPlanExpire.setOn(isBeforePaymentPlanExpireOn = "Y".equals(notify.getBeforePlanDateNotify()));

        // The day counts are shown as the server sends them, whatever state their switches are in.
        mBeforeExpireDays.setText(notify.getBeforeEnddate());
        mBeforePaymentPlanDays.setText(notify.getBeforePlanDate());

        // A day field can be edited only while its switch is on, the same rule onSwitchStateChange
        // applies later.
        mBeforeExpireDays.setEnabled("Y".equals(notify.getBeforeEnddateNotify()));
        mBeforePaymentPlanDays.setEnabled("Y".equals(notify.getBeforePlanDateNotify()));

    }

    @Override
    protected void onTvLeftClick() {
        finish();
    }

    @Override
    protected void onTvRightNextClick() {
        String beforeExpireDays = mBeforeExpireDays.getText().toString();
        String beforePlanDays = mBeforePaymentPlanDays.getText().toString();

        // Day fields are checked only when their switch is on; with the switch off, an empty field
        // is still sent as it is.
        if (isBeforeExpireToggleOn) {
            if (TextUtils.isEmpty(beforeExpireDays)) {
                showToast("请输入合同到期前多少天提醒");
                return;
            } else if ("0".equals(beforeExpireDays)) {
                showToast(R.string.business_notify_enddate_zero_tip);
                return;
            }
        }

        if (isBeforePaymentPlanExpireOn) {
            if (TextUtils.isEmpty(beforePlanDays)) {
                showToast("请输入合同计划回款到期前多少天提醒");
                return;
            } else if ("0".equals(beforePlanDays)) {
                showToast(R.string.business_notify_enddate_zero_tip);
                return;
            }
        }

        // Any earlier save still pending is cancelled so only the latest request can finish the
        // screen.
        if (mSaveRequest != null) {
            mSaveRequest.cancle();
            mSaveRequest = null;
        }

        showDialog();
        mSaveRequest = HttpRequestProxy.getInstance().request(Object.class, R.string.action_save_contract_notify, getParamsMap(beforeExpireDays, beforePlanDays), new SubRequestCallback<Object>() {
            @Override
            public void success(Object result) {
                // Only a successful save closes the screen; on either error the dialog is hidden
                // and the user stays with their edits.
                dismissDialog();
                finish();
            }

            @Override
            public void responseError(int resultCode, String errorMessage) {
                dismissDialog();
            }

            @Override
            public void serverFailure(RetrofitError error) {
                dismissDialog();
            }
        }, true);
    }

    /**
     * Builds the save request: the day strings go as typed, and each flag becomes "Y" or "N", the
     * same letters setData reads back. For example, with only the payment switch on, remitNotify
     * is "Y" and the other three are "N".
     */
    private Map<String, Object> getParamsMap(String beforeExpireDays, String beforePlanDays) {
        Map<String, Object> map = new HashMap<>();

        map.put("beforeEnddate", beforeExpireDays);
        map.put("beforePlanDate", beforePlanDays);

        map.put("remitNotify", isPaymentToggleOn ? "Y" : "N");
        map.put("enddateMoneyNotify", isExpirePaymentToggleOn ? "Y" : "N");
        map.put("beforeEnddateNotify", isBeforeExpireToggleOn ? "Y" : "N");
        map.put("beforePlanDateNotify", isBeforePaymentPlanExpireOn ? "Y" : "N");

        map.put("userid", employeeId);

        return map;
    }

    @Override
    public void onSwitchStateChange(ShSwitchView view, boolean isOn) {
        // The listener is shared by all four switches, so the view id picks the flag; any other id
        // is ignored.
        switch (view.getId()) {
            case R.id.toggle_payment:
                this.isPaymentToggleOn = isOn;
                break;
            case R.id.toggle_expired_payment:
                this.isExpirePaymentToggleOn = isOn;
                break;
            case R.id.toggle_before_expire:
                this.isBeforeExpireToggleOn = isOn;
                // Turning a "before" switch on or off also enables or disables its day field, so
                // that field is locked whenever its reminder is off.
                mBeforeExpireDays.setEnabled(this.isBeforeExpireToggleOn);
                break;
            case R.id.toggle_before_payment_plan_expire:
                this.isBeforePaymentPlanExpireOn = isOn;
                mBeforePaymentPlanDays.setEnabled(this.isBeforePaymentPlanExpireOn);
                break;
            default:
                break;
        }
    }
}
