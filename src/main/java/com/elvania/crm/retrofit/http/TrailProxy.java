/*
 * Sends twelve trail requests through Retrofit, one case per R.string action id, each mapped to
 * its own TrailApi method with paramsMap passed unchanged. request() returns null when the network
 * or login check of the base class fails. Otherwise it submits a Callable on executorService and
 * wraps the Future in a RequestResult. Inside the Callable a fresh RestAdapter for
 * Config.getAccessUrl() is built with the caller's gsonConverter, and with a listener the callback
 * form is used, so the Future yields a placeholder Result holding the RequestCallback. Without a
 * listener the synchronous Result is returned, after an optional error toast.
 */
package com.elvania.crm.retrofit.http;

import com.elvania.crm.data.constant.Config;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.api.TrailApi;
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

public class TrailProxy extends BaseRequestProxy {
    
    /**
     * Follows HttpRequestProxy.debug rather than BaseRequestProxy.debug, which the other proxies
     * read; & true leaves the value as is.
     */
    protected static boolean debug = HttpRequestProxy.debug & true;

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Override
    protected <V, T> RequestResult<T> request(String baseUrl, GsonConverter gsonConverter,
            final int action, final Map<String, V> paramsMap, SubRequestCallback<T> listener,
            Boolean... bool) throws Exception {
        return null;
    }

    /**
     * Network is checked before login. Either failure returns null without submitting anything, so
     * callers must test the RequestResult for null.
     */
    protected <V, T> RequestResult<T> request(final GsonConverter gsonConverter,
            final int action, final Map<String, V> paramsMap, final SubRequestCallback<T> listener,
            final boolean showToast) {
        if (!checkNetwork(listener)) {
            return null;
        } else if (!checkLoginCode(listener)) {
            return null;
        }
        Future<Result<T>> execute = executorService.submit(new Callable<Result<T>>() {

            @Override
            public Result<T> call() throws Exception {
                Result<T> result = null;
                // Rebuilt on every call, so the current Config.getAccessUrl() is used each time.
                // gsonConverter fixes the type T the JSON body is parsed into.
                RestAdapter adapter = new RestAdapter.Builder()//
                        .setEndpoint(Config.getAccessUrl())//
                        .setLogLevel(debug ? LogLevel.FULL : LogLevel.NONE)//
                        .setRequestInterceptor(interceptor)//
                        .setConverter(gsonConverter)//
                        .setClient(okClient)//
                        .build();
                TrailApi trailApi = adapter.create(TrailApi.class);
                RequestCallback<T> callback = null;
                // Retrofit's callback-form methods return immediately, so this preset Result
                // holding the callback is what the Future yields on the listener path.
                if (listener != null) {
                    callback = new RequestCallback<T>(listener, showToast);
                    result = new Result<T>();
                    result.setRequestCallback(callback);
                }
                // An action id with no case here makes no call: result stays null without a
                // listener, or stays the placeholder with one.
                switch (action) //
                {
                case R.string.action_create_trail:
                    if (listener != null) {
                        trailApi.savaTrailSeasPool(paramsMap, callback);
                    } else {
                        // The synchronous result is cast unchecked to Result<T>, so a T that
                        // differs from what gsonConverter parsed only fails later, where the data
                        // is read.
                        result = (Result<T>) trailApi.savaTrailSeasPool(paramsMap);
                    }
                    break;
                case R.string.action_update_trail:
                    if (listener != null) {
                        trailApi.trailUpdate(paramsMap, callback);
                    } else {
                        result = (Result<T>) trailApi.trailUpdate(paramsMap);
                    }
                    break;
                case R.string.action_trail_list:
                    if (listener != null) {
                        trailApi.trailListSeasPool(paramsMap, callback);
                    } else {
                        result = (Result<T>) trailApi.trailListSeasPool(paramsMap);
                    }
                    break;
                case R.string.action_trail_del:
                    if (listener != null) {
                        trailApi.trailDelSeasPool(paramsMap, callback);
                    } else {
                        result = (Result<T>) trailApi.trailDelSeasPool(paramsMap);
                    }
                    break;
                case R.string.action_trail_detail:
                    if (listener != null) {
                        trailApi.trailDetailSeasPool(paramsMap, callback);
                    } else {
                        result = (Result<T>) trailApi.trailDetailSeasPool(paramsMap);
                    }
                    break;
                case R.string.action_trail_loadFeeds:
                    if (listener != null) {
                        trailApi.trailLoadFeedsSeasPool(paramsMap, callback);
                    } else {
                        result = (Result<T>) trailApi.trailLoadFeedsSeasPool(paramsMap);
                    }
                    break;
                case R.string.action_trail_createView:
                    if (listener != null) {
                        trailApi.trailCreateViewSeasPool(paramsMap, callback);
                    } else {
                        result = (Result<T>) trailApi.trailCreateViewSeasPool(paramsMap);
                    }
                    break;
                case R.string.action_trail_transfer_pre:
                    if (listener != null) {
                        trailApi.trailTransferPreSeasPool(paramsMap, callback);
                    } else {
                        result = (Result<T>) trailApi.trailTransferPreSeasPool(paramsMap);
                    }
                    break;
                case R.string.action_trail_transfer:
                    if (listener != null) {
                        trailApi.trailTransferSeasPool(paramsMap, callback);
                    } else {
                        result = (Result<T>) trailApi.trailTransferSeasPool(paramsMap);
                    }
                    break;
                case R.string.action_trail_transferUpdateMineCus:
                    if (listener != null) {
                        trailApi.trailTransferUpdateMineCus(paramsMap, callback);
                    } else {
                        result = (Result<T>) trailApi.trailTransferUpdateMineCus(paramsMap);
                    }
                    break;
                case R.string.action_trail_checkcustometype:
                    if (listener != null) {
                        trailApi.trailCheckCustomeType(paramsMap, callback);
                    } else {
                        result = (Result<T>) trailApi.trailCheckCustomeType(paramsMap);
                    }
                    break;
                case R.string.action_trail_transfernewcusCon:
                    if (listener != null) {
                        trailApi.trailTransferNewCusCon(paramsMap, callback);
                    } else {
                        result = (Result<T>) trailApi.trailTransferNewCusCon(paramsMap);
                    }
                    break;
                }
                // Only the synchronous path toasts, because the RequestCallback handles showToast
                // itself. Example: message "Failed" with code 1 shows "Failed(1)". When hasLength
                // finds no text, nothing is shown.
                if (listener == null && result != null && showToast) {
                    String erroMsg = result.getErrorMsg();
                    if (StringUtils.hasLength(erroMsg)) {
                        Utils.showToast(erroMsg.concat("(")//
                                .concat(String.valueOf(result.getResultCode()))//
                                .concat(")"));
                    }
                }
                // Null here means an unmatched action without a listener, or a null return from
                // the API method.
                return result;
            }

        });
        return new RequestResult<T>(execute);
    }

}
