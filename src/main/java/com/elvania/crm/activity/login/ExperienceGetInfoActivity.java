/*
 * Collects company name, name, position and email for a trial account, checks them, posts them to
 * the server and, when the answer redirects to "chooseRole", opens ChooseRoleActivity and closes
 * itself. One text watcher on all four fields keeps the submit button enabled only while none of
 * them is empty. validateFormat runs before submitInfo and stops at the first bad field. The
 * pending request is held in mGetInfoResult so that a new submit or onDestroy can cancel it, and
 * the back key does nothing on this screen.
 */
package com.elvania.crm.activity.login;

import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.elvania.crm.activity.CommonNoTopBarActivity;
import com.elvania.crm.data.model.login.TryRoles;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.saas.crm.R;

import java.util.HashMap;
import java.util.Map;

import retrofit.RetrofitError;

public class ExperienceGetInfoActivity extends CommonNoTopBarActivity implements View.OnClickListener, TextWatcher {

    /**
     * The four inputs feed both the submit payload and the enable check in afterTextChanged.
     */
    private EditText mCompanyName, mName, mPost, mEmail;

    private Button mSubmit;

    /**
     * Handle of the request in flight, or null when nothing is pending; kept so a repeat submit or
     * onDestroy can cancel it.
     */
    private RequestResult<TryRoles> mGetInfoResult;

    @Override
    protected void findView() {
        mCompanyName = (EditText) findViewById(R.id.et_get_info_company_name);
        mName = (EditText) findViewById(R.id.et_get_info_name);
        mPost = (EditText) findViewById(R.id.et_get_info_post);
        mEmail = (EditText) findViewById(R.id.et_get_info_email);

        mSubmit = (Button) findViewById(R.id.btn_get_info_submit);
    }

    @Override
    protected void setListener() {
        mSubmit.setOnClickListener(this);
        // The same watcher serves every field, so editing any one of them re-evaluates the submit
        // button.
        mCompanyName.addTextChangedListener(this);
        mPost.addTextChangedListener(this);
        mEmail.addTextChangedListener(this);
        mName.addTextChangedListener(this);
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.experience_get_info;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_get_info_submit:
                String name = mName.getText().toString();
                String companyName = mCompanyName.getText().toString();
                String post = mPost.getText().toString();
                String email = mEmail.getText().toString();
                // Nothing is sent unless all checks pass; on failure validateFormat has already
                // shown a toast and cleared the field.
                if (validateFormat(name, companyName, post, email)) {
                    submitInfo(name, companyName, post, email);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Checks the fields in a fixed order (company name, name, position, email) and stops at the
     * first failure, showing a toast and clearing only that field. For example, a bad company name
     * together with a bad email reports just the company name. Returns true only when all four
     * checks pass.
     */
    private boolean validateFormat(String name, String companyName, String post, String email) {
        boolean isValid = false;

        if (!StringUtils.notContainSpecial(companyName)) {
            Utils.showToast("公司名称不能包含特殊字符");
            // Clearing the field fires afterTextChanged, which disables submit until the field is
            // filled again.
            mCompanyName.setText("");
        } else if (!StringUtils.notContainSpecial(name)) {
            Utils.showToast("姓名不能包含特殊字符");
            mName.setText("");
        } else if (!StringUtils.notContainSpecial(post)) {
            Utils.showToast("职位不能包含特殊字符");
            mPost.setText("");
        } else if (!StringUtils.validateEmail(email)) {
            Utils.showToast(R.string.mail_receiver_error);
            mEmail.setText("");
        } else {
            isValid = true;
        }

        return isValid;
    }

    private void submitInfo(String name, String companyName, String post, String email) {
        // The loading dialog is dismissed in each of the three callbacks below.
        Utils.showDialog(this);
        // Cancelling the earlier request first means only the latest submit can reach the
        // callbacks.
        if (mGetInfoResult != null) {
            mGetInfoResult.cancle();
            mGetInfoResult = null;
        }
        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("name", name);
        paramsMap.put("companyName", companyName);
        paramsMap.put("positionName", post);
        // The email sent is read from the field at this point, not taken from the email argument.
        paramsMap.put("email", mEmail.getText().toString());

        mGetInfoResult = HttpRequestProxy.getInstance().request(TryRoles.class, // cls
                R.string.action_experience_input_try_info, // apiRequestTypeInts
                paramsMap, new SubRequestCallback<TryRoles>() {

                    @Override
                    public void success(TryRoles tryRoles) {
                        Utils.dismissDialog();
                        // A null body is only logged, and the user stays on the form with the
                        // dialog closed.
                        if (tryRoles == null) {
                            logger.error("Service response data null");
                        } else {
                            // Only the "chooseRole" redirect moves on; any other value is logged
                            // and the screen stays.
                            if ("chooseRole".equals(tryRoles.getRedirect())) {
                                Intent switchRolesIntent = new Intent(ExperienceGetInfoActivity.this,
                                        ChooseRoleActivity.class);
                                // Forwards the account and back-key flag this screen was started
                                // with; the flag becomes false when the extra is absent.
                                switchRolesIntent.putExtra("account", getIntent().getStringExtra("account"));
                                switchRolesIntent.putExtra("isBackKeyVisible",
                                        getIntent().getBooleanExtra("isBackKeyVisible", false));
                                startActivity(switchRolesIntent);
                                // Finishing removes this form, so coming back from role selection
                                // does not return to it.
                                finish();
                            } else {
                                logger.error("Service response data error; tryRoles -> " + tryRoles.toString());
                            }
                        }
                    }

                    @Override
                    public void responseError(int resultCode, String errorMessage) {
                        Utils.dismissDialog();
                    }

                    @Override
                    public void serverFailure(RetrofitError error) {
                        Utils.dismissDialog();
                    }
                }, true);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // For example, three filled fields and an empty email leave the button disabled.
        mSubmit.setEnabled(!TextUtils.isEmpty(mCompanyName.getText().toString())
                && !TextUtils.isEmpty(mName.getText().toString()) && !TextUtils.isEmpty(mPost.getText().toString())
                && !TextUtils.isEmpty(mEmail.getText().toString()));
    }

    /**
     * Cancels the pending request when the screen is destroyed so its callback cannot touch a
     * screen that is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mGetInfoResult != null) {
            mGetInfoResult.cancle();
            mGetInfoResult = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Back navigation is disabled on this screen
    }
}
