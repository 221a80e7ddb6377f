/*
 * Drives the phone-number registration page shown as one page of the login ViewPager: the user
 * enters a mobile number, a four-character image code, an SMS or voice verification code and a
 * password, then submits. Every text change, focus change or protocol toggle goes through
 * displayOperationTag, which recomputes which buttons are enabled and, when the phone field has
 * focus and holds a valid number, asks the server whether that number is already registered.
 * Requesting a code always first verifies the image code, and the callback passed to that check
 * decides whether an SMS request follows or the voice-code dialog opens. One shared one-second
 * Handler countdown disables the resend button, and its remaining seconds together with
 * codeAgainCount decide when the voice-code link appears. A successful registration stores the
 * login in preferences and opens RegisterSubmitActivity.
 */
package com.elvania.crm.fragment.login;

import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;
import com.elvania.crm.activity.login.PreLoginActivity;
import com.elvania.crm.activity.login.RegisterSubmitActivity;
import com.elvania.crm.activity.login.ServiceTermsActivity;
import com.elvania.crm.adapter.login.LoginViewPagerAdapter;
import com.elvania.crm.data.model.Login;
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
import com.elvania.crm.widget.LoginViewPager;
import com.elvania.crm.widget.PhoneNumberTextWatcher;
import com.elvania.crm.widget.customer.ConfirmDialog;
import com.elvania.saas.crm.R;

import java.io.File;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit.RetrofitError;

/**
 * 注册界面Fragment
 */
public class RegisterFragment extends BaseLoginFragment implements View.OnClickListener,
        SMSReceiver.OnReceiverIdentifyCodeListener
{
    /** 网络请求 */
    // 请求之前先检查用户名
    private RequestResult<String> checkRequestResult;

    // 获取短信验证码
    private RequestResult<String> identifyCodeRequestResult;

    // 图片验证码
    private RequestResult<SuccessBean> imageIdentifyCodeRequestResult;

    // 注册请求
    private RequestResult<String> registerRequestResult;

    // 获取语音验证码
    private RequestResult<Object> getVoiceCodeRequestResult;

    /**
     * Main-thread handler that drives the resend countdown; it is created lazily by
     * startDisableResendTimer, so stopDisableResendTimer does nothing while it is still null.
     */
    private Handler handler;

    /**
     * Single reused countdown task; its enable flag doubles as the "countdown running" test used
     * by onClick and displayOperationTag.
     */
    private ResendTimerRunnable runnable;

    /** UI控件 */
    private Button btnGetIdentifyCode;

    private Button registerSureBtn;

    private EditText etMobile;

    private EditText etPassword;

    private CheckBox registerCB;

    private EditText etIdentifyCode;

    private LinearLayout activityRootView;

    private LoginViewPager viewPager;

    private ImageView ivClear;

    private LinearLayout mobileLayout;

    private SMSReceiver identifyMsgReceiver;

    /** 图片验证码 */
    private EditText etImgCode;

    private ImageView imgCode;

    private View imgCodeLayout;

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /** 语音验证码 */
    private LinearLayout voiceCodeLayout;

    private TextView goVoiceCodeTv;

    private View viewMargin;

    /** 服务协议 */
    private CheckBox serviceProtocolCB;

    private TextView protocolTv;

    private PreLoginActivity activity;

    /** 判断用户是否已经注册 */
    private boolean isRegisted = false;

    /**
     * Milliseconds elapsed in the current countdown, advanced by 1000 per tick and reset to 0 by
     * stopDisableResendTimer; the countdown ends when it reaches 60000.
     */
    private long tickTime;

    /**
     * Starts at 1; each SMS-button tap and each confirmed voice request adds one, and refreshData
     * or a completed username check put it back to 1. A value of 2 means exactly one SMS request
     * so far; above 1 the image code is required for the register button; above 2 the voice-code
     * area is shown during the countdown.
     */
    private int codeAgainCount = 1; // 获取验证码次数

    /**
     * True once the user confirmed a voice call, which keeps the voice link disabled during later
     * countdown ticks while codeAgainCount is above 2.
     */
    private boolean isGetVoiceCode = false;

    /**
     * Value restored into retryLeftTimesCheckUserName whenever the phone field changes or a
     * username check completes.
     */
    public static final int CHECK_USERNAME_RETRY_MAX_TIMES = 3;

    private int retryLeftTimesCheckUserName = CHECK_USERNAME_RETRY_MAX_TIMES;

    /**
     * Mirrored from serviceProtocolCB and required by displayOperationTag before the register
     * button is enabled.
     */
    private boolean isCheckedProtocol = true; // 是否接受协议

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_login_register, container, false);
        // findView must run before setListener, because setListener dereferences every view it
        // looks up.
        findView(rootView);
        setListener();

        return rootView;
    }

    /**
     * Binds every view used later; the rest of the class uses these fields without null checks
     * once onCreateView has returned.
     */
    private void findView(View rootView)
    {
        activityRootView = (LinearLayout) rootView.findViewById(R.id.root_view_register);
        viewMargin = rootView.findViewById(R.id.view_margin);
        mobileLayout = (LinearLayout) rootView.findViewById(R.id.ll_input_phone_number);
        etMobile = (EditText) rootView.findViewById(R.id.et_register_input_phone_number);
        ivClear = (ImageView) rootView.findViewById(R.id.iv_clear);
        btnGetIdentifyCode = (Button) rootView.findViewById(R.id.btn_get_identify_code);

        // 显示密码 控件赋值
        registerCB = (CheckBox) rootView.findViewById(R.id.register_phone_login_show_password);

        // 密码输入框
        etPassword = (EditText) rootView.findViewById(R.id.register_phone_login_password);

        etImgCode = (EditText) rootView.findViewById(R.id.register_phone_login_imgcode_ed);
        etIdentifyCode = (EditText) rootView.findViewById(R.id.register_phone_login_identify_code_ed);
        imgCode = (ImageView) rootView.findViewById(R.id.register_phone_login_imgcode_img);
        imgCodeLayout = rootView.findViewById(R.id.register_phone_login_imgcode_layout);
        registerSureBtn = (Button) rootView.findViewById(R.id.register_phone_login_sure);

        voiceCodeLayout = (LinearLayout) rootView.findViewById(R.id.ll_voice_code);
        goVoiceCodeTv = (TextView) rootView.findViewById(R.id.tv_go_voice_code);

        // 服务协议
        serviceProtocolCB = (CheckBox) rootView.findViewById(R.id.register_cb_service_protocol);
        protocolTv = (TextView) rootView.findViewById(R.id.refister_phone_hby_protocol);

    }

    /**
     * Shows the already-registered dialog only when the last username check marked the number as
     * registered and the pager's current page is this fragment, so a check that finishes after the
     * user swiped away stays silent.
     */
    private void refreshTipsLoginView()
    {
        // 如果已经注册
        if (isRegisted)
        {
            LoginViewPagerAdapter adapter = (LoginViewPagerAdapter) (viewPager.getAdapter());
            if (adapter.getItem(viewPager.getCurrentItem()) instanceof RegisterFragment)
            {
                showRegisterDialog();
            }

        }
    }

    /**
     * 显示注册对话框
     */
    private void showRegisterDialog()
    {
        final ConfirmDialog dialog = new ConfirmDialog(activity);
        dialog.setMessageText(getString(R.string.login_dialog_msg_account_registed));
        dialog.setCenter(true);
        dialog.setShowConfirm(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });
        // The buttons are wired crosswise: the cancel slot is labelled with the login text and
        // opens the login screen with the entered number, while the confirm slot is labelled
        // cancel and only closes the dialog.
        dialog.setmCancelClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
                forwardLogin(getMobileText());
            }
        });
        dialog.setmCancelText(getString(R.string.login));
        dialog.setmConfirmText(getString(R.string.cancel));
        dialog.show();
    }

    /**
     * Every input, focus and checkbox listener ends in displayOperationTag, the single place that
     * decides which buttons are enabled.
     */
    protected void setListener()
    {
        activityRootView.setOnClickListener(this);
        mobileLayout.setOnClickListener(this);

        // The phone field gets its own watcher so that every edit rechecks button state with
        // hasFocus true, which also starts the registered-number check for a valid number.
        etMobile.addTextChangedListener(new ExNameTextWatcher(etMobile));
        etMobile.setOnFocusChangeListener(new ExOnFocusChangeListener());
        // Image code, SMS code and password share one watcher type; any change in them recomputes
        // which buttons are enabled.
        etImgCode.addTextChangedListener(new ExTextWatcher(etImgCode));
        etIdentifyCode.addTextChangedListener(new ExTextWatcher(etIdentifyCode));
        etPassword.addTextChangedListener(new ExTextWatcher(etPassword));
        ivClear.setOnClickListener(this);
        btnGetIdentifyCode.setOnClickListener(this);
        registerSureBtn.setOnClickListener(this);
        registerCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            /**
             * 重写CheckBox的 checkedChanged事件
             * @param buttonView
             * @param isChecked true为显示密码
             */
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Unchecked hides the password with dots; checked shows it as plain text.
                if (!isChecked)
                {
                    etPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                else
                {
                    etPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }
                // Changing the transformation method can move the cursor, so the selection is put
                // back at the end of the text.
                etPassword.setSelection(etPassword.getText().length());
            }
        });

        // 服务协议按钮
        serviceProtocolCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                MobclickAgent.onEvent(getContext(), "d_Hua_Bangyun_service_agreement"); // 服务协议
                isCheckedProtocol = isChecked;
                // Passing the checkbox instead of the phone field, with hasFocus false, recomputes
                // the register button without resetting the retry counter or starting a username
                // check.
                displayOperationTag(serviceProtocolCB, false);
            }
        });

        protocolTv.setOnClickListener(this);
        imgCode.setOnClickListener(this);
        goVoiceCodeTv.setOnClickListener(this);
    }

    @Override
    public void refreshData(Bundle data)
    {
        // Pre-fills the phone field from the incoming bundle; setting the text fires the phone
        // watcher and so refreshes button state.
        if (data != null)
        {
            String account = data.getString("account");
            etMobile.setText(account);
        }
        codeAgainCount = 1; // 重置获取验证码次数
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // The cast ties this fragment to PreLoginActivity; the pager is looked up in the
        // activity's layout, and the SMS receiver registered here is removed again in
        // onDestroyView.
        activity = (PreLoginActivity) getActivity();
        viewPager = (LoginViewPager) activity.findViewById(R.id.view_pager_login);
        registerIdentifyMsgReceiver();
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            // 清除输入框
            case R.id.iv_clear:
                // Clearing the field fires the phone watcher, which hides the clear icon and
                // disables all action buttons.
                etMobile.setText(null);
                break;

            // 获取短信验证码按钮
            case R.id.btn_get_identify_code:
                MobclickAgent.onEvent(getContext(), "d_Get_verification_code");
                // Marks this round as SMS, so later countdown ticks may enable the voice link.
                isGetVoiceCode = false;
                // The counter only grows from positive values: the first tap turns 1 into 2 and
                // the second turns 2 into 3, which later decides when the voice link appears and
                // when the image code becomes mandatory.
                if (codeAgainCount > 0)
                {
                    codeAgainCount++;

                }
                // The SMS request is sent only after the server accepts the image code; see
                // smsCodeRequestCallback.
                checkImageIdentifyCode(smsCodeRequestCallback);
                break;

            // 根布局和手机输入区域处理键盘收起
            case R.id.root_view_register:
            case R.id.ll_input_phone_number:
                ViewHelper.retractKeyboard(activity);
                resetViewState();// 重置控件的状态
                break;

            // 图片验证码刷新
            case R.id.register_phone_login_imgcode_img:
                loadImagCode();
                break;

            // 语音验证码
            case R.id.tv_go_voice_code:

                // With exactly one SMS request so far, or while a countdown is running, the dialog
                // opens directly; otherwise the image code must first pass a server check, and
                // voiceCodeRequestCallback opens the dialog on success.
                if (codeAgainCount == 2 || (runnable != null && runnable.enable))
                {
                    showVoiceCodeConfirmDialog();
                }
                else
                {
                    checkImageIdentifyCode(voiceCodeRequestCallback);
                }
                break;

            // 服务协议
            case R.id.refister_phone_hby_protocol:
                serviceTermsActivity();
                break;

            // 注册
            case R.id.register_phone_login_sure:
                MobclickAgent.onEvent(getContext(), "d_Start_using");
                doRegister();
                break;
            default:
                break;
        }
    }

    /**
     * 显示获取语音验证码确认对话框
     */
    private void showVoiceCodeConfirmDialog()
    {
        // 显示语音接收验证码对话框
        final ConfirmDialog confirmDialog = new ConfirmDialog(activity);
        confirmDialog.setmTitleText(getString(R.string.register_voice_code_dialog_title));
        confirmDialog.setMessageText(getString(R.string.register_voice_code_dialog_msg));
        confirmDialog.setShowConfirm(new View.OnClickListener()
        {

            @Override
            public void onClick(View view)
            {
                // Counts the voice request like an SMS request, so 2 becomes 3 and the voice area
                // stays visible in later countdowns.
                codeAgainCount += 1;
                confirmDialog.dismiss();
                isGetVoiceCode = true;
                getVoiceCode();
            }
        });
        confirmDialog.setmCancelClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Declining re-enables the link so the user can ask again.
                confirmDialog.dismiss();
                isGetVoiceCode = false;
                goVoiceCodeTv.setEnabled(true);
            }
        });
        confirmDialog.show();
    }

    /**
     * 获取语音验证码，打语音电话
     *
     */
    private void getVoiceCode()
    {
        // Uses the number with spaces and hyphens removed, the same value shown back in the
        // success toast.
        final String mobile = getMobile(); // 手机号码

        // 已经请求即取消请求后再请求
        if (getVoiceCodeRequestResult != null)
        {
            getVoiceCodeRequestResult.cancle();
            getVoiceCodeRequestResult = null;
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("mobile", mobile);
        getVoiceCodeRequestResult = HttpRequestProxy.getInstance().request(Object.class, R.string.action_get_voice_code,
                params, new SubRequestCallback<Object>()
                {

                    @Override
                    public void success(Object object)
                    {
                        Utils.showToast(String.format(getString(R.string.register_voice_code_response_tips_0), mobile));
                        // Stopping before starting restarts the countdown from the full 60 seconds
                        // because stop resets tickTime to 0; the voice link then stays disabled
                        // until a tick or an error enables it again.
                        stopDisableResendTimer(); // 停止定时器
                        updateTvRensendText(0);
                        startDisableResendTimer(); // 开启定时器
                        goVoiceCodeTv.setEnabled(false);
                    }

                    @Override
                    public void responseError(int resultCode, String errorMessage)
                    {
                        // On a rejected voice request the countdown is cancelled, and
                        // stopDisableResendTimer makes both the resend button and the link usable
                        // again.
                        Utils.showToast(R.string.register_voice_code_response_tips_1);
                        goVoiceCodeTv.setEnabled(true);
                        stopDisableResendTimer();
                        updateTvRensendText(0);
                    }

                    @Override
                    public void serverFailure(RetrofitError error)
                    {

                    }
                }, true);
    }

    /**
     * Handles the image-code check that comes before a voice request: a success flag opens the
     * confirmation dialog, while a false flag, an error reply or a network failure loads a fresh
     * image and cancels any countdown so the user can retry.
     */
    private SubRequestCallback<SuccessBean> voiceCodeRequestCallback = new SubRequestCallback<SuccessBean>()
    {

        @Override
        public void success(SuccessBean object)
        {
            // The progress dialog opened by checkImageIdentifyCode is closed first on every path.
            Utils.dismissDialog();
            if (object != null && object.isSuccess())
            {
                showVoiceCodeConfirmDialog();
            }
            else
            {
                Utils.showToast(R.string.login_img_code_error);
                // After a rejection a new image is downloaded, so the user retypes the code
                // against a fresh picture.
                loadImagCode();
                stopDisableResendTimer(); // 停止定时器
                updateTvRensendText(0);
            }

        }

        @Override
        public void responseError(int resultCode, String errorMessage)
        {
            Utils.dismissDialog();
            loadImagCode();
            stopDisableResendTimer();
            updateTvRensendText(0);
        }

        @Override
        public void serverFailure(RetrofitError error)
        {
            Utils.dismissDialog();
            loadImagCode();
            stopDisableResendTimer();
            updateTvRensendText(0);
        }
    };

    /**
     * Same structure as the voice callback, but an accepted image code goes straight on to the SMS
     * request in getIdentifyCode.
     */
    private SubRequestCallback<SuccessBean> smsCodeRequestCallback = new SubRequestCallback<SuccessBean>()
    {

        @Override
        public void success(SuccessBean object)
        {
            Utils.dismissDialog();
            if (object != null && object.isSuccess())
            {
                getIdentifyCode();
            }
            else
            {
                Utils.showToast(R.string.login_img_code_error);
                loadImagCode();
                stopDisableResendTimer(); // 停止定时器
                updateTvRensendText(0);
            }

        }

        @Override
        public void responseError(int resultCode, String errorMessage)
        {
            Utils.dismissDialog();
            loadImagCode();
            stopDisableResendTimer();
            updateTvRensendText(0);
        }

        @Override
        public void serverFailure(RetrofitError error)
        {
            Utils.dismissDialog();
            loadImagCode();
            stopDisableResendTimer();
            updateTvRensendText(0);
        }

    };

    /**
     * Downloads a new image code into the app cache and shows it; each call writes a new file
     * named after the current time in milliseconds.
     */
    public void loadImagCode()
    {
        File imgaeDir = new File(getActivity().getCacheDir() + "/" + getString(R.string.app_name_en) + "/cache");
        File imageFile = null;
        // The directory is created on first use; if mkdirs fails, the file still points into the
        // same directory and the download is attempted anyway.
        if (imgaeDir != null && !imgaeDir.exists())
        {
            if (imgaeDir.mkdirs())
            {
                imageFile = new File(imgaeDir, "code_" + System.currentTimeMillis() + ".jpg");
            }

        }
        if (imageFile == null)
        {
            imageFile = new File(imgaeDir, "code_" + System.currentTimeMillis() + ".jpg");
        }
        // Errors and server failures leave the previous picture in place.
        HttpRequestProxy.getInstance().download(R.string.action_get_image_code, null, imageFile, null,
                new SubRequestCallback<File>()
                {

                    @Override
                    public void success(File object)
                    {
                        if (object != null && object.exists())
                        {
                            // Only an existing downloaded file is decoded and shown.
                            Bitmap myBitmap = BitmapFactory.decodeFile(object.getAbsolutePath());
                            imgCode.setImageBitmap(myBitmap);
                            etIdentifyCode.setText(null);
                        }
                    }

                    @Override
                    public void responseError(int resultCode, String errorMessage)
                    {
                    }

                    @Override
                    public void serverFailure(RetrofitError error)
                    {
                    }
                }, false);
    }

    /**
     * 获取控件组件内的手机号码
     *
     */
    private String getMobileText()
    {
        // Returns the number with spaces and hyphens removed, so "123 4567-8901" becomes
        // "12345678901"; it returns null only when the field or its text is missing, and an empty
        // field gives an empty string.
        if (etMobile != null)
        {
            Editable mobileEditable = etMobile.getText();
            if (mobileEditable != null)
            {
                return mobileEditable.toString().replaceAll(" ", "").replaceAll("\\-", "");
            }
        }
        return null;
    }

    /**
     * 重置控件状态
     *
     */
    private void resetViewState()
    {
        // Hides the clear icon and asks the root layout to take focus.
        ivClear.setVisibility(View.GONE);

        // 请求焦点
        activityRootView.requestFocus();
    }

    /**
     * 按钮是否可用
     *
     * @param hasFocus 文本框是否获取焦点
     */
    private void displayOperationTag(View view, boolean hasFocus)
    {
        logger.debug("jdoe displayOperationTag: view.id -> " + view.getId() + "; hasFocus -> " + hasFocus);
        // Every edit or focus change drops an earlier "already registered" result, so the dialog
        // can only follow a fresh username check.
        isRegisted = false;
        // Only the phone field resets the username-check retry budget.
        if (view != null && view.getId() == R.id.et_register_input_phone_number)
        {
            retryLeftTimesCheckUserName = CHECK_USERNAME_RETRY_MAX_TIMES;
        }

        String text = getMobileText();
        String password = getTextFromEditText(etPassword);
        String identityCode = getTextFromEditText(etIdentifyCode);

        boolean isHasText = false; // 用户名
        // An empty number falls to the else branch below, which disables all three actions.
        if (StringUtils.hasLength(text))
        {
            int length = text.length();
            isHasText = length > 0;

            if (hasFocus)
            {
                etMobile.setSelection(etMobile.getText().length());// 将光标移至文字末尾
            }
            ivClear.setVisibility(isHasText ? View.VISIBLE : View.GONE);
            // checkMobile decides the format; a non-empty but invalid number still shows the clear
            // icon while every action stays disabled.
            if (!isHasText || !StringUtils.checkMobile(text))
            {
                btnGetIdentifyCode.setEnabled(false);
                goVoiceCodeTv.setEnabled(false);
                registerSureBtn.setEnabled(false);
            }
            else
            {
                // The SMS button stays disabled while a countdown runs, so editing the number
                // cannot cut the wait short.
                btnGetIdentifyCode.setEnabled((runnable != null) ? !runnable.enable : true);

                String imageCode = getTextFromEditText(etImgCode);

                // Register needs the protocol accepted, a trimmed password of at least six
                // characters, a non-empty SMS code and, once codeAgainCount is above 1, a
                // non-empty image code. Example: protocol checked, password "abc123", code "5678",
                // codeAgainCount 2 and an empty image code leave it disabled.
                registerSureBtn.setEnabled(isCheckedProtocol && StringUtils.hasLength(password)
                        && password.length() >= 6 && StringUtils.hasLength(identityCode)
                        && ((codeAgainCount > 1) ? StringUtils.hasLength(imageCode) : true));

                // 手机号输入框获取焦点时检查该号码是否已注册
                if (view != null && view.getId() == R.id.et_register_input_phone_number && hasFocus)
                {
                    // Checks only while this fragment is the visible pager page. Because the phone
                    // watcher passes hasFocus true on every edit, each change that still gives a
                    // valid number starts a new check, and registCheckUsername cancels the
                    // previous one.
                    LoginViewPagerAdapter adapter = (LoginViewPagerAdapter) (viewPager.getAdapter());
                    if (adapter.getItem(viewPager.getCurrentItem()) instanceof RegisterFragment)
                    {
                        registCheckUsername();
                    }
                }

            }
        }
        else
        {
            btnGetIdentifyCode.setEnabled(false);
            goVoiceCodeTv.setEnabled(false);
            registerSureBtn.setEnabled(false);
        }
    }

    /**
     * 获取编辑框文本
     * @param editText
     * @return
     */
    private String getTextFromEditText(EditText editText)
    {
        // Returns the trimmed text, or null only when the EditText is null, so callers still need
        // hasLength to catch an empty field.
        String s = null;
        if (editText != null)
        {
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append(editText.getText().toString());
            s = stringBuffer.toString().trim();
        }
        return s;
    }

    /**
     * 验证图片验证码
     * @param requestCallback
     */
    private void checkImageIdentifyCode(final SubRequestCallback<SuccessBean> requestCallback)
    {
        // The image code is not trimmed here, so surrounding spaces count toward the required
        // length of exactly 4.
        final String imageIdentifyCode = etImgCode.getText().toString();

        // Example: "ab3" shows the wrong-code toast without any request, an empty field shows the
        // empty-code toast, and "ab3d" is sent to the server.
        if (StringUtils.hasLength(imageIdentifyCode) && imageIdentifyCode.length() == 4)
        {
            // 异步上传数据到服务器，等待服务器返回判断结果
            Utils.showDialog(activity);
            // The progress dialog opened just before is closed by whichever callback handles the
            // reply; an earlier image check that may still be pending is cancelled first.
            if (imageIdentifyCodeRequestResult != null)
            {
                imageIdentifyCodeRequestResult.cancle();
                imageIdentifyCodeRequestResult = null;
            }
            Map<String, String> paramsMap = new HashMap<String, String>();
            paramsMap.put("vCode", imageIdentifyCode);
            // The caller's callback decides what happens next, which is how the SMS and voice
            // paths share this one check.
            imageIdentifyCodeRequestResult = HttpRequestProxy.getInstance().request(SuccessBean.class,
                    R.string.action_check_image_code, paramsMap, requestCallback, true);

        }
        else
        {
            if (!StringUtils.hasLength(imageIdentifyCode))
            {
                Utils.showToast(R.string.register_phone_image_code_null);
            }
            else
            {
                Utils.showToast(R.string.register_phone_image_code_error);
            }
        }
    }

    /**
     * 获取短信验证码
     *
     */
    private void getIdentifyCode()
    {
        // The countdown starts before the number is tested or the request is sent; the error
        // callbacks below stop it again.
        startDisableResendTimer();
        final String mobile = getMobileText();
        if (StringUtils.hasLength(mobile))
        {
            Utils.showDialog(activity);
            if (identifyCodeRequestResult != null)
            {
                identifyCodeRequestResult.cancle();
            }
            Map<String, String> paramsMap = new HashMap<String, String>();
            // The SMS endpoint takes the number as userCode, while the check and register calls
            // use username.
            paramsMap.put("userCode", mobile);
            // The reply is parsed as Result<String>; the anonymous TypeToken subclass keeps the
            // generic argument available at runtime.
            Type loginResult = new TypeToken<Result<String>>()
            {
            }.getType();
            identifyCodeRequestResult = HttpRequestProxy.getInstance().request(loginResult, R.string.action_get_code,
                    paramsMap, new SubRequestCallback<String>()
                    {
                        @Override
                        public void success(String code)
                        {
                            // Success only closes the progress dialog; the countdown keeps running
                            // while the code arrives by SMS and may be filled in by onReceiveCode.
                            try
                            {
                                Utils.dismissDialog();
                            }
                            catch (Exception e)
                            {
                                logger.error(Utils.getStackTrace(e));
                            }
                        }

                        @Override
                        public void responseError(int resultCode, String errorMessage)
                        {
                            Utils.dismissDialog();
                            // On failure the image is refreshed and the countdown cancelled, so
                            // the user can start again with a new image code.
                            loadImagCode();
                            stopDisableResendTimer(); // 停止定时器
                            updateTvRensendText(0);
                        }

                        @Override
                        public void serverFailure(RetrofitError error)
                        {
                            Utils.dismissDialog();
                            loadImagCode();
                            stopDisableResendTimer();
                            updateTvRensendText(0);
                        }
                    }, true);
        }
    }

    @Override
    public void onDestroy()
    {
        // Cancels every request that may still be outstanding when the fragment goes away.
        super.onDestroy();
        if (checkRequestResult != null)
        {
            checkRequestResult.cancle();
            checkRequestResult = null;
        }
        if (identifyCodeRequestResult != null)
        {
            identifyCodeRequestResult.cancle();
        }
        if (imageIdentifyCodeRequestResult != null)
        {
            imageIdentifyCodeRequestResult.cancle();
        }
        if (registerRequestResult != null)
        {
            registerRequestResult.cancle();
        }

        if (getVoiceCodeRequestResult != null)
        {
            getVoiceCodeRequestResult.cancle();
        }
    }

    /**
     * 转发到登录界面
     *
     */
    private void forwardLogin(String account)
    {
        // The login screen receives the stripped number as userName along with operation 1, and
        // the host activity is finished after the new one starts.
        Bundle bundle = new Bundle();
        bundle.putString("userName", getMobileText());
        Intent forwardIntent = new Intent(activity, PreLoginActivity.class);
        forwardIntent.putExtra("operation", 1);
        forwardIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        forwardIntent.putExtras(bundle);
        startActivity(forwardIntent);
        activity.finish();
    }

    /**
     * 服务条款界面
     *
     */
    private void serviceTermsActivity()
    {
        Intent intent = new Intent(activity, ServiceTermsActivity.class);
        startActivity(intent);
    }

    /**
     * 检查当前手机号码是否已经被注册
     *
     */
    private void registCheckUsername()
    {
        // Only one username check is kept in flight; the previous one is cancelled before the
        // progress dialog is shown.
        if (checkRequestResult != null)
        {
            checkRequestResult.cancle();
            checkRequestResult = null;
        }
        Utils.showDialog(activity);
        final String mobile = getMobile();
        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("username", mobile);
        Type loginResult = new TypeToken<Result<String>>()
        {
        }.getType();
        checkRequestResult = HttpRequestProxy.getInstance().request(loginResult, R.string.action_registCheckUsername,
                paramsMap, new SubRequestCallback<String>()
                {
                    @Override
                    public void success(String result)
                    {
                        // A completed check restores the retry budget and resets codeAgainCount to
                        // 1, so the image-code requirement and the voice-link rules start over for
                        // this number.
                        Utils.dismissDialog();
                        retryLeftTimesCheckUserName = CHECK_USERNAME_RETRY_MAX_TIMES;
                        codeAgainCount = 1;

                        // A reply of "0" marks the number as already registered; any other value,
                        // including empty, counts as free and re-enables the SMS button.
                        if (StringUtils.hasLength(result) && "0".equals(result))
                        {
                            isRegisted = true;
                            // 已经注册状态
                            // 关闭获取验证码按钮
                            btnGetIdentifyCode.setEnabled(false);
                            goVoiceCodeTv.setEnabled(false);
                        }
                        else
                        {
                            isRegisted = false;
                            btnGetIdentifyCode.setEnabled(true);
                        }
                        refreshTipsLoginView();
                    }

                    @Override
                    public void responseError(int resultCode, String errorMessage)
                    {
                        // Errors only close the progress dialog and leave the button states set by
                        // displayOperationTag unchanged.
                        Utils.dismissDialog();
                    }

                    @Override
                    public void serverFailure(RetrofitError error)
                    {
                        Utils.dismissDialog();
                    }
                }, true);
    }

    /**
     * 更新重新发送按钮文本
     */
    private void updateTvRensendText(long times)
    {
        // Countdown ticks can run after the fragment is detached, so nothing is touched unless it
        // is still added.
        if (isAdded())
        {
            // With times 0 the button shows only the resend text; with times 45 it shows the
            // resend text followed by "45s".
            StringBuilder resendBuilder = new StringBuilder(getString(R.string.resend));

            int aviliableColor = getResources().getColor(R.color.blue_highlight);

            if (times > 0)
            {
                resendBuilder.append(times);
                resendBuilder.append("s");

                int disableColor = getResources().getColor(R.color.list_item_two);

                logger.debug("updateTvRensendText: codeAgainCount -> " + codeAgainCount + "; isGetVoiceCode -> "
                        + isGetVoiceCode);

                // From the second SMS request on, the voice area stays visible for the whole
                // countdown.
                if (codeAgainCount > 2)
                {
                    voiceCodeLayout.setVisibility(View.VISIBLE);// 显示语音验证码区域
                    viewMargin.setVisibility(View.GONE);
                }

                // Worked case: after the first SMS tap codeAgainCount is 2, the ticks show 60, 59
                // and so on, and from 39 (tickTime 21000) the voice area appears with the link
                // enabled. With codeAgainCount above 2 the link is enabled unless the current
                // round was a voice call; every other case disables it.
                if (times < 40 && codeAgainCount == 2)
                {
                    voiceCodeLayout.setVisibility(View.VISIBLE); // 显示语音验证码区域
                    viewMargin.setVisibility(View.GONE);
                    goVoiceCodeTv.setEnabled(true);
                }
                else if (!isGetVoiceCode && codeAgainCount > 2)
                {
                    goVoiceCodeTv.setEnabled(true);
                }
                else
                {
                    goVoiceCodeTv.setEnabled(false);
                }

                if (goVoiceCodeTv.getVisibility() == View.GONE)
                {
                    viewMargin.setVisibility(View.VISIBLE);
                }
            }
            btnGetIdentifyCode.setText(resendBuilder);
        }
    }

    /**
     * 开始禁用发送按钮
     */
    private void startDisableResendTimer()
    {
        // Handler and task are created once and reused; for an existing task any pending tick is
        // removed first, so two tick chains do not run at once.
        if (handler == null)
        {
            handler = new Handler();
        }
        if (runnable == null)
        {
            runnable = new ResendTimerRunnable();
        }
        else
        {
            handler.removeCallbacks(runnable); // 先移除任务，然后再安排任务(其实就是重安排任务)
        }
        runnable.enable = true; // 启动时设为true
        btnGetIdentifyCode.setEnabled(false); // 开始计时，禁用重新发送按钮(getVerificationCode)
        // A zero delay runs the first tick at once, showing the full count before a second has
        // passed.
        handler.postDelayed(runnable, 0); // 启动立刻执行任务
    }

    /**
     * 启动开放发送按钮
     */
    private void stopDisableResendTimer()
    {
        // Does nothing before the first countdown has started; otherwise it resets the elapsed
        // time, re-enables both the SMS button and the voice link, and restores the initial button
        // text.
        if (handler != null && runnable != null)
        {
            tickTime = 0;
            runnable.enable = false;
            btnGetIdentifyCode.setEnabled(true); // 停止计时，启用重新发送按钮(getVerificationCode)
            goVoiceCodeTv.setEnabled(true);
            btnGetIdentifyCode.setText(R.string.register_get_identify_code);
            handler.removeCallbacks(runnable);
        }
    }

    /**
     * 重新发送定时任务
     */
    final class ResendTimerRunnable implements Runnable
    {
        private boolean enable;// 关闭定时器时enable设为false

        @Override
        public void run()
        {
            // Each tick shows 60 minus the elapsed seconds, so tickTime 15000 shows 45; when
            // tickTime reaches 60000 the button is reset and the countdown stopped. The task
            // reposts itself every second while enable is true, and a tick that finds enable false
            // ends the chain.
            if (enable)
            {
                if (tickTime == 60000L) // 停止定时器
                {
                    // Turns a zero counter back into 1, because the SMS button only increments a
                    // positive counter.
                    if (codeAgainCount == 0)
                    {
                        codeAgainCount += 1;
                    }
                    updateTvRensendText(0);
                    stopDisableResendTimer();
                }
                else
                {
                    // The label update is posted through the activity's UI thread.
                    activity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            updateTvRensendText((60 - tickTime / 1000l));
                        }
                    });
                }
                tickTime += 1000l;

                handler.postDelayed(this, 1000); // 每隔一秒执行一次任务
            }
        }
    }

    /**
     * 获取到识别码
     * @param identifyCode
     */
    @Override
    public void onReceiveCode(String identifyCode)
    {
        // Called by SMSReceiver with the code it received; the text change fires the field's
        // watcher and so re-evaluates the register button.
        if (etIdentifyCode != null)
        {
            etIdentifyCode.setText(identifyCode);
        }
    }

    private String getMobile()
    {
        return getMobileText();
    }

    /**
     * 进行账号注册
     *
     */
    private void doRegister()
    {
        final String mobile = getMobile();
        if (StringUtils.hasLength(mobile))
        {
            // Only the number is tested here; the other fields rely on displayOperationTag having
            // enabled the register button.
            Utils.showDialog(activity);
            final String identifyCode = etIdentifyCode.getText().toString().trim();
            final String password = etPassword.getText().toString().trim();
            if (registerRequestResult != null)
            {
                registerRequestResult.cancle();
            }
            Map<String, String> paramsMap = new HashMap<String, String>();
            paramsMap.put("username", mobile);
            paramsMap.put("authCode", identifyCode);
            paramsMap.put("password", password);
            paramsMap.put("comeFrom", "APP");
            Type loginResult = new TypeToken<Result<String>>()
            {
            }.getType();
            registerRequestResult = HttpRequestProxy.getInstance().request(loginResult, R.string.action_register,
                    paramsMap, new SubRequestCallback<String>()
                    {
                        @Override
                        public void success(String userId)
                        {
                            // The reply carries the new user id as a string; a non-numeric value
                            // makes Long.valueOf throw, which is logged and leaves the user on
                            // this page.
                            try
                            {
                                Utils.dismissDialog();
                                if (userId != null)
                                {
                                    // 注册成功后保存登录信息
                                    Login login = new Login();
                                    login.setUserId(Long.valueOf(userId));
                                    login.setUserName(mobile);
                                    login.setPassword(password);
                                    PrefercesService preferces = MainApplication.getInstance().getPreferces();
                                    // The login is stored both through setLogin and as JSON under
                                    // LOGIN_INFO before the next screen opens.
                                    preferces.setLogin(login);
                                    preferces.put("LOGIN_INFO", new Gson().toJson(login));
                                    forwardSubmit(login);
                                }
                            }
                            catch (Exception e)
                            {
                                logger.error(Utils.getStackTrace(e));
                            }
                        }

                        @Override
                        public void responseError(int resultCode, String errorMessage)
                        {
                            Utils.dismissDialog();
                        }

                        @Override
                        public void serverFailure(RetrofitError error)
                        {
                            Utils.dismissDialog();
                        }
                    }, true);
        }
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Stopping the countdown and unregistering the SMS receiver pair with
        // startDisableResendTimer and onActivityCreated; clearing the number and the registered
        // flag resets the page for the next time its view is created.
        stopDisableResendTimer();

        // 注销监听的广播
        unRegisterReceiver();

        isRegisted = false;
        etMobile.setText(null);
    }

    /**
     * 转发注册界面
     *
     *
     */
    private void forwardSubmit(Login login)
    {
        // CLEAR_TOP removes any activities above an existing RegisterSubmitActivity in the task.
        Intent intent = new Intent(activity, RegisterSubmitActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Phone-field focus changes feed displayOperationTag with the real focus state, so gaining
     * focus with a valid number starts the registered-number check.
     */
    private final class ExOnFocusChangeListener implements View.OnFocusChangeListener
    {
        @Override
        public void onFocusChange(View v, boolean hasFocus)
        {
            MobclickAgent.onEvent(getContext(), "d_Mobile_phone_input_box");// 手机输入框
            displayOperationTag(v, hasFocus);
        }
    }

    /**
     * Extends PhoneNumberTextWatcher but overrides beforeTextChanged and afterTextChanged, so
     * every change to the number recomputes button state as if the field had focus.
     */
    private final class ExNameTextWatcher extends PhoneNumberTextWatcher
    {
        private View view;

        public ExNameTextWatcher(EditText view)
        {
            super(view);
            this.view = view;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
            // do nothing
        }

        @Override
        public void afterTextChanged(Editable s)
        {
            displayOperationTag(view, true);
        }
    }

    /**
     * Shared by the image code, SMS code and password fields; each edit logs the same analytics
     * event and re-evaluates the buttons.
     */
    private final class ExTextWatcher implements TextWatcher
    {
        private View view;

        public ExTextWatcher(View view)
        {
            this.view = view;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        @Override
        public void afterTextChanged(Editable s)
        {
            MobclickAgent.onEvent(getContext(), "d_Enter_the_password_box");// 密码输入框
            displayOperationTag(view, true);
        }

    }

    /**
     * 广播接收接收验证码
     *
     * */
    private void registerIdentifyMsgReceiver()
    {
        // The receiver is created once and registered with the host activity for incoming SMS
        // broadcasts; it reports codes back through onReceiveCode.
        if (identifyMsgReceiver == null)
        {
            identifyMsgReceiver = new SMSReceiver(this);
        }
        activity.registerReceiver(identifyMsgReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
    }

    private void unRegisterReceiver()
    {
        // Unregisters from the same activity used in registerIdentifyMsgReceiver; the receiver
        // object is kept for reuse.
        if (identifyMsgReceiver != null)
        {
            activity.unregisterReceiver(identifyMsgReceiver);
        }
    }
}
