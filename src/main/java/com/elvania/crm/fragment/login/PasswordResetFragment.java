/*
 * Lets the user enter a new password after an account and verification code have arrived through
 * refreshData, then submits all three and returns to PreLoginActivity with the credentials. Edits
 * and focus changes on the password field both go through displayOperationTag, which keeps the
 * clear icon, the Complete button and the trimmed text in step. Clicks on the eye, clear and
 * Complete views share one onClick switch. refreshData must run before Complete is pressed,
 * because the request reads account and authCode from the fields it sets. The pending request is
 * kept so that a new submit or onDestroy can cancel it.
 */
package com.elvania.crm.fragment.login;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.gson.reflect.TypeToken;
import com.elvania.crm.activity.login.PreLoginActivity;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.crm.util.ViewHelper;
import com.elvania.crm.widget.LoginViewPager;
import com.elvania.saas.crm.R;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit.RetrofitError;

/**
 * Description :密码重置界面.
 */
public class PasswordResetFragment extends BaseLoginFragment implements OnClickListener{
    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Host activity, set in onActivityCreated; used for the loading dialog, the keyboard helper
     * and the forwarding intent.
     */
    private PreLoginActivity activity;
    /**
     * Root layout of this page; resetViewState gives it focus to pull focus away from the password
     * field.
     */
    private View rootView;
    private ImageView ivEye;
    private ImageView ivClear;
    private EditText etPassword;
    private Button btnComplete;
    private LoginViewPager viewPager;
    /**
     * Account and verification code copied from the bundle in refreshData; both go unchanged into
     * the reset request parameters.
     */
    private String account;
    private String authCode;
    /**
     * When true, the next eye click switches the field to plain text; showOrHidePassword flips it
     * together with the input type and the icon.
     */
    private boolean eyeEnable = true;


    /** {@inheritDoc} */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_login_reset_password, container, false);
        // findView must run before setListener, because setListener attaches listeners to the
        // views that findView looks up.
        findView(rootView);
        setListener();
        return rootView;
    }

    /**
     * Description : findviewby ..
     *
     * @param rootView
     */
    protected void findView(View rootView) {
        this.rootView = rootView.findViewById(R.id.root_view_pwd_reset);
        ivEye = (ImageView)rootView.findViewById(R.id.iv_eye);
        ivClear = (ImageView)rootView.findViewById(R.id.iv_clear);
        etPassword = (EditText)rootView.findViewById(R.id.et_password);
        btnComplete = (Button)rootView.findViewById(R.id.btn_complete);
    }

    /**
     * Description : setlistener ..
     *
     */
    protected void setListener() {
        ivEye.setOnClickListener(this);
        ivClear.setOnClickListener(this);
        btnComplete.setOnClickListener(this);
        etPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs for every edit, including the setText call made inside displayOperationTag
                // itself, and always passes true whatever the focus state.
                displayOperationTag(true);
            }
        });
        etPassword.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                displayOperationTag(hasFocus);
            }
        });
    }
    /** {@inheritDoc} */
    @Override
    public void refreshData(Bundle bundle) {
        // A null bundle leaves the previous account and code in place.
        if (null != bundle) {
            account=bundle.getString("account");
            authCode=bundle.getString("code");
        }

    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.activity = (PreLoginActivity)getActivity();
        // The pager is looked up in the host activity's layout, not in this fragment's view.
        viewPager = (LoginViewPager)this.activity.findViewById(R.id.view_pager_login);
        initData();
    }
    /**
     * 数据结构初始化.
     */
    private void initData(){

    }

    private void resetViewState() {
        // Moving focus to the root view makes etPassword lose focus, so its focus listener runs
        // displayOperationTag(false) and hides the clear icon.
        rootView.requestFocus();
    }

    /** {@inheritDoc} */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_clear:
                // Clearing the text fires the watcher, which hides the clear icon and disables
                // Complete because the trimmed length is 0.
                etPassword.setText(null);
                break;
            case R.id.iv_eye:
                this.showOrHidePassword();
                break;
            case R.id.btn_complete:
                requestResetPassword();
                break;
            case R.id.root_view_pwd_reset:
                ViewHelper.retractKeyboard(activity);
                resetViewState();
                break;
            default:
                break;
        }
    }

    /**
     * Pending reset request; kept so a repeated submit or onDestroy can cancel it before its
     * callback runs.
     */
    private RequestResult<String> resetRequestResult;
    /**
     * 提交密码重置.
     */
    private void requestResetPassword(){
        String newPwd=etPassword.getText().toString().trim();
        // An empty or whitespace-only password sends nothing and shows no dialog.
        if (StringUtils.hasLength(newPwd)) {
            Utils.showDialog(activity);
            // Cancels an earlier reset still in flight, so only the latest submission's callback
            // dismisses the dialog and navigates.
            if (resetRequestResult != null) {
                resetRequestResult.cancle();
            }
            Map<String, String> paramsMap = new HashMap<String, String>();
            paramsMap.put("account", this.account);
            paramsMap.put("code", this.authCode);
            paramsMap.put("pwd", newPwd);
            // The anonymous TypeToken subclass captures the generic type Result<String>, which is
            // handed to the request as the response type.
            Type jsonType = new TypeToken<Result<String>>() {
            }.getType();
            resetRequestResult = HttpRequestProxy.getInstance().request(jsonType, R.string.action_reset_password, paramsMap, new SubRequestCallback<String>() {

                @Override
                public void success(String resultInfo) {
                    // Any exception from dismissing, toasting or starting the activity is logged
                    // instead of being thrown out of the network callback.
                    try {
                        Utils.dismissDialog();
                        Utils.showToast(resultInfo);
                        forwardLoginActivity();
                    } catch (Exception e) {
                        logger.error(Utils.getStackTrace(e));
                    }
                }

                @Override
                public void responseError(int resultCode, String errorMessage) {
                    // Both failure paths only close the dialog, leaving the typed password in
                    // place for another attempt.
                    Utils.dismissDialog();
                }

                @Override
                public void serverFailure(RetrofitError error) {
                    Utils.dismissDialog();
                }

            }, true);
        }
    }


    private void forwardLoginActivity() {
        Bundle bundle = new Bundle();
        bundle.putString("userName", account);
        // The password is read from the field again, trimmed the same way as when it was sent.
        bundle.putString("password", etPassword.getText().toString().trim());
        Intent forwardIntent = new Intent(activity, PreLoginActivity.class);
        // The login screen receives operation 1 along with the userName and password extras; with
        // FLAG_ACTIVITY_CLEAR_TOP, activities above an existing PreLoginActivity in the task are
        // closed instead of a new instance being stacked on top.
        forwardIntent.putExtra("operation", 1);
        forwardIntent.putExtras(bundle);
        forwardIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(forwardIntent);
    }

    /**
     * Description : 显示或清除清除按钮和输入符串符合的样式
     *
     * @param hasFocus
     */
    private void displayOperationTag(boolean hasFocus) {
        // Works on the trimmed text; for example, "  abc123 " trims to "abc123" (length 6), which
        // enables Complete, and because the raw length 9 exceeds 6 the field is rewritten to
        // "abc123".
        String text = etPassword.getText().toString().trim();
        if (true == hasFocus) {
            // Keeps the cursor at the end whenever the field has focus.
            etPassword.setSelection(text.length());
        }

        // The clear icon shows only when the field has focus and holds non-blank text.
        if (StringUtils.hasLength(text)) {
            if (hasFocus) {
                ivClear.setVisibility(View.VISIBLE);
            } else {
                ivClear.setVisibility(View.GONE);
            }
        } else {
            ivClear.setVisibility(View.GONE);
        }
        // 设置完成按钮是否可用
        btnComplete.setEnabled(text.length() >= 6 ? true : false);
        // Strips leading and trailing whitespace from the field itself; the setText call re-enters
        // this method through the watcher, but on that pass the lengths match, so it stops there.
        if (etPassword.getText().toString().length() > text.length()) {
            etPassword.setText(text);
            if (hasFocus) {
                etPassword.setSelection(text.length());
            }
        }
    }

    /**
     * Description : 显示或者影藏密码 ..
     */
    private void showOrHidePassword() {
        // The input type is what masks or reveals the text: TYPE_CLASS_TEXT alone shows it, and
        // adding TYPE_TEXT_VARIATION_PASSWORD hides it.
        if (eyeEnable) {
            eyeEnable = false;
            ivEye.setImageResource(R.mipmap.login_pwd_default);
            etPassword.setInputType(InputType.TYPE_CLASS_TEXT);
        } else {
            eyeEnable = true;
            etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            ivEye.setImageResource(R.mipmap.login_pwd_display);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels any pending reset when the fragment is destroyed, so its callback does not run
        // against a screen that is gone.
        if (resetRequestResult != null) {
            resetRequestResult.cancle();
        }
    }
}
