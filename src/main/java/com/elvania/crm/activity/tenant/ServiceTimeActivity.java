/*
 * Shows the start and end of the tenant's service period, read from a TenantInfo passed as the
 * "data" extra; without that extra the screen closes at once.
 */
package com.elvania.crm.activity.tenant;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.data.model.TenantInfo;
import com.elvania.saas.crm.R;

/**
 * 服务期限
 * 
 */
public class ServiceTimeActivity extends CommonActivity
{
    private TextView tvStartTime;
    private TextView tvEndTime;
    /**
     * Set once in initData and read by showData, which runs only after this has been checked as
     * non-null.
     */
    private TenantInfo info;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setTvLeft(0, R.mipmap.common_back);
        getTopbarTitle().setText(R.string.tenant_service_time);
        initData();
    }

    /**
     * 读取传入的租户信息，没有则关闭页面
     */
    private void initData()
    {
        Intent intent = getIntent();
        if (intent != null)
        {
            info = (TenantInfo) intent.getSerializableExtra("data");
            if (info != null)
            {
                showData();
            } else
            {
                finish();
            }
        } else
        {
            finish();
        }
    }

    private void showData()
    {
        // Both values are shown as the strings TenantInfo returns, with no reformatting.
        tvStartTime.setText(info.getStartTime());
        tvEndTime.setText(info.getEndTime());
    }

    @Override
    protected void findView()
    {
        super.findView();
        tvStartTime = (TextView) findViewById(R.id.servicetime_start);
        tvEndTime = (TextView) findViewById(R.id.servicetime_end);
    }

    @Override
    protected int getLayoutResID()
    {
        return R.layout.activity_servicetime;
    }

    /**
     * The back icon set in onCreate just closes the screen.
     */
    @Override
    protected void onTvLeftClick()
    {
        finish();
    }
}
