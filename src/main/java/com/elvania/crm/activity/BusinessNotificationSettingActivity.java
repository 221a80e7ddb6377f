/*
 * Business notification settings screen with a back button and one row. Tapping the row opens
 * ContractNotificationSettingActivity. The row view is assigned in findView and given its click
 * listener in setListener.
 */
package com.elvania.crm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.elvania.saas.crm.R;

public class BusinessNotificationSettingActivity extends CommonActivity implements View.OnClickListener {
    private RelativeLayout mContractMsgNotification;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initTitle();
        initData();
    }

    @Override
    protected void findView() {
        super.findView();
        mContractMsgNotification = (RelativeLayout) findViewById(R.id.rl_contract_msg_notification);
    }

    @Override
    protected void setListener() {
        super.setListener();
        mContractMsgNotification.setOnClickListener(this);
    }

    private void initTitle() {
        setTvLeft(0, R.mipmap.common_back);
        getTopbarTitle().setText(R.string.setting_item_business_notification_setting);
    }

    private void initData() {

    }

    @Override
    protected int getLayoutResID() {
        return R.layout.activity_business_notification_setting;
    }

    /**
     * Only the contract notification row is handled; clicks from other views do nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_contract_msg_notification:
                Intent contractNotificationIntent =
                        new Intent(BusinessNotificationSettingActivity.this, ContractNotificationSettingActivity.class);
                startActivity(contractNotificationIntent);
                break;
        }
    }

    @Override
    protected void onTvLeftClick() {
        this.finish();
    }
}
