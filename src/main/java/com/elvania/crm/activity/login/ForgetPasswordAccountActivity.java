/*
 * Screen where the user enters a phone number or email to reset a password. NumberTextWatcher
 * formats the field as a phone number only while it is unfocused, and each focus change rewrites
 * the text with spaces and dashes stripped. The next button is enabled only when the stripped text
 * is a mobile number or an email. Tapping it posts the normalised account to the validate-account
 * action. On success, the server message is shown and ForgetPasswordCodeActivity opens with the
 * account type and account.
 */
package com.elvania.crm.activity.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.crm.util.ViewHelper;
import com.elvania.crm.widget.PhoneNumberTextWatcher;
import com.elvania.saas.crm.R;

import java.util.HashMap;
import java.util.Map;

import retrofit.RetrofitError;

/**
 * <p>
 * Desc 重置密码邮箱账号输入界面
 * </p>
 */
public class ForgetPasswordAccountActivity extends CommonActivity implements View.OnClickListener {

    //=============================UI===========================================
    private View rootLayout;
    /**
     * Single input that holds either a phone number or an email address.
     */
    private EditText etText;
    private ImageView ivClear;
    private Button btnNextStep;

    /**
     * Formatter bound to etText; the focus listener switches its normal flag.
     */
    private NumberTextWatcher textWatcher;

    //=============================Request===========================================
    private RequestResult<String> identifyCodeRequestResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTvLeft(ImageView.VISIBLE, R.mipmap.common_back);
        getTopbarTitle().setText(R.string.fp_reset_password);
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.forget_password_account;
    }

    @Override
    protected void findView() {
        super.findView();

        rootLayout = (LinearLayout) findViewById(R.id.root_layout_forget_pwd);
        etText = (EditText) findViewById(R.id.et_text);
        ivClear = (ImageView) findViewById(R.id.iv_clear);
        btnNextStep = (Button) findViewById(R.id.btn_request_auth_code);

        // Starts in normal mode, so text typed before any focus change is not reformatted.
        textWatcher = new NumberTextWatcher(etText, true);
    }

    @Override
    protected void setListener() {
        super.setListener();

        rootLayout.setOnClickListener(this);
        ivClear.setOnClickListener(this);
        btnNextStep.setOnClickListener(this);

        etText.addTextChangedListener(textWatcher);
        etText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // While focused, formatting is off. On losing focus it is switched on, and the
                // stripped text is set again so the base watcher can reformat it.
                textWatcher.setNormal(hasFocus);
                // Rewriting with spaces and dashes removed means focused editing always starts
                // from the raw value.
                etText.setText(getMobileText());
                if (hasFocus) {
                    // Puts the cursor after the last character once the text has been replaced.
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

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.root_layout_forget_pwd:
                // Tapping outside the field hides the keyboard, hides the clear icon and moves
                // focus to the root layout.
                ViewHelper.retractKeyboard(this);
                resetViewState();
                break;
            case R.id.iv_clear:
                // Clearing fires the watcher, whose afterTextChanged hides the clear icon and
                // disables the button.
                etText.setText(null);
                break;
            case R.id.btn_request_auth_code:
                getIdentifyCode();
                break;
        }
    }

    private void resetViewState() {
        ivClear.setVisibility(View.GONE);
        rootLayout.requestFocus();
    }

    /**
     * Strips every space and dash, e.g. "+86 138-0000-0000" becomes "+8613800000000". Returns null
     * only when the field or its text is null.
     */
    private String getMobileText() {
        String mobile = null;
        if (etText != null) {
            Editable editable = etText.getText();
            if (editable != null) {
                mobile = editable.toString().replaceAll(" ", "").replaceAll("\\-", "");
            }
        }

        return mobile;
    }

    private void getIdentifyCode() {
        String account = getMobileText();

        // An empty account sends nothing and shows no dialog.
        if (StringUtils.hasLength(account)) {
            showDialog();
            // For example, "+8613800000000", if checkMobile accepts it, becomes "13800000000". Any
            // other value only loses a leading plus below.
            if (StringUtils.checkMobile(account) && account.startsWith("+86")) {
                account = account.replaceFirst("\\+86", "");
            }
            if (account.startsWith("+")) {
                account = account.substring(1);
            }
            // Cancels the earlier request so only the latest one reports back.
            if (identifyCodeRequestResult != null) {
                identifyCodeRequestResult.cancle();
            }
            Map<String, String> paramsMap = new HashMap<String, String>();
            paramsMap.put("account", account);
            identifyCodeRequestResult = HttpRequestProxy.getInstance().request(
                    new TypeToken<Result<String>>() {
                    }.getType(), R.string.action_validate_account, paramsMap,
                    new SubRequestCallback<String>() {

                        @Override
                        public void success(String resultInfo) {
                            try {
                                dismissDialog();
                                Utils.showToast(resultInfo);

                                // The next step re-reads the field instead of reusing the account
                                // sent, so an edit made while waiting is what gets forwarded.
                                forwardFillInVerificationCode();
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
     * The clear icon shows only when the field has text and focus. The button depends only on
     * whether the stripped text is a mobile number or an email, whatever the focus.
     */
    private void displayOperationTag(boolean hasFocus) {
        String text = getMobileText();
        if (StringUtils.hasLength(text)) {
            if (hasFocus) {
                ivClear.setVisibility(View.VISIBLE);
            } else {
                ivClear.setVisibility(View.GONE);
            }
        } else {
            ivClear.setVisibility(View.GONE);
        }
        btnNextStep.setEnabled(checkIsPhoneOrEmail(text) != null);
    }

    /**
     * Mobile is tested first, so text matching both checks counts as "mobile"; the result is null
     * when neither matches.
     */
    private String checkIsPhoneOrEmail(String text) {
        String result = null;
        if (StringUtils.checkMobile(text)) {
            result = "mobile";
        } else if (StringUtils.checkEmail(text)) {
            result = "email";
        }
        return result;
    }

    private void forwardFillInVerificationCode() {
        String text = getMobileText();
        String type = checkIsPhoneOrEmail(text);
        // Applies the same +86 and plus-sign stripping as getIdentifyCode, so the next screen gets
        // the account in the form that was submitted.
        if (StringUtils.hasLength(text) && type != null) {
            Intent intent = new Intent(this, ForgetPasswordCodeActivity.class);
            intent.putExtra("type", type);
            if (StringUtils.checkMobile(text) && text.startsWith("+86")) {
                text = text.replaceFirst("\\+86","");
            }
            if (text.startsWith("+")) {
                text = text.substring(1);
            }
            intent.putExtra("account", text);
            startActivity(intent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling on destroy keeps a late answer from touching a screen that is gone.
        if (identifyCodeRequestResult != null) {
            identifyCodeRequestResult.cancle();
        }
    }

    /**
     * Phone formatter that can be switched off: while isNormal is true, onTextChanged skips the
     * base formatting, and afterTextChanged always refreshes the clear icon and button.
     */
    class NumberTextWatcher extends PhoneNumberTextWatcher {
        private boolean isNormal = false;

        public NumberTextWatcher(TextView edTxtPhone, boolean isNormal) {
            super(edTxtPhone, 0);
            this.isNormal = isNormal;
        }

        public void setNormal(boolean isNormal) {
            this.isNormal = isNormal;
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            // Normal mode bypasses the base formatting, so focused editing keeps raw characters.
            if (!isNormal) {
                super.onTextChanged(charSequence, start, before, count);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count,
                                      int after) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Passes true whatever the real focus is. The focus listener calls displayOperationTag
            // again after its setText, so its own focus value wins there.
            displayOperationTag(true);
        }
    }
}
