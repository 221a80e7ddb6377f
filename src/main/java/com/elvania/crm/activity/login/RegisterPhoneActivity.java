/*
 * Drives registration by phone number. The user picks an area code, types a mobile number, asks
 * for an SMS or voice verification code, then submits that code with a password. Every edit of the
 * number runs displayOperationTag, which checks the number's format, asks the server whether it is
 * already registered, and enables or disables the buttons. A Handler-driven countdown blocks
 * resending for sixty seconds, and codeAgainCount counts request rounds. After the first countdown
 * ends, the next request only shows an image code, and later requests must pass that image code
 * before another SMS or voice code is sent.
 */
package com.elvania.crm.activity.login;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.adapter.AreaAdapter;
import com.elvania.crm.data.model.Login;
import com.elvania.crm.data.model.PhoneAreaCode;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.SuccessBean;
import com.elvania.crm.listener.receiver.SMSReceiver;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.storage.PrefercesService;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.crm.util.ViewHelper;
import com.elvania.crm.widget.PhoneNumberTextWatcher;
import com.elvania.crm.widget.customer.ConfirmDialog;
import com.elvania.crm.widget.login.AreaListDialogFragment;
import com.elvania.saas.crm.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;

/**
 * Screen for registering by phone. It is its own click listener for every button, the item
 * listener for the area list dialog, and the SMS receiver's listener, so onClick, onItemClick and
 * onReceiveCode are all entry points from the UI or the system.
 */
@SuppressLint("NewApi")
public class RegisterPhoneActivity extends CommonActivity implements
        View.OnClickListener, AdapterView.OnItemClickListener, SMSReceiver.OnReceiverIdentifyCodeListener {
    /**
     * Created anew each time the area row is tapped; onItemClick reads the chosen item back
     * through this dialog's adapter, so it must be the dialog that raised the click.
     */
    private AreaListDialogFragment dialogArea;

    private LinearLayout areaLayout;

    private LinearLayout tipsLayout;

    private Button btnGetIdentifyCode;

    private TextView tvAreaName;

    private TextView tvAreaCode;

    private EditText etMobile;

    private ImageView ivClear;

    private LinearLayout activityRootView;

    private EditText etImgCode;

    private ImageView imgCode;

    private Button registerSureBtn;

    /**
     * Single countdown task, created lazily by startDisableResendTimer and reused afterwards; its
     * enable flag is what displayOperationTag reads to decide whether the get-code button may be
     * enabled.
     */
    private ResendTimerRunnable runnable;

    private Handler handler;

    /**
     * Milliseconds counted by the countdown, advanced by 1000 per tick; the seconds shown are 60
     * minus tickTime / 1000, so 15000 shows 45.
     */
    private long tickTime;

    private CheckBox registerCB;

    private EditText etPassword;

    private EditText etIdentifyCode;

    private TextView protocolTv;

    private SMSReceiver identifyMsgReceiver;

    /**
     * Adapter position of the selected area, compared in onItemClick so that picking the same
     * entry again changes nothing; it starts at 0, so choosing the first entry first also does
     * nothing.
     */
    private int areaCodePoistion = 0;

    /**
     * True only after the server reported the number as taken; displayOperationTag clears it on
     * every edit, and it hides the image code row and shows the login tip.
     */
    private boolean isRegisted = false;

    /**
     * Request-round counter. It goes from 0 to 1 when the first countdown ends or when a voice
     * code is confirmed, becomes 2 on the next request, which only loads an image code, and grows
     * further on each later request, which is checked against that image code. Values above 1 also
     * make the image code field required for submitting.
     */
    private int codeAgainCount = 0;

    // 检查手机号是否注册的剩余重试次数
    private int retryLeftTimesCheckUserName = 3;

    private TextView tipsLoginTv;

    private View marginTopIdentityCode;

    private View marginTopImageIdentityCode;

    private View imgCodeLayout;

    private LinearLayout voiceCodeLayout;

    private TextView goVoiceCodeTv;

    /**
     * 是否用语音验证码
     */
    private boolean isGetVoiceCode = false;
    
    /**
     * 最大重试次数
     */
    public static final int CHECK_USERNAME_RETRY_MAX_TIMES = 3;
    /**
     * Handles of in-flight requests, kept so a new request or onDestroy can call cancle on the old
     * one.
     */
    private RequestResult<String> registerRequestResult;
    private RequestResult<Object> getVoiceCodeRequestResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The top bar gets a back icon and the register title; the left click is handled in
        // onTvLeftClick.
        setTvLeft(0, R.mipmap.common_back);
        getTopbarTitle().setText(R.string.register_title);
        // The SMS receiver is registered here and unregistered in onDestroy, so it lives as long
        // as the activity.
        registerIdentifyMsgReceiver();
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.register_phone;
    }

    // 初始化控件
    @Override
    protected void findView() {
        super.findView();
        activityRootView = (LinearLayout) findViewById(R.id.ll_root_view);
        areaLayout = (LinearLayout) findViewById(R.id.area_ll);
        tvAreaName = (TextView) findViewById(R.id.iv_register_area_name);
        tvAreaCode = (TextView) findViewById(R.id.iv_register_area_code);
        etMobile = (EditText) findViewById(R.id.et_register_input_phone_number);
        ivClear = (ImageView) findViewById(R.id.iv_clear);
        tipsLayout = (LinearLayout) findViewById(R.id.tips_ll);
        tipsLoginTv = (TextView) findViewById(R.id.register_phone_login_tip_tv);

        btnGetIdentifyCode = (Button) findViewById(R.id.btn_get_identify_code);

        registerCB = (CheckBox) findViewById(R.id.register_phone_login_show_password);
        etPassword = (EditText) findViewById(R.id.register_phone_login_password);
        marginTopImageIdentityCode = findViewById(R.id.register_phone_login_image_identify_code_margin_top);
        etImgCode = (EditText) findViewById(R.id.register_phone_login_imgcode_ed);
        etIdentifyCode = (EditText) findViewById(R.id.register_phone_login_identify_code_ed);
        marginTopIdentityCode = findViewById(R.id.register_phone_login_identify_code_margin_top);
        imgCode = (ImageView) findViewById(R.id.register_phone_login_imgcode_img);
        imgCodeLayout = findViewById(R.id.register_phone_login_imgcode_layout);
        registerSureBtn = (Button) findViewById(R.id.register_phone_login_sure);
        voiceCodeLayout = (LinearLayout) findViewById(R.id.ll_voice_code);
        goVoiceCodeTv = (TextView) findViewById(R.id.tv_go_voice_code);

        protocolTv = (TextView) findViewById(R.id.refister_phone_hby_protocol);
    }

    /**
     * Applies isRegisted and codeAgainCount to the layout: the login tip appears only for a
     * registered number, the image code row and its spacer only for an unregistered number with
     * codeAgainCount of 2 or more, and the SMS code spacer only for an unregistered number.
     */
    private void refreshTipsLoginView() {
        tipsLayout.setVisibility(isRegisted ? View.VISIBLE : View.GONE);
        marginTopImageIdentityCode.setVisibility(isRegisted || codeAgainCount <= 1 ? View.GONE
                : View.VISIBLE);
        imgCodeLayout.setVisibility(isRegisted || codeAgainCount <= 1 ? View.GONE : View.VISIBLE);
        marginTopIdentityCode.setVisibility(isRegisted ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void setListener() {
        super.setListener();
        activityRootView.setOnClickListener(this);
        areaLayout.setOnClickListener(this);

        // The mobile field uses a PhoneNumberTextWatcher subclass so its edits also reach
        // displayOperationTag with the mobile field as the view, which is what resets the retry
        // counter and fires the registration check.
        etMobile.addTextChangedListener(new ExNameTextWatcher(etMobile));
        etMobile.setOnFocusChangeListener(new ExOnFocusChangeListener());
        // All three watchers pass etPassword, not their own field, so typing in the image code,
        // SMS code or password fields never stops the countdown and never re-checks the number; it
        // only re-evaluates the buttons.
        etImgCode.addTextChangedListener(new ExTextWatcher(etPassword));
        etIdentifyCode.addTextChangedListener(new ExTextWatcher(etPassword));
        etPassword.addTextChangedListener(new ExTextWatcher(etPassword));

        ivClear.setOnClickListener(this);
        btnGetIdentifyCode.setOnClickListener(this);
        registerSureBtn.setOnClickListener(this);
        tipsLoginTv.setOnClickListener(this);
        registerCB.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!isChecked) {
                    RegisterPhoneActivity.this.etPassword
                            .setTransformationMethod(PasswordTransformationMethod.getInstance());// 显示为***
                } else {
                    RegisterPhoneActivity.this.etPassword
                            .setTransformationMethod(HideReturnsTransformationMethod.getInstance());// 显示为：123
                }
                // Changing the transformation method can move the cursor, so it is put back at the
                // end of the password each time.
                RegisterPhoneActivity.this.etPassword.setSelection(etPassword.getText().length());
            }
        });
        protocolTv.setOnClickListener(this);
        imgCode.setOnClickListener(this);
        goVoiceCodeTv.setOnClickListener(this);
    }

    @Override
    protected void onTvLeftClick() {
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_root_view:
                // Tapping the empty background hides the keyboard and moves focus to the root
                // view, hiding the clear icon.
                ViewHelper.retractKeyboard(RegisterPhoneActivity.this);
                resetViewState();
                break;
            case R.id.iv_clear:
                etMobile.setText(null);
                break;
            case R.id.btn_get_identify_code:
                // A tap on this button always means an SMS request, so any pending voice choice is
                // dropped.
                isGetVoiceCode = false;
                // Only counts rounds once the first countdown has ended (count at least 1). Trace:
                // count 0 sends an SMS directly; count 1 becomes 2 and only loads an image code;
                // count 2 becomes 3 and verifies the typed image code, whose callback then sends
                // the SMS.
                if (codeAgainCount > 0) {
                    codeAgainCount += 1;
                }
                if (codeAgainCount > 1) {
                    if (codeAgainCount == 2) {
                        loadImagCode();
                    } else {
                        checkImageIdentifyCode(smsCodeRequestCallback);
                    }
                } else {
                    getIdentifyCode();
                }
                break;
            case R.id.register_phone_login_imgcode_img:
                loadImagCode();
                break;
            case R.id.tv_go_voice_code:
                // Same round rules as the SMS button, but the first voice request (count 0) goes
                // straight to the confirm dialog, and later successful image checks reach the
                // dialog through voiceCodeRequestCallback.
                if (codeAgainCount > 0) {
                    codeAgainCount += 1;
                    if (codeAgainCount == 2) {
                        loadImagCode();
                    } else {
                        checkImageIdentifyCode(voiceCodeRequestCallback);
                    }
                } else {
                    showVoiceCodeConfirmDialog();
                }
                break;
            case R.id.refister_phone_hby_protocol:
                serviceTermsActivity();
                break;
            case R.id.register_phone_login_sure:
                doRegister();
                break;
            case R.id.area_ll: // 区号选择按钮
                // The name and code arrays are read in parallel by index, and entries with an
                // empty code are skipped, so positions in the dialog's list can differ from array
                // indexes.
                List<PhoneAreaCode> items = new ArrayList<PhoneAreaCode>();
                String[] areaNameArray = getResources().getStringArray(R.array.area_name);
                String[] areaCodeArray = getResources().getStringArray(R.array.area_code);
                for (int i = 0; i < areaNameArray.length; i++) {
                    if (!TextUtils.isEmpty(areaCodeArray[i])) {
                        items.add(new PhoneAreaCode(areaNameArray[i], areaCodeArray[i]));
                    }
                }
                dialogArea = new AreaListDialogFragment();
                dialogArea.setAdapter(new AreaAdapter(items, R.layout.area_code_list_item));
                dialogArea.setOnItemClickListener(this);
                dialogArea.show(getFragmentManager(), "registerAreaDialog");
                break;
            case R.id.register_phone_login_tip_tv:
                // Passes the displayed area code text and the number without spaces or dashes, so
                // the login screen can prefill the account.
                forwardLogin(tvAreaCode.getText().toString(), getMobileText());
                break;
            default:
                break;
        }
    }

    /**
     * Asks before placing a voice call. Confirming counts as a request round, marks the request as
     * voice so the countdown text keeps the voice entry disabled, and sends it; cancelling leaves
     * the voice entry clickable again.
     */
    private void showVoiceCodeConfirmDialog() {
        final ConfirmDialog confirmDialog = new ConfirmDialog(RegisterPhoneActivity.this);
        confirmDialog.setmTitleText(getString(R.string.register_voice_code_dialog_title));
        confirmDialog.setMessageText(getString(R.string.register_voice_code_dialog_msg));
        confirmDialog.setShowConfirm(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                codeAgainCount += 1;
                confirmDialog.dismiss();
                isGetVoiceCode = true;
                getVoiceCode();
            }
        });

        confirmDialog.setmCancelClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
                isGetVoiceCode = false;
                goVoiceCodeTv.setEnabled(true);
            }
        });
        confirmDialog.show();
    }

    /**
     * Requests a voice code for the full number from getMobile, cancelling any earlier voice
     * request first.
     */
    private void getVoiceCode() {
        final String mobile = getMobile();
        if (getVoiceCodeRequestResult != null) {
            getVoiceCodeRequestResult.cancle();
            getVoiceCodeRequestResult = null;
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("mobile", mobile);
        getVoiceCodeRequestResult = HttpRequestProxy.getInstance().request(Object.class,
                R.string.action_get_voice_code, params, new SubRequestCallback<Object>() {

                    @Override
                    public void success(Object object) {
                        // On success the toast names the number, the countdown restarts from its
                        // stopped state, and the voice entry is disabled so another call cannot be
                        // requested at once.
                        Utils.showToast(String.format(
                                getString(R.string.register_voice_code_response_tips_0), mobile));
                        stopDisableResendTimer();
                        updateTvRensendText(0);
                        startDisableResendTimer();
                        goVoiceCodeTv.setEnabled(false);
                    }

                    @Override
                    public void responseError(int resultCode, String errorMessage) {
                        // On a server error the voice entry and the get-code button become usable
                        // again and the label goes back to its idle text.
                        Utils.showToast(R.string.register_voice_code_response_tips_1);
                        goVoiceCodeTv.setEnabled(true);
                        stopDisableResendTimer();
                        updateTvRensendText(0);
                    }

                    @Override
                    public void serverFailure(RetrofitError error) {

                    }
                }, true);
    }

    /**
     * Fetches a fresh image code into a file named with the current milliseconds, so each download
     * gets its own name under the app's cache folder on external storage. The view refresh comes
     * first so the image row is already visible while it loads.
     */
    private void loadImagCode() {
        refreshTipsLoginView();
        File imgFileDir = new File(Environment.getExternalStorageDirectory() + "/"
                + getString(R.string.app_name_en) + "/cache");

        File imgFile = null;
        // The directory is created only when missing; in both branches the file name is built the
        // same way, so imgFile always ends up as a file inside imgFileDir.
        if (imgFileDir != null && !imgFileDir.exists()) {
            if (imgFileDir.mkdirs()) {
                imgFile = new File(imgFileDir, "code_" + System.currentTimeMillis() + ".jpg");
            }
        }
        if (imgFile == null) {
            imgFile = new File(imgFileDir, "code_" + System.currentTimeMillis() + ".jpg");
        }
        HttpRequestProxy.getInstance().download(R.string.action_get_image_code, null, imgFile,
                null, new SubRequestCallback<File>() {

                    @Override
                    public void success(File file) {
                        // The bitmap is decoded from the downloaded file only if it exists; any
                        // error shows the download placeholder image instead.
                        if (file != null && file.exists()) {
                            Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                            imgCode.setImageBitmap(myBitmap);
                        }
                    }

                    @Override
                    public void responseError(int resultCode, String errorMessage) {
                        imgCode.setImageResource(R.mipmap.bg_file_download);
                    }

                    @Override
                    public void serverFailure(RetrofitError error) {
                        imgCode.setImageResource(R.mipmap.bg_file_download);
                    }
                }, false);
    }

    /**
     * 得到手机号码（不带区号）
     */
    private String getMobileText() {
        // Returns null when the field or its text is missing; otherwise strips spaces and dashes,
        // so "138 0013-8000" becomes "13800138000".
        if (etMobile != null) {
            Editable editable = etMobile.getText();
            if (editable != null) {
                // 删除空白和连接符
                return editable.toString().replaceAll(" ", "").replaceAll("\\-", "");
            }
        }
        return null;
    }

    /**
     * Hides the clear icon and parks focus on the root view so no input field keeps it.
     */
    private void resetViewState() {
        ivClear.setVisibility(View.GONE);
        activityRootView.requestFocus();
    }

    /**
     * 显示各种操作状态标记
     * @param isFirstTime 是否将手机号输入框光标移到末尾
     */
    private void displayOperationTag(View view, boolean isFirstTime) {
        // Re-evaluates the whole form after any edit. Any edit clears the registered flag, and
        // only edits of the mobile field reset the check retry counter. Any view other than
        // etPassword (the mobile field or the area list) also stops the countdown, so changing the
        // number or area frees the get-code button.
        isRegisted = false;
        if (view != null && view.getId() == R.id.et_register_input_phone_number) {
            retryLeftTimesCheckUserName = CHECK_USERNAME_RETRY_MAX_TIMES;
        }
        if (view != etPassword) {
            stopDisableResendTimer();
        }
        String mobileText = getMobileText();
        String passwordText = getTextFromEditText(etPassword);
        String checkCode = getTextFromEditText(etIdentifyCode);
        // An empty number or one that StringUtils.checkMobile rejects for the current area code
        // falls through to the end, where all action buttons are disabled.
        if (StringUtils.hasLength(mobileText)) {
            int mobileTextLength = mobileText.length();
            boolean deviceFlag = mobileTextLength > 0;
            if (isFirstTime) {
                etMobile.setSelection(etMobile.getText().length());
            }
            ivClear.setVisibility(deviceFlag ? View.VISIBLE : View.GONE);
            if (deviceFlag && StringUtils.checkMobile(tvAreaCode.getText().toString(), mobileText)) {
                // The get-code button stays disabled while a countdown is running, that is while
                // runnable exists with enable set.
                btnGetIdentifyCode.setEnabled(runnable == null || !runnable.enable);

                // Submitting needs a password and an SMS code, plus an image code once
                // codeAgainCount is above 1.
                this.registerSureBtn
                        .setEnabled(StringUtils.hasLength(passwordText)
                                && StringUtils.hasLength(checkCode)
                                && (codeAgainCount > 1 ? StringUtils.hasLength(getTextFromEditText(etImgCode)) : true));
                // Only a change of the number itself triggers the server check; edits from other
                // fields return here without it.
                if (view != null && view.getId() == R.id.et_register_input_phone_number) {
                    registCheckUsername();
                }
                return;
            }
        }
        refreshTipsLoginView();
        btnGetIdentifyCode.setEnabled(false);
        goVoiceCodeTv.setEnabled(false);
        this.registerSureBtn.setEnabled(false);
    }

    /**
     * Returns null only when the field is null; otherwise its text with leading and trailing
     * whitespace removed, which may be an empty string.
     */
    private String getTextFromEditText(EditText editText) {
        StringBuffer buffer;
        String result = null;
        if (editText != null) {
            buffer = new StringBuffer();
            buffer.append(editText.getText().toString());
            result = buffer.toString().trim();
        }
        return result;
    }

    private RequestResult<SuccessBean> imageIdentifyCodeRequestResult;

    /**
     * Runs after the image code check on the voice path. A successful check opens the voice
     * confirm dialog; a failed one resets the countdown label, and a request or server error also
     * reloads the image so the user gets a new one to type.
     */
    private SubRequestCallback<SuccessBean> voiceCodeRequestCallback = new SubRequestCallback<SuccessBean>() {

        @Override
        public void success(SuccessBean successBean) {
            dismissDialog();
            if (successBean != null && successBean.isSuccess()) {
                showVoiceCodeConfirmDialog();
            } else {
                stopDisableResendTimer();
                updateTvRensendText(0);
            }
        }

        @Override
        public void responseError(int resultCode, String errorMessage) {
            dismissDialog();
            loadImagCode();
            stopDisableResendTimer();
            updateTvRensendText(0);
        }

        @Override
        public void serverFailure(RetrofitError error) {
            dismissDialog();
            loadImagCode();
            stopDisableResendTimer();
            updateTvRensendText(0);
        }
    };

    /**
     * Runs after the image code check on the SMS path. It behaves like voiceCodeRequestCallback,
     * but a successful check sends the SMS code directly through getIdentifyCode.
     */
    private SubRequestCallback<SuccessBean> smsCodeRequestCallback = new SubRequestCallback<SuccessBean>() {

        @Override
        public void success(SuccessBean successBean) {
            dismissDialog();
            if (successBean != null && successBean.isSuccess()) {
                getIdentifyCode();
            } else {
                stopDisableResendTimer();
                updateTvRensendText(0);
            }
        }

        @Override
        public void responseError(int resultCode, String errorMessage) {
            dismissDialog();
            loadImagCode();
            stopDisableResendTimer();
            updateTvRensendText(0);
        }

        @Override
        public void serverFailure(RetrofitError error) {
            dismissDialog();
            loadImagCode();
            stopDisableResendTimer();
            updateTvRensendText(0);
        }
    };

    /**
     * Does nothing unless codeAgainCount is above 1. The typed image code must be exactly four
     * characters: empty and wrong-length input get different toasts and no request, and a valid
     * one is sent as vCode while the given callback decides what follows.
     */
    private void checkImageIdentifyCode(final SubRequestCallback<SuccessBean> requestCallback) {
        if (codeAgainCount > 1) {
            String vCode = etImgCode.getText().toString();
            if (StringUtils.hasLength(vCode) && vCode.length() == 4) {
                showDialog();
                if (imageIdentifyCodeRequestResult != null) {
                    imageIdentifyCodeRequestResult.cancle();
                    imageIdentifyCodeRequestResult = null;
                }
                Map<String, String> paramsMap = new HashMap<String, String>();
                paramsMap.put("vCode", vCode);
                imageIdentifyCodeRequestResult = HttpRequestProxy.getInstance().request(
                        SuccessBean.class, R.string.action_check_image_code, paramsMap,
                        requestCallback, true);
            } else {
                if (!StringUtils.hasLength(vCode)) {
                    Utils.showToast(R.string.register_phone_image_code_null);
                } else {
                    Utils.showToast(R.string.register_phone_image_code_error);
                }
            }
        }
    }

    private RequestResult<String> identifyCodeRequestResult;

    private void getIdentifyCode() {
        // The countdown starts before the request is sent, so the button is disabled at once and a
        // failed request has to stop it again in the error callbacks.
        startDisableResendTimer();
        String mobile = null;
        // Builds the same value as getMobile: for "+86" just the digits, otherwise the area item's
        // real code kept in tvAreaCode's tag followed by the digits.
        if (tvAreaCode.getText().toString().equals("+86")) {
            mobile = getMobileText();
        } else {
            mobile = ((String) tvAreaCode.getTag()).concat(getMobileText());
        }

        if (StringUtils.hasLength(mobile)) {
            showDialog();
            if (identifyCodeRequestResult != null) {
                identifyCodeRequestResult.cancle();
            }
            Map<String, String> paramsMap = new HashMap<String, String>();
            paramsMap.put("userCode", mobile);

            identifyCodeRequestResult = HttpRequestProxy.getInstance().request(
                    new TypeToken<Result<String>>() {
                    }.getType(), R.string.action_get_code, paramsMap,
                    new SubRequestCallback<String>() {

                        @Override
                        public void success(String paramString) {
                            // Success only closes the progress dialog; the code itself is typed by
                            // the user or filled in by onReceiveCode.
                            try {
                                dismissDialog();
                            } catch (Exception e) {
                                logger.error(Utils.getStackTrace(e));
                            }
                        }

                        @Override
                        public void responseError(int resultCode, String errorMessage) {
                            dismissDialog();
                            loadImagCode();
                            stopDisableResendTimer();
                            updateTvRensendText(0);
                        }

                        @Override
                        public void serverFailure(RetrofitError error) {
                            dismissDialog();
                            loadImagCode();
                            stopDisableResendTimer();
                            updateTvRensendText(0);
                        }
                    }, true);

        }

    }

    /**
     * The login account is the displayed area code text followed by the digits, for example "+86"
     * and "13800138000" give "+8613800138000". The screen is registered with MainApplication
     * before the login screen starts with CLEAR_TOP.
     */
    private void forwardLogin(String areaCode, String phoneNum) {
        StringBuffer userNamebuffer = new StringBuffer();
        userNamebuffer.append(areaCode).append(phoneNum);
        Intent loginIntent = new Intent(RegisterPhoneActivity.this, LoginActivity.class);
        loginIntent.putExtra("userName", userNamebuffer.toString());
        loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        MainApplication.getInstance().addActivity(this);
        startActivity(loginIntent);
    }

    private void serviceTermsActivity() {
        Intent intent = new Intent(RegisterPhoneActivity.this, ServiceTermsActivity.class);
        startActivity(intent);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The dialog is closed on every pick, but the form changes only when a different position
        // is chosen.
        dialogArea.dismiss();
        if (areaCodePoistion != position) {
            areaCodePoistion = position;
            btnGetIdentifyCode.setEnabled(false);
            goVoiceCodeTv.setEnabled(false);
            // A new area makes the old SMS code meaningless, so it is cleared and both code
            // buttons are disabled until the number is re-checked.
            etIdentifyCode.setText("");
            tvAreaName.setText(dialogArea.getAdapter().getItem(position).getName());
            tvAreaCode.setText(dialogArea.getAdapter().getItem(position).getCode());
            // The item's real code goes into the tag because getMobile and getIdentifyCode prefix
            // it for areas other than "+86".
            tvAreaCode.setTag(dialogArea.getAdapter().getItem(position).getRealCode());
            // Passing the list rather than the mobile field re-validates the number for the new
            // area and stops any countdown, but does not run the registration check.
            displayOperationTag(parent, true);
        }
    }

    /**
     * 检查手机号是否注册
     */
    private RequestResult<String> checkRequestResult;

    /**
     * Asks the server whether the full number is already registered, cancelling any earlier check.
     * A result of "0" marks it as registered: both code buttons are disabled and the login tip is
     * shown. Any other result enables the get-code button.
     */
    private void registCheckUsername() {

        if (checkRequestResult != null) {
            checkRequestResult.cancle();
            checkRequestResult = null;
        }
        Utils.showDialog(this);
        final String mobile = getMobile();
        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("username", mobile);
        checkRequestResult = HttpRequestProxy.getInstance().request(
                new TypeToken<Result<String>>() {
                }.getType(), R.string.action_registCheckUsername, paramsMap,
                new SubRequestCallback<String>() {

                    @Override
                    public void success(String result) {
                        Utils.dismissDialog();
                        retryLeftTimesCheckUserName = CHECK_USERNAME_RETRY_MAX_TIMES;
                        if (StringUtils.hasLength(result) && "0".equals(result)) {
                            isRegisted = true;
                            btnGetIdentifyCode.setEnabled(false);
                            goVoiceCodeTv.setEnabled(false);
                        } else {
                            isRegisted = false;
                            btnGetIdentifyCode.setEnabled(true);
                        }
                        refreshTipsLoginView();
                    }

                    @Override
                    public void responseError(int resultCode, String errorMessage) {
                        Utils.dismissDialog();
                        if (retryLeftTimesCheckUserName > 0) {
                            // Writing the same text back fires the mobile field's watcher, which
                            // runs displayOperationTag for the mobile field and so sends the check
                            // again if the number is still valid.
                            etMobile.setText(etMobile.getText().toString());
                            retryLeftTimesCheckUserName -= 1;
                        }
                    }

                    @Override
                    public void serverFailure(RetrofitError error) {
                        Utils.dismissDialog();
                        if (retryLeftTimesCheckUserName > 0) {
                            etMobile.setText(etMobile.getText().toString());
                            retryLeftTimesCheckUserName -= 1;
                        }
                    }
                }, true);
    }

    /**
     * One-second countdown tick posted on handler. While enable is set, each run shows the
     * remaining seconds and reposts itself; when tickTime reaches 60000 it shows the idle label
     * and stops the timer, and it bumps codeAgainCount from 0 to 1 so the next request follows the
     * image code path.
     */
    final class ResendTimerRunnable implements Runnable {
        /**
         * Set by startDisableResendTimer and cleared by stopDisableResendTimer; a run that finds
         * it false does nothing and does not repost.
         */
        private boolean enable;

        public void run() {
            if (enable) {
                if (tickTime == 60 * 1000) {
                    if (codeAgainCount == 0) {
                        codeAgainCount += 1;
                    }
                    updateTvRensendText(0);
                    stopDisableResendTimer();
                } else {
                    RegisterPhoneActivity.this.runOnUiThread(new Runnable() {

                        public void run() {
                            updateTvRensendText(60 - tickTime / 1000);
                        }
                    });
                }
                tickTime = tickTime + 1000;
                handler.postDelayed(this, 1000);
            }
        }
    }

    /**
     * Builds the button label as the resend text plus the remaining seconds, padded to two digits:
     * 7 gives "(07)", 45 gives "(45)". A tick of 0 sets the bare resend text.
     */
    private void updateTvRensendText(long tick) {
        StringBuilder timeText = new StringBuilder(getString(R.string.resend));
        int normalColor = getResources().getColor(R.color.blue_highlight);
        if (tick > 0) {
            if (tick < 10) {
                timeText.append("(0");
            } else {
                timeText.append("(");
            }
            timeText.append(tick);
            timeText.append(")");
            normalColor = getResources().getColor(R.color.list_item_two);

            // During the first round the voice entry appears once fewer than 40 seconds remain,
            // for example at 39. In later rounds it stays enabled unless the current request was a
            // voice code.
            if (tick < 40 && codeAgainCount == 0) {
                // 首次短信验证码倒计时不足40秒时显示语音验证码入口，并设为可点击
                voiceCodeLayout.setVisibility(View.VISIBLE);
                goVoiceCodeTv.setEnabled(true);

            } else {
                if (!isGetVoiceCode && codeAgainCount > 0) {
                    goVoiceCodeTv.setEnabled(true);
                } else {
                    goVoiceCodeTv.setEnabled(false);
                }
            }

        }
        btnGetIdentifyCode.setText(timeText);

    }

    /**
     * Creates the handler and task on first use. A running task is removed before reposting so
     * only one tick chain exists, and the button is disabled before the first tick runs
     * immediately.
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
        btnGetIdentifyCode.setEnabled(false);
        handler.postDelayed(runnable, 0);

    }

    /**
     * Does nothing until the timer has been started once. Otherwise it zeroes tickTime, clears
     * enable, re-enables both code entries, restores the get-code label and removes pending ticks.
     */
    private void stopDisableResendTimer() {
        if (handler != null && runnable != null) {
            tickTime = 0;
            runnable.enable = false;
            btnGetIdentifyCode.setEnabled(true);

            goVoiceCodeTv.setEnabled(true);
            btnGetIdentifyCode.setText(R.string.register_get_identify_code);
            handler.removeCallbacks(runnable);
        }
    }

    // 读取验证码成功后回调
    public void onReceiveCode(String code) {
        // Filling the code field fires its watcher, which re-evaluates whether the submit button
        // can be enabled.
        if (etIdentifyCode != null) {
            etIdentifyCode.setText(code);
        }
    }

    private void registerIdentifyMsgReceiver() {
        if (identifyMsgReceiver == null) {
            identifyMsgReceiver = new SMSReceiver(this);
        }
        // Listens for the system SMS-received broadcast, whose handling is left to SMSReceiver,
        // which reports back through onReceiveCode.
        IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
        registerReceiver(identifyMsgReceiver, filter); // 注册该广播接收器
    }

    private void unRegisterReceiver() {
        if (identifyMsgReceiver != null) {
            unregisterReceiver(identifyMsgReceiver);
        }
    }

    /**
     * The full account number: just the digits for "+86", otherwise the selected area's real code
     * from the tag followed by the digits.
     */
    private String getMobile() {
        if (tvAreaCode.getText().toString().equals("+86")) {
            return getMobileText();
        } else {
            return ((String) tvAreaCode.getTag()).concat(getMobileText());
        }
    }

    /**
     * 注册账号
     */
    private void doRegister() {
        // An empty number sends nothing. Otherwise any earlier register request is cancelled, and
        // the number, SMS code, trimmed password and the fixed origin "APP" are posted.
        final String mobile = getMobile();
        if (StringUtils.hasLength(mobile)) {
            showDialog();
            String authCode = etIdentifyCode.getText().toString().trim();
            final String password = etPassword.getText().toString().trim();
            if (registerRequestResult != null) {
                registerRequestResult.cancle();
            }
            Map<String, String> paramsMap = new HashMap<String, String>();
            paramsMap.put("username", mobile);
            paramsMap.put("authCode", authCode);
            paramsMap.put("password", password);
            paramsMap.put("comeFrom", "APP");
            registerRequestResult = HttpRequestProxy.getInstance().request(
                    new TypeToken<Result<String>>() {
                    }.getType(), R.string.action_register, paramsMap,
                    new SubRequestCallback<String>() {

                        @Override
                        public void success(String userId) {
                            try {
                                dismissDialog();
                                // The server returns the new user id as a string; Long.valueOf
                                // throws on a non-numeric value, and the surrounding catch then
                                // only logs it, leaving the user on this screen.
                                if (userId != null) {
                                    // 注册成功后设置登录账号
                                    Login login = new Login();
                                    login.setUserId(Long.valueOf(userId));
                                    login.setUserName(mobile);
                                    login.setPassword(password);
                                    PrefercesService preferces = MainApplication.getInstance()
                                            .getPreferces();
                                    // The login is stored twice, through setLogin and as JSON
                                    // under "LOGIN_INFO", before moving on to the submit screen.
                                    preferces.setLogin(login);

                                    preferces.put("LOGIN_INFO", new Gson().toJson(login));
                                    forwardSubmit(login);
                                }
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
     * Starts RegisterSubmitActivity with CLEAR_TOP after registering this screen with
     * MainApplication; the login argument is not put into the intent.
     */
    private void forwardSubmit(Login login) {
        Intent loginIntent = new Intent(RegisterPhoneActivity.this, RegisterSubmitActivity.class);
        loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        MainApplication.getInstance().addActivity(this);
        startActivity(loginIntent);
    }

    /**
     * Routes every completed edit to displayOperationTag with the view given at construction, not
     * the field being edited.
     */
    private final class ExTextWatcher implements TextWatcher {
        private View view;

        public ExTextWatcher(View view) {
            this.view = view;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {// 文本监听
            displayOperationTag(view, true);
        }
    }

    /**
     * Keeps PhoneNumberTextWatcher's handling of text changes but replaces beforeTextChanged and
     * afterTextChanged, so each finished edit of the number also re-evaluates the form with the
     * mobile field as the view.
     */
    private final class ExNameTextWatcher extends PhoneNumberTextWatcher {
        private View view;

        public ExNameTextWatcher(EditText view) {
            super(view);
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {// 文本监听
            displayOperationTag(view, true);
        }

    }

    private final class ExOnFocusChangeListener implements android.view.View.OnFocusChangeListener {

        @Override
        public void onFocusChange(View paramView, boolean arg1) {
        }

    }

    @Override
    protected void onDestroy() {
        // Every in-flight request handle is cancelled, the countdown is stopped and the SMS
        // receiver unregistered before the activity is destroyed, so no callback or tick touches
        // views afterwards.
        if (imageIdentifyCodeRequestResult != null) {
            imageIdentifyCodeRequestResult.cancle();
            imageIdentifyCodeRequestResult = null;
        }

        if (identifyCodeRequestResult != null) {
            identifyCodeRequestResult.cancle();
            identifyCodeRequestResult = null;
        }

        if (registerRequestResult != null) {
            registerRequestResult.cancle();
            registerRequestResult = null;
        }
        
        if(getVoiceCodeRequestResult != null){
            getVoiceCodeRequestResult.cancle();
            getVoiceCodeRequestResult = null;
        }
        
        stopDisableResendTimer();
        unRegisterReceiver();
        super.onDestroy();
    }

}
