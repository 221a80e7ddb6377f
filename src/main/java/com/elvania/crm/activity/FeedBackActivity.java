/*
 * Opens a Cordova web page from the app's assets on its feedback module, passing the signed-in
 * user's details in the query string. onCreate picks the HTML page from the release setting and
 * the package type, adds the login, database, user, access-URL and version parameters plus any
 * tenant web-app values, and loads the result. The activity registers itself with MainApplication
 * on create and removes itself on destroy.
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FeedBackActivity  extends CordovaActivity{
	
	private Logger logger = LoggerFactory.getLogger(FeedBackActivity.class);
	IPackageManager mPackageManager = null;
	
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        MainApplication.getInstance().addActivity(this);
        mPackageManager = PackageManager.getPackageManager();
        StringBuilder builder = new StringBuilder();
        // In the DEFAULT release, package type 0 loads the pro page, 1 the uat page, 2 the vip
        // page and any other value falls back to uat; every other release loads the test page.
        if(Config.Web.release == Config.Web.DEFAULT){
        	if(mPackageManager != null){
        		int nType = mPackageManager.getCurrentPachageType();
        		switch(nType){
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
        			builder.append("file:///android_asset/www/index_uat.html").append("?");
        			break;
        		}
        	}
        }else{
        	builder.append("file:///android_asset/www/index_test.html").append("?");
        }
        builder.append("code=").append(DataUtils.getLogin().getCode());
        builder.append("&dbid=").append(DataUtils.getDbId());
        // Only the display name is URL-encoded; the other values are appended as they are.
        builder.append("&name=").append(URLEncoder.encode(DataUtils.getDisplayName()));
        builder.append("&mobile=").append(DataUtils.getUserMobile());
        builder.append("&accessUrl=").append(Config.getAccessUrl());
        builder.append("&module=").append("feedback");
        // The version is prefixed with the platform, so version code 42 gives "android_42".
        builder.append("&version=").append("android_" + DataUtils.getVersionCode());
        Tenant tenant = DataUtils.getTenant();
        // Each web-app parameter is added only when a tenant exists and that value is non-empty.
        if (tenant != null) {
            if (StringUtils.hasLength(tenant.getWebappUrl())) {
                builder.append("&webapp_url=").append(tenant.getWebappUrl());
            }
            if (StringUtils.hasLength(tenant.getWebappVer())) {
                builder.append("&webapp_ver=").append(tenant.getWebappVer());
            }
        }
        logger.info("accessUrl::" + builder.toString());
        loadUrl(builder.toString());
        logger.info("url::" + builder.toString());
    }
	
	@Override
    public void onDestroy(){
    	super.onDestroy();
    	// The activity is removed by its local class name and hash code, which identify this
    	// instance among those registered.
    	MainApplication.getInstance().removeActivity(getLocalClassName(), hashCode());
    }

}
