/*
 * Shows version information in an embedded web page. onCreate sets up the top bar, builds a URL
 * from the web base address, the database id, the platform and two version strings, and adds a
 * NewVersionInfoSystemWebViewFragment loading it into R.id.layout_webview; the left bar button
 * closes the screen.
 */
package com.elvania.crm.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.elvania.crm.data.constant.Config;
import com.elvania.crm.fragment.NewVersionInfoSystemWebViewFragment;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.util.DataUtils;
import com.elvania.saas.crm.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 最新版本信息
 */
public class NewVersionInfoActivity extends CommonActivity {

    private final Logger logger = LoggerFactory.getLogger(getClass());
    private FragmentManager fragmentManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTvLeft(0, R.mipmap.common_back);
        getTopbarTitle().setText(R.string.setting_item_new_version_info);
        fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        StringBuilder builder = new StringBuilder();
        // e.g. versionName "2.1" and current version "2.2" give base +
        // "/version/lastest?dbId=<id>&terminal=Android&curVersion=V2.1&version=2.2"; values are
        // appended without URL encoding.
        builder.append(Config.Web.getUrl()).append("/version/lastest").append("?");
        builder.append("dbId=").append(DataUtils.getDbId());
        builder.append("&terminal=").append("Android");
        String verStr = "V" + DataUtils.getVersionName();
        String curVersion = String.valueOf(verStr);
        builder.append("&curVersion=").append(curVersion);
        String currentVersion = MainApplication.getInstance().getCurrentVersion();
        builder.append("&version=").append(currentVersion);
        logger.debug("load url: " + builder.toString());
        // 能取到系统架构时才用系统自带的webview加载页面
        String baseOSArch = System.getProperty("os.arch");
        // Added only on a fresh start, because after recreation the fragment manager restores the
        // earlier fragment and adding again would stack a second one; when os.arch is null the
        // container stays empty.
        if (baseOSArch != null && savedInstanceState == null) {
            NewVersionInfoSystemWebViewFragment newVersionInfoSystemWebViewFragment = NewVersionInfoSystemWebViewFragment.newInstance(builder.toString());
            fragmentTransaction.add(R.id.layout_webview, newVersionInfoSystemWebViewFragment).commit();
        }
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.activity_layout__new_version_info;
    }

    @Override
    protected void onTvLeftClick() {
        // Runs the base handling first, then closes this screen.
        super.onTvLeftClick();
        finish();
    }
}
