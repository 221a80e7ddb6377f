/*
 * Tells whether this build and the signed-in tenant sit on the same server side, UAT or release.
 * When they differ, it fetches and installs the package that fits the tenant. The build's side
 * comes from Config.Web.DEFAULT and the tenant's from DataUtils.isUat(). isMatching compares the
 * two int codes directly, so the package and tenant constants of IPackageManager must share values
 * for the check to mean anything. getPachagedInfo hands the server's reply to a listener, and
 * PackageUpdate downloads from the URL it is given.
 */
package com.elvania.crm.logic.packageversion.manager;

import com.elvania.crm.data.constant.Config;
import com.elvania.crm.data.model.Version;
import com.elvania.crm.logic.packageversion.interfaces.IPackageManager;
import com.elvania.crm.logic.packageversion.interfaces.OnGetPackageListener;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.task.DownAndInstallApkTask;
import com.elvania.crm.util.DataUtils;
import com.elvania.saas.crm.R;

import java.util.HashMap;
import java.util.Map;

import retrofit.RetrofitError;

/**
 * Which package (release or in-house test) this app is and which environment the signed-in
 * tenant lives in, and the package that fits the tenant when the two differ.
 */
public class PackageManager implements IPackageManager {

    /**
     * The one shared instance, created lazily by getPackageManager and never replaced.
     */
    private static PackageManager packageManager;

    private PackageManager() {
    }

    /**
     * Synchronized so two threads calling at the same time still end up with a single instance.
     */
    public static synchronized PackageManager getPackageManager() {
        if (packageManager == null) {
            packageManager = new PackageManager();
        }
        return packageManager;
    }

    /**
     * The test package is the one set to the UAT server; every other one is the release package.
     */
    @Override
    public int getCurrentPachageType() {
        return Config.Web.DEFAULT == Config.Web.uat ? UAT_PACKAGE : RELEASE_PACKAGE;
    }

    /**
     * A tenant whose access address is the UAT server is a test tenant.
     */
    @Override
    public int getCurrentTenantType() {
        return DataUtils.isUat() ? UAT_TENANT : RELEASE_TENANT;
    }

    /**
     * Asks the server for the latest package of the tenant's environment.
     */
    @Override
    public void getPachagedInfo(int tenantType, final OnGetPackageListener listener) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("type", "0");
        // type is always "0"; condition carries the tenant type passed in, so the reply is the
        // package for that side.
        map.put("condition", String.valueOf(tenantType));
        // A success, a server failure and an error response each reach the listener only when it
        // is not null, and both failure kinds end in the same onFailure.
        HttpRequestProxy.getInstance().request(Version.class, R.string.check_version, map, new SubRequestCallback<Version>() {
            @Override
            public void success(Version data) {
                if (listener != null) {
                    listener.onSuccess(data);
                }
            }

            @Override
            public void serverFailure(RetrofitError error) {
                if (listener != null) {
                    listener.onFailure();
                }
            }

            @Override
            public void responseError(int resultCode, String errorMsg) {
                if (listener != null) {
                    listener.onFailure();
                }
            }
        }, false);
    }

    @Override
    public boolean isMatching() {
        // A UAT build used by a release tenant, for example, gives false.
        return getCurrentPachageType() == getCurrentTenantType();
    }

    /**
     * Downloads the package and hands it to the installer.
     */
    @Override
    public void PackageUpdate(String downloadUrl, boolean isForced) {
        new DownAndInstallApkTask(downloadUrl).execute();
    }
}
