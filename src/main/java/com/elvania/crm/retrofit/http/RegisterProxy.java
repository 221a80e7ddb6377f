/*
 * Sends the registration calls to the web endpoint through Retrofit: requesting a verification
 * code, registering, and initialising company information. The five-argument request maps an
 * action resource id to one private method and returns null for any other action. Each method
 * returns null when checkNetwork fails; otherwise it submits a Callable to the inherited
 * executorService and hands back a RequestResult around the Future. Inside the task a new
 * RestAdapter is built on Config.Web.getUrl(). A non-null listener uses Retrofit's callback form
 * with an empty placeholder Result, while a null listener makes a blocking call on the executor
 * thread whose Result the Future yields.
 */
package com.elvania.crm.retrofit.http;

import com.elvania.crm.data.constant.Config;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.api.RegisterApi;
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
 * Requests for the registration flow.
 */
public final class RegisterProxy extends BaseRequestProxy {

    /**
     * Picks FULL or NONE Retrofit logging per task. The & true leaves it equal to
     * BaseRequestProxy.debug as read at class initialisation, and it hides the inherited static
     * field.
     */
    protected static boolean debug = BaseRequestProxy.debug & true;

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Sends nothing and always returns null; this class serves its actions through the overload
     * below.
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
    protected <V, T> RequestResult<T> request(GsonConverter gsonConverter, int action, Map<String, V> paramsMap, SubRequestCallback<T> listener,
            boolean showToast) {
        // Null unless action is one of the three ids below. It is also null when the chosen
        // method's network check fails, so callers must handle null.
        RequestResult<T> result = null;

        switch (action) {
        case R.string.action_get_code:
            // Get verification code
            result = getIdentifyCode(gsonConverter, paramsMap, listener, showToast);
            break;
        case R.string.action_init_company_info:
            // Initialize the basic information of the company
            result = initComponyInfo(gsonConverter, paramsMap, listener, showToast);
            break;
        case R.string.action_register:
            // Registration
            result = register(gsonConverter, paramsMap, listener, showToast);
            break;
        }
        return result;
    }

    // Get verification code
    private <V, T> RequestResult<T> getIdentifyCode(final GsonConverter gsonConverter, final Map<String, V> paramsMap,
            final SubRequestCallback<T> listener, final boolean showToast) {
        // A failed network check returns null before any task exists, so nothing is queued.
        if (checkNetwork(listener)) {
            Callable<Result<T>> callable = new Callable<Result<T>>() {
                public Result<T> call() throws Exception {
                    // Built per task with NoCodeRequestInterceptor instead of the inherited
                    // interceptor field, and with the endpoint read when the task runs rather than
                    // at submission.
                    RestAdapter adapter = new RestAdapter.Builder().setEndpoint(Config.Web.getUrl()).setLogLevel(debug ? LogLevel.FULL : LogLevel.NONE)
                            .setRequestInterceptor(new NoCodeRequestInterceptor()).setConverter(gsonConverter).setClient(okClient).build();

                    RegisterApi api = adapter.create(RegisterApi.class);
                    Result<T> result = null;
                    // With a listener, the reply goes to RequestCallback, which also receives
                    // showToast. The empty Result returned now only carries that callback.
                    if (listener != null) {
                        RequestCallback<T> callback = new RequestCallback<T>(listener, showToast);
                        result = new Result<T>();
                        result.setRequestCallback(callback);
                        api.getRegisterIdentifycode(paramsMap, callback);
                    } else {
                        // Blocking call on the executor thread. A RetrofitError it throws escapes
                        // call() and reaches the reader of the Future, skipping the toast below.
                        result = api.getRegisterIdentifycode(paramsMap);
                    }
                    // Toasts for the blocking path only, when showToast is set and errorMsg is
                    // non-empty, as the message followed by the code in brackets: errorMsg "Phone
                    // taken" with code 2 shows "Phone taken(2)".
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

            // Returned immediately; the request itself may still be in flight.
            Future<Result<T>> future = executorService.submit(callable);
            RequestResult<T> requestResult = new RequestResult<T>(future);
            return requestResult;
        } else {
            return null;
        }
    }

    // Registration
    private <V, T> RequestResult<T> register(final GsonConverter gsonConverter, final Map<String, V> paramsMap, final SubRequestCallback<T> listener,
            final boolean showToast) {
        // Registers the account with the same flow as getIdentifyCode, using RegisterApi.register
        // in its callback or blocking form.
        if (checkNetwork(listener)) {
            Callable<Result<T>> callable = new Callable<Result<T>>() {
                public Result<T> call() throws Exception {
                    RestAdapter adapter = new RestAdapter.Builder().setEndpoint(Config.Web.getUrl()).setLogLevel(debug ? LogLevel.FULL : LogLevel.NONE)
                            .setRequestInterceptor(new NoCodeRequestInterceptor()).setConverter(gsonConverter).setClient(okClient).build();

                    RegisterApi api = adapter.create(RegisterApi.class);
                    Result<T> result = null;
                    if (listener != null) {
                        RequestCallback<T> callback = new RequestCallback<T>(listener, showToast);
                        result = new Result<T>();
                        result.setRequestCallback(callback);
                        api.register(paramsMap, callback);
                    } else {
                        // The blocking result becomes the Future's value; exceptions from this
                        // call surface through the Future.
                        result = api.register(paramsMap);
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

            // Returned immediately with the pending Future.
            Future<Result<T>> future = executorService.submit(callable);
            RequestResult<T> requestResult = new RequestResult<T>(future);
            return requestResult;
        } else {
            return null;
        }
    }

    // Initialize the basic information of the company
    private <V, T> RequestResult<T> initComponyInfo(final GsonConverter gsonConverter, final Map<String, V> paramsMap,
            final SubRequestCallback<T> listener, final boolean showToast) {
        // Checks only the network, not the login code, before queuing the task; null is returned
        // when the check is false.
        if (checkNetwork(listener)) {
            Callable<Result<T>> callable = new Callable<Result<T>>() {
                public Result<T> call() throws Exception {
                    // Unlike getIdentifyCode and register, this adapter uses the inherited
                    // interceptor field instead of NoCodeRequestInterceptor, so requests from this
                    // step pass through a different interceptor.
                    RestAdapter adapter = new RestAdapter.Builder().setEndpoint(Config.Web.getUrl()).setLogLevel(debug ? LogLevel.FULL : LogLevel.NONE)
                            .setRequestInterceptor(interceptor).setConverter(gsonConverter).setClient(okClient).build();

                    RegisterApi api = adapter.create(RegisterApi.class);
                    Result<T> result = null;
                    if (listener != null) {
                        RequestCallback<T> callback = new RequestCallback<T>(listener, showToast);
                        result = new Result<T>();
                        result.setRequestCallback(callback);
                        api.initComponyInfo(paramsMap, callback);
                    } else {
                        result = api.initComponyInfo(paramsMap);
                    }
                    // Same rule as the other steps: only the blocking path toasts, and only for a
                    // non-empty errorMsg when showToast is set.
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

            // Returned immediately; the outcome arrives through the Future or the listener.
            Future<Result<T>> future = executorService.submit(callable);
            RequestResult<T> requestResult = new RequestResult<T>(future);
            return requestResult;
        } else {
            return null;
        }
    }

}
