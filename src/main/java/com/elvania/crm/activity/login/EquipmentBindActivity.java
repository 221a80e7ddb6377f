/*
 * Binds this device to an account after checking a verification code sent to the user's phone or
 * email. On open it strips dashes from the account passed as extra "data", shows a partly masked
 * hint, and asks the server to send a code. When sending succeeds, onSuccess disables the resend
 * button and starts a 60-second countdown driven by a Handler and ResendTimerRunnable. Confirming
 * posts the account, code, ids and device brand and id to bindEquipmentCode; on success the
 * countdown is stopped and the button label reset.
 */
package com.elvania.crm.activity.login;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.checkoutinfo.CheckoutInfoModule;
import com.elvania.crm.checkoutinfo.interfaces.CommHttpListener;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.HttpUtil;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.widget.customer.XClearEditText;
import com.elvania.saas.crm.R;

import java.util.HashMap;
import java.util.Map;

/**
 * 设备绑定
 */
public class EquipmentBindActivity extends CommonActivity implements View.OnClickListener,
        CommHttpListener<Object> {

    XClearEditText identifyCodeEd;

    TextView tipTv;

    Button btnGetIdentifyCode;

    Button sureBtn;

    /**
     * Created on first use in startDisableResendTimer. Only one runnable exists, and it reposts
     * itself each second.
     */
    private ResendTimerRunnable runnable;

    private Handler handler;

    /**
     * Milliseconds elapsed in the current countdown. It is shared by the runnable and
     * stopDisableResendTimer and reset to 0 only by the latter.
     */
    private long tickTime;

    private String userCode;

    private CheckoutInfoModule checkoutInfoModule;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 初始化界面
        setTvLeft(R.string.login_verify_name, R.mipmap.common_back);
        getTopbarTitle().setText(R.string.equipmen_bind_title_name);

        userCode = getIntent().getStringExtra("data");

        if (StringUtils.hasLength(userCode)) {
            // "138-1234-5678" becomes "13812345678" before it is used in the hint and in both
            // requests.
            userCode = userCode.replaceAll("-", "");
        }

        checkoutInfoModule = new CheckoutInfoModule(this);

        tipTv.setText(getTip());

        // 第一次让服务器发出验证码
        sendCode();
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.equipment_bind_activity;
    }

    @Override
    protected void findView() {
        super.findView();

        identifyCodeEd = (XClearEditText) findViewById(R.id.equipment_bind_identify_code_ed);
        btnGetIdentifyCode = (Button) findViewById(R.id.equipment_bind_identify_code);
        sureBtn = (Button) findViewById(R.id.equipment_bind_sure);
        tipTv = (TextView) findViewById(R.id.equipment_bind_tip);
    }

    @Override
    protected void setListener() {
        super.setListener();

        btnGetIdentifyCode.setOnClickListener(this);
        sureBtn.setOnClickListener(this);

        // Confirm is enabled only while the code field has text.
        identifyCodeEd.setTextChnagedListener(new XClearEditText.EditTextChanged() {
            @Override
            public void onTextChanged(CharSequence s) {
                if (s.length() > 0) {
                    sureBtn.setEnabled(true);
                } else {
                    sureBtn.setEnabled(false);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        Map<String, String> paramsMap;
        switch (v.getId()) {
            case R.id.equipment_bind_identify_code:
                sendCode();
                break;
            case R.id.equipment_bind_sure:
                showDialog();
                String code = identifyCodeEd.getText().toString();
                if (StringUtils.hasLength(code)) {
                    paramsMap = new HashMap<String, String>();
                    paramsMap.put("account", userCode);
                    paramsMap.put("code", code);
                    paramsMap.put("dbid", "" + DataUtils.getDbId());
                    paramsMap.put("uid", "" + DataUtils.getUserId());
                    paramsMap.put("deviceType", Build.BRAND);
                    // Sends the device brand and device id so the server can tell which device is
                    // being bound.
                    paramsMap.put("deviceNum", HttpUtil.getMobileDeviceId());
                    checkoutInfoModule.bindEquipmentCode(paramsMap,
                            new CheckoutInfoModule.onBindEquipmentListener() {
                                @Override
                                public void onBindEquipmentSuccess() {
                                    // 关闭绑定标示 修改绑定状态
                                    stopDisableResendTimer();
                                    updateTvRensendText(0);
                                }

                                @Override
                                public void onFail() {
                                    dismissDialog();
                                }
                            }, true);
                } else {
                    showToast(R.string.login_register_hint_code_identify);
                }
                break;
        }
    }

    @Override
    protected void onTvLeftClick() {
        finish();
    }

    /**
     * Result of the sentCode request, which was given this activity as its listener. The resend
     * button stays disabled until the countdown ends.
     */
    @Override
    public void onSuccess(Object o) {
        dismissDialog();
        setGetIdentifyBtnGb(false);
        startDisableResendTimer();
    }

    @Override
    public void onFailure() {
        // Re-enables the resend button so the user can request a code again.
        dismissDialog();
        setGetIdentifyBtnGb(true);
    }

    /**
     * Builds the resend label plus remaining seconds. For example, 45 gives the resend text
     * followed by "45s", while 0 or less gives the text alone.
     */
    private void updateTvRensendText(long time) {
        StringBuilder text = new StringBuilder(getString(R.string.resend));
        if (time > 0) {
            text.append(time);
            text.append("s");
        }
        btnGetIdentifyCode.setText(text);
    }

    /**
     * Reuses the single runnable and removes any pending post of it, so only one tick chain runs.
     * tickTime is not reset here.
     */
    private void startDisableResendTimer() {
        if (handler == null) {
            handler = new Handler();
        }
        if (runnable == null) {
            runnable = new ResendTimerRunnable();
        } else {
            handler.removeCallbacks(runnable);
        }
        runnable.enable = true;
        setGetIdentifyBtnGb(false);
        handler.postDelayed(runnable, 0);
    }

    /**
     * Acts only after a timer has been started. Resetting tickTime to 0 makes the next countdown
     * start from 60 again.
     */
    private void stopDisableResendTimer() {
        if (handler != null && runnable != null) {
            tickTime = 0;
            runnable.enable = false;
            setGetIdentifyBtnGb(true);
            btnGetIdentifyCode.setText(R.string.resend);
            handler.removeCallbacks(runnable);
        }
    }

    // 向服务器发送请求验证码
    private void sendCode() {
        showDialog();
        Map<String, String> httpMap = new HashMap<String, String>();
        httpMap.put("userCode", userCode);
        checkoutInfoModule.sentCode(this, httpMap);
    }

    /**
     * 判断输入的用户名是手机号还是邮箱
     */
    private String getTip() {
        String content = "";
        // An "@" in the account is taken to mean an email address, and the hint shows it in full.
        if (StringUtils.hasLength(userCode) && userCode.indexOf("@") != -1) {
            content = String.format(getString(R.string.equipment_sent_email_tip), userCode);
        } else if (StringUtils.hasLength(userCode) && userCode.length() > 10) {
            // The first 3 characters are kept, then "****", then the rest from index 7, so
            // "13812345678" becomes "138****5678". An account of 10 or fewer characters with no
            // "@" gives an empty hint.
            content =
                    userCode.substring(0, userCode.length() - userCode.substring(3).length())
                            + "****" + userCode.substring(7);
            content =
                    String.format(getString(R.string.equipment_sent_mobile_tip), content);
        }
        return content;
    }

    /**
     * Sets the enabled state and colours together: dark blue on white when enabled, grey on a
     * normal-button colour when disabled.
     */
    private void setGetIdentifyBtnGb(boolean enable) {
        btnGetIdentifyCode.setEnabled(enable);
        if (enable) {
            btnGetIdentifyCode.setBackgroundColor(getResources()
                    .getColor(R.color.dark_blue));
            btnGetIdentifyCode.setTextColor(getResources().getColor(
                    R.color.white));
        } else {
            btnGetIdentifyCode.setBackgroundColor(getResources()
                    .getColor(R.color.login_btn_normal));
            btnGetIdentifyCode.setTextColor(getResources().getColor(
                    R.color.dark_gray));
        }
    }

    /**
     * The first run, at tickTime 0, shows 60s, and each run adds 1000 and posts again a second
     * later. At tickTime 60000 it resets the label and stops. The exact equality check holds
     * because tickTime only moves in steps of 1000 from 0.
     */
    final class ResendTimerRunnable implements Runnable {
        private boolean enable;

        @Override
        public void run() {
            if (enable) {
                if (tickTime == 1000 * 60) {
                    updateTvRensendText(0);
                    stopDisableResendTimer();
                    return;
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateTvRensendText(60L
                                    - tickTime / 1000);
                        }
                    });
                }

                tickTime += 1000;
                // The chain ends when stopDisableResendTimer clears enable or removes the pending
                // post.
                handler.postDelayed(this, 1000);
            }
        }
    }
}
