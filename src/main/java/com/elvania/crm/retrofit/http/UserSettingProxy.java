/*
 * Sends the user setting switch query and save requests through a single dispatch method. After
 * the network and login checks, which return null on failure, a task on executorService builds a
 * RestAdapter against Config.getAccessUrl() and a UserSettingApi proxy. When a listener is given,
 * one RequestCallback and a placeholder Result holding it are built before the switch, and both
 * actions share them. Without a listener the synchronous call's Result is returned instead. On
 * that synchronous path a non-empty error message is toasted with its result code in parentheses.
 */
package com.elvania.crm.retrofit.http;

import com.elvania.crm.data.constant.Config;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.api.UserSettingApi;
import com.elvania.crm.retrofit.callback.RequestCallback;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.saas.crm.R;

import java.util.Map;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit.RestAdapter;
import retrofit.converter.GsonConverter;

public class UserSettingProxy extends BaseRequestProxy {
    /**
     * Chooses FULL or NONE logging; it is true only when HttpRequestProxy.debug is true, not
     * BaseRequestProxy.debug.
     */
    protected static boolean debug = HttpRequestProxy.debug & true;

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Override
    protected <V, T> RequestResult<T> request(String baseUrl, GsonConverter converter, int action, Map<String, V> params,
            SubRequestCallback<T> listener, Boolean... async) throws Exception {
        return null;
    }

    protected <V, T> RequestResult<T> request(final GsonConverter converter, final int action, final Map<String, V> params,
            final SubRequestCallback<T> listener, final boolean isShowToast) {
        if (!checkNetwork(listener)) {
            return null;
        }

        if (!checkLoginCode(listener)) {
            return null;
        }

        return new RequestResult<T>(executorService.submit(new Callable<Result<T>>() {
            @Override
            public Result<T> call() throws Exception {
                Result<T> result = null;
                RestAdapter adapter =
                        new RestAdapter.Builder().setEndpoint(Config.getAccessUrl()).setLogLevel(debug ? RestAdapter.LogLevel.FULL : RestAdapter.LogLevel.NONE)
                                .setRequestInterceptor(interceptor).setConverter(converter).setClient(okClient).build();
                UserSettingApi api = adapter.create(UserSettingApi.class);
                RequestCallback callback = null;
                if (listener != null) {
                    callback = new RequestCallback<>(listener, isShowToast);
                    result = new Result<T>();
                    result.setRequestCallback(callback);
                }
                // An unlisted action sends no request: with a listener the Future still yields the
                // placeholder Result, whose callback is never invoked here, and without one it
                // yields null.
                switch (action) {
                    case R.string.action_user_setting_switch_query:
                        if (listener != null) {
                            api.userSwitchQuery(params, callback);
                        } else {
                            result = api.userSwitchQuery(params);
                        }
                        break;
                    case R.string.action_user_setting_switch_save:
                        if (listener != null) {
                            api.userSwitchSave(params, callback);
                        } else {
                            result = api.userSwitchSave(params);
                        }
                        break;
                    default:
                        break;
                }
                // For example, error message "Failed" with result code 2 is toasted as
                // "Failed(2)"; the asynchronous path leaves toasting to RequestCallback, which was
                // given isShowToast.
                if (listener == null && result != null && isShowToast) {
                    String errorMsg = result.getErrorMsg();
                    if (StringUtils.hasLength(errorMsg)) {
                        Utils.showToast(errorMsg.concat("(").concat(String.valueOf(result.getResultCode())).concat(")"));
                    }
                }
                return result;
            }
        }));
    }
}
