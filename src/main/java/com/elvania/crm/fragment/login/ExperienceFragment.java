/*
 * Runs the trial-access login screen: the user enters a mobile number, types the 4-character image
 * code, asks for an SMS code and then submits both to get a trial session. Clicking "get code"
 * first checks the image code on the server, and only a successful check starts a 60-second
 * countdown and sends the SMS request. Submitting validates the input, asks for a batch of runtime
 * permissions and then calls verifyAccountAndCode. That call leads to a role or info screen, or to
 * doExperienceLogin, which fetches base data and opens the main screen. The countdown (handler,
 * runnable, tickTime) and the request handles are shared fields; each request is cancelled before
 * it is sent again and in onDestroy. displayOperationTag recomputes the enabled state of both
 * buttons after each edit or focus change.
 */
package com.elvania.crm.fragment.login;

import android.Manifest;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;
import com.elvania.crm.activity.ChooseTenantActivity;
import com.elvania.crm.activity.MainPagerIndicatorActivity;
import com.elvania.crm.activity.login.ChooseRoleActivity;
import com.elvania.crm.activity.login.ExperienceGetInfoActivity;
import com.elvania.crm.activity.login.PreLoginActivity;
import com.elvania.crm.activity.login.RegisterSubmitActivity;
import com.elvania.crm.data.model.BaseData;
import com.elvania.crm.data.model.Login;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.SuccessBean;
import com.elvania.crm.data.model.login.TryRoles;
import com.elvania.crm.listener.receiver.SMSReceiver;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.GetBaseDataCallback;
import com.elvania.crm.retrofit.callback.LoginCallback;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.storage.PrefercesService;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.crm.util.ViewHelper;
import com.elvania.crm.util.permission.PermissionUtils;
import com.elvania.crm.util.permission.PermissionsResultListener;
import com.elvania.crm.widget.PhoneNumberTextWatcher;
import com.elvania.crm.widget.customer.ConfirmDialog;
import com.elvania.saas.crm.R;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit.RetrofitError;

/**
 * Login Experience
 */
public class ExperienceFragment extends BaseLoginFragment implements View.OnClickListener, View.OnFocusChangeListener, SMSReceiver.OnReceiverIdentifyCodeListener, PermissionsResultListener {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Request code passed to performRequestPermissions on submit, and handed back to
     * PermissionUtils in onRequestPermissionsResult so it can match the callback to this request.
     */
    private static final int RC_LOCATION_CONTACTS_PERM = 0x6E;
    /**
     * Request code for the settings dialog shown when permissions are denied.
     */
    private static final int RC_SETTINGS_SCREEN = 0x7E;
    private EditText userNameEdit;
    private EditText identifyCodeEdit;

    /**
     * Created lazily by startDisableResendTimer and reused; it schedules the countdown ticks and
     * the delayed fill of the SMS code.
     */
    private Handler handler;
    private ResendTimerRunnable runnable;
    /**
     * Milliseconds elapsed in the current countdown, advanced by 1000 per tick; getIdentifyCode
     * also reads it to work out how long the countdown has left.
     */
    private long tickTime;
    /**
     * Host activity set in onActivityCreated; most handlers use it for dialogs, keyboard and
     * navigation, so it is null before that callback.
     */
    private PreLoginActivity activity;

    /**
     * The request handles below are kept so a repeated request can cancel the one in flight and
     * onDestroy can cancel whatever is still pending.
     */
    private RequestResult<String> identifyRequestResult;
    private RequestResult<BaseData> baseDataRequestResult;
    private RequestResult<Login> loginRequestResult;
    private RequestResult<TryRoles> experienceResult;
    private ImageView clearUserName;
    private Button getIdentifyCodeBtn;
    private Button experienceBtn;
    /**
     * Code and account captured on submit; onPermissionGranted reads them later, once the
     * permission flow finishes.
     */
    private String identifyCode;
    private String username;
    private SMSReceiver identifyMsgReceiver;    // 短信验证码监听
    private LinearLayout rootView;
    private EditText editTextImageCode;
    private ImageView ivImageCode;
    private RequestResult<SuccessBean> imageIdentifyCodeRequestResult;

    /**
     * Inflates the layout, then looks up the views before setting listeners, because setListener
     * dereferences every view field.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_login_experience, container, false);
        findView(rootView);
        setListener();
        return rootView;
    }

    /**
     * The image-code field and image are looked up through the rootView field assigned just
     * before, not through the parameter, so they must sit inside root_view_experience and that
     * assignment must stay first.
     */
    protected void findView(View rootview) {
        rootView = (LinearLayout) rootview.findViewById(R.id.root_view_experience);
        userNameEdit = (EditText) rootview.findViewById(R.id.et_experience_username);
        clearUserName = (ImageView) rootview.findViewById(R.id.iv_clear_user);
        editTextImageCode = (EditText) rootView.findViewById(R.id.et_login_experience_image_code);
        ivImageCode = (ImageView) rootView.findViewById(R.id.iv_login_experience_image_code);
        identifyCodeEdit = (EditText) rootview.findViewById(R.id.et_identify_code);
        getIdentifyCodeBtn = (Button) rootview.findViewById(R.id.btn_get_identify_code);
        experienceBtn = (Button) rootview.findViewById(R.id.btn_experience);
    }

    /**
     * The root layout, clear icon, image and both buttons share onClick. Each input field re-runs
     * displayOperationTag when its text or focus changes, so button states follow the fields.
     */
    protected void setListener() {
        rootView.setOnClickListener(this);
        clearUserName.setOnClickListener(this);
        getIdentifyCodeBtn.setOnClickListener(this);
        userNameEdit.setOnFocusChangeListener(this);
        userNameEdit.addTextChangedListener(new PhoneNumberTextWatcher(userNameEdit, 0) {

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The phone watcher's own handling runs first. Then an analytics event is logged
                // on every text change and the buttons are re-evaluated.
                super.onTextChanged(charSequence, i, i1, i2);
                MobclickAgent.onEvent(getContext(), "c_Mobile_phone_input_box");
                displayOperationTag(userNameEdit, true);
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // 不需要实现
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // 不需要实现
            }
        });
        editTextImageCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                displayOperationTag(editTextImageCode, true);
            }
        });
        // On focus the image-code cursor is moved to the end, as onFocusChange does for the other
        // two fields.
        editTextImageCode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    editTextImageCode.setSelection(editTextImageCode.getText().length());
                }
                displayOperationTag(view, b);
            }
        });
        ivImageCode.setOnClickListener(this);
        identifyCodeEdit.setOnFocusChangeListener(this);
        identifyCodeEdit.addTextChangedListener(new ExTextWatcher(identifyCodeEdit));
        experienceBtn.setOnClickListener(this);
    }

    /**
     * Pre-fills the mobile field from the "account" entry of the bundle. A null bundle leaves the
     * field unchanged.
     */
    @Override
    public void refreshData(Bundle data) {
        if (data != null) {
            userNameEdit.setText(data.getString("account"));
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast requires the host to be a PreLoginActivity; any other host throws
        // ClassCastException here.
        activity = (PreLoginActivity) getActivity();
    }

    /**
     * Reached after the user grants the permissions asked for on submit; it sends the values saved
     * in username and identifyCode.
     */
    @Override
    public void onPermissionGranted() {
        verifyAccountAndCode(username, identifyCode);
    }

    @Override
    public void onPermissionDenied() {
        PermissionUtils.getInstance().showSettingDialog(activity, RC_SETTINGS_SCREEN, this);
    }

    /**
     * Passes both the request code this fragment used and the one received to PermissionUtils,
     * with this fragment as the result listener.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        PermissionUtils.getInstance().onRequestPermissionsResult(RC_LOCATION_CONTACTS_PERM, requestCode, permissions, grantResults, this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_clear_user:
                userNameEdit.setText(null);
                break;
            // Submit flow: hide the keyboard, strip whitespace, then check in order for an empty
            // account, an empty code and an invalid mobile, showing one toast for the first
            // failure only.
            case R.id.btn_experience:
                MobclickAgent.onEvent(getContext(), "c_Began_to_experience");
                ViewHelper.retractKeyboard(activity);
                username = StringUtils.trimWhitespace(getMobileText());
                identifyCode = StringUtils.trimWhitespace(identifyCodeEdit.getText().toString());

                if (!StringUtils.hasLength(username)) {
                    Utils.showToast(R.string.login_error_account_empty);
                } else if (!StringUtils.hasLength(identifyCode)) {
                    Utils.showToast(R.string.experience_error_identify_empty);
                } else if (!StringUtils.checkMobile(username)) {
                    Utils.showToast(R.string.login_error_not_phone_number);
                } else {
                    // Ten permissions are requested together; the verification request is sent
                    // only from onPermissionGranted.
                    String[] perms = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_CONTACTS, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE, Manifest.permission.SEND_SMS, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CALENDAR};
                    PermissionUtils.getInstance().performRequestPermissions(activity, activity.getString(R.string.permission_desc), perms, RC_LOCATION_CONTACTS_PERM, this, this);
                }
                break;
            // A tap on the empty background hides the keyboard and takes focus away from the
            // fields.
            case R.id.root_view_experience:
                ViewHelper.retractKeyboard(activity);
                resetViewState();
                break;
            // Tapping the image fetches a fresh image code.
            case R.id.iv_login_experience_image_code:
                loadImagCode();
                break;
            // The SMS request is not sent here. The image code is checked first, and
            // smsCodeRequestCallback carries on only if that check succeeds.
            case R.id.btn_get_identify_code:
                MobclickAgent.onEvent(getContext(), "c_Get_verification_code");
                checkImageIdentifyCode(smsCodeRequestCallback);
                break;
            default:
                break;
        }
    }

    /**
     * Downloads a new image code into the cache directory and shows it. The file name carries the
     * current time in milliseconds, so each call writes a new file. Whether or not the directory
     * had to be created, imageFile ends up pointing into imageDir.
     */
    public void loadImagCode() {
        File imageDir = new File(activity.getCacheDir() + "/" + getString(R.string.app_name_en) + "/cache");
        File imageFile = null;
        if (imageDir != null && !imageDir.exists()) {
            if (imageDir.mkdirs()) {
                imageFile = new File(imageDir, "code_" + System.currentTimeMillis() + ".jpg");
            }
        }
        if (imageFile == null) {
            imageFile = new File(imageDir, "code_" + System.currentTimeMillis() + ".jpg");
        }
        // Only a successful download of an existing file changes the picture; both error callbacks
        // are empty, so the previous image stays.
        HttpRequestProxy.getInstance().download(R.string.action_get_image_code, null, imageFile, null, new SubRequestCallback<File>() {
            @Override
            public void success(File imgFile) {
                if (imgFile != null && imgFile.exists()) {
                    Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                    ivImageCode.setImageBitmap(myBitmap);

                }
            }

            @Override
            public void responseError(int resultCode, String errorMessage) {
            }

            @Override
            public void serverFailure(RetrofitError error) {

            }
        }, false);
    }

    /**
     * Accepts only a non-empty code of exactly 4 characters. For "ab1" (length 3) the wrong-code
     * toast is shown and nothing is sent. A valid code shows the loading dialog, cancels any
     * earlier check and posts it as "vCode", with the caller's callback handling the reply.
     */
    private void checkImageIdentifyCode(SubRequestCallback<SuccessBean> requestCallback) {
        String imageIdentifyCode = editTextImageCode.getText().toString();
        if (StringUtils.hasLength(imageIdentifyCode) && imageIdentifyCode.length() == 4) {
            Utils.showDialog(activity);
            if (imageIdentifyCodeRequestResult != null) {
                imageIdentifyCodeRequestResult.cancle();
                imageIdentifyCodeRequestResult = null;
            }
            Map<String, String> paramsMap = new HashMap<String, String>();
            paramsMap.put("vCode", imageIdentifyCode);
            imageIdentifyCodeRequestResult = HttpRequestProxy.getInstance().request(SuccessBean.class, R.string.action_check_image_code, paramsMap, requestCallback, true);
        } else {
            // An empty field and a field of the wrong length get different toasts.
            if (!StringUtils.hasLength(imageIdentifyCode)) {
                Utils.showToast(R.string.register_phone_image_code_null);
            } else {
                Utils.showToast(R.string.register_phone_image_code_error);
            }
        }
    }

    /**
     * Continues the get-code click once the server has answered the image-code check. Every branch
     * dismisses the loading dialog that checkImageIdentifyCode opened.
     */
    private SubRequestCallback<SuccessBean> smsCodeRequestCallback = new SubRequestCallback<SuccessBean>() {
        @Override
        public void success(SuccessBean sb) {
            Utils.dismissDialog();
            if (sb != null && sb.isSuccess()) {
                // The mobile number is read and checked again, because it may have changed while
                // the check was in flight.
                String userName = StringUtils.trimWhitespace(getMobileText());
                if (!StringUtils.hasLength(userName)) {
                    Utils.showToast(R.string.login_error_account_empty);
                } else if (!StringUtils.checkMobile(userName)) {
                    Utils.showToast(R.string.login_error_not_phone_number);
                } else {
                    // The countdown starts before the SMS request, so tickTime already counts from
                    // the moment of the request when getIdentifyCode uses it.
                    startDisableResendTimer();
                    getIdentifyCode();
                }
            } else {
                // On a rejected image code the field is cleared, a new image is fetched and the
                // countdown is reset. The last line then overrides the "resend" label that
                // updateTvRensendText(0) wrote.
                Utils.showToast(R.string.login_img_code_error);
                editTextImageCode.setText(null);
                loadImagCode();
                stopDisableResendTimer();
                updateTvRensendText(0);
                getIdentifyCodeBtn.setText(getString(R.string.fp_request_auth_code));
            }
        }

        // Server errors and network failures reset the screen the same way, but leave the typed
        // image code in place.
        @Override
        public void responseError(int resultCode, String errorMessage) {
            Utils.dismissDialog();
            loadImagCode();
            stopDisableResendTimer();
            updateTvRensendText(0);
            getIdentifyCodeBtn.setText(getString(R.string.fp_request_auth_code));
        }

        @Override
        public void serverFailure(RetrofitError error) {
            Utils.dismissDialog();
            loadImagCode();
            stopDisableResendTimer();
            updateTvRensendText(0);
            getIdentifyCodeBtn.setText(getString(R.string.fp_request_auth_code));
        }
    };

    /**
     * Shows the loading dialog, cancels any earlier verification and posts the account and SMS
     * code. The reply's redirect value picks the next step. "chooseRole" and "inputTryInfo" open
     * their screens with the account and isBackKeyVisible=false. Any other non-empty value is only
     * logged. An empty redirect goes to doExperienceLogin with the returned userId, and that
     * call's callbacks dismiss the dialog still showing.
     */
    private void verifyAccountAndCode(final String mobile, String identifyCode) {
        Utils.showDialog(activity);
        if (experienceResult != null) {
            experienceResult.cancle();
            experienceResult = null;
        }
        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("account", mobile);
        paramsMap.put("code", identifyCode);
        experienceResult = HttpRequestProxy.getInstance().request(TryRoles.class, R.string.action_experience_get_roles_list, paramsMap, new SubRequestCallback<TryRoles>() {
            @Override
            public void success(TryRoles tryRoles) {

                if (tryRoles != null) {
                    if (StringUtils.hasLength(tryRoles.getRedirect())) {
                        if ("chooseRole".equals(tryRoles.getRedirect())) {
                            Intent switchRolesIntent = new Intent(activity, ChooseRoleActivity.class);
                            switchRolesIntent.putExtra("account", mobile);
                            switchRolesIntent.putExtra("isBackKeyVisible", false);
                            startActivity(switchRolesIntent);
                        } else if ("inputTryInfo".equals(tryRoles.getRedirect())) {
                            Intent getInfoIntent = new Intent(activity, ExperienceGetInfoActivity.class);
                            getInfoIntent.putExtra("account", mobile);
                            getInfoIntent.putExtra("isBackKeyVisible", false);
                            startActivity(getInfoIntent);
                        } else {
                            logger.error("Service response data error; experience get info -> " + tryRoles.toString());
                        }
                    } else {
                        doExperienceLogin(tryRoles.getUserId(), mobile);
                    }
                } else {
                    logger.error("Service response data null");
                }
            }

            @Override
            public void responseError(int resultCode, String errorMessage) {
                // A 403 result opens the contact dialog instead of a toast; any other code shows
                // the server's message.
                if (resultCode == 403) {
                    showDialog();
                } else {
                    Utils.showToast(errorMessage);
                }
                Utils.dismissDialog();
            }

            @Override
            public void serverFailure(RetrofitError error) {
                Utils.dismissDialog();
            }
        }, false);
    }

    /**
     * Builds the dialog shown for a 403 result. Its confirm button carries the "cancel" label and
     * only closes the dialog. The "cancel" slot is labelled as a contact option and starts an
     * ACTION_CALL intent with a tel: URI. The tail of the message, from a fixed character offset
     * to the end, is coloured darker blue.
     */
    private void showDialog() {
        final ConfirmDialog dialog = new ConfirmDialog(getActivity());
        dialog.setCenter(true);
        dialog.setmConfirmText(getResources().getString(R.string.cancel));
        dialog.setmCancelText(getResources().getString(R.string.experience_connect_us));
        SpannableString ss = new SpannableString(getResources().getString(R.string.cant_experience));
        ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.darker_blue)), 27, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        dialog.setMessageText(ss);
        dialog.setShowConfirm(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                dialog.dismiss();
            }
        });
        dialog.setmCancelClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                dialog.dismiss();
                // Take calls
                Intent intent = new Intent(Intent.ACTION_CALL);
                Uri data = Uri.parse("tel:4000000000");
                intent.setData(data);
                startActivity(intent);

            }
        });
        dialog.show();
    }

    /**
     * Cancels any earlier login, then logs in with the userId from verifyAccountAndCode.
     * LoginCallback.OnResultCheckListener picks the outcome: main screen, registration or tenant
     * choice. The register and tenant paths re-enable the get-code button, close the dialog, start
     * their screen and finish the host.
     */
    private void doExperienceLogin(String userId, final String mobile) {
        if (loginRequestResult != null) {
            loginRequestResult.cancle();
        }
        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("userId", userId);
        loginRequestResult = HttpRequestProxy.getInstance().request(new TypeToken<Result<Login>>() {
        }.getType(), R.string.action_experience_login, paramsMap, new LoginCallback.OnResultCheckListener() {
            @Override
            public void error() {
                Utils.dismissDialog();
            }

            @Override
            public void forwardMain() {
                getIdentifyCodeBtn.setEnabled(true);
                if (baseDataRequestResult != null) {
                    baseDataRequestResult.cancle();
                }
                Map<String, String> paramsMap = new HashMap<String, String>();
                paramsMap.put("userId", String.valueOf(DataUtils.getUserId()));
                baseDataRequestResult = HttpRequestProxy.getInstance().request(new TypeToken<Result<BaseData>>() {
                }.getType(), R.string.act_get_base_data, paramsMap, new GetBaseDataCallback.OnResultCheckListener() {
                    @Override
                    public void serverFailure(RetrofitError err) {
                        Utils.dismissDialog();
                    }

                    @Override
                    public void success() {
                        Utils.dismissDialog();
                        PrefercesService preferces = MainApplication.getInstance().getPreferces();
                        preferces.put("loginType", "experience");
                        preferces.put("experience_account", mobile);

                        Intent intent = new Intent(activity, MainPagerIndicatorActivity.class);
                        intent.putExtra("experience_account", mobile);
                        activity.startActivity(intent);
                        activity.finish();
                    }

                    @Override
                    public void responseError(int resultCode, String errorMessage) {
                        Utils.dismissDialog();
                    }

                    // Failing to load base data re-enables the get-code button, shows a toast and
                    // resets the countdown so the user can retry.
                    @Override
                    public void error() {
                        getIdentifyCodeBtn.setEnabled(true);
                        Utils.dismissDialog();
                        Utils.showToast(R.string.login_get_base_data_error);
                        stopDisableResendTimer();
                        updateTvRensendText(0);
                    }

                    @Override
                    public void success(BaseData baseData) {
                        Utils.dismissDialog();
                    }
                }, true);

            }

            @Override
            public void forwardRegister() {
                getIdentifyCodeBtn.setEnabled(true);
                Utils.dismissDialog();
                Intent intent = new Intent(activity, RegisterSubmitActivity.class);
                intent.putExtra("title", activity.getString(R.string.company_info));
                activity.startActivity(intent);
                activity.finish();
            }

            @Override
            public void forwardChooseTenant(Login login) {
                getIdentifyCodeBtn.setEnabled(true);
                Utils.dismissDialog();
                Bundle bundle = new Bundle();
                bundle.putSerializable("login", login);
                Intent intent = new Intent(activity, ChooseTenantActivity.class);
                // FLAG_ACTIVITY_CLEAR_TOP is set, and the Login object travels as a serializable
                // extra under "login".
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtras(bundle);
                activity.startActivity(intent);
                activity.finish();
            }

            @Override
            public void responseError(int resultCode, String errorMessage) {
                Utils.dismissDialog();
            }

            @Override
            public void success(Login login) {
                Utils.dismissDialog();
            }

            @Override
            public void serverFailure(RetrofitError err) {
                Utils.dismissDialog();
            }
        }, true);
    }

    /**
     * 更新倒计时时间
     */
    private void updateTvRensendText(long time) {
        StringBuilder text = new StringBuilder(getString(R.string.resend));
        int color = getResources().getColor(R.color.blue_highlight);
        if (time > 0) {
            text.append(time).append("s");
            color = getResources().getColor(R.color.list_item_two);
        }
        getIdentifyCodeBtn.setText(text);
    }

    /**
     * One countdown tick per second while enable is set. With tickTime at 0 it shows 60, and at
     * 59000 it shows 1. When tickTime reaches 60000 it writes the bare label and stops the timer.
     * After stopDisableResendTimer clears enable, the next run does nothing and stops re-posting
     * itself.
     */
    final class ResendTimerRunnable implements Runnable {
        private boolean enable;

        @Override
        public void run() {
            if (enable) {
                if (tickTime == 60000L) {
                    updateTvRensendText(0);
                    stopDisableResendTimer();
                } else {
                    // The mid-countdown label update is posted through runOnUiThread.
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            updateTvRensendText(60L - tickTime / 1000);

                        }
                    });
                }
                // Advancing and re-posting happen after the check, so the next run sees the
                // cleared flag and ends the loop.
                tickTime += 1000;
                handler.postDelayed(this, 1000);
            }
        }
    }

    /**
     * Lazily creates one handler and one runnable and reuses them on later starts. It sets the
     * flag, disables the get-code button and posts with no delay, so 60 shows at once.
     */
    private void startDisableResendTimer() {
        if (handler == null) {
            handler = new Handler();
        }
        if (runnable == null) {
            runnable = new ResendTimerRunnable();
        }
        runnable.enable = true;
        getIdentifyCodeBtn.setEnabled(false);
        handler.postDelayed(runnable, 0);
    }

    /**
     * Does nothing until the timer has been started once. Otherwise it rewinds tickTime, clears
     * the flag, re-enables the button and removes pending ticks. The delayed code fill posted by
     * getIdentifyCode is a different runnable and is not removed here.
     */
    private void stopDisableResendTimer() {
        if (handler != null && runnable != null) {
            tickTime = 0;
            runnable.enable = false;
            getIdentifyCodeBtn.setEnabled(true);
            handler.removeCallbacks(runnable);
        }
    }

    /**
     * 获取验证码
     */
    private void getIdentifyCode() {
        // Does nothing when the mobile field is empty. Otherwise it disables the button, cancels
        // any earlier request and asks the server to send an SMS code to the number.
        String mobile = getMobileText();
        if (StringUtils.hasLength(mobile)) {
            getIdentifyCodeBtn.setEnabled(false);
            if (identifyRequestResult != null) {
                identifyRequestResult.cancle();
            }
            Map<String, String> paramsMap = new HashMap<String, String>();
            paramsMap.put("account", mobile);
            identifyRequestResult = HttpRequestProxy.getInstance().request(new TypeToken<Result<String>>() {
            }.getType(), R.string.action_experience_get_code, paramsMap, new SubRequestCallback<String>() {
                @Override
                public void success(final String code) {
                    try {
                        Utils.dismissDialog();
                        // A returned code is typed into the field only when the countdown runs
                        // out. For example, with tickTime at 3000 the delay is 57000 ms.
                        if (StringUtils.hasLength(code) && handler != null) {
                            long delayTime = 60000L - tickTime;
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    identifyCodeEdit.setText(code);
                                }
                            }, delayTime);
                        }
                    } catch (Exception exception) {
                        stopDisableResendTimer();
                        updateTvRensendText(0);
                        logger.error(Utils.getStackTrace(exception));
                    }
                }

                @Override
                public void responseError(int resultCode, String errorMessage) {
                    Utils.dismissDialog();
                    stopDisableResendTimer();
                    updateTvRensendText(0);
                    // As in verification, a 403 opens the contact dialog and other errors show the
                    // server's message.
                    if (resultCode == 403) {
                        showDialog();
                    } else {
                        Utils.showToast(errorMessage);
                    }
                }

                @Override
                public void serverFailure(RetrofitError error) {
                    Utils.dismissDialog();
                    stopDisableResendTimer();
                    updateTvRensendText(0);
                }
            }, false);
        }
    }

    /**
     * Returns the typed number without spaces or hyphens, so "123 456-7890" becomes "1234567890".
     * It returns null before the views exist, and StringUtils.hasLength is applied to that result
     * throughout.
     */
    private String getMobileText() {
        if (userNameEdit != null) {
            Editable text = userNameEdit.getText();
            if (text != null) {
                return text.toString().replaceAll(" ", "").replaceAll("\\-", "");
            }
        }
        return null;
    }

    /**
     * Hides the clear icon and requests focus for the root layout.
     */
    private void resetViewState() {
        clearUserName.setVisibility(View.GONE);
        rootView.requestFocus();
    }

    /**
     * Re-evaluates the buttons on every change to the field it wraps, treating the field as
     * focused.
     */
    private final class ExTextWatcher implements TextWatcher {
        private EditText view;

        public ExTextWatcher(EditText view) {
            this.view = view;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            displayOperationTag(view, true);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    /**
     * Shared state update after an edit or focus change. For the mobile field, a non-empty number
     * shows the clear icon only while focused and enables get-code unless the countdown runs or
     * the number fails checkMobile. An empty number clears both code fields and disables get-code.
     * The submit button is enabled only when all four hold: number present, number valid, SMS code
     * present and image code present.
     */
    private void displayOperationTag(View view, boolean hasFocus) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.et_experience_username:
                    if (StringUtils.hasLength(getMobileText())) {
                        clearUserName.setVisibility(View.VISIBLE);
                        getIdentifyCodeBtn.setEnabled(true);
                        if (hasFocus) {
                            clearUserName.setVisibility(View.VISIBLE);
                        } else {
                            clearUserName.setVisibility(View.GONE);
                        }
                        if ((runnable != null && runnable.enable) || !StringUtils.checkMobile(getMobileText())) {
                            getIdentifyCodeBtn.setEnabled(false);
                        }
                    } else {
                        identifyCodeEdit.setText(null);
                        editTextImageCode.setText(null);
                        clearUserName.setVisibility(View.GONE);
                        getIdentifyCodeBtn.setEnabled(false);
                    }
                    break;
                case R.id.et_identify_code:
                    // Typing into the SMS code field while it has focus hides the clear icon of
                    // the mobile field.
                    if (StringUtils.hasLength(identifyCodeEdit.getText()) && hasFocus) {
                        clearUserName.setVisibility(View.GONE);
                    }
                    break;
            }
            experienceBtn.setEnabled(!(!StringUtils.hasLength(getMobileText()) || !StringUtils.hasLength(identifyCodeEdit.getText()) || !StringUtils.checkMobile(getMobileText()) || !StringUtils.hasLength(editTextImageCode.getText())));
        }
    }

    /**
     * Registered only on the mobile and SMS code fields, both EditTexts, so the cast holds. It
     * moves the cursor to the end before refreshing the buttons.
     */
    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        EditText et = (EditText) view;
        et.setSelection(et.getText().length());
        displayOperationTag(view, hasFocus);
    }

    /**
     * Cancels requests so their callbacks do not touch views after the fragment is destroyed. Only
     * two of the fields are set to null.
     */
    @Override
    public void onDestroy() {
        if (identifyRequestResult != null) {
            identifyRequestResult.cancle();
        }
        if (baseDataRequestResult != null) {
            baseDataRequestResult.cancle();
        }
        if (loginRequestResult != null) {
            loginRequestResult.cancle();
        }
        if (imageIdentifyCodeRequestResult != null) {
            imageIdentifyCodeRequestResult.cancle();
            imageIdentifyCodeRequestResult = null;
        }
        if (experienceResult != null) {
            experienceResult.cancle();
            experienceResult = null;
        }
        // The countdown is stopped and the SMS receiver unregistered before the framework teardown
        // in super.onDestroy.
        stopDisableResendTimer();
        unRegisterReceiver();
        super.onDestroy();
    }

    /**
     * Reuses one SMSReceiver, created with this fragment as the listener for onReceiveCode, and
     * registers it for the SMS_RECEIVED broadcast action.
     */
    private void registerIdentifyMsgReceiver() {
        if (identifyMsgReceiver == null) {
            identifyMsgReceiver = new SMSReceiver(this);
        }
        activity.registerReceiver(identifyMsgReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
    }

    /**
     * Unregisters only when a receiver object has been created.
     */
    private void unRegisterReceiver() {
        if (identifyMsgReceiver != null) {
            activity.unregisterReceiver(identifyMsgReceiver);
        }
    }

    @Override
    public void onReceiveCode(String identifyCode) {
        if (identifyCodeEdit != null) {
            identifyCodeEdit.setText(identifyCode);
        }
    }

}
