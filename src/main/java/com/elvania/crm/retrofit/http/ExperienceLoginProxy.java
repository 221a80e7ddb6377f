/*
 * Handles the experience-account flow, requesting a verification code and logging in with it,
 * against Config.getExperirenceUrl() instead of the normal access URL. request picks one of the
 * two private methods by action id. Each of them checks only the network, not the login code,
 * builds a Retrofit adapter inside a Callable on executorService, and returns a RequestResult
 * around its Future. With a callback, the API call is queued asynchronously and the Result only
 * holds that callback. Without one, the call blocks and a non-empty error message can be shown as
 * a toast.
 */
package com.elvania.crm.retrofit.http;

import com.elvania.crm.data.constant.Config;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.api.ExperienceApi;
import com.elvania.crm.retrofit.callback.ExperienceLoginCallBack;
import com.elvania.crm.retrofit.callback.LoginCallback;
import com.elvania.crm.retrofit.callback.RequestCallback;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.interceptor.CommonRequestInterceptor;
import com.elvania.crm.retrofit.interceptor.NoCodeRequestInterceptor;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.saas.crm.R;

import java.util.Map;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit.RestAdapter;
import retrofit.converter.GsonConverter;

/**
 * 体验账号登录的代理
 */
public final class ExperienceLoginProxy extends BaseRequestProxy {

    // 是否开始日志
    protected static boolean debug = HttpRequestProxy.debug & true;
    // 当前类的log对象
    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Returns null for an unknown actionLabel, and for login when callback is null or not a
     * LoginCallback.OnResultCheckListener, because null fails instanceof. For example, a plain
     * SubRequestCallback passed with action_experience_login sends nothing and returns null.
     */
    protected <V, T> RequestResult<T> request(GsonConverter converter, int actionLabel, Map<String, V> paramsMap,
        SubRequestCallback<T> callback, boolean showToast) {
        RequestResult<T> result = null;
        switch (actionLabel) {
            case R.string.action_experience_login:
                // 如果是需要回调到LoginActivity的，就要用LoginCallback.OnResultCheckListener
                if (callback instanceof LoginCallback.OnResultCheckListener) {
                    result = login(converter, paramsMap, (LoginCallback.OnResultCheckListener) callback, showToast);
                }
                break;

            case R.string.action_experience_get_code:
                result = getIdentifyCode(converter, paramsMap, callback, showToast);
                break;
        }
        return result;
    }

    /**
     * Requests a verification code using CommonRequestInterceptor. No login code is checked, only
     * the network.
     */
    private <V, T> RequestResult<T> getIdentifyCode(GsonConverter converter, final Map<String, V> paramsMap,
        final SubRequestCallback<T> callback, final boolean showToast) {
        // 每次检查网络
        if (!checkNetwork(callback)) {
            // 如果没有网络 则直接返回null
            return null;
        }
        final GsonConverter gsonConverter = converter;
        return new RequestResult<T>(executorService.submit(new Callable<Result<T>>() {

            @Override
            public Result<T> call() throws Exception {
                RestAdapter restAdapter =
                    new RestAdapter.Builder().setEndpoint(Config.getExperirenceUrl())
                        .setLogLevel(debug ? RestAdapter.LogLevel.FULL : RestAdapter.LogLevel.NONE)
                        .setRequestInterceptor(new CommonRequestInterceptor()).setConverter(gsonConverter)
                        .setClient(okClient).build();
                ExperienceApi experienceGetIdentifyCodeApi = restAdapter.create(ExperienceApi.class);
                Result<T> result;
                // Async path: the Result holds a RequestCallback that wraps callback and
                // showToast, and the code arrives through it. Sync path: the blocking call's
                // Result is returned.
                if (null != callback) {
                    RequestCallback<T> requestCallback = new RequestCallback<>(callback, showToast);
                    result = new Result<T>();
                    result.setRequestCallback(requestCallback);
                    experienceGetIdentifyCodeApi.getIdentifyCode(paramsMap, requestCallback);
                } else {
                    result = experienceGetIdentifyCodeApi.getIdentifyCode(paramsMap);
                }

                // 如果没有callback，同步请求，则对状态做处理
                if (null == callback && result != null) {
                    // 统一处理接口返回的错误码
                    if (showToast) {
                        final String errorMsg = result.getErrorMsg();
                        if (StringUtils.hasLength(errorMsg)) {
                            // For example, errorMsg "Too frequent" with code 429 shows "Too
                            // frequent(429)"; this happens only for synchronous calls.
                            Utils.showToast(errorMsg.concat("(").concat(String.valueOf(result.getResultCode()))
                                .concat(")"));
                        }
                    }
                }
                return result;
            }
        }));
    }

    /**
     * Logs in with the account and code taken from paramsMap. If either is not a String, an error
     * is logged and null is returned without contacting the server.
     */
    @SuppressWarnings("unchecked")
    private <V, T> RequestResult<T> login(GsonConverter converter, final Map<String, V> paramsMap,
        final LoginCallback.OnResultCheckListener listener, final boolean showToast) {
        RequestResult<T> result = null;
        // 每次检查网络
        if (!checkNetwork(listener)) {
            // 如果没有网络 则直接返回null
            return null;
        }
        final GsonConverter gsonConverter = converter;
        // A missing key yields null, which fails the instanceof test below and so also returns
        // null.
        final Object account = paramsMap.get("account");
        final Object identifyCode = paramsMap.get("code");
        if (!(account instanceof String) || !(identifyCode instanceof String)) {
            logger.error("username & password must be String type");
            return result;
        }

        // The outer result is the RequestResult handed back to the caller. The result declared
        // inside call() is the Result the Future yields.
        result = new RequestResult<T>(executorService.submit(new Callable<Result<T>>() {

            @Override
            public Result<T> call() throws Exception {
                // Login uses NoCodeRequestInterceptor, whereas the code request uses
                // CommonRequestInterceptor.
                RestAdapter restAdapter =
                    new RestAdapter.Builder().setEndpoint(Config.getExperirenceUrl())
                        .setLogLevel(debug ? RestAdapter.LogLevel.FULL : RestAdapter.LogLevel.NONE)
                        .setRequestInterceptor(new NoCodeRequestInterceptor()).setConverter(gsonConverter)
                        .setClient(okClient).build();
                ExperienceApi experienceLoginApi = restAdapter.create(ExperienceApi.class);
                Result<T> result;
                if (null != listener) {
                    // Receives the account and code already checked as Strings, plus listener. The
                    // Result returned from the Future only carries this callback, and the outcome
                    // reaches listener through it.
                    ExperienceLoginCallBack loginCallBack =
                        new ExperienceLoginCallBack((String) account, (String) identifyCode, listener);
                    result = new Result<T>();
                    result.setRequestCallback(loginCallBack);
                    experienceLoginApi.experienceLogin(paramsMap, loginCallBack);
                } else {
                    result = experienceLoginApi.experienceLogin(paramsMap);
                }

                // 如果没有callback，同步请求，则对状态做处理
                if (null == listener && result != null) {
                    // 统一处理接口返回的错误码
                    if (showToast) {
                        final String errorMsg = result.getErrorMsg();
                        if (StringUtils.hasLength(errorMsg)) {
                            Utils.showToast(errorMsg.concat("(").concat(String.valueOf(result.getResultCode()))
                                .concat(")"));
                        }
                    }
                }
                return result;
            }
        }));
        return result;
    }

    /**
     * Implements the base-class signature only; it always returns null.
     */
    @Override
    protected <V, T> RequestResult<T> request(String baseUrl, GsonConverter converter, int actionLabel,
        Map<String, V> paramsMap, SubRequestCallback<T> callback, Boolean... booleans) throws Exception {
        return null;
    }
}
