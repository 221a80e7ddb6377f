/*
 * Splash screen that decides where the app goes next. onCreate calls afterPermissionGrant, which
 * shows either the default picture or a start-page image URL cached in preferences, installs a
 * launcher shortcut once, and then takes one of two paths. The first path refreshes the cached
 * image and, after a 3 second delay, runs the local database check, whose completion calls
 * forwardEntrance. The second path calls forwardEntrance at once. forwardEntrance reads login,
 * version and tenant state from preferences to pick the next activity. onDestroy cancels the
 * delayed check and both pending HTTP requests so that no callback runs against a finished
 * activity.
 */
package com.elvania.crm.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.netease.helper.IMManager;
import com.netease.helper.MessageHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.umeng.analytics.MobclickAgent;
import com.elvania.crm.activity.login.PreLoginActivity;
import com.elvania.crm.activity.login.RegisterSubmitActivity;
import com.elvania.crm.data.model.InitConfigInfo;
import com.elvania.crm.data.model.LoadingPageBean;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.storage.DBHelper;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.storage.PrefercesService;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.DisplayUtil;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.ToastUtil;
import com.elvania.crm.util.Utils;
import com.elvania.crm.util.db.DBUtils;
import com.elvania.saas.crm.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pub.devrel.easypermissions.EasyPermissions;

import retrofit.RetrofitError;

public class StartActivity extends Activity implements EasyPermissions.PermissionCallbacks {

    private final Logger logger = LoggerFactory.getLogger(getClass());
    private ImageLoader imageLoader;
    private DisplayImageOptions options;
    private PrefercesService preference;
    /**
     * URL read from preferences under START_PAGE_IMG_URL; when it is non-empty, the downloaded
     * picture is shown instead of the bundled one.
     */
    private String imageUrl = "";
    private ImageView starPageImg;
    private ImageView downloadPageImg;
    /**
     * Posts the delayed database check; onDestroy clears it with removeCallbacksAndMessages(null).
     */
    private final Handler handler = new Handler();

    // 读取手机权限
    private static final int READ_PHONE_STATE = 100;
    // 权限申请【读写存储权限】
    private static final int WRITE_STORAGE = 101;

    /** 请求访问用户通讯录 */
    public static final int MY_PERMISSIONS_REQUEST_READ_CONTACTS = 9998;

    /**
     * Passed whole to EasyPermissions; onPermissionsGranted proceeds only when the granted list
     * has as many entries as this array, which holds 12.
     */
    private static final String[] permissions = new String[] { Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_CONTACTS, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.SEND_SMS,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CALENDAR,
            Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG };

    /**
     * start page picture url key
     */
    public static final String START_PAGE_IMG_URL = "start_page_img_url";
    /**
     * Kept so a newer start-page request or onDestroy can cancel the one in flight.
     */
    private RequestResult<LoadingPageBean> requestResult;
    /**
     * Kept so goToExperience and onDestroy can cancel an earlier init-config request before it
     * calls back.
     */
    private RequestResult<InitConfigInfo> iniConfigRequestResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MobclickAgent.updateOnlineConfig(this);
        // overwrite translucent status
        DisplayUtil.translucentStatus(this, null);
        setContentView(R.layout.start);
        // Called directly, so the start flow does not wait on the runtime permission dialog.
        afterPermissionGrant();
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> list) {
        // Every requested permission must be in the granted list; a partial grant leaves the flow
        // waiting for onPermissionsDenied.
        if (list.size() == permissions.length) {
            afterPermissionGrant();
        }
        logger.debug("onPermissionsGranted called..............");
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> list) {
        // Any denied permission shows a toast saying all permissions are required, then closes the
        // splash.
        if (list.size() != 0) {
            new ToastUtil(this).showToast("必须授权所有的权限才可以使用的");
            finish();
        }
        logger.debug("onPermissionsDenied called, list size =" + list.size() + " ..............");
    }

    /*
     * 获取权限
     */
    private void requestPermission() {
        if (hasAllPermission()) {
            // 全部权限已申请
            afterPermissionGrant();
        } else {
            // READ_PHONE_STATE (100) is the request code EasyPermissions hands back to the granted
            // and denied callbacks.
            EasyPermissions.requestPermissions(this, "程序正常运行需要申请相应的权限，请点击确定", READ_PHONE_STATE, permissions);
        }
    }

    /*
     * 检查是否已经授权权限
     */
    private boolean hasAllPermission() {
        return EasyPermissions.hasPermissions(StartActivity.this, permissions);
    }

    /*
     * 授权成功后的操作
     */
    private void afterPermissionGrant() {
        logger.debug("afterPermissionGrant running...");
        starPageImg = (ImageView) findViewById(R.id.start_page_iv);
        downloadPageImg = (ImageView) findViewById(R.id.start_page_iv_dowload);

        imageLoader = ImageLoader.getInstance();
        // RGB_565 uses 2 bytes per pixel instead of 4, so a 1080x1920 splash needs about 4 MB
        // rather than 8 MB. Memory and disk caching let the cached URL show again on the next
        // launch without refetching.
        options = new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT).cacheInMemory(true).cacheOnDisk(true)
                .considerExifParams(true).build();
        preference = MainApplication.getInstance().getPreferces();
        imageUrl = preference.get(START_PAGE_IMG_URL);
        // A stored URL from an earlier loadPageImage swaps the bundled image for the downloaded
        // one; with no stored URL the bundled image stays visible.
        if (StringUtils.hasLength(imageUrl)) {
            starPageImg.setVisibility(View.GONE);
            downloadPageImg.setVisibility(View.VISIBLE);
            imageLoader.displayImage(imageUrl, downloadPageImg, options);
        } else {
            starPageImg.setVisibility(View.VISIBLE);
            downloadPageImg.setVisibility(View.GONE);
        }
        createShotcut();

        // The check runs before addActivity below. A fresh instance therefore takes the
        // image-refresh and delayed database-check path. An instance MainApplication already
        // reports as registered forwards immediately.
        if (!MainApplication.getInstance().containsActivity(this)) {
            loadPageImage();
            loadActiveLogo();
        } else {
            forwardEntrance();
        }
        // Registration is undone in onDestroy by class name and hashCode.
        MainApplication.getInstance().addActivity(StartActivity.this);
    }

    /**
     * 请求必需权限
     */
    private void requestIndispensablePemissions() {
        // Uses request code 9998, which onRequestPermissionsResult matches in its switch.
        ActivityCompat.requestPermissions(
                this,
                new String[] { Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE }, MY_PERMISSIONS_REQUEST_READ_CONTACTS);
    }

    /**
     * 去体验申请
     */
    protected void goToExperience() {

        // Cancels any earlier request so only one init-config callback can arrive.
        if (iniConfigRequestResult != null) {
            iniConfigRequestResult.cancle();
            iniConfigRequestResult = null;
        }

        iniConfigRequestResult = HttpRequestProxy.getInstance().request(new TypeToken<Result<InitConfigInfo>>() {
        }.getType(), R.string.act_init_config, null, new SubRequestCallback<InitConfigInfo>() {

            @Override
            public void success(InitConfigInfo initConfigInfo) {
                // A null body leaves the previously stored config unchanged.
                if (null != initConfigInfo)
                    preference.setInitConfigInfo(initConfigInfo);

            }

            @Override
            public void responseError(int resultCode, String errorMessage) {
            }

            @Override
            public void serverFailure(RetrofitError error) {
                Utils.showToast(R.string.network_disable);
            }

        }, true);
    }

    @Override
    protected void onDestroy() {
        Window window = getWindow();
        if (window != null) {
            // Drops the window background drawable so the splash bitmap is not held after destroy.
            window.setBackgroundDrawable(null);
        }
        MainApplication.getInstance().removeActivity(this.getClass().getName(), this.hashCode());
        // Removes the pending 3 second database check so it cannot call forwardEntrance after the
        // activity is gone.
        handler.removeCallbacksAndMessages(null);

        if (requestResult != null) {
            requestResult.cancle();
            requestResult = null;
        }

        if (iniConfigRequestResult != null) {
            iniConfigRequestResult.cancle();
            iniConfigRequestResult = null;
        }

        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // forward results to EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);

        switch (requestCode) {
        case MY_PERMISSIONS_REQUEST_READ_CONTACTS:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            }
            break;
        default:
            break;
        }
    }

    /**
     * 
     * 创建桌面快捷方式
     */
    private void createShotcut() {

        PrefercesService preferces = MainApplication.getInstance().getPreferces();
        // A preference flag limits the shortcut broadcast to the first run; the flag is set only
        // after the broadcast is sent.
        boolean isShotcutExisted = preferces.getBoolean("isShotcutExisted");
        if (!isShotcutExisted) {
            String title = getResources().getString(com.meizu.gslb.R.string.app_name);
            Parcelable icon = Intent.ShortcutIconResource.fromContext(this, R.mipmap.icon_app);

            Intent intent = new Intent(this, StartActivity.class);
            // The component and the MAIN/LAUNCHER action and category make the shortcut open the
            // app like the launcher icon does.
            intent.setComponent(this.getComponentName());
            intent.setAction("android.intent.action.MAIN");
            intent.addCategory("android.intent.category.LAUNCHER");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

            // Legacy launcher broadcast action; "duplicate" false asks the launcher not to add a
            // second copy of the shortcut.
            Intent shotcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
            shotcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
            shotcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
            shotcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
            shotcut.putExtra("duplicate", false);

            this.sendBroadcast(shotcut);
            preferces.putBoolean("isShotcutExisted", true);
            // Message records are cleared only on this first-run pass, together with the shortcut
            // setup.
            MessageHelper.clearRecord();
        }
    }

    private void loadActiveLogo() {
        // Keeps the splash on screen for at least 3 seconds before the database check, and thus
        // navigation, begins.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkDBUpdate();
            }
        }, 3000);
    }

    private void checkDBUpdate() {
        final TextView tv = (TextView) findViewById(R.id.tv_database_update);
        final ProgressBar pb = (ProgressBar) findViewById(R.id.pb_database_update);
        DBHelper.checkAndUpdate(new DBUtils.OnDatabaseUpdateLitener() {
            // Guards against forwardEntrance running twice if onCompleteUpdate fires more than
            // once.
            private boolean completeUpdate = false;

            @Override
            public void onPreUpdate(int totalProgress) {
                // The bar and label appear only when an update actually starts, and they use its
                // total step count as the maximum.
                pb.setMax(totalProgress);
                pb.setVisibility(View.VISIBLE);
                tv.setVisibility(View.VISIBLE);
            }

            @Override
            public void onProgressUpdate(int currentProgress) {
                pb.setProgress(currentProgress);
            }

            @Override
            public void onError(Exception e) {

            }

            @Override
            public void onCompleteUpdate() {
                if (!completeUpdate) {
                    forwardEntrance();
                }
                completeUpdate = true;
            }
        });
    }

    /**
     * Picks the next screen in a fixed order. A forced re-login after an upgrade comes first, then
     * the guide on first start. Next are no login, a temporary user, missing company services, no
     * tenant and missing base data, and otherwise the main pager.
     */
    private void forwardEntrance() {
        Intent intentForward = null;
        PrefercesService preferces = MainApplication.getInstance().getPreferces();
        PackageInfo packageInfo = MainApplication.getInstance().getPackageInfo();
        // With no PackageInfo the version is -1, so the upgrade branch can then fire only if the
        // saved version is below -1.
        int currentVersion = -1;
        if (packageInfo == null) {
            currentVersion = -1;
        } else {
            currentVersion = packageInfo.versionCode;
        }
        int saveVersion = preferces.getInt("version");
        // Example: loginAgain "Y", saved version 5 and installed version 6 log out of IM, reset
        // loginAgain to "N" and save 6. PreLoginActivity then opens with operation 1, so the next
        // launch skips this branch.
        if (preferces.get("loginAgain") != null && preferces.get("loginAgain").equals("Y")
                && saveVersion != -1 && currentVersion > saveVersion) {
            IMManager.logoutIM();
            preferces.put("loginAgain", "N");
            preferces.putInt("version", currentVersion);
            intentForward = new Intent(StartActivity.this, PreLoginActivity.class);
            intentForward.putExtra("operation", 1);
        } else if (!preferces.getBoolean("pref_is_not_first_install_and_first_start")) {
            intentForward = new Intent(StartActivity.this, GuidePageActivity.class);
        } else {
            if (preferces.getLogin() == null) {
                intentForward = new Intent(StartActivity.this, PreLoginActivity.class);
                intentForward.putExtra("operation", 0);
            } else {
                // A temporary user (getTmpUser() == 1) goes straight to the main pager, skipping
                // the service and tenant checks.
                if ((null != preferces.getLogin() && (preferces.getLogin().getTmpUser() == 1))) {
                    intentForward = new Intent(StartActivity.this, MainPagerIndicatorActivity.class);
                } else {
                    if (null == preferces.getLogin().getServices()) {
                        // Company info must be completed first. This branch starts
                        // RegisterSubmitActivity, finishes and returns early, so the CLEAR_TOP
                        // flag below is not applied.
                        Intent intent = new Intent(this, RegisterSubmitActivity.class);
                        intent.putExtra("title", StartActivity.this.getString(R.string.company_info_complete));
                        intent.putExtra("isFromStartActivity", true);
                        startActivity(intent);
                        finish();
                        return;
                    } else {
                        if (null == preferces.getTenant()) {
                            intentForward = new Intent(StartActivity.this, ChooseTenantActivity.class);
                        } else {
                            // Tenant chosen but base data not yet fetched: PreLoginActivity with
                            // operation 0 loads it.
                            if (!preferces.getBoolean("is_getbasedate_info")) {
                                intentForward = new Intent(StartActivity.this, PreLoginActivity.class);
                                intentForward.putExtra("operation", 0);
                            } else {
                                intentForward = new Intent(StartActivity.this, MainPagerIndicatorActivity.class);
                            }
                        }
                    }
                }
            }
        }
        // Every branch that reaches here has assigned intentForward, and the splash finishes so
        // Back does not return to it.
        intentForward.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intentForward);
        finish();
    }

    private void loadPageImage() {
        Long dbId = DataUtils.getDbId();
        // Without a database id the request is skipped and the cached image, if any, stays.
        if (dbId == null) {
            return;
        }
        if (requestResult != null) {
            requestResult.cancle();
        }
        int action = R.string.action_loadingPage;
        Map<String, String> httpMap = new HashMap<String, String>();
        httpMap.put("dbId", dbId + "");
        requestResult = HttpRequestProxy.getInstance().request(LoadingPageBean.class, action, httpMap,
                new SubRequestCallback<LoadingPageBean>() {

                    @Override
                    public void success(LoadingPageBean loadingPageBean) {
                        // A non-empty loading URL is saved for the next launch and loaded into
                        // downloadPageImg. That view is visible only if afterPermissionGrant found
                        // a stored URL, so on a first fetch the picture normally appears on the
                        // following launch.
                        if (loadingPageBean != null && StringUtils.hasLength(loadingPageBean.getLoadingURL())) {
                            String imageUrl = loadingPageBean.getLoadingURL();
                            preference.put(START_PAGE_IMG_URL, imageUrl);
                            imageLoader.displayImage(imageUrl, downloadPageImg, options);
                        }
                    }

                    @Override
                    public void responseError(int resultCode, String errorMessage) {

                    }

                    @Override
                    public void serverFailure(RetrofitError error) {

                    }
                }, false);
    }

    private static boolean isApkDebugable(Context context) {
        try {
            ApplicationInfo info = context.getApplicationInfo();
            // Tests the FLAG_DEBUGGABLE bit of the application flags; any exception yields false.
            return (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (Exception e) {

        }
        return false;
    }

    class AnimationEndListener implements Animation.AnimationListener {

        @Override
        public void onAnimationEnd(Animation animation) {

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationStart(Animation animation) {

        }

    }
}
