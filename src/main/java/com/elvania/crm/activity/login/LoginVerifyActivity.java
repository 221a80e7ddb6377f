/*
 * Shows a login verification prompt and, when its button is tapped, opens the device binding
 * screen with the account to verify. The account is the mobile number from the UserDeviceBean
 * passed in as "data" when it has one. Otherwise it is the user name of the current login from
 * DataUtils. The top bar's close action just finishes the screen.
 */
package com.elvania.crm.activity.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.checkoutinfo.beans.UserDeviceBean;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.StringUtils;
import com.elvania.saas.crm.R;

public class LoginVerifyActivity extends CommonActivity implements View.OnClickListener {

    Button loginVerifyBtn;
    UserDeviceBean userDeviceBean;
    private String userAccount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTvRightNextText(R.string.common_close);
        getTopbarTitle().setText(R.string.login_verify_name);
        userDeviceBean = (UserDeviceBean) getIntent().getSerializableExtra("data");
        if (userDeviceBean != null && StringUtils.hasLength(userDeviceBean.getMobile())) {
            userAccount = userDeviceBean.getMobile();
        } else {
            userAccount = DataUtils.getLogin().getUserName();
        }
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.login_verify_activity;
    }

    @Override
    protected void findView() {
        super.findView();
        loginVerifyBtn = (Button) findViewById(R.id.login_verify_login);
    }

    @Override
    protected void setListener() {
        super.setListener();
        loginVerifyBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        intentEquipmentBind();
    }

    @Override
    protected void onTvRightNextClick() {
        finish();
    }

    private void intentEquipmentBind() {
        Intent intent = new Intent(this, EquipmentBindActivity.class);
        intent.putExtra("data", userAccount);
        // A negative request code means no result is delivered to onActivityResult, so this acts
        // like a plain startActivity.
        startActivityForResult(intent, -1);
    }

}
