/*
 * Sends the two shortcut requests, fetching all shortcuts and a batch operation, through Retrofit
 * on the base class's executorService. request() returns null when the network or login check
 * fails. Otherwise it submits a Callable that builds a RestAdapter for Config.getAccessUrl(),
 * creates a ShortcutApi proxy and switches on the R.string action id. With a listener the callback
 * form is used and the Future yields a placeholder Result holding the RequestCallback; without one
 * the synchronous Result is returned. The class is package-private, so only this package can
 * create it.
 */
package com.elvania.crm.retrofit.http;

import com.elvania.crm.data.constant.Config;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.api.ShortcutApi;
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

final class ShortcutProxy extends BaseRequestProxy {

    /**
     * Equals BaseRequestProxy.debug; and-ing with true changes nothing.
     */
    protected static boolean debug = BaseRequestProxy.debug & true;

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Override
    protected <V, T> RequestResult<T> request(String baseUrl, GsonConverter gsonConverter,
            final int action, final Map<String, V> paramsMap, final SubRequestCallback<T> listener,
            Boolean... bool) throws Exception {
        return null;
    }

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
                RestAdapter adapter = new RestAdapter.Builder()//
                        .setEndpoint(Config.getAccessUrl())//
                        .setLogLevel(debug ? LogLevel.FULL : LogLevel.NONE)//
                        .setRequestInterceptor(interceptor)//
                        .setConverter(gsonConverter)//
                        .setClient(okClient)//
                        .build();
                ShortcutApi shortcutApi = adapter.create(ShortcutApi.class);
                RequestCallback<T> callback = null;
                // With a listener the Future completes with this empty Result while the response
                // goes to the callback.
                if (listener != null) {
                    callback = new RequestCallback<T>(listener, showToast);
                    result = new Result<T>();
                    result.setRequestCallback(callback);
                }
                // An unmatched action makes no call, so result stays null, or the placeholder when
                // a listener is set.
                switch (action) //
                {
                case R.string.act_shortcut_all_info:
                    if (listener != null) {
                        // getAllShortcut takes no parameters, so paramsMap is ignored for this
                        // action and may be empty or null.
                        shortcutApi.getAllShortcut(callback);
                    } else {
                        result = (Result<T>) shortcutApi.getAllShortcut();
                    }
                    break;
                case R.string.act_shortcut_batchOpear:
                    if (listener != null) {
                        shortcutApi.batchOperaShortcut(paramsMap, callback);
                    } else {
                        result = (Result<T>) shortcutApi.batchOperaShortcut(paramsMap);
                    }
                    break;
                }
                // Toast only on the synchronous path, formatted as message(code), for example
                // "Denied(403)" for message "Denied" and code 403.
                if (listener == null && result != null && showToast) {
                    String erroMsg = result.getErrorMsg();
                    if (StringUtils.hasLength(erroMsg)) {
                        Utils.showToast(erroMsg.concat("(")//
                                .concat(String.valueOf(result.getResultCode()))//
                                .concat(")"));
                    }
                }
                return result;
            }

        });
        return new RequestResult<T>(execute);
    }
}
