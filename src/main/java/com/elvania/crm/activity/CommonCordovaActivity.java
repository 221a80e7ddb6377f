/*
 * Opens a Cordova web view on a bundled HTML page, passing the current login, tenant and server
 * settings as query parameters. onCreate picks the page and appends code, dbid, display name,
 * image server and access URL. It then adds the optional module, activityId and tenant webapp
 * values, and finally calls loadUrl. The activity registers itself with MainApplication on create
 * and removes itself by class name and hash code on destroy.
 */
package com.elvania.crm.activity;

import android.os.Bundle;

import com.elvania.crm.data.constant.Config;
import com.elvania.crm.data.model.Tenant;
import com.elvania.crm.logic.packageversion.interfaces.IPackageManager;
import com.elvania.crm.logic.packageversion.manager.PackageManager;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.StringUtils;

import java.net.URLEncoder;

import org.apache.cordova.CordovaActivity;

public class CommonCordovaActivity extends CordovaActivity {

    private String module;

    private String activityId;

    IPackageManager mPackageManager = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MainApplication.getInstance().addActivity(this);
        mPackageManager = PackageManager.getPackageManager();
        handleIntent();

        StringBuilder builder = new StringBuilder();

        // Only the DEFAULT release setting picks a page by package type; any other setting loads
        // the test page.
        if (Config.Web.release == Config.Web.DEFAULT) {
            if (mPackageManager != null) {
                int type = mPackageManager.getCurrentPachageType();
                // 0: production, 1: UAT, 2: VIP package
                switch (type) {
                    case 0:
                        builder.append("file:///android_asset/www/index_pro.html").append("?");
                        break;
                    case 1:
                        builder.append("file:///android_asset/www/index_uat.html").append("?");
                        break;
                    case 2:
                        builder.append("file:///android_asset/www/index_vip.html").append("?");
                        break;
                    default:
                        break;
                }
            }
        } else {
            builder.append("file:///android_asset/www/index_test.html").append("?");
        }

        builder.append("code=").append(DataUtils.getLogin().getCode());
        builder.append("&dbid=").append(DataUtils.getDbId());
        // Only the display name is URL-encoded; the other values are appended as they are.
        builder.append("&name=").append(URLEncoder.encode(DataUtils.getDisplayName()));
        builder.append("&imageServer=").append(DataUtils.getImageServer());
        builder.append("&accessUrl=").append(Config.getAccessUrl());

        // module and activityId come from handleIntent, which has to run before this point; a null
        // or empty value adds no parameter.
        if (StringUtils.hasLength(module)) {
            builder.append("&module=").append(module);
        }

        if (StringUtils.hasLength(activityId)) {
            builder.append("&activityId=").append(activityId);
        }

        // Each tenant webapp value is added only when the tenant exists and the value is
        // non-empty.
        Tenant tenant = DataUtils.getTenant();
        if (null != tenant) {
            if (StringUtils.hasLength(tenant.getWebappUrl())) {
                builder.append("&webapp_url=").append(tenant.getWebappUrl());
            }
            if (StringUtils.hasLength(tenant.getWebappVer())) {
                builder.append("&webapp_ver=").append(tenant.getWebappVer());
            }
        }

        super.loadUrl(builder.toString());

    }

    private void handleIntent() {
        this.module = getIntent().getStringExtra("module");
        this.activityId = getIntent().getStringExtra("activityId");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MainApplication.getInstance().removeActivity(this.getClass().getName(), this.hashCode());

    }

}
