/*
 * Processes a login response for a temporary user and steers the UI through a
 * LoginCallback.OnResultCheckListener. success checks the result code; on success, dealResult
 * marks the user as temporary, stores login and tenant data in preferences and picks an outcome
 * from the tenant list. Every outcome travels as an integer through the notifyFilter overloads to
 * notifyResult. 1 opens the main screen, 2 opens registration and 3 opens tenant choice; 0 or any
 * other value shows an optional message and reports an error. The cancel flag, set through
 * setToCancle, stops both success and failure before any of this.
 */
package com.elvania.crm.retrofit.callback;

import android.os.Looper;

import com.google.gson.Gson;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.model.Login;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.Tenant;
import com.elvania.crm.retrofit.AsyncRun;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.storage.PrefercesService;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.saas.crm.R;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class ExperienceLoginCallBack extends RequestCallback<Login> {

    private final Logger logger = LoggerFactory.getLogger(getClass());
    private static boolean debug = HttpRequestProxy.debug;

    private String account;
    private String identifyCode;
    /**
     * setToCancle is overridden to write this field, which success and failure check first.
     */
    private boolean toCancle;
    private LoginCallback.OnResultCheckListener listener;

    public ExperienceLoginCallBack(LoginCallback.OnResultCheckListener listener) {
        super(null, true);
        this.listener = listener;
    }

    public ExperienceLoginCallBack(String account, String identifyCode, LoginCallback.OnResultCheckListener listener) {
        super(null, true);
        this.listener = listener;
        this.account = account;
        this.identifyCode = identifyCode;
    }

    @Override
    public void setToCancle(boolean toCancle) {
        this.toCancle = toCancle;
    }

    @Override
    public void success(Result<Login> experienceLoginResult, Response response) {

        if (toCancle) {
            if (debug) {
                logger.info(getClass() + " need to cancle, return");
            }
            return;
        }

        try {
            if (experienceLoginResult == null) {
                throw new NullPointerException("experienceLoginResult is null");
            }
            if (debug) {
                logger.debug("experienceLoginResult resultCode -> " + experienceLoginResult.getResultCode() + "; data -> "
                        + (experienceLoginResult.getData() != null ? experienceLoginResult.getData().toString() : "null")
                        + "; errorMessage -> "
                        + (experienceLoginResult.getErrorMsg() != null ? experienceLoginResult.getErrorMsg() : "null")
                        + "; response -> " + response.getReason());
            }

            int resultCode = experienceLoginResult.getResultCode();
            if (Common.HttpStatusCode.SUCCESS_OK.equals(Common.HttpStatusCode.valueOf(resultCode))) {
                final Login login = experienceLoginResult.getData();
                if (login != null) {
                    // Off the main looper, storing preferences and choosing the outcome run on a
                    // new named thread; on the main thread they run inline.
                    if (Looper.myLooper() != Looper.getMainLooper()) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                dealResult(login);
                            }
                        }, "Thread-experience_login-result").start();
                    } else {
                        dealResult(login);
                    }
                } else {
                    // Sends outcome 0 because login is null here, so the listener gets error()
                    // with no toast.
                    notifyFilter(0, login);
                }
            } else {
                String errorMessage = experienceLoginResult.getErrorMsg();
                // A missing server message falls back to the login-error string, and the code is
                // appended, e.g. "Denied" with code 401 becomes "Denied(401)".
                if (!StringUtils.hasLength(errorMessage)) {
                    errorMessage = MainApplication.getInstance().getString(R.string.status_code_login_error);
                }
                errorMessage = errorMessage.concat("(").concat(String.valueOf(resultCode)).concat(")");

                notifyFilter(0, errorMessage);
            }
        } catch (Exception e) {
            if (debug) {
                logger.error(Utils.getStackTrace(e).toString());
            }
            // Any exception, including a null result, ends in outcome 0 without a message, so
            // error() runs but nothing is toasted.
            notifyFilter(0);
        }
    }

    private void notifyFilter(final int resultType) {
        notifyFilter(resultType, null, null);
    }

    private void notifyFilter(final int resultType, final Login login) {
        notifyFilter(resultType, login, null);
    }

    private void notifyFilter(final int resultType, final String errorMessage) {
        notifyFilter(resultType, null, errorMessage);
    }

    /**
     * Nothing is delivered without a listener; from a non-main thread delivery goes through
     * AsyncRun.run, otherwise it runs inline.
     */
    private void notifyFilter(final int resultType, final Login login, final String errorMessage) {
        if (listener != null) {
            if (Looper.getMainLooper() != Looper.myLooper()) {
                AsyncRun.run(new Runnable() {
                    @Override
                    public void run() {
                        notifyResult(resultType, login, errorMessage);
                    }
                });
            } else {
                notifyResult(resultType, login, errorMessage);
            }
        }
    }


    private void notifyResult(final int resultType, Login login, String errorMessage) {
        if (listener != null) {
            switch (resultType) {
                case 1:// 直接登录成功
                    listener.forwardMain();
                    break;
                case 2:// 无团队登录
                    listener.forwardRegister();
                    break;
                case 3:// 多团队登录
                    listener.forwardChooseTenant(login);
                    break;
                default:
                    // Only the error outcome uses errorMessage, and only outcome 3 uses login.
                    if (StringUtils.hasLength(errorMessage)) {
                        Utils.showToast(errorMessage);
                    }
                    listener.error();
                    break;
            }
        }
    }

    private void dealResult(Login login) {

        // Flags the login as a temporary user before it is stored.
        login.setTmpUser(1);
        Gson gson = new Gson();

        PrefercesService prefercesService = MainApplication.getInstance().getPreferces();
        prefercesService.setLogin(login);
        // The JSON is taken before the tenant's display name may be copied onto login, so
        // LOGIN_INFO keeps the earlier name.
        final String loginJson = gson.toJson(login);
        prefercesService.put("LOGIN_INFO", loginJson);

        List<Tenant> tenants = login.getServices();

        if (tenants != null) {
            // Exactly one tenant completes the login. An empty list or several tenants both lead
            // to tenant choice, and only a null list leads to registration.
            if (tenants.size() == 1) {
                Tenant tenant = tenants.get(0);
                prefercesService.setTenant(tenant);

                final String serviceTenantJson = gson.toJson(tenant);
                prefercesService.put("SERVICE_TENANT", serviceTenantJson);

                // A non-empty tenant display name replaces the login's display name before
                // DataUtils saves the login and the tenant.
                String nickName = tenant.getDisplayName();
                if (StringUtils.hasLength(nickName)) {
                    login.setDisplayName(nickName);
                }

                DataUtils.saveLoginInfo(login);
                DataUtils.saveTenantInfo(tenant);
                notifyFilter(1);
            } else {
                notifyFilter(3, login);
            }
        } else {
            notifyFilter(2);
        }

    }

    @Override
    public void failure(RetrofitError error) {
        if (debug) {
            logger.debug("retrofitError -> " + error.getMessage());
        }
        if (toCancle) {
            if (debug) {
                logger.info(getClass() + " need to cancle, return");
            }
            return;
        }

        Response response = error.getResponse();
        // Status 408 is toasted as a duplicated request, anything else as an unavailable
        // connection; outcome 0 then calls error() without a second toast.
        if (response != null && response.getStatus() == 408) {
            Utils.showToast(R.string.net_request_duplicated);
        } else {
            Utils.showToast(R.string.net_connection_unavailable);
        }

        notifyFilter(0);
    }
}
