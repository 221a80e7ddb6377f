/*
 * Sends login-related requests (configuration, login, logout, version check, login password and
 * invite link) through the LoginApi Retrofit interface, chosen by an integer action that is a
 * string resource id. The first two overloads wrap a Type or Class in a GsonConverter and fall
 * into the dispatching request, which calls one private method per action. Each private method
 * that submits a task checks the network first, and all but initConfig and login also check the
 * login code. The task builds a fresh RestAdapter and calls LoginApi either with a callback or
 * synchronously, in the same way throughout; login first encrypts the password and uses a
 * login-specific callback.
 */
package com.elvania.crm.retrofit.http;

import com.elvania.crm.data.constant.Config;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.api.LoginApi;
import com.elvania.crm.retrofit.callback.LoginCallback;
import com.elvania.crm.retrofit.callback.LoginCallback.OnResultCheckListener;
import com.elvania.crm.retrofit.callback.RequestCallback;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.interceptor.NoCodeRequestInterceptor;
import com.elvania.crm.util.AES256Encryption;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.saas.crm.R;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit.RestAdapter;
import retrofit.RestAdapter.LogLevel;
import retrofit.converter.GsonConverter;

public final class LoginProxy extends BaseRequestProxy {
    /**
     * Equals the base class debug flag; it switches full Retrofit logging in every method here
     * except getLoginPassword.
     */
    protected static boolean debug = BaseRequestProxy.debug & true;
    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Builds a UTF-8 GsonConverter from the base class gson for a Type, which can express generic
     * targets a Class cannot, for example a List of some model, then delegates to the dispatcher.
     */
    protected <V, T> RequestResult<T> request(Type type, final int action, final Map<String, V> params, final SubRequestCallback<T> listener, final boolean showToast) throws Exception {
        final GsonConverter gsonConverter = new GsonConverter(gson, "UTF-8", type);
        return request(gsonConverter, action, params, listener, showToast);
    }

    /**
     * Class-based variant of the overload above; both end in the same dispatcher.
     */
    protected <V, T> RequestResult<T> request(Class<T> cls, int action, Map<String, V> params, SubRequestCallback<T> listener, boolean showToast) throws Exception {
        final GsonConverter gsonConverter = new GsonConverter(gson, "UTF-8", cls);
        return request(gsonConverter, action, params, listener, showToast);
    }

    /**
     * Each action maps to one private method; an action missing from the switch returns null
     * without sending anything.
     */
    protected <V, T> RequestResult<T> request(final GsonConverter gsonConverter, final int action, final Map<String, V> params, final SubRequestCallback<T> listener, final boolean showToast)
            throws Exception {
        RequestResult<T> result = null;
        switch (action) {
        case R.string.act_init_config:
            result = initConfig(gsonConverter, params, listener, showToast);
            break;
        case R.string.act_login:
            // LoginCallback needs an OnResultCheckListener, so any other listener type, or a null
            // listener since instanceof is false for null, falls through with result still null
            // and no login is sent.
            if (listener instanceof OnResultCheckListener) {
                /* 加密密码后登录 */
                result = loginEncrypt(gsonConverter, params, (OnResultCheckListener) listener, showToast);
            }
            break;
        case R.string.act_logout:
            result = logout(gsonConverter, params, listener, showToast);
            break;
        case R.string.check_version:
            result = checkVersion(gsonConverter, params, listener, showToast);
            break;
        case R.string.act_login_pwd:
            result = getLoginPassword(gsonConverter, params, listener, showToast);
            break;
        case R.string.invite_link:
            result = getInviteLink(gsonConverter, params, listener, showToast);
            break;
        default:
            break;
        }
        return result;

    }

    @Override
    protected <V, T> RequestResult<T> request(String url, GsonConverter gsonConverter, int act, Map<String, V> params, SubRequestCallback<T> callback, Boolean... booleans) throws Exception {
        return null;
    }

    private <V, T> RequestResult<T> initConfig(final GsonConverter gsonConverter, final Map<String, V> params, final SubRequestCallback<T> listener, final boolean showToast) {
        // Only the network is checked, not the login code, and the endpoint comes from
        // Config.Web.getUrl instead of Config.getAccessUrl.
        if (!checkNetwork(listener)) return null;
        return new RequestResult<T>(executorService.submit(new Callable<Result<T>>() {
            @Override
            public Result<T> call() throws Exception {
                final Result<T> result;
                final RestAdapter restAdapter;
                restAdapter = new RestAdapter.Builder().setEndpoint(Config.Web.getUrl()).setLogLevel(debug ? LogLevel.FULL : LogLevel.NONE).setRequestInterceptor(interceptor).setConverter(gsonConverter).setClient(okClient).build();
                final LoginApi api = restAdapter.create(LoginApi.class);
                RequestCallback<T> requestCallback = null;
                if (listener != null) {
                    requestCallback = new RequestCallback<T>(listener, showToast);
                    result = new Result<T>();
                    result.setRequestCallback(requestCallback);
                    api.initConfig(params, requestCallback);
                } else {
                    result = api.initConfig(params);
                }

                // A blocking call with showToast set and a non-empty error toasts the message with
                // the code appended, so "Invalid params" with code 400 shows "Invalid
                // params(400)"; the other methods below toast in the same way.
                if (listener == null && result != null) {
                    if (showToast) {
                        String text = result.getErrorMsg();
                        if (StringUtils.hasLength(text)) {
                            Utils.showToast(text.concat("(").concat(String.valueOf(result.getResultCode())).concat(")"));
                        }
                    }
                }
                return result;
            }
        }));
    }

    private <V, T> RequestResult<T> loginEncrypt(final GsonConverter gsonConverter, final Map<String, V> params, final OnResultCheckListener listener, final boolean showToast)
            throws Exception {
        // A missing key yields null, which also fails instanceof, so absent or non-String
        // credentials throw here on the caller's thread before the network check runs.
        final V username = params.get("username");
        final V password = params.get("pwd");
        if (!(username instanceof String) || !(password instanceof String)) {
            throw new Exception("username & password must be String type");
        }
        // Only the password goes through AES256Encryption.encrypt; the new map holds just username
        // and the encrypted pwd, so any other entries in params are not sent.
        final String pwd = AES256Encryption.encrypt((String) password);
        final Map<String, String> encryptParams = new HashMap<>();
        encryptParams.put("username", (String) username);
        encryptParams.remove("pwd");
        encryptParams.put("pwd", pwd);
        // The plain password, not the encrypted one, is passed as a separate argument and reaches
        // LoginCallback; the request itself carries only the encrypted value.
        return login(gsonConverter, (String) username, (String) password, encryptParams, listener, showToast);
    }

    private <V, T> RequestResult<T> login(final GsonConverter gsonConverter, final String username, final String password, final Map<String, V> params, final OnResultCheckListener listener,
            final boolean showToast) {
        // Only the network is checked here, not the login code.
        if (!checkNetwork(listener)) return null;

        return new RequestResult<T>(executorService.submit(new Callable<Result<T>>() {
            @Override
            public Result<T> call() throws Exception {
                final Result<T> result;
                final RestAdapter restAdapter;
                // Login uses the Config.Web endpoint and a new NoCodeRequestInterceptor instead of
                // the shared interceptor used by the other methods.
                restAdapter = new RestAdapter.Builder().setEndpoint(Config.Web.getUrl()).setLogLevel(debug ? LogLevel.FULL : LogLevel.NONE).setRequestInterceptor(new NoCodeRequestInterceptor())
                        .setConverter(gsonConverter).setClient(okClient).build();
                final LoginApi api = restAdapter.create(LoginApi.class);
                // LoginCallback receives username, the plain password and the listener in place of
                // a RequestCallback, and showToast is not passed to it.
                if (listener != null) {
                    LoginCallback requestCallback = new LoginCallback(username, password, listener);
                    result = new Result<>();
                    result.setRequestCallback(requestCallback);
                    api.login(params, requestCallback);
                } else {
                    result = api.login(params);
                }
                if (listener == null && result != null) {
                    if (showToast) {
                        String text = result.getErrorMsg();
                        if (StringUtils.hasLength(text)) {
                            Utils.showToast(text.concat("(").concat(String.valueOf(result.getResultCode())).concat(")"));
                        }
                    }
                }
                return result;
            }
        }));
    }

    private <V, T> RequestResult<T> getLoginPassword(final GsonConverter gsonConverter, final Map<String, V> params, final SubRequestCallback<T> listener, final boolean showToast) {
        if (!checkNetwork(listener)) return null;
        // Unlike initConfig and login, this and the methods below also require the login-code
        // check to pass, and they send to Config.getAccessUrl with the shared interceptor.
        if (!checkLoginCode(listener)) return null;
        return new RequestResult<T>(executorService.submit(new Callable<Result<T>>() {
            @Override
            public Result<T> call() throws Exception {
                final Result<T> result;
                final RestAdapter restAdapter;
                // Logging is fixed at NONE whatever debug is, so this call's request and response
                // are never logged.
                restAdapter = new RestAdapter.Builder().setEndpoint(Config.getAccessUrl()).setLogLevel(LogLevel.NONE).setRequestInterceptor(interceptor).setConverter(gsonConverter).setClient(okClient)
                        .build();
                final LoginApi api = restAdapter.create(LoginApi.class);
                RequestCallback<T> requestCallback = null;
                if (listener != null) {
                    requestCallback = new RequestCallback<T>(listener, showToast);
                    result = new Result<T>();
                    result.setRequestCallback(requestCallback);
                    api.getLoginPwd(params, requestCallback);
                } else {
                    result = api.getLoginPwd(params);
                }

                if (listener == null && result != null) {
                    if (showToast) {
                        String text = result.getErrorMsg();
                        if (StringUtils.hasLength(text)) {
                            Utils.showToast(text.concat("(").concat(String.valueOf(result.getResultCode())).concat(")"));
                        }
                    }
                }
                return result;
            }
        }));
    }

    private <V, T> RequestResult<T> logout(final GsonConverter gsonConverter, final Map<String, V> params, final SubRequestCallback<T> listener, final boolean showToast) {
        if (!checkNetwork(listener)) return null;
        // Same guards and adapter setup as getLoginPassword, but with debug-controlled logging.
        if (!checkLoginCode(listener)) return null;
        return new RequestResult<T>(executorService.submit(new Callable<Result<T>>() {
            @Override
            public Result<T> call() throws Exception {
                final Result<T> result;
                final RestAdapter restAdapter;
                restAdapter = new RestAdapter.Builder().setEndpoint(Config.getAccessUrl()).setLogLevel(debug ? LogLevel.FULL : LogLevel.NONE).setRequestInterceptor(interceptor).setConverter(gsonConverter)
                        .setClient(okClient).build();
                final LoginApi api = restAdapter.create(LoginApi.class);
                RequestCallback<T> requestCallback = null;
                if (listener != null) {
                    requestCallback = new RequestCallback<T>(listener, showToast);
                    result = new Result<T>();
                    result.setRequestCallback(requestCallback);
                    api.logout(params, requestCallback);
                } else {
                    result = api.logout(params);
                }

                if (listener == null && result != null) {
                    if (showToast) {
                        String text = result.getErrorMsg();
                        if (StringUtils.hasLength(text)) {
                            Utils.showToast(text.concat("(").concat(String.valueOf(result.getResultCode())).concat(")"));
                        }
                    }
                }
                return result;
            }
        }));
    }

    private <V, T> RequestResult<T> checkVersion(final GsonConverter gsonConverter, final Map<String, V> params, final SubRequestCallback<T> listener, final boolean showToast) {
        if (!checkNetwork(listener)) return null;
        if (!checkLoginCode(listener)) return null;
        // The version check follows the logout pattern exactly, differing only in the LoginApi
        // method called.
        return new RequestResult<T>(executorService.submit(new Callable<Result<T>>() {
            @Override
            public Result<T> call() throws Exception {
                final Result<T> result;
                final RestAdapter restAdapter;
                restAdapter = new RestAdapter.Builder().setEndpoint(Config.getAccessUrl()).setLogLevel(debug ? LogLevel.FULL : LogLevel.NONE).setRequestInterceptor(interceptor).setConverter(gsonConverter)
                        .setClient(okClient).build();
                final LoginApi api = restAdapter.create(LoginApi.class);
                RequestCallback<T> requestCallback = null;
                if (listener != null) {
                    requestCallback = new RequestCallback<T>(listener, showToast);
                    result = new Result<T>();
                    result.setRequestCallback(requestCallback);
                    api.checkVersion(params, requestCallback);
                } else {
                    result = api.checkVersion(params);
                }

                if (listener == null && result != null) {
                    if (showToast) {
                        String text = result.getErrorMsg();
                        if (StringUtils.hasLength(text)) {
                            Utils.showToast(text.concat("(").concat(String.valueOf(result.getResultCode())).concat(")"));
                        }
                    }
                }
                return result;
            }
        }));
    }

    private <V, T> RequestResult<T> getInviteLink(final GsonConverter gsonConverter, final Map<String, V> params, final SubRequestCallback<T> listener, final boolean showToast) {
        if (!checkNetwork(listener)) return null;
        if (!checkLoginCode(listener)) return null;
        // The invite link request follows the same pattern; a failing check returns null before
        // any task is submitted.
        return new RequestResult<T>(executorService.submit(new Callable<Result<T>>() {
            @Override
            public Result<T> call() throws Exception {
                final Result<T> result;
                final RestAdapter restAdapter;
                restAdapter = new RestAdapter.Builder().setEndpoint(Config.getAccessUrl()).setLogLevel(debug ? LogLevel.FULL : LogLevel.NONE).setRequestInterceptor(interceptor).setConverter(gsonConverter)
                        .setClient(okClient).build();
                final LoginApi api = restAdapter.create(LoginApi.class);
                RequestCallback<T> requestCallback = null;
                if (listener != null) {
                    requestCallback = new RequestCallback<T>(listener, showToast);
                    result = new Result<T>();
                    result.setRequestCallback(requestCallback);
                    api.getInviteLink(params, requestCallback);
                } else {
                    result = api.getInviteLink(params);
                }

                if (listener == null && result != null) {
                    if (showToast) {
                        String text = result.getErrorMsg();
                        if (StringUtils.hasLength(text)) {
                            Utils.showToast(text.concat("(").concat(String.valueOf(result.getResultCode())).concat(")"));
                        }
                    }
                }
                return result;
            }
        }));
    }

}
