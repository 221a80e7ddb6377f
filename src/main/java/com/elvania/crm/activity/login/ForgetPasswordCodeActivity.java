/*
 * Guides the second step of password recovery: it shows which email or mobile account a code was
 * sent to, lets the user type the code or have it filled from an incoming SMS, and checks it with
 * the server before opening the reset screen with the account and code. A Handler-driven countdown
 * keeps the resend link disabled while elapsed time counts toward 120 seconds. Resending clears
 * the field, restarts the countdown and asks the server for a new code. The SMS receiver
 * registered in onCreate, the countdown and any pending requests are all torn down in onDestroy.
 */
package com.elvania.crm.activity.login;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.listener.receiver.SMSReceiver;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.util.SpanUtil;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.saas.crm.R;

import java.util.HashMap;
import java.util.Map;

import retrofit.RetrofitError;

public class ForgetPasswordCodeActivity extends CommonActivity implements View.OnClickListener,
        SMSReceiver.OnReceiverIdentifyCodeListener {

    private TextView tvMsg;
    private EditText etText;
    private ImageView ivClear;
    private TextView tvResend;
    private Button btnNextStep;

    /**
     * Compared against "email" and "mobile" in setIvMsgText to pick the message template.
     */
    private String type;

    /**
     * Read from the "account" extra. invalidateAuthCode strips a leading plus sign from it in
     * place, so later resend requests and the reset screen receive the stripped value.
     */
    private String account;

    /**
     * resend timer runnable
     */
    private ResendTimerRunnable runnable;

    /**
     * elapsed milliseconds of the resend countdown
     */
    private long tickTime;

    /**
     * use handler for update timer.
     */
    private Handler handler;

    /**
     * request result
     */
    private RequestResult<String> validateCodeRequestResult;

    /**
     * request result
     */
    private RequestResult<String> codeRequestResult;

    /**
     * receive id code msg
     */
    private SMSReceiver identifyMsgReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with unRegisterReceiver in onDestroy; the receiver reports codes back through
        // onReceiveCode.
        registerIdentifyMsgReceiver();
        setTvLeft(0, R.mipmap.common_back);
        getTopbarTitle().setText(R.string.fp_reset_password);
        initData();
    }

    @Override
    protected void onDestroy() {
        // Cancels requests still in flight so their callbacks do not run against a destroyed
        // screen.
        if (validateCodeRequestResult != null) {
            validateCodeRequestResult.cancle();
        }
        if (codeRequestResult != null) {
            codeRequestResult.cancle();
        }
        // Removing pending ticks and clearing the flag stops the runnable from re-posting itself
        // after the screen is gone; the receiver is unregistered before the base class finishes
        // destruction.
        stopDisableResendTimer();
        unRegisterReceiver();
        super.onDestroy();
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.forget_password_code;
    }

    @Override
    protected void findView() {
        super.findView();
        tvMsg = (TextView) findViewById(R.id.tv_msg);
        etText = (EditText) findViewById(R.id.et_text);
        ivClear = (ImageView) findViewById(R.id.iv_clear);
        tvResend = (TextView) findViewById(R.id.tv_resend);
        btnNextStep = (Button) findViewById(R.id.btn_next_step);
    }

    @Override
    protected void setListener() {
        super.setListener();
        ivClear.setOnClickListener(this);
        tvResend.setOnClickListener(this);
        btnNextStep.setOnClickListener(this);
        etText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Typing always counts as focused, so the clear icon shows whenever the field
                // holds non-blank text.
                displayOperationTag(true);
            }
        });
        etText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Moves the cursor to the end of existing text when the field gains focus.
                    etText.setSelection(etText.getText().length());
                }
                displayOperationTag(hasFocus);
            }
        });
    }

    @Override
    protected void onTvLeftClick() {
        finish();
    }

    private void initData() {
        Intent intent = getIntent();
        type = intent.getStringExtra("type");
        account = intent.getStringExtra("account");
        setIvMsgText(type, account);
        startDisableResendTimer();
    }

    private void setIvMsgText(String type, String account) {
        String text = null;
        if ("email".equals(type)) {
            text = String.format(getString(R.string.fp_fill_in_code_msg_email), account);
        } else if ("mobile".equals(type)) {
            text = String.format(getString(R.string.fp_fill_in_code_msg_mobile), account);
        }

        int start = text.indexOf(account);
        int end = start + account.length();
        int color = getResources().getColor(R.color.dialog_bg_pressed);
        tvMsg.setText(SpanUtil.setTextColor(text, start, end, color));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_clear:
                etText.setText(null);
                break;
            case R.id.tv_resend:
                doResend();
                break;
            case R.id.btn_next_step:
                invalidateAuthCode();
                break;
            default:
                break;
        }
    }

    /**
     * Sends the trimmed code with the account to the validate-code action; an empty or
     * whitespace-only field sends nothing. The progress dialog is dismissed in all three
     * callbacks, and only success moves on to the reset screen.
     */
    private void invalidateAuthCode() {
        final String authCode = etText.getText().toString().trim();
        if (StringUtils.hasLength(authCode)) {
            showDialog();
            // For example, "+123" becomes "123"; only one leading plus is removed.
            if (account.startsWith("+")) {
                account = account.substring(1);
            }
            Map<String, String> paramsMap = new HashMap<>();
            paramsMap.put("account", account);
            paramsMap.put("code", authCode);
            this.validateCodeRequestResult = HttpRequestProxy.getInstance().request(new TypeToken<Result<String>>() {
                    }.getType(),
                    R.string.action_validate_code, paramsMap, new SubRequestCallback<String>() {
                        @Override
                        public void success(String s) {
                            try {
                                dismissDialog();
                                // The code is passed on because the reset request sends it again
                                // together with the new password.
                                forwardResetPassword(account, authCode);
                            } catch (Exception e) {
                                logger.error(Utils.getStackTrace(e));
                            }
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
    }

    /**
     * The clear icon is visible only when the field has non-blank text and focus. The next button
     * is enabled for any non-blank text, so whitespace-only input keeps it disabled.
     */
    private void displayOperationTag(boolean hasFocus) {
        String text = etText.getText().toString().trim();
        if (StringUtils.hasLength(text)) {
            if (hasFocus) {
                ivClear.setVisibility(View.VISIBLE);
            } else {
                ivClear.setVisibility(View.GONE);
            }
        } else {
            ivClear.setVisibility(View.GONE);
        }

        btnNextStep.setEnabled(text.length() > 0 ? true : false);
    }

    private void forwardResetPassword(String account, String authCode) {
        Intent intent = new Intent(this, ForgetPasswordResetActivity.class);
        intent.putExtra("account", account);
        intent.putExtra("code", authCode);
        startActivity(intent);
    }

    private void doResend() {
        // Clearing the field first also disables the next button through the text watcher.
        etText.setText(null);
        startDisableResendTimer();
        getIdentifyCode();
    }

    /**
     * Asks the server to send a new code to the account, cancelling any earlier send request
     * first; on success the server's message is shown as a toast.
     */
    private void getIdentifyCode() {
        if (StringUtils.hasLength(account)) {
            showDialog();
            if (codeRequestResult != null) {
                codeRequestResult.cancle();
            }
            Map<String, String> paramsMap = new HashMap<>();
            paramsMap.put("account", account);
            codeRequestResult = HttpRequestProxy.getInstance().request(new TypeToken<Result<String>>() {
                    }.getType(),
                    R.string.action_validate_account, paramsMap, new SubRequestCallback<String>() {
                        @Override
                        public void success(String data) {
                            try {
                                dismissDialog();
                                Utils.showToast(data);
                            } catch (Exception e) {
                                logger.error(Utils.getStackTrace(e));
                            }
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
    }

    /**
     * With a positive value the seconds are appended in parentheses, zero-padded to two digits, in
     * the dimmed colour: 5 gives "(05)" and 120 gives "(120)". Zero gives the plain label in the
     * highlight colour.
     */
    private void updateTvRensendText(long timeTick) {
        StringBuilder text = new StringBuilder(getString(R.string.resend));
        int color = getResources().getColor(R.color.blue_highlight);
        if (timeTick > 0) {
            if (timeTick < 10) {
                text.append("(0");
            } else {
                text.append("(");
            }
            text.append(timeTick);
            text.append(")");
            color = getResources().getColor(R.color.list_item_two);
        }
        tvResend.setText(text);
        tvResend.setTextColor(color);
    }

    /**
     * The handler and runnable are created once and reused. Setting enable before posting lets the
     * first run happen at once, and the runnable then re-posts itself every second.
     */
    private void startDisableResendTimer() {
        if (handler == null) {
            handler = new Handler();
        }
        if (runnable == null) {
            runnable = new ResendTimerRunnable();
        }
        runnable.enable = true;
        tvResend.setEnabled(false);
        handler.postDelayed(runnable, 0);
    }

    /**
     * Resets elapsed time, clears the flag so the runnable stops re-posting, and re-enables the
     * resend link.
     */
    private void stopDisableResendTimer() {
        if (handler != null && runnable != null) {
            tickTime = 0;
            runnable.enable = false;
            tvResend.setEnabled(true);
            handler.removeCallbacks(runnable);
        }
    }

    private void registerIdentifyMsgReceiver() {
        if (identifyMsgReceiver == null) {
            identifyMsgReceiver = new SMSReceiver(this);
        }
        registerReceiver(identifyMsgReceiver, new IntentFilter(
                "android.provider.Telephony.SMS_RECEIVED"));
    }

    private void unRegisterReceiver() {
        if (identifyMsgReceiver != null) {
            unregisterReceiver(identifyMsgReceiver);
        }
    }

    @Override
    public void onReceiveCode(String identifyCode) {
        if (etText != null) {
            etText.setText(identifyCode);
        }
    }

    /**
     * Each run adds 1000 ms to tickTime. Below 120000 the label shows 120 minus elapsed seconds,
     * so tickTime 30000 shows 90. When tickTime equals 120000 the label reverts to plain text and
     * the timer is stopped.
     */
    final class ResendTimerRunnable implements Runnable {
        /**
         * Checked on each run; stopDisableResendTimer clears it so a run already queued exits
         * without posting again.
         */
        private boolean enable;

        @Override
        public void run() {
            if (enable) {
                if (tickTime == 120000) {
                    updateTvRensendText(0);
                    stopDisableResendTimer();
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateTvRensendText(120 - tickTime / 1000);
                        }
                    });
                }
                tickTime += 1000;
                handler.postDelayed(this, 1000);
            }
        }
    }
}
