/*
 * Sends the three password-reset steps to the web endpoint through Retrofit: requesting a
 * verification code, checking that code, and setting the new password. The five-argument request
 * maps an action resource id to one private method. Each method checks the network, wraps the call
 * in a Callable and submits it to the inherited executorService, returning a RequestResult around
 * the Future. It returns null instead when the network check fails or the action is unknown.
 * Inside the task a fresh RestAdapter is built with NoCodeRequestInterceptor; a non-null listener
 * selects Retrofit's callback form, while a null listener makes a blocking call whose Result the
 * Future yields.
 */
package com.elvania.crm.retrofit.http;

import com.elvania.crm.data.constant.Config;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.api.PasswordResetApi;
import com.elvania.crm.retrofit.callback.RequestCallback;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.interceptor.NoCodeRequestInterceptor;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.saas.crm.R;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit.RestAdapter;
import retrofit.RestAdapter.LogLevel;
import retrofit.converter.GsonConverter;

/**
 * Requests for the password reset flow.
 */
public final class PasswordResetProxy extends BaseRequestProxy {

    /**
     * Chooses the Retrofit log level inside every task here: FULL when true, NONE otherwise. The &
     * true leaves the value equal to BaseRequestProxy.debug as read when this class is
     * initialised, and this static field hides the inherited one.
     */
    protected static boolean debug = BaseRequestProxy.debug & true;

    /**
     * Used only by validateIdentifyCode, to log an exception raised while creating or submitting
     * its task.
     */
    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Sends nothing and always returns null. This class handles its actions in the overload below,
     * which takes no base URL and always targets Config.Web.getUrl().
     */
    @Override
    protected <V, T> RequestResult<T> request(String baseUrl, final GsonConverter gsonConverter, int action, Map<String, V> paramsMap,
            SubRequestCallback<T> listener, Boolean... bool) throws Exception {
        return null;
    }

    /**
     * Dispatches the request for the given action; runs synchronously when listener is null.
     *
     * @param action
     * @param gsonConverter
     * @param paramsMap
     * @param listener
     * @return
     */
    protected <V, T> RequestResult<T> request(GsonConverter gsonConverter, int action, Map<String, V> paramsMap,
            SubRequestCallback<T> listener, boolean showToast) {
        // Stays null when action matches none of the three cases. The chosen method also returns
        // null on a failed network check, so callers get null in both situations and must handle
        // it.
        RequestResult<T> result = null;

        switch (action) {
        case R.string.action_validate_account:
            // Get verification code
            result = getIdentifyCode(gsonConverter, paramsMap, listener, showToast);
            break;
        case R.string.action_validate_code:
            // Verification of effectiveness of authentication code
            result = validateIdentifyCode(gsonConverter, paramsMap, listener, showToast);
            break;
        case R.string.action_reset_password:
            // Reset Password
            result = reset(gsonConverter, paramsMap, listener, showToast);
            break;
        }
        return result;
    }

    /**
     * Requests a reset verification code. When checkNetwork(listener) is false, no task is created
     * and null is returned. Otherwise the work runs on executorService, so even with a null
     * listener the blocking Retrofit call happens on the executor thread rather than the caller's.
     */
    private <V, T> RequestResult<T> getIdentifyCode(final GsonConverter gsonConverter, final Map<String, V> paramsMap,
            final SubRequestCallback<T> listener, final boolean showToast) {
        if (checkNetwork(listener)) {
            Callable<Result<T>> callable = new Callable<Result<T>>() {
                public Result<T> call() throws Exception {
                    // The adapter is rebuilt per task from Config.Web.getUrl() read at run time,
                    // not at submission. It uses NoCodeRequestInterceptor instead of the inherited
                    // interceptor field.
                    RestAdapter adapter = new RestAdapter.Builder().setEndpoint(Config.Web.getUrl())
                            .setLogLevel(debug ? LogLevel.FULL : LogLevel.NONE).setRequestInterceptor(new NoCodeRequestInterceptor())
                            .setConverter(gsonConverter).setClient(okClient).build();

                    PasswordResetApi api = adapter.create(PasswordResetApi.class);
                    Result<T> result = null;
                    // With a listener the reply arrives later through RequestCallback, which also
                    // receives showToast. The Result returned now is an empty placeholder that
                    // only carries that callback.
                    if (listener != null) {
                        RequestCallback<T> callback = new RequestCallback<T>(listener, showToast);
                        result = new Result<T>();
                        result.setRequestCallback(callback);
                        api.getIdentifyCodeForPwdReset(paramsMap, callback);
                    } else {
                        // Without a listener Retrofit blocks this executor thread and returns the
                        // decoded Result, which becomes the Future's value. A RetrofitError thrown
                        // here escapes call() and reaches whoever reads the Future, skipping the
                        // toast below.
                        result = api.getIdentifyCodeForPwdReset(paramsMap);
                    }
                    // Toasts only on the blocking path, because RequestCallback gets showToast on
                    // the async one. A message appears only when showToast is set and errorMsg is
                    // non-empty, formatted as the message followed by the code in brackets:
                    // errorMsg "Code expired" with result code 1002 shows "Code expired(1002)".
                    if (listener == null && result != null) {
                        if (showToast) {
                            String msg = result.getErrorMsg();
                            if (StringUtils.hasLength(msg)) {
                                Utils.showToast(msg.concat("(").concat(String.valueOf(result.getResultCode())).concat(")"));
                            }
                        }
                    }
                    return result;
                }
            };

            // Returned as soon as the task is queued, so the request may still be pending when the
            // caller receives it.
            Future<Result<T>> future = executorService.submit(callable);
            RequestResult<T> requestResult = new RequestResult<T>(future);
            return requestResult;
        } else {
            return null;
        }
    }

    /**
     * Checks a verification code with the same flow as getIdentifyCode, except that creating and
     * submitting the task sit in a try block. An exception there, such as a rejection by
     * executorService, is logged and turned into a null return, the same value a failed network
     * check gives.
     */
    private <V, T> RequestResult<T> validateIdentifyCode(final GsonConverter gsonConverter, final Map<String, V> paramsMap,
            final SubRequestCallback<T> listener, final boolean showToast) {
        if (checkNetwork(listener)) {
            Callable<Result<T>> callable = null;
            try {
                callable = new Callable<Result<T>>() {
                    // Exceptions thrown while this runs are not caught by the surrounding try,
                    // because call() executes later on the executor; they surface through the
                    // Future.
                    public Result<T> call() throws Exception {
                        RestAdapter adapter = new RestAdapter.Builder().setEndpoint(Config.Web.getUrl())
                                .setLogLevel(debug ? LogLevel.FULL : LogLevel.NONE).setRequestInterceptor(new NoCodeRequestInterceptor())
                                .setConverter(gsonConverter).setClient(okClient).build();

                        PasswordResetApi api = adapter.create(PasswordResetApi.class);
                        Result<T> result = null;
                        if (listener != null) {
                            RequestCallback<T> callback = new RequestCallback<T>(listener, showToast);
                            result = new Result<T>();
                            result.setRequestCallback(callback);
                            api.validateIdentifyCode(paramsMap, callback);
                        } else {
                            result = api.validateIdentifyCode(paramsMap);
                        }
                        if (listener == null && result != null) {
                            if (showToast) {
                                String msg = result.getErrorMsg();
                                if (StringUtils.hasLength(msg)) {
                                    Utils.showToast(msg.concat("(").concat(String.valueOf(result.getResultCode())).concat(")"));
                                }
                            }
                        }
                        return result;
                    }
                };

                Future<Result<T>> future = executorService.submit(callable);
                RequestResult<T> requestResult = new RequestResult<T>(future);
                return requestResult;
            } catch (Exception e) {
                logger.error(Utils.getStackTrace(e).toString());
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Sends the new password with the same flow as getIdentifyCode, calling PasswordResetApi.reset
     * in its callback or blocking form. There is no try block, so a submission exception
     * propagates to the caller.
     */
    private <V, T> RequestResult<T> reset(final GsonConverter gsonConverter, final Map<String, V> paramsMap, final SubRequestCallback<T> listener,
            final boolean showToast) {
        if (checkNetwork(listener)) {
            Callable<Result<T>> callable = new Callable<Result<T>>() {
                public Result<T> call() throws Exception {
                    RestAdapter adapter = new RestAdapter.Builder().setEndpoint(Config.Web.getUrl()).setLogLevel(debug ? LogLevel.FULL : LogLevel.NONE)
                            .setRequestInterceptor(new NoCodeRequestInterceptor()).setConverter(gsonConverter).setClient(okClient).build();

                    PasswordResetApi api = adapter.create(PasswordResetApi.class);
                    Result<T> result = null;
                    if (listener != null) {
                        RequestCallback<T> callback = new RequestCallback<T>(listener, showToast);
                        result = new Result<T>();
                        result.setRequestCallback(callback);
                        api.reset(paramsMap, callback);
                    } else {
                        result = api.reset(paramsMap);
                    }
                    if (listener == null && result != null) {
                        if (showToast) {
                            String msg = result.getErrorMsg();
                            if (StringUtils.hasLength(msg)) {
                                Utils.showToast(msg.concat("(").concat(String.valueOf(result.getResultCode())).concat(")"));
                            }
                        }
                    }
                    return result;
                }
            };

            Future<Result<T>> future = executorService.submit(callable);
            RequestResult<T> requestResult = new RequestResult<T>(future);
            return requestResult;
        } else {
            return null;
        }
    }
}
