/*
 * Final step of password recovery: it takes the account and verified code passed from the code
 * screen, lets the user enter a new password, and sends all three to the reset-password action.
 * The text watcher and focus listener share displayOperationTag. That method strips leading and
 * trailing whitespace as the user types and enables the complete button only for six or more
 * characters. On success the server message is shown as a toast and the login screen is brought
 * back with FLAG_ACTIVITY_CLEAR_TOP. A pending request is cancelled in onDestroy.
 */
package com.elvania.crm.activity.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.gson.reflect.TypeToken;
import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.saas.crm.R;

import java.util.HashMap;
import java.util.Map;

import retrofit.RetrofitError;

public class ForgetPasswordResetActivity extends CommonActivity implements View.OnClickListener {

    private ImageView ivEye;
    private ImageView ivClear;
    private EditText etPassword;
    private Button btnComplete;

    private String account;
    private String authCode;
    /**
     * True while the password is masked; showOrHidePassword flips it together with the input type
     * and eye icon.
     */
    private boolean eyeEnable = true;

    private RequestResult<String> resetRequestResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTvLeft(0, R.mipmap.common_back);
        getTopbarTitle().setText(R.string.fp_reset_password);
        initData();
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.forget_password_reset;
    }

    private void initData() {
        Intent intent = getIntent();
        if (intent != null) {
            account = intent.getStringExtra("account");
            authCode = intent.getStringExtra("code");
        }
    }

    @Override
    protected void findView() {
        super.findView();
        ivEye = (ImageView) findViewById(R.id.iv_eye);
        ivClear = (ImageView) findViewById(R.id.iv_clear);
        etPassword = (EditText) findViewById(R.id.et_password);
        btnComplete = (Button) findViewById(R.id.btn_complete);
    }

    @Override
    protected void setListener() {
        super.setListener();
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
                displayOperationTag(true);
            }
        });
        etPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                displayOperationTag(hasFocus);
            }
        });
    }

    @Override
    protected void onTvLeftClick() {
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_clear:
                etPassword.setText(null);
                break;
            case R.id.iv_eye:
                showOrHidePassword();
                break;
            case R.id.btn_complete:
                requestResetPassword();
                break;
            default:
                break;
        }
    }

    /**
     * Cancels any earlier reset request before sending a new one; blank input sends nothing. The
     * dialog is dismissed in every callback, and only success leaves the screen.
     */
    private void requestResetPassword() {
        final String newPwd = etPassword.getText().toString().trim();
        if (StringUtils.hasLength(newPwd)) {
            showDialog();
            if (resetRequestResult != null) {
                resetRequestResult.cancle();
            }
            Map<String, String> paramsMap = new HashMap<>();
            paramsMap.put("account", account);
            paramsMap.put("code", authCode);
            paramsMap.put("pwd", newPwd);
            this.resetRequestResult = HttpRequestProxy.getInstance().request(new TypeToken<Result<String>>() {
                    }.getType(),
                    R.string.action_reset_password, paramsMap, new SubRequestCallback<String>() {
                        @Override
                        public void success(String data) {
                            try {
                                dismissDialog();
                                Utils.showToast(data);
                                forwardLoginActivity();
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

    private void forwardLoginActivity() {
        Intent intent = new Intent(this, LoginActivity.class);
        // If a LoginActivity is already in the task, the activities above it, including this one,
        // are finished and it comes to the front.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Called from both listeners; the watcher passes true as if the field had focus.
     */
    private void displayOperationTag(boolean hasFocus) {
        String text = etPassword.getText().toString().trim();
        if (hasFocus) {
            etPassword.setSelection(text.length());
        }

        if (StringUtils.hasLength(text)) {
            if (hasFocus) {
                ivClear.setVisibility(View.VISIBLE);
            } else {
                ivClear.setVisibility(View.GONE);
            }
        } else {
            ivClear.setVisibility(View.GONE);
        }
        // Enabled only when the trimmed password has at least six characters: "abcde" keeps it
        // disabled, while "abcdef" enables it.
        btnComplete.setEnabled(text.length() > 5 ? true : false);

        // If trimming shortened the text, the field is replaced with the trimmed text, so "abc "
        // becomes "abc". This setText re-enters the method through the watcher, but the second
        // pass finds nothing to trim and stops.
        if (etPassword.getText().toString().length() > text.length()) {
            etPassword.setText(text);
            if (hasFocus) {
                etPassword.setSelection(text.length());
            }
        }
    }

    private void showOrHidePassword() {
        if (eyeEnable) {
            eyeEnable = false;
            ivEye.setImageResource(R.mipmap.icon_eye_hidden);
            // Plain text input shows the characters; the else branch restores the password
            // variation to mask them again.
            etPassword.setInputType(InputType.TYPE_CLASS_TEXT);
        } else {
            eyeEnable = true;
            etPassword.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            ivEye.setImageResource(R.mipmap.icon_eye_enable);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (resetRequestResult != null) {
            resetRequestResult.cancle();
        }
    }

}
