package com.elvania.crm.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvania.crm.activity.login.ServiceTermsActivity;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.task.CheckVersionTask;
import com.elvania.saas.crm.R;

import java.util.Calendar;

public class AboutActivity extends CommonActivity implements View.OnClickListener {

    private RelativeLayout llVersionUpdate;
    private TextView versionNameTv;
    private TextView hbyProtocolTv;
    private TextView rightTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTvLeft(0, R.mipmap.common_back);
        this.getTopbarTitle().setText(R.string.setting_app_info);

        // The package info can be null; the version label then keeps its layout text.
        PackageInfo packageInfo = MainApplication.getInstance().getPackageInfo();

        if (packageInfo != null) {
            versionNameTv.setText("示例应用V " + packageInfo.versionName);
        }

        // The protocol tip resource is a format string; the current year fills it, so the line is
        // built at runtime rather than fixed in resources.
        rightTv.setText(String.format(getResources().getString(R.string.about_item_protocol_tip),
                Calendar.getInstance().get(Calendar.YEAR)));
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.about_activity;
    }

    @Override
    protected void findView() {
        super.findView();
        this.versionNameTv = (TextView) findViewById(R.id.about_activity_version);
        this.hbyProtocolTv = (TextView) findViewById(R.id.about_activity_hby_protocol);
        this.rightTv = (TextView) findViewById(R.id.about_activity_right);
        this.llVersionUpdate = (RelativeLayout) findViewById(R.id.about_activity_version_update);
    }

    @Override
    protected void setListener() {
        super.setListener();
        this.llVersionUpdate.setOnClickListener(this);
        this.hbyProtocolTv.setOnClickListener(this);
    }

    @Override
    protected void onTvLeftClick() {
        super.onTvLeftClick();
        this.finish();
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.about_activity_version_update:
                // 手动检查更新
                CheckVersionTask cvt = new CheckVersionTask(this, false, true);
                cvt.execute();
                break;
            case R.id.about_activity_hby_protocol:
                // 用户服务协议
                intent = new Intent(this, ServiceTermsActivity.class);
                // ServiceTermsActivity reads the screen title from the "title" extra.
                intent.putExtra("title",
                        this.getString(R.string.about_item_service_protocol));
                startActivity(intent);
                break;
            default:
                break;
        }
    }
}
