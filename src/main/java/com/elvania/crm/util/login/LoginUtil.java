/*
 * Handles the account-state checks and the session reset that follow a login. checkProUserStatus
 * asks the login endpoint again without blocking and finds the tenant matching the current one.
 * From the charge flag, a service-type bit and the experience status it then shows one dialog,
 * calls goTheVersion, or lets the flow continue, at most once per day per user through a
 * preference key. goTheVersion posts a new experience status and then either rebuilds the session
 * in place or, through refreshLogin, logs out, logs in again and restarts the app. dealLogout,
 * dealLogin and dealBaseData run in that order and make blocking requests, so refreshLogin moves
 * them off the main thread first; the save helpers fill the local database from the returned base
 * data.
 */
package com.elvania.crm.util.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.netease.helper.MessageHelper;
import com.elvania.crm.activity.MainPagerIndicatorActivity;
import com.elvania.crm.data.constant.Config;
import com.elvania.crm.data.model.AuthzApp;
import com.elvania.crm.data.model.BaseData;
import com.elvania.crm.data.model.Department;
import com.elvania.crm.data.model.Employee;
import com.elvania.crm.data.model.Login;
import com.elvania.crm.data.model.ManageUser;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.Tenant;
import com.elvania.crm.data.model.UserDetail;
import com.elvania.crm.data.model.customer.CboValue;
import com.elvania.crm.data.model.customer.saas.Right;
import com.elvania.crm.data.model.dynamic.Topic;
import com.elvania.crm.data.model.dynamic.TopicType;
import com.elvania.crm.listener.OnPreCheckListener;
import com.elvania.crm.retrofit.AsyncRun;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.service.LogoutService;
import com.elvania.crm.storage.DBHelper;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.storage.PrefercesService;
import com.elvania.crm.storage.dao.AuthzAppDaoImpl;
import com.elvania.crm.storage.dao.CboValueDaoImpl;
import com.elvania.crm.storage.dao.DepartmentDaoImpl;
import com.elvania.crm.storage.dao.EmployeeDaoImpl;
import com.elvania.crm.storage.dao.ManageUserDaoImpl;
import com.elvania.crm.storage.dao.RightDaoImpl;
import com.elvania.crm.storage.dao.UserDetailDaoImpl;
import com.elvania.crm.storage.dao.dynamic.TopicDaoImpl;
import com.elvania.crm.storage.dao.dynamic.TopicTypeDaoImpl;
import com.elvania.crm.util.AES256Encryption;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.DateUtils;
import com.elvania.crm.util.HttpUtil;
import com.elvania.crm.util.NotificationUtils;
import com.elvania.crm.util.RequestTaskUtil;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.TaskAlarmManager;
import com.elvania.crm.util.Utils;
import com.elvania.crm.util.dynamic.DynamicUtil;
import com.elvania.crm.widget.login.BuyServiceOverDialogFragment;
import com.elvania.crm.widget.login.NewUserToProAlertDialogFragment;
import com.elvania.crm.widget.login.ProExperenceOverAlertDialogFragment;
import com.elvania.crm.widget.login.ProUserTimeAlertDialogFragment;
import com.elvania.saas.crm.R;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit.RetrofitError;

public class LoginUtil {
    private static final Logger logger = LoggerFactory.getLogger(LoginUtil.class);

    private static MainPagerIndicatorActivity mainActivity;

    public static void checkProUserStatus(final Activity activity, final Login loginInfo, final OnPreCheckListener onPreCheckListener) {
        // Missing credentials return here without calling onPreCheckListener, so the caller gets
        // no callback at all in this case.
        if (loginInfo == null || !StringUtils.hasLength(loginInfo.getUserName()) || !StringUtils.hasLength(loginInfo.getPassword())) {
            return;
        }

        StringBuffer sbUserName = new StringBuffer(loginInfo.getUserName());

        final StringBuffer sbPwd = new StringBuffer();
        sbPwd.append(loginInfo.getPassword());

        if (sbUserName.length() <= 0 || sbPwd.length() <= 0) {
            return;
        }

        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("username", sbUserName.toString());

        try {
            // If encryption throws, the stack trace is printed and the request is still sent, with
            // no "pwd" entry in the map.
            paramsMap.put("pwd", AES256Encryption.encrypt(sbPwd.toString()));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A non-null callback makes this an asynchronous request; everything below runs in the
        // callback, not before this method returns.
        HttpRequestProxy.getInstance().request(new TypeToken<Result<Login>>() {}.getType(), R.string.act_get_login_info, paramsMap,
                new SubRequestCallback<Login>() {
                    @Override
                    public void success(Login loginResult) {
                        if (loginResult != null) {
                            // Puts the plain password on the returned Login, the same form
                            // dealLogin expects before it encrypts it again.
                            loginResult.setPassword(sbPwd.toString());
                            Tenant currentTenant = DataUtils.getTenant();
                            List<Tenant> tenants = loginResult.getServices();

                            if (currentTenant != null && tenants != null && tenants.size() > 0) {
                                for (Tenant tenant : tenants) {
                                    // Only the service whose dbid equals the stored tenant's dbid
                                    // is examined; the others are ignored.
                                    if (tenant != null && tenant.getDbid().longValue() == currentTenant.getDbid().longValue()) {
                                        // Charge users skip the experience logic entirely; the
                                        // alert time is saved even when dealBuyServiceTip decides
                                        // not to show a dialog.
                                        if ("1".equals(loginResult.getIsChargeUser())) {
                                            dealBuyServiceTip(activity, loginResult, tenant, onPreCheckListener);
                                            savaAlertTime();
                                            return;
                                        }

                                        // 判断提醒频率
                                        if (isAlreadTip()) {
                                            if (onPreCheckListener != null) {
                                                onPreCheckListener.onChecked(1, true);
                                            }
                                            return;
                                        }

                                        // The code tests only bit value 2 of the service type: for
                                        // example, type 3 gives 3 & 2 = 2 and takes the else
                                        // branch, while type 1 gives 0 and takes the first branch.
                                        long serviceType = tenant.getServicestype();
                                        int experienceStatus = tenant.getExperienceStatus();
                                        // 新用户
                                        if ((2L & serviceType) == 0) {
                                            // 新用户未经历过体验版本
                                            if (experienceStatus == 0) {
                                                // Posts status 1 with a null activity, so on success
                                                // the session is rebuilt in place from the caller's
                                                // original loginInfo while the dialog is showing.
                                                // The dialog gets the listener instead of it being
                                                // called here.
                                                goTheVersion(null, loginInfo, tenant, 1, null);
                                                showNewUserToProStatus(activity, loginInfo, tenant, onPreCheckListener);
                                                return;
                                            } else if (experienceStatus == 2) {
                                                savaAlertTime();
                                                showProExperienceOver(activity, loginInfo, tenant, onPreCheckListener);
                                                // With null login and tenant, the success path
                                                // clears preferences, dealLogin logs and returns at
                                                // once, and dealBaseData still runs.
                                                goTheVersion(null, null, null, 2, null);
                                                return;
                                            }
                                        } else {
                                            // 体验版本
                                            if (experienceStatus == 1) {
                                                // Zero days left shows the upgrade prompt. With days
                                                // above zero neither branch runs, and the method
                                                // returns without calling the listener or saving the
                                                // alert time.
                                                if (tenant.getServiceDaysAvailable() == 0) {
                                                    showUpdateToProStatus(activity, loginInfo, tenant, onPreCheckListener);
                                                    savaAlertTime();
                                                } else if (tenant.getServiceDaysAvailable() < 0) {
                                                    savaAlertTime();
                                                    showProExperienceOver(activity, loginInfo, tenant, onPreCheckListener);
                                                    goTheVersion(null, loginInfo, tenant, 2, null);
                                                }
                                                return;
                                            } else if (experienceStatus == 2) {
                                                // Unlike the branches above this one has no return,
                                                // so after the dialog it also reaches the listener
                                                // call and savaAlertTime below.
                                                savaAlertTime();
                                                goTheVersion(null, loginInfo, tenant, 2, null);
                                                showProExperienceOver(activity, loginInfo, tenant, onPreCheckListener);
                                            }
                                        }
                                        // Any status that no branch handled ends the loop here and
                                        // falls through to the default pass below.
                                        break;
                                    }
                                }
                            }
                            // Reached when there is no stored tenant, no services, no dbid match,
                            // or a branch fell through; the check passes and today is recorded as
                            // the alert day.
                            if (onPreCheckListener != null)
                                onPreCheckListener.onChecked(1, true);
                            savaAlertTime();
                        }
                    }

                    @Override
                    public void responseError(int resultCode, String errorMessage) {
                        if (onPreCheckListener != null)
                            onPreCheckListener.onChecked(1, true);
                    }

                    @Override
                    public void serverFailure(RetrofitError error) {
                        if (onPreCheckListener != null)
                            onPreCheckListener.onChecked(1, true);
                    }
                }, true);
    }

    /**
     * 处理购买提示
     * 
     * @param activity
     * @param loginInfo
     * @param tenant
     * @param onPreCheckListener
     */
    private static void dealBuyServiceTip(Activity activity, Login loginInfo, Tenant tenant, OnPreCheckListener onPreCheckListener) {
        // Traced: 10 days gives type 5 and no dialog. 3 days for an admin who is not expired gives
        // type 1, shown once per day. -1 days for a non-admin gives type 4, shown every time
        // because types 2 and 4 skip the daily check.
        int day = tenant.getServiceDaysAvailable();
        int type = gettSeviceType(day, tenant.getIsadmin(), loginInfo.getIsExpired());
        if (type == 5 || ((type == 3 || type == 1) && isAlreadTip())) {
            if (onPreCheckListener != null) {
                onPreCheckListener.onChecked(1, true);
            }
            return;
        }

        showBuyServiceOver(activity, loginInfo, tenant, type, onPreCheckListener);
    }

    /**
     * Only the value 1 counts as admin; any other value, 0 or otherwise, is non-admin.
     */
    private static boolean isAdmin(int isAdmin) {
        boolean admin = false;
        if (isAdmin == 1) {
            admin = true;
        }
        return admin;
    }

    /**
     * Types: above 7 days gives 5; 0 to 6 days with isExpired 0 gives 1 for admins or 3 otherwise;
     * below 0 gives 2 or 4. Inputs matching no branch, such as exactly 7 days, keep -1 and fall
     * through to showBuyServiceOver.
     */
    private static int gettSeviceType(int dayAvaiable, int isAdmin, int isExpired) {
        int type = -1;
        if (dayAvaiable > 7) {
            type = 5;
        } else if (dayAvaiable >= 0 && dayAvaiable < 7 && isExpired == 0) {
            if (isAdmin(isAdmin)) {
                type = 1;
            } else {
                type = 3;
            }
        } else if (dayAvaiable < 0) {
            if (isAdmin(isAdmin)) {
                type = 2;
            } else {
                type = 4;
            }
        }

        return type;
    }

    private static boolean isAlreadTip() {
        boolean isAlreadTip = true;
        PrefercesService prefercesService = MainApplication.getInstance().getPreferces();
        Long userId = DataUtils.getUserId();
        String preDateStr = prefercesService.get("pref_pro_user_alert_time_" + userId);
        // True only when a stored value exists and equals today's day string; a missing key or any
        // other day means no prompt has been shown today.
        if (!StringUtils.hasLength(preDateStr) || (StringUtils.hasLength(preDateStr) && !DateUtils.getDay(DateUtils.parseToDate(DateUtils.getCurrentDate())).equals(preDateStr))) {
            isAlreadTip = false;
        }
        return isAlreadTip;
    }

    private static void savaAlertTime() {
        // 保存提示时间
        PrefercesService prefercesService = MainApplication.getInstance().getPreferces();
        Long userId = DataUtils.getUserId();
        // Overwrites the per-user key with today's day string, which isAlreadTip compares against;
        // keying by user id keeps accounts on one device separate.
        prefercesService.put("pref_pro_user_alert_time_" + userId, DateUtils.getDay(DateUtils.parseToDate(DateUtils.getCurrentDate())));
    }

    private static void showNewUserToProStatus(Activity activity, Login loginInfo, Tenant tenant, OnPreCheckListener onPreCheckListener) {
        // A null activity or login skips the dialog silently, so the listener is never called on
        // this path.
        if (activity == null || loginInfo == null) {
            return;
        }
        NewUserToProAlertDialogFragment newUserToProAlertDialogFragment = new NewUserToProAlertDialogFragment();
        newUserToProAlertDialogFragment.setLoginAndTenant(loginInfo, tenant);
        newUserToProAlertDialogFragment.setOnPreCheckListener(onPreCheckListener);
        // The dialog now owns the listener; it is not called here.
        newUserToProAlertDialogFragment.show(activity.getFragmentManager(), "newUserToProAlertDialogFragment");
    }

    private static void showUpdateToProStatus(Activity activity, Login loginInfo, Tenant tenant, OnPreCheckListener onPreCheckListener) {
        if (activity == null || loginInfo == null) {
            return;
        }
        ProUserTimeAlertDialogFragment proUserTimeAlertDialogFragment = new ProUserTimeAlertDialogFragment();
        proUserTimeAlertDialogFragment.setLoginAndTenant(loginInfo, tenant);
        proUserTimeAlertDialogFragment.setOnPreCheckListener(onPreCheckListener);
        proUserTimeAlertDialogFragment.show(activity.getFragmentManager(), "proUserTimeAlertDialogFragment");
    }

    private static void showProExperienceOver(Activity activity, Login loginInfo, Tenant tenant, OnPreCheckListener onPreCheckListener) {
        if (activity == null || loginInfo == null) {
            return;
        }

        ProExperenceOverAlertDialogFragment proExperenceOverAlertDialogFragment = new ProExperenceOverAlertDialogFragment();
        proExperenceOverAlertDialogFragment.setLoginAndTenant(loginInfo, tenant);
        proExperenceOverAlertDialogFragment.setOnPreCheckListener(onPreCheckListener);
        // Shown under the same fragment tag as the dialog from showUpdateToProStatus.
        proExperenceOverAlertDialogFragment.show(activity.getFragmentManager(), "proUserTimeAlertDialogFragment");
    }

    private static void showBuyServiceOver(Activity activity, Login loginInfo, Tenant tenant, int type, OnPreCheckListener onPreCheckListener) {
        if (activity == null || loginInfo == null) {
            return;
        }

        BuyServiceOverDialogFragment buyServiceOverDialogFragment = new BuyServiceOverDialogFragment();
        buyServiceOverDialogFragment.setLoginAndTenant(loginInfo, tenant);
        buyServiceOverDialogFragment.setType(type);
        // Cannot be dismissed with back or an outside tap, so only the dialog's own handling
        // decides when the flow goes on.
        buyServiceOverDialogFragment.setCancelable(false);
        buyServiceOverDialogFragment.setOnPreCheckListener(onPreCheckListener);
        buyServiceOverDialogFragment.show(activity.getFragmentManager(), "buyServiceOverDialogFragment");
    }


    /**
     * 更新状态
     */
    public static void goTheVersion(final FragmentActivity activity, final Login loginInfo, final Tenant tenant, final int experienceStatus, final OnPreCheckListener onPreCheckListener) {
        Map<String, String> params = new HashMap<String, String>();
        // The only parameter is the new status; the server takes the user from the current request
        // context, since no user id is sent.
        params.put("experienceStatus", String.valueOf(experienceStatus));
        HttpRequestProxy httpRequestProxy = HttpRequestProxy.getInstance();
        httpRequestProxy.request(Object.class, R.string.action_update_experience_status, params, new SubRequestCallback<Object>() {

            @Override
            public void success(Object t) {
                // No activity means an in-place rebuild: preferences are cleared, login and base
                // data are fetched again, and the main pager is refreshed without a restart.
                if (activity == null) {
                    Config.clearPreferces();
                    dealLogin(loginInfo, tenant);
                    dealBaseData();

                    MainPagerIndicatorActivity mainPagerIndicatorActivity = MainPagerIndicatorActivity.getInstance();
                    mainPagerIndicatorActivity.refreshUI();
                } else {
                    // With an activity, the full path runs instead: logout, login, base data and
                    // an app restart.
                    refreshLogin(activity, loginInfo, tenant);
                }
            }

            @Override
            public void responseError(int resultCode, String errorMessage) {
                // On failure the user is told and the flow goes on; checkProUserStatus always
                // passes a null listener, so only other callers get the callback.
                Utils.showToast(R.string.pre_version_toast_fail);
                if (onPreCheckListener != null)
                    onPreCheckListener.onChecked(1, true);
            }

            @Override
            public void serverFailure(RetrofitError error) {
                Utils.showToast(R.string.pre_version_toast_fail);
                if (onPreCheckListener != null)
                    onPreCheckListener.onChecked(1, true);
            }
        }, true);
    }

    /**
     * 更新登录信息
     * 
     * @param activity
     * @param tenant
     */
    private static void refreshLogin(final FragmentActivity activity, final Login login, final Tenant tenant) {
        if (login != null) {
            // dealLogout, dealLogin and dealBaseData block on network and database, so on the main
            // looper they are moved to a new thread.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                Toast.makeText(MainApplication.getInstance().getApplicationContext(), R.string.pre_version_alert_change_service, Toast.LENGTH_LONG).show();
                Utils.showDialog(activity, false);
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        dealLogout(activity);
                        dealLogin(login, tenant);
                        dealBaseData();
                        // The restart is queued only after login and base data are stored, so the
                        // restarted app reads the new session.
                        AsyncRun.run(new Runnable() {

                            @Override
                            public void run() {
                                Utils.dismissDialog();
                                MainApplication.getInstance().reStartApp();
                            }
                        });
                    }
                }, "Thread-relogin-result").start();
            } else {
                // Already off the main thread: the toast and progress dialog go through AsyncRun,
                // and the blocking work runs inline.
                AsyncRun.run(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(MainApplication.getInstance().getApplicationContext(), R.string.pre_version_alert_change_service, Toast.LENGTH_LONG).show();
                        Utils.showDialog(activity, false);
                    }
                });

                dealLogout(activity);
                dealLogin(login, tenant);
                dealBaseData();

                AsyncRun.run(new Runnable() {

                    @Override
                    public void run() {
                        Utils.dismissDialog();
                        MainApplication.getInstance().reStartApp();
                    }
                });
            }
        }
    }

    public static void dealLogout(Context context) {
        // 清除消息记录
        MessageHelper.clearRecord();

        try {
            // 清空通知栏所有消息
            NotificationUtils.getInstance().getNotificationManager().cancelAll();
            // 删除所有未执行任务的定时
            TaskAlarmManager.cancelTaskAlarm();

            PrefercesService preferces = MainApplication.getInstance().getPreferces();
            String loginCode = null;
            // The login code is read before clearModelUser so that it can still be passed to
            // LogoutService.
            if (preferces.getLogin() != null) {
                loginCode = preferces.getLogin().getCode();
                preferces.clearModelUser();
            }
            // 启动服务取消推送
            Intent serviceIntent = new Intent(context, LogoutService.class);
            // When no login is stored, the service is started with a null "code" extra.
            serviceIntent.putExtra("code", loginCode);
            context.startService(serviceIntent);

            // Dynamic work is shut down before its stored data is deleted.
            DynamicUtil.shutdown();
            DynamicUtil.deleteAllDynamic();

            // Employee, Department, CboValue and UserDetail rows are not deleted here;
            // dealBaseData replaces them on the next login.
            DBHelper helper = DBHelper.getInstance();
            ((ManageUserDaoImpl) helper.getDao(ManageUser.class)).deleteAll();
            ((RightDaoImpl) helper.getDao(Right.class)).deleteAll();
            ((TopicTypeDaoImpl) helper.getDao(TopicType.class)).deleteAll();
            ((TopicDaoImpl) helper.getDao(Topic.class)).deleteAll();
            ((AuthzAppDaoImpl) helper.getDao(AuthzApp.class)).deleteAuthzApps();

            Config.clearPreferces();
        } catch (Exception e) {
            // Any exception stops the remaining clean-up steps and is only logged; nothing is
            // rethrown.
            logger.error(Utils.getStackTrace(e));
        } finally {
            // Runs even after a failure, releasing HTTP resources and shutting down the
            // HttpRequestProxy thread pool.
            HttpUtil.releaseResource();
            RequestTaskUtil.clearResource();
            HttpRequestProxy.getInstance().shutdownThreadPool();
        }
    }

    /**
     * 处理登录信息
     */
    private static void dealLogin(Login loginInfo, Tenant tenant) {
        if (loginInfo == null) {
            logger.debug("Param login is null, dealLogin return");
            return;
        }

        StringBuffer sbUserName = new StringBuffer(loginInfo.getUserName());
        StringBuffer sbPwd = new StringBuffer(loginInfo.getPassword());

        // An empty user name or password ends the method without storing anything.
        if (sbUserName.length() <= 0 || sbPwd.length() <= 0) {
            return;
        }

        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("username", sbUserName.toString());
        try {
            paramsMap.put("pwd", AES256Encryption.encrypt(sbPwd.toString()));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A null callback makes this a blocking request that returns its result here, so this
        // method must not run on the main thread.
        RequestResult<Login> loginRequestResult = HttpRequestProxy.getInstance().request(new TypeToken<Result<Login>>() {}.getType(), R.string.act_get_login_info, paramsMap, null, true);
        if (loginRequestResult != null) {
            try {
                Login login = loginRequestResult.getResultData();
                if (login != null) {
                    // The stored Login keeps the plain password for the next re-login.
                    login.setPassword(sbPwd.toString());
                    Gson gson = new Gson();
                    PrefercesService preferces = MainApplication.getInstance().getPreferces();
                    // Each object is kept twice in preferences: as a live object and as JSON under
                    // a fixed key.
                    preferces.setLogin(login);
                    preferces.put("LOGIN_INFO", gson.toJson(login));
                    List<Tenant> services = login.getServices();
                    if (services != null) {
                        for (Tenant tenantTmp : services) {
                            // Swaps the caller's tenant for the fresh copy with the same dbid;
                            // with no match the caller's tenant is kept. tenant must be non-null
                            // whenever services is non-null.
                            if (tenant.getDbid().longValue() == tenantTmp.getDbid().longValue()) {
                                tenant = tenantTmp;
                                break;
                            }
                        }

                        if (tenant != null) {
                            preferces.setTenant(tenant);
                            preferces.put("SERVICE_TENANT", gson.toJson(tenant));

                            // 保存名字信息
                            String displayName = tenant.getDisplayName();
                            // A non-empty tenant display name replaces the login's own display
                            // name before both are saved.
                            if (StringUtils.hasLength(displayName)) {
                                login.setDisplayName(displayName);
                                preferces.setLogin(login);
                                preferces.put("LOGIN_INFO", gson.toJson(login));
                            }

                            DataUtils.saveLoginInfo(login);
                            DataUtils.saveTenantInfo(tenant);
                        }
                        return;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * processing basic data
     */
    private static void dealBaseData() {

        Map<String, String> paramsMap = new HashMap<String, String>();
        // Reads the user id that dealLogin has just saved, so dealLogin must run first.
        paramsMap.put("userId", String.valueOf(DataUtils.getUserId()));

        RequestResult<BaseData> baseDataRequestResult = HttpRequestProxy.getInstance().request(new TypeToken<Result<BaseData>>() {}.getType(), R.string.act_get_base_data_relogin,
                paramsMap, null, true);
        if (baseDataRequestResult != null) {
            try {
                BaseData baseData = baseDataRequestResult.getResultData();

                if (baseData != null) {
                    // Order matters: saveUserDetail reads the login and tenant that dealLogin
                    // stored in preferences.
                    saveRights(baseData.getRights());

                    saveUserDetail(baseData.getUserDetail());

                    // true wipes all employees and departments before the fresh tree is written.
                    saveOrganizations(baseData.getDepartments(), true);

                    saveManageUsers(baseData.getManageUsers());
                    loadCboValue();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void saveRights(List<Right> rights) throws SQLException {
        // Only getDao can throw SQLException out of this method; errors inside the try are logged
        // and swallowed.
        RightDaoImpl rightDao = (RightDaoImpl) (DBHelper.getInstance().getDao(Right.class));
        try {
            // Replaces only this user's rights. A null list throws inside the loop after the
            // delete and is only logged, leaving the user with no rights rows.
            rightDao.deleteAll(DataUtils.getUserId());
            for (Right right : rights) {
                right.setUserId(DataUtils.getUserId());
                right.setDeptId(-2L);
                rightDao.saveData(right);
            }
        } catch (Exception ex) {
            logger.error(Utils.getStackTrace(ex));
        }
    }

    public static void saveUserDetail(UserDetail userDetail) throws SQLException {
        Gson gson = new Gson();
        PrefercesService preferences = MainApplication.getInstance().getPreferces();
        // The detail is stored in preferences, as an object and as JSON, and in the database,
        // where the user's old row is deleted first.
        preferences.setUserDetail(userDetail);
        preferences.put("SERVICE_USER_DETAIL", gson.toJson(userDetail));
        UserDetailDaoImpl dao = (UserDetailDaoImpl) (DBHelper.getInstance().getDao(UserDetail.class));
        dao.deleteByUserId(DataUtils.getUserId());
        dao.saveData(userDetail);

        // 保存名字信息
        String displayName = userDetail.getDisplayName();
        // A non-empty display name is copied onto the stored login and tenant; both must already
        // be in preferences, or the calls on them fail.
        Login login = preferences.getLogin();
        if (StringUtils.hasLength(displayName)) {
            login.setDisplayName(displayName);
            preferences.setLogin(login);
            preferences.put("LOGIN_INFO", gson.toJson(login));
            DataUtils.saveLoginInfo(login);
        }

        Tenant tenant = preferences.getTenant();
        if (StringUtils.hasLength(displayName)) {
            tenant.setDisplayName(displayName);
            preferences.setTenant(tenant);
            preferences.put("SERVICE_TENANT", gson.toJson(tenant));
            DataUtils.saveTenantInfo(tenant);
        }
    }

    public static void saveManageUsers(List<ManageUser> manageUsers) throws SQLException {
        ManageUserDaoImpl manageUserDao = (ManageUserDaoImpl) DBHelper.getInstance().getDao(ManageUser.class);
        try {
            // Nothing is deleted first, so rows are only added; dealLogout is what empties this
            // table.
            for (ManageUser manageUser : manageUsers) {
                manageUserDao.saveData(manageUser);
            }
        } catch (Exception e) {
            logger.error(Utils.getStackTrace(e));
        }
    }

    public static void saveOrganizations(List<Department> departments, boolean deleteFirst) {
        try {
            // A null or empty list changes nothing, even when deleteFirst is true, so the existing
            // organisation stays.
            if (departments != null && !departments.isEmpty()) {
                EmployeeDaoImpl employeeDao = (EmployeeDaoImpl) DBHelper.getInstance().getDao(Employee.class);
                DepartmentDaoImpl departmentDao = (DepartmentDaoImpl) DBHelper.getInstance().getDao(Department.class);
                if (deleteFirst) {
                    employeeDao.deleteAll();
                    departmentDao.deleteAll();
                }

                for (Department department : departments) {
                    departmentDao.saveOrUpdate(department);

                    List<Employee> employees = department.getUserList();
                    if (employees != null && !employees.isEmpty()) {
                        for (Employee employee : employees) {
                            // Each employee is tagged with its parent department's id and name
                            // before it is saved.
                            employee.setDeptId(department.getId());
                            employee.setDeptName(department.getDeptName());
                            employeeDao.saveOrUpdate(employee);
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.error(Utils.getStackTrace(e));
        }
    }

    /**
     * load default cbo data
     * 
     * @throws SQLException
     */
    public static void loadCboValue() throws SQLException {
        Map<String, String> cboParams = new HashMap<String, String>();
        // Asks for every CboValue type in one request.
        cboParams.put("id", CboValue.Type.intValuesToString());

        RequestResult<List<CboValue>> cboValuesRequestResult = HttpRequestProxy.getInstance().request(new TypeToken<Result<List<CboValue>>>() {}.getType(),
                R.string.action_common_loadCboValue, cboParams, null, true);
        if (cboValuesRequestResult != null) {
            try {
                List<CboValue> cboValues = cboValuesRequestResult.getResultData();

                // The table is replaced only when a non-empty list comes back, so an empty or
                // failed response keeps the cached values.
                if (cboValues != null && !cboValues.isEmpty()) {
                    CboValueDaoImpl cboValueDao = (CboValueDaoImpl) DBHelper.getInstance().getDao(CboValue.class);
                    cboValueDao.deleteAll();
                    for (CboValue cboValue : cboValues) {
                        cboValueDao.saveData(cboValue);
                    }
                }
            } catch (Exception e) {
                logger.error(Utils.getStackTrace(e));
            }
        }
    }
}
