/*
 * Password-recovery page shown inside the login view pager: the user enters a phone number or
 * email, a 4-character image code and a 6-character SMS code. Tapping the resend label first posts
 * the image code for checking; if that passes, smsCodeRequestCallback starts a 60-second countdown
 * and asks the server to send a code to the account. An SMS broadcast receiver, registered in
 * onActivityCreated and unregistered in onDestroy, fills the code field automatically. Next step
 * validates account and code with the server, then hands both to the host activity and switches
 * pages. All text watchers and focus listeners funnel into displayOperationTag, which recomputes
 * the clear icon and both buttons' enabled state.
 */
package com.elvania.crm.fragment.login;

import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.elvania.crm.activity.login.PreLoginActivity;
import com.elvania.crm.adapter.login.LoginViewPagerAdapter;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.SuccessBean;
import com.elvania.crm.listener.receiver.SMSReceiver;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.crm.util.ViewHelper;
import com.elvania.crm.widget.LoginViewPager;
import com.elvania.crm.widget.PhoneNumberTextWatcher;
import com.elvania.crm.widget.customer.ConfirmDialog;
import com.elvania.saas.crm.R;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit.RetrofitError;

public class PasswordRegetFragment extends BaseLoginFragment implements View.OnClickListener, SMSReceiver.OnReceiverIdentifyCodeListener {
    /**
     * Private, so it hides the base class's logger; all logging in this class goes through this
     * one.
     */
    private final Logger logger = LoggerFactory.getLogger(getClass());

    private View rootLayout;      // 父节点
    private EditText etTextAccount;
    private ImageView ivClearAccount;
    private EditText editTextImageCode;
    private ImageView ivImageCode;
    private EditText etTextCode;
    private TextView tvResendCode;
    private Button btnNextStep;

    /**
     * Created in onCreateView before setListener, which attaches it to the account field and calls
     * setNormal on it from the focus listener.
     */
    private NumberTextWatcher textWatcher;
    private SMSReceiver identifyMsgReceiver;
    /**
     * Besides driving the countdown, its enable flag is read by displayOperationTag as "countdown
     * running", keeping the resend label disabled.
     */
    private ResendTimerRunnable runnable;
    private Handler handler;
    /**
     * Milliseconds elapsed in the current countdown, advanced 1000 per tick and set back to 0 by
     * stopDisableResendTimer.
     */
    private long tickTime;
    /**
     * Set only in onActivityCreated; click handlers, dialogs and requests all use it, so they rely
     * on that having run.
     */
    private PreLoginActivity activity;
    private LoginViewPagerAdapter adapter;
    private LoginViewPager viewPager;
    /**
     * Cleaned account text; refreshData stores the host's value, and every getMobileText call
     * overwrites it with the field's current text.
     */
    private String account;

    /**
     * Request handles are kept so a newer request can cancel the one in flight and onDestroy can
     * cancel any still pending.
     */
    private RequestResult<String> codeRequestResult;
    private RequestResult<SuccessBean> imageIdentifyCodeRequestResult;
    private RequestResult<String> validateCodeRequestResult;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        
        // findView must run before the watcher is built and setListener must run last, since both
        // use the view fields it assigns.
        View rootView = inflater.inflate(R.layout.fragment_login_reget_password, container, false);
        findView(rootView);
        textWatcher = new NumberTextWatcher(etTextAccount, true);
        setListener();
        return rootView;
    }

    @Override
    public void refreshData(Bundle bundle) {
        
        // Before onCreateView has run the bundle is ignored entirely, so account keeps its
        // previous value.
        if (bundle == null || etTextAccount == null) {
            return;
        }
        // A missing "account" key gives null, which leaves the field empty.
        account = bundle.getString("account");
        // The stored account is shown in the field right away.
        etTextAccount.setText(account);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        
        super.onActivityCreated(savedInstanceState);
        // The host must be PreLoginActivity; any other activity makes this cast throw
        // ClassCastException.
        activity = (PreLoginActivity) getActivity();
        adapter = activity.getAdapter();
        viewPager = (LoginViewPager) activity.findViewById(R.id.view_pager_login);
        // Paired with unRegisterReceiver in onDestroy.
        registerIdentifyMsgReceiver();
    }

    protected void findView(View rootView) {
        
        rootLayout = rootView.findViewById(R.id.root_view_pwd_reget);
        etTextAccount = (EditText) rootView.findViewById(R.id.et_text);
        // Restores the last known account when the view is recreated; on first creation it is
        // usually null, leaving the field empty.
        etTextAccount.setText(account);

        ivClearAccount = (ImageView) rootView.findViewById(R.id.iv_clear);
        editTextImageCode = (EditText) rootView.findViewById(R.id.et_login_pwd_reget_image_code);
        ivImageCode = (ImageView) rootView.findViewById(R.id.iv_login_pwd_reget_image_code);
        etTextCode = (EditText) rootView.findViewById(R.id.et_text_sms_code);
        tvResendCode = (TextView) rootView.findViewById(R.id.btn_get_identify_code);
        btnNextStep = (Button) rootView.findViewById(R.id.btn_next_step);
    }

    protected void setListener() {
        
        // The root is clickable so a tap outside the fields hides the keyboard and the clear icon.
        rootLayout.setOnClickListener(this);
        ivClearAccount.setOnClickListener(this);
        btnNextStep.setOnClickListener(this);

        // Plain text input so an email address can be typed, not only digits.
        etTextAccount.setInputType(InputType.TYPE_CLASS_TEXT);
        etTextAccount.addTextChangedListener(textWatcher);
        etTextAccount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            
            public void onFocusChange(View v, boolean hasFocus) {
                
                // While focused, formatting from PhoneNumberTextWatcher is switched off and the
                // text is rewritten without spaces or dashes, e.g. "138-0013 8000" becomes
                // "13800138000"; on focus loss formatting is switched back on for the rewrite.
                textWatcher.setNormal(hasFocus);
                etTextAccount.setText(getMobileText());
                if (hasFocus) {
                    // setText moves the cursor to the start, so it is put back at the end.
                    etTextAccount.setSelection(etTextAccount.getText().length());
                }
                displayOperationTag(v, hasFocus);
            }
        });

        editTextImageCode.addTextChangedListener(new TextWatcher() {
            
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            
            public void afterTextChanged(Editable editable) {
                // Every edit re-evaluates the clear icon and both buttons.
                displayOperationTag(editTextImageCode, true);
            }
        });
        editTextImageCode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            
            public void onFocusChange(View view, boolean hasFocus) {
                
                if (hasFocus) {
                    editTextImageCode.setSelection(editTextImageCode.getText().length());
                }
                displayOperationTag(view, hasFocus);
            }
        });

        ivImageCode.setOnClickListener(this);
        tvResendCode.setOnClickListener(this);
        btnNextStep.setOnClickListener(this);

        etTextCode.addTextChangedListener(new TextWatcher() {
            
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            
            public void afterTextChanged(Editable s) {
                displayOperationTag(etTextCode, true);
            }
        });
        etTextCode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            
            public void onFocusChange(View v, boolean hasFocus) {
                
                if (hasFocus) {
                    etTextCode.setSelection(etTextCode.getText().length());
                }
                displayOperationTag(v, hasFocus);
            }
        });
    }

    
    public void onClick(View v) {
        
        switch (v.getId()) {
            case R.id.iv_clear:
                etTextAccount.setText(null);
                break;
            case R.id.btn_next_step:
                invalidateAuthCode();
                break;
            case R.id.btn_get_identify_code:
                // The resend label does not request an SMS directly; the image code is checked
                // first and smsCodeRequestCallback continues the flow.
                checkImageIdentifyCode(smsCodeRequestCallback);
                break;
            case R.id.root_view_pwd_reget:
                ViewHelper.retractKeyboard(activity);
                // Clearing focus from the fields triggers their focus listeners, which re-run
                // displayOperationTag with hasFocus false.
                resetViewState();
                break;
            case R.id.iv_login_pwd_reget_image_code:
                loadImagCode();
                break;
        }
    }

    private void resetViewState() {
        
        ivClearAccount.setVisibility(View.GONE);
        rootLayout.requestFocus();
    }

    /**
     * Besides returning the stripped text, this updates the account field; if the view or its text
     * is null, the previous account is returned unchanged. Example: "+86 138-0013-8000" gives
     * "+8613800138000".
     */
    private String getMobileText() {
        
        if (etTextAccount != null) {
            Editable etEditable = etTextAccount.getText();
            if (etEditable != null) {
                account = etEditable.toString();
                account = account.replaceAll(" ", "");
                account = account.replaceAll("\\-", "");
            }
        }
        return account;
    }

    private void displayOperationTag(View view, boolean hasFocus) {
        logger.debug("displayOperationTag: ");
        // The clear icon shows only for non-empty text in a focused field. Resend is enabled only
        // when the account is a phone or email, the image code has 4 characters and no countdown
        // is running; next step additionally needs a 6-character SMS code.
        String text = getMobileText();
        if (StringUtils.hasLength(text)) {
            if (hasFocus) {
                ivClearAccount.setVisibility(View.VISIBLE);
            } else {
                ivClearAccount.setVisibility(View.GONE);
            }
        } else {
            ivClearAccount.setVisibility(View.GONE);
        }

        // 控制获取验证码的按钮状态
        tvResendCode.setEnabled(validateAccount() && validateImageCode() && (runnable == null || !runnable.enable));
        // 控制下一步的按钮状态
        btnNextStep.setEnabled(validateAccount() && validateImageCode() && validateSmsCode());
    }

    private boolean validateAccount() {
        
        String account = getMobileText();
        // Accepts the account when checkIsPhoneOrEmail recognises it as either kind.
        if (checkIsPhoneOrEmail(account) != null) {
            return true;
        }
        return false;
    }

    private boolean validateImageCode() {
        
        String imageCode = editTextImageCode.getText().toString();
        // Exactly 4 characters, e.g. "ab3" or "ab34x" fail.
        return StringUtils.hasLength(imageCode) && imageCode.length() == 4;
    }

    private boolean validateSmsCode() {
        
        String code = etTextCode.getText().toString();
        // Exactly 6 characters are required.
        return StringUtils.hasLength(code) && code.length() == 6;
    }

    // 验证图形验证码
    private void checkImageIdentifyCode(SubRequestCallback<SuccessBean> requestCallback) {
        
        // Applies the same 4-character rule as validateImageCode, so "" gets the empty toast and
        // "12" the error toast without any request.
        String imageIdentifyCode = editTextImageCode.getText().toString();
        if (StringUtils.hasLength(imageIdentifyCode) && imageIdentifyCode.length() == 4) {
            Utils.showDialog(activity);
            if (imageIdentifyCodeRequestResult != null) {
                // Only one image-code check is kept in flight; the older one is cancelled before
                // the new request replaces it.
                imageIdentifyCodeRequestResult.cancle();
                imageIdentifyCodeRequestResult = null;
            }
            Map<String, String> paramsMap = new HashMap<>();
            paramsMap.put("vCode", imageIdentifyCode);
            imageIdentifyCodeRequestResult = HttpRequestProxy.getInstance().request(SuccessBean.class,
                    R.string.action_check_image_code, paramsMap, requestCallback, new Boolean[]{true});
        } else if (!StringUtils.hasLength(imageIdentifyCode)) {
            Utils.showToast(R.string.register_phone_image_code_null);
        } else {
            Utils.showToast(R.string.register_phone_image_code_error);
        }
    }

    // 获取图形验证码
    public void loadImagCode() {
        // The old entry is cleared because it belonged to the previous image.
        editTextImageCode.setText(null);
        // The image goes to <cache dir>/<English app name>/cache/code_<millis>.jpg; both branches
        // below build the same path, so file is always set, even when creating the directory
        // fails.
        File imageDir = new File(activity.getCacheDir() + "/" + getResources().getString(R.string.app_name_en) + "/cache");
        File file = null;
        if (imageDir != null && !imageDir.exists()) {
            if (imageDir.mkdirs()) {
                file = new File(imageDir, "code_" + System.currentTimeMillis() + ".jpg");
            }
        }
        if (file == null) {
            file = new File(imageDir, "code_" + System.currentTimeMillis() + ".jpg");
        }
        // Error and failure callbacks do nothing, so on failure the previous image stays on
        // screen.
        HttpRequestProxy.getInstance().download(R.string.action_get_image_code, null, file, null, new SubRequestCallback<File>() {
            
            public void success(File imgFile) {
                // The file is decoded only if the download produced it.
                if (imgFile != null && imgFile.exists()) {
                    Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                    ivImageCode.setImageBitmap(myBitmap);
                }
            }

            
            public void responseError(int resultCode, String errorMessage) {
            }

            
            public void serverFailure(RetrofitError error) {
            }
        }, false);
    }


    /**
     * 校验验证码是否有效
     */
    private void invalidateAuthCode() {
        
        // The click path itself only checks that the trimmed code is non-empty; the 6-character
        // rule is enforced by enabling the button in displayOperationTag.
        final String authCode = etTextCode.getText().toString().trim();
        if (StringUtils.hasLength(authCode)) {
            Utils.showDialog(activity);
            account = getMobileText();
            // A leading plus is dropped before sending, e.g. "+8613800138000" becomes
            // "8613800138000".
            if (account.startsWith("+")) {
                account = account.substring(1);
            }
            Map<String, String> paramsMap = new HashMap<>();
            paramsMap.put("account", account);
            paramsMap.put("code", authCode);
            validateCodeRequestResult = HttpRequestProxy.getInstance().request(new TypeToken<Result<String>>(){}.getType(), R.string.action_validate_code, paramsMap,
                    new SubRequestCallback<String>() {
                        @Override
                        public void success(String s) {
                            
                            try {
                                Utils.dismissDialog();
                                // Any exception while switching pages is logged; the progress
                                // dialog has already been dismissed.
                                forwardResetPassword(account, authCode);
                            } catch (Exception e) {
                                logger.error(Utils.getStackTrace(e));
                            }
                        }

                        @Override
                        public void responseError(int resultCode, String errorMessage) {
                            
                            Utils.dismissDialog();
                            // On rejection a new image is loaded and loadImagCode clears the
                            // image-code field, so the user must type the new one before trying
                            // again.
                            loadImagCode();
                        }

                        @Override
                        public void serverFailure(RetrofitError error) {
                            
                            Utils.dismissDialog();
                            loadImagCode();
                        }
                    }, true);
        }
    }

    /**
     * 校验验证码成功后，转到重置密码页面
     *
     * @param account
     * @param authCode
     */
    private void forwardResetPassword(String account, String authCode) {
        
        // The account and code travel to the next page through the host as item 5's bundle.
        Bundle bundle = new Bundle();
        bundle.putString("account", account);
        bundle.putString("code", authCode);
        activity.setOperatItem(5, bundle);
        // 重置密码
        activity.setmLoginPagerAction(true);
        activity.setViewPagerDIFHeight(0.63F, 0.63F, true);
        activity.swpFragmentIndex(3, 5);
        // The pager shows item 3 after the host has swapped its fragment index, and the pushed
        // entry is what back navigation later pops.
        viewPager.setCurrentItem(3);
        // 将返回时的页面压入栈中
        activity.getPagerIndexStack().push(viewPager.getCurrentItem());
    }

    private void doResend() {
        
        startDisableResendTimer();
        getIdentifyCode();
    }

    private void getIdentifyCode() {
        
        // An empty account makes this a no-op: no dialog and no request.
        account = getMobileText();
        if (StringUtils.hasLength(account)) {
            Utils.showDialog(activity);
            if (codeRequestResult != null) {
                // The earlier request is cancelled before the new one replaces it in the field.
                codeRequestResult.cancle();
            }
            Map<String, String> paramsMap = new HashMap<>();
            paramsMap.put("account", account);
            codeRequestResult = HttpRequestProxy.getInstance().request(new TypeToken<Result<String>>(){}.getType(), R.string.action_validate_account, paramsMap,
                    new SubRequestCallback<String>() {
                        @Override
                        public void success(String resultInfo) {
                            
                            try {
                                Utils.dismissDialog();
                                // The server's message is shown in a dialog with only a confirm
                                // button, as the cancel text is empty.
                                final ConfirmDialog confirmDialog = new ConfirmDialog(activity);
                                confirmDialog.setCenter(true);
                                confirmDialog.setmConfirmText(activity.getResources().getString(R.string.login_i_know));
                                confirmDialog.setMessageText(resultInfo);
                                confirmDialog.setmCancelText("");
                                confirmDialog.setShowConfirm(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        
                                        confirmDialog.dismiss();
                                    }
                                });
                                confirmDialog.show();
                            } catch (Exception e) {
                                logger.error(Utils.getStackTrace(e));
                            }
                        }

                        @Override
                        public void responseError(int resultCode, String errorMessage) {
                            
                            Utils.dismissDialog();
                            // On failure the countdown stops and the label resets at once, so the
                            // user can retry without waiting.
                            stopDisableResendTimer();
                            updateTvRensendText(0);
                        }

                        @Override
                        public void serverFailure(RetrofitError error) {
                            
                            Utils.dismissDialog();
                            stopDisableResendTimer();
                            updateTvRensendText(0);
                        }
                    }, true);
        }
    }


    /**
     * Shows the resend text alone when time is 0, or with the seconds left appended, e.g. time 45
     * gives the resend text followed by "45s".
     */
    private void updateTvRensendText(long time) {
        logger.debug("hemf updateTvRensendText()");
        StringBuilder text = new StringBuilder(getString(R.string.resend));
        int color = getResources().getColor(R.color.blue_highlight);
        if (time > 0) {
            text.append(time);
            text.append("s");
            color = getResources().getColor(R.color.list_item_two);
        }
        tvResendCode.setText(text);
    }

    private void startDisableResendTimer() {
        logger.debug("hemf startDisableResendTimer()");
        // 启动定时器
        if (handler == null) {
            // Created on the calling thread, the main thread for the click and callback paths
            // here, so ticks run there too.
            handler = new Handler();
        }

        if (runnable == null) {
            runnable = new ResendTimerRunnable();
        }

        // Disabling the label here and setting enable keeps displayOperationTag from re-enabling
        // it during the countdown.
        runnable.enable = true;
        tvResendCode.setEnabled(false);
        // Zero delay runs the first tick on the next loop pass; with tickTime at 0 it shows 60.
        handler.postDelayed(runnable, 0);
    }

    private void stopDisableResendTimer() {
        logger.debug("hemf stopDisableResendTimer()");
        // Nothing to stop if the timer was never started.
        if (handler == null || runnable == null) {
            return;
        }

        // Resets elapsed time so the next countdown starts from the beginning.
        tickTime = 0;
        runnable.enable = false;
        tvResendCode.setEnabled(true);
        // Drops the pending tick; enable false also stops a tick that is already running from
        // continuing the count.
        handler.removeCallbacks(runnable);
    }

    /**
     * One tick per second on the handler: each shows 60 minus elapsed seconds, e.g. tickTime 15000
     * shows 45, until tickTime reaches 60000.
     */
    final class ResendTimerRunnable implements Runnable {
        private boolean enable;

        public void run() {
            
            // A tick that runs after stopping returns here without reposting, which ends the loop.
            if (!enable) {
                return;
            }

            // After 60 ticks the label is reset and the timer stopped instead of showing a count.
            if (tickTime == 60000) {
                updateTvRensendText(0);
                stopDisableResendTimer();
            } else {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        
                        updateTvRensendText(60 - tickTime / 1000);
                    }
                });

            }

            tickTime += 1000;
            // Reschedules itself one second later.
            handler.postDelayed(this, 1000);
        }
    }

    private void registerIdentifyMsgReceiver() {
        
        // A single receiver instance is reused across registrations.
        if (identifyMsgReceiver == null) {
            identifyMsgReceiver = new SMSReceiver(this);
        }
        // Listens for the platform's incoming-SMS broadcast; this fragment is the SMSReceiver's
        // listener, so recognised codes arrive in onReceiveCode.
        activity.registerReceiver(identifyMsgReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
    }

    private void unRegisterReceiver() {
        
        if (identifyMsgReceiver != null) {
            activity.unregisterReceiver(identifyMsgReceiver);
        }
    }

    
    /**
     * Setting the text fires the code field's watcher, so a received code immediately re-evaluates
     * the next-step button.
     */
    public void onReceiveCode(String identifyCode) {
        
        if (etTextCode != null) {
            etTextCode.setText(identifyCode);
        }
    }

    /**
     * The mobile check runs first, so text matching both rules counts as "mobile"; null means
     * neither.
     */
    private String checkIsPhoneOrEmail(String text) {
        
        // 如果是手机号
        if (StringUtils.checkMobile(text)) {
            return "mobile";
        } else if (StringUtils.checkEmail(text)) {
            return "email";
        }
        return null;
    }

    /**
     * 手机号输入监听
     *
     */
    class NumberTextWatcher extends PhoneNumberTextWatcher {

        private View view;
        /**
         * While true, the super class's onTextChanged is skipped and no phone formatting is
         * applied; the focus listener toggles it.
         */
        private boolean isNormal = false;

        public NumberTextWatcher(TextView edTxtPhone, boolean isNormal) {
            super(edTxtPhone, 0);
            this.isNormal = isNormal;
            this.view = edTxtPhone;
        }

        public void setNormal(boolean normal) {
            this.isNormal = normal;
        }

        
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            if (!isNormal) {
                super.onTextChanged(charSequence, start, before, count);
            }
        }

        
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        
        public void afterTextChanged(Editable s) {
            // Every account edit refreshes the clear icon and the button states.
            displayOperationTag(view, true);
        }
    }

    
    public void onDestroy() {
        // This request is cancelled but its field kept; onDestroy cancels all three so no callback
        // touches the views after the fragment is destroyed.
        if (validateCodeRequestResult != null) {
            validateCodeRequestResult.cancle();
        }
        if (codeRequestResult != null) {
            codeRequestResult.cancle();
            codeRequestResult = null;
        }
        if (imageIdentifyCodeRequestResult != null) {
            imageIdentifyCodeRequestResult.cancle();
            imageIdentifyCodeRequestResult = null;
        }
        // Stopping the timer keeps ticks from updating a destroyed view.
        stopDisableResendTimer();
        // Matches the registration in onActivityCreated; super.onDestroy runs last, after all
        // cleanup.
        unRegisterReceiver();
        super.onDestroy();
    }

    /**
     * Callback for the image-code check: only a non-null bean reporting success starts the
     * countdown and the SMS request; every other outcome loads a new image, stops the timer and
     * resets the label.
     */
    private SubRequestCallback<SuccessBean> smsCodeRequestCallback = new SubRequestCallback<SuccessBean>() {
        @Override
        public void success(SuccessBean successBean) {
            
            Utils.dismissDialog();
            if (successBean != null && successBean.isSuccess()) {
                startDisableResendTimer();
                getIdentifyCode();
            } else {
                loadImagCode();
                stopDisableResendTimer();
                updateTvRensendText(0);
            }
        }

        @Override
        public void responseError(int resultCode, String errorMessage) {
            Utils.dismissDialog();
            loadImagCode();
            stopDisableResendTimer();
            updateTvRensendText(0);
        }

        @Override
        public void serverFailure(RetrofitError error) {
            Utils.dismissDialog();
            loadImagCode();
            stopDisableResendTimer();
            updateTvRensendText(0);
        }
    };
}
