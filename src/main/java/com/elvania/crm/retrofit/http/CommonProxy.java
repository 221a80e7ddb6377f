/*
 * Uploads files as multipart form data through CommonApi on a background executor. Only upload
 * does work: after the base-class network and login checks and a check that the file map is not
 * empty, it queues a task. That task builds a RestAdapter with a boundary-specific
 * CommonRequestInterceptor and a ProgressMultipartTypedOutput given the listener, then runs the
 * callback or the blocking upload. Blocking uploads with defaultAlert toast the server's error
 * message and code.
 */
package com.elvania.crm.retrofit.http;

import android.support.annotation.NonNull;

import com.elvania.crm.data.constant.Config;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.retrofit.ProgressListener;
import com.elvania.crm.retrofit.ProgressMultipartTypedOutput;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.api.CommonApi;
import com.elvania.crm.retrofit.callback.RequestCallback;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.interceptor.CommonRequestInterceptor;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.saas.crm.R;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit.RestAdapter;
import retrofit.converter.GsonConverter;

public class CommonProxy extends BaseRequestProxy {

    /** Class log */
    private final Logger    logger   = LoggerFactory.getLogger(getClass());

    /* 调试属性 */
    protected static boolean debug   = BaseRequestProxy.debug & true;

    @Override
    protected <V, T> RequestResult<T> request(String accessUrl, GsonConverter converter, int actionId, Map<String, V> params,
        SubRequestCallback<T> callback, Boolean... flags) throws Exception {
        return null;
    }

    protected <V, T> RequestResult<T> request(GsonConverter converter, int actionId, Map<String, V> params,
        SubRequestCallback<T> callback, boolean defaultAlert) {
        return null;
    }

    /**
     * fileMap supplies the multipart parts and token goes as a separate argument to
     * CommonApi.upload. Returns null when a check fails, throws when fileMap is empty, and
     * otherwise returns a RequestResult over the queued task.
     */
    @Override
    protected <V, T> RequestResult<T> upload(final GsonConverter converter, final int actionId,
        @NonNull final Map<String, V> fileMap, final String token, final ProgressListener listener,
        final SubRequestCallback<T> callback, final boolean defaultAlert) throws Exception {

        if (!checkNetwork(callback)) {
            return null;
        }

        if (!checkLoginCode(callback)) {
            return null;
        }

        // Runs after the network and login checks, so an empty map returns null rather than
        // throwing when either check fails; a single entry is enough to pass.
        if (fileMap.size() < 1) {
            throw new Exception("No attachment exception");
        }

        // The Future from the shared executor is wrapped at once, so the caller holds a
        // RequestResult before the upload starts.
        RequestResult<T> result = new RequestResult<T>(executorService.submit(new Callable<Result<T>>() {
            @Override
            public Result<T> call() throws Exception {
                // One random boundary per task goes into the Content-Type header and to the
                // multipart output; both must use the same value so the body's parts can be
                // separated. This adapter uses its own interceptor in place of the shared one.
                final String boundary = UUID.randomUUID().toString();
                // 创建RestAdapter对象
                RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(Config.getAccessUrl())
                    .setLogLevel(debug ? RestAdapter.LogLevel.FULL : RestAdapter.LogLevel.NONE)
                    .setRequestInterceptor(new CommonRequestInterceptor("multipart/form-data; boundary=".concat(boundary)))
                    .setClient(okClient).setConverter(converter)
                    .setMultipartTypedOutput(new ProgressMultipartTypedOutput(boundary, "file", listener)).build();

                // 创建通用API接口
                CommonApi commonApi = restAdapter.create(CommonApi.class);
                RequestCallback requestCallback = null;
                Result<T> result = null;
                // The callback form of upload returns nothing, so with a callback the task returns
                // a placeholder Result carrying the RequestCallback.
                if (callback != null) {
                    requestCallback = new RequestCallback<>(callback, defaultAlert);
                    result = new Result<T>();
                    result.setRequestCallback(requestCallback);
                }
                // Only action_upload makes a call; any other id ends with the placeholder, or null
                // without a callback.
                switch (actionId) {
                case R.string.action_upload:
                    if (callback != null) {
                        commonApi.upload(fileMap, token, requestCallback);
                    } else {
                        result = commonApi.upload(fileMap, token);
                    }
                    break;
                }

                // Blocking path only: message "busy" with code 2 would toast "busy(2)"; a message
                // without length shows nothing.
                if (callback == null && result != null) {
                    if (defaultAlert) {
                        String msg = result.getErrorMsg();
                        if (StringUtils.hasLength(msg)) {
                            Utils.showToast(msg.concat("(").concat(String.valueOf(result.getResultCode())).concat(")"));
                        }
                    }
                }

                return result;
            }
        }));

        return result;
    }
}
