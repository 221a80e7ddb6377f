/*
 * Sends user-rights queries, chosen by an action resource id, to the access endpoint through
 * Retrofit. The five-argument request proceeds only after checkNetwork and then checkLoginCode
 * pass. It submits a single Callable to executorService that builds an adapter with the inherited
 * interceptor and switches on the action inside the task. A non-null listener selects Retrofit's
 * callback methods and returns an empty Result carrying the RequestCallback; a null listener makes
 * a blocking call whose Result the Future yields.
 */
package com.elvania.crm.retrofit.http;

import com.elvania.crm.data.constant.Config;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.api.RightApi;
import com.elvania.crm.retrofit.callback.RequestCallback;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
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
 * Requests for user rights.
 */
public class RightProxy extends BaseRequestProxy {

    /**
     * Reads HttpRequestProxy.debug once at class initialisation; the & true leaves it unchanged.
     * It selects FULL or NONE Retrofit logging for each task.
     */
    protected static boolean debug = HttpRequestProxy.debug & true;

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Sends nothing and always returns null; actions are served by the five-argument overload.
     */
    @Override
    protected <V, T> RequestResult<T> request(String baseUrl, final GsonConverter gsonConverter, int action, Map<String, V> paramsMap,
            SubRequestCallback<T> listener, Boolean... bool) throws Exception {
        return null;
    }

    /**
     * Dispatches the request for the given action; runs synchronously when listener is null.
     * @param action
     * @param gsonConverter
     * @param paramsMap
     * @param listener
     * @return
     */
    protected <V, T> RequestResult<T> request(final GsonConverter gsonConverter, final int action, final Map<String, V> paramsMap,
            final SubRequestCallback<T> listener, final boolean showToast) {

        // The && short-circuits, so checkLoginCode is consulted only once the network check
        // passes. If either check is false, null is returned without submitting a task.
        if (checkNetwork(listener) && checkLoginCode(listener)) {
            Callable<Result<T>> callable = new Callable<Result<T>>() {
                public Result<T> call() throws Exception {
                    Result<T> result = null;
                    RestAdapter adapter = new RestAdapter.Builder().setEndpoint(Config.getAccessUrl())
                            .setLogLevel(debug ? LogLevel.FULL : LogLevel.NONE).setRequestInterceptor(interceptor).setConverter(gsonConverter)
                            .setClient(okClient).build();

                    RightApi api = adapter.create(RightApi.class);
                    // A raw RequestCallback, made before the switch so each callback case sends
                    // the same instance that the placeholder Result carries.
                    RequestCallback callback = null;
                    if (listener != null) {
                        callback = new RequestCallback(listener, showToast);
                        result = new Result<T>();
                        result.setRequestCallback(callback);
                    }
                    // An action matching no case sends nothing. With a listener the placeholder
                    // Result is still returned through the Future; without one the Future yields
                    // null.
                    switch (action) {
                    case R.string.action_crmRight_getDepartManagerRightByUserId:
                        // Query whether the user is a department manager
                        if (listener != null) {
                            api.getDepartManagerRightByUserId(paramsMap, callback);
                        } else {
                            result = api.getDepartManagerRightByUserId(paramsMap);
                        }
                        break;
                    case R.string.action_crmRight_getManageredUsers:
                        // Query manageable users
                        if (listener != null) {
                            api.getManageredUsers(paramsMap, callback);
                        } else {
                            result = api.getManageredUsers(paramsMap);
                        }
                        break;
                    case R.string.action_crmRight_getRightByUserId:
                        // Get the rights of a user
                        if (listener != null) {
                            api.attenceInsert(paramsMap, callback);
                        } else {
                            result = api.attenceInsert(paramsMap);
                        }
                        break;
                    }

                    // Only the blocking path toasts. For example, a non-empty errorMsg "No right"
                    // with code 3 shows "No right(3)" when showToast is set.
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

            // Returns at once; the Future completes when the task finishes.
            Future<Result<T>> future = executorService.submit(callable);
            RequestResult<T> requestResult = new RequestResult<T>(future);
            return requestResult;
        } else {
            return null;
        }
    }

}
