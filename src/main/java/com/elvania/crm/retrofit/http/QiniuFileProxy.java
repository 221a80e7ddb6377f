/*
 * Sends file-storage bookkeeping calls to the access endpoint through Retrofit: upload check,
 * upload token, download log and batch upload log. The five-argument request does all the work
 * itself once checkNetwork and then checkLoginCode pass. It submits one Callable to
 * executorService, which builds an adapter with the inherited interceptor and then switches on the
 * action inside the task. A non-null listener selects Retrofit's callback methods and an empty
 * Result holding the RequestCallback; a null listener makes a blocking call whose Result the
 * Future yields.
 */
package com.elvania.crm.retrofit.http;

import com.elvania.crm.data.constant.Config;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.api.QiniuFileApi;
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
 * Requests for Qiniu file upload and download bookkeeping.
 */
public final class QiniuFileProxy extends BaseRequestProxy {

    /**
     * Reads HttpRequestProxy.debug, not BaseRequestProxy.debug, once at class initialisation. The
     * & true leaves it unchanged, and it picks FULL or NONE Retrofit logging for each task.
     */
    protected static boolean debug = HttpRequestProxy.debug & true;

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Sends nothing and always returns null; every action goes through the five-argument overload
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
    protected <V, T> RequestResult<T> request(final GsonConverter gsonConverter, final int action, final Map<String, V> paramsMap,
            final SubRequestCallback<T> listener, final boolean showToast) {
        // The && short-circuits, so checkLoginCode runs only after the network check passes. If
        // either check is false, null is returned and no task is submitted.
        if (checkNetwork(listener) && checkLoginCode(listener)) {
            Callable<Result<T>> callable = new Callable<Result<T>>() {
                public Result<T> call() throws Exception {
                    Result<T> result = null;
                    RestAdapter adapter = new RestAdapter.Builder().setEndpoint(Config.getAccessUrl())
                            .setLogLevel(debug ? LogLevel.FULL : LogLevel.NONE).setRequestInterceptor(interceptor).setConverter(gsonConverter)
                            .setClient(okClient).build();

                    // The raw RequestCallback skips generic checking against listener. It is
                    // created before the switch so every case shares the same callback and
                    // placeholder Result.
                    RequestCallback callback = null;
                    QiniuFileApi qiniuFileApi = adapter.create(QiniuFileApi.class);
                    if (listener != null) {
                        callback = new RequestCallback(listener, showToast);
                        result = new Result<T>();
                        result.setRequestCallback(callback);
                    }
                    // An action matching no case sends nothing. With a listener the placeholder
                    // Result still comes back through the Future but no request carries the
                    // callback; without one the Future yields null.
                    switch (action) {
                    case R.string.action_check_file_upload:
                        // Verify that the file was uploaded successfully
                        if (listener != null) {
                            qiniuFileApi.checkFileUpload(paramsMap, callback);
                        } else {
                            // Blocking form. A RetrofitError it throws escapes call() and reaches
                            // the reader of the Future instead of producing a toast.
                            result = qiniuFileApi.checkFileUpload(paramsMap);
                        }
                        break;
                    case R.string.get_upload_token:
                        // Get qiniu TOKEN
                        if (listener != null) {
                            qiniuFileApi.getUploadToken(paramsMap, callback);
                        } else {
                            result = qiniuFileApi.getUploadToken(paramsMap);
                        }
                        break;
                    case R.string.action_add_download_log:
                        // Adding download log
                        if (listener != null) {
                            qiniuFileApi.addDownloadLog(paramsMap, callback);
                        } else {
                            result = qiniuFileApi.addDownloadLog(paramsMap);
                        }
                        break;
                    case R.string.batch_add_upload_log:
                        // Batch add upload logs
                        if (listener != null) {
                            qiniuFileApi.batchUploadLogs(paramsMap, callback);
                        } else {
                            result = qiniuFileApi.batchUploadLogs(paramsMap);
                        }
                        break;
                    }
                    // Only the blocking path toasts here. Given showToast and a non-empty errorMsg
                    // "Token denied" with code 401, it shows "Token denied(401)".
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

            // Returns at once; the Future completes when the request task finishes.
            Future<Result<T>> future = executorService.submit(callable);
            RequestResult<T> requestResult = new RequestResult<T>(future);
            return requestResult;
        } else {
            return null;
        }
    }

}
