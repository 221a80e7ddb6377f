/*
 * Sends user, tenant, permission, order and upload requests for actions identified by string
 * resource ids, dispatching each action from request() to a private method with the same shape.
 * Each method first runs checkNetwork and checkLoginCode and returns null if either fails.
 * Otherwise it submits a Callable to the inherited executorService and wraps the Future in a
 * RequestResult. The task builds a new RestAdapter on the shared okClient, creates a UserDataApi
 * proxy and then calls it in one of two ways. Through a RequestCallback that wraps the listener it
 * yields a placeholder Result carrying that callback; called synchronously it yields the server's
 * Result.
 */
package com.elvania.crm.retrofit.http;

import android.support.annotation.NonNull;

import com.elvania.crm.data.constant.Config;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.retrofit.ProgressListener;
import com.elvania.crm.retrofit.ProgressMultipartTypedOutput;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.api.UserDataApi;
import com.elvania.crm.retrofit.callback.GetBaseDataCallback;
import com.elvania.crm.retrofit.callback.RequestCallback;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.interceptor.CommonRequestInterceptor;
import com.elvania.crm.storage.MainApplication;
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

/**
 * Get user business data
 */
public final class UserDataProxy extends BaseRequestProxy {
    /**
     * Selects Retrofit logging in this class, FULL (HEADERS_AND_ARGS for uploads) or NONE; it is
     * true only when BaseRequestProxy.debug is true.
     */
    protected static boolean debug = BaseRequestProxy.debug & true;

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Override
    protected <V, T> RequestResult<T> request(String baseUrl, GsonConverter converter, int action, Map<String, V> params,
            SubRequestCallback<T> listener, Boolean... async) throws Exception {
        return null;
    }

    /**
     * Dispatches on the action resource id and returns what the chosen method returns, so the
     * result is null both for an unlisted action and when that method's network or login check
     * fails.
     */
    protected <V, T> RequestResult<T> request(GsonConverter converter, int action, Map<String, V> params, SubRequestCallback<T> listener,
            boolean isShowToast) {
        RequestResult<T> requestResult = null;
        switch (action) {
            case R.string.act_get_base_data:
                // The break sits inside this if, so any other listener, including null since
                // instanceof is false for null, falls through to the user info case below; the
                // cast is what lets getBaseData build a GetBaseDataCallback.
                if (listener instanceof GetBaseDataCallback.OnResultCheckListener) {
                    requestResult = getBaseData(converter, params, (GetBaseDataCallback.OnResultCheckListener) listener, isShowToast);
                    break;
                }
                // otherwise handled as a user info request
            case R.string.act_get_user_info:
                requestResult = getUserInfo(converter, params, listener, isShowToast);
                break;
            case R.string.act_auth_apps:
                requestResult = getAuthzApps(converter, params, listener, isShowToast);
                break;
            case R.string.act_save_user_info:
                requestResult = saveUserInfo(converter, params, listener, isShowToast);
                break;
            case R.string.action_tenant_info:
                requestResult = getTenantInfo(converter, params, listener, isShowToast);
                break;
            case R.string.action_trade_no:
                requestResult = createFromMobile(converter, params, listener, isShowToast);
                break;
            case R.string.action_check_pay_status:
                requestResult = checkOrderStatus(converter, params, listener, isShowToast);
            default:
                break;
        }
        return requestResult;
    }

    /**
     * Queues a multipart upload of the parts in params together with description, reporting write
     * progress to progressListener. Failed network or login checks return null as elsewhere, but
     * an empty params map throws before anything is queued.
     */
    @Override
    protected <V, T> RequestResult<T> upload(GsonConverter converter, int action, @NonNull Map<String, V> params, final String description,
            final ProgressListener progressListener, final SubRequestCallback<T> listener, final boolean isShowToast) throws Exception {
        if (!checkNetwork(listener)) {
            return null;
        }
        if (!checkLoginCode(listener)) {
            return null;
        }
        if (params.size() < 1) {
            throw new Exception("No file to upload exception");
        }

        return new RequestResult<T>(executorService.submit(new Callable<Result<T>>() {
            @Override
            public Result<T> call() throws Exception {
                Result<T> result = null;

                // A fresh random boundary per upload goes both into the multipart/form-data
                // content type given to the interceptor and into ProgressMultipartTypedOutput,
                // which writes the body; the server can split the parts only if both use the same
                // string.
                String boundary = UUID.randomUUID().toString();
                // HEADERS_AND_ARGS logs headers and arguments but not the body, unlike the FULL
                // level the other methods use; setMultipartTypedOutput is what lets
                // progressListener follow the bytes being written.
                RestAdapter adapter =
                        new RestAdapter.Builder().setEndpoint(Config.getAccessUrl()).setLogLevel(debug ? RestAdapter.LogLevel.HEADERS_AND_ARGS : RestAdapter.LogLevel.NONE)
                                .setRequestInterceptor(new CommonRequestInterceptor("multipart/form-data; boundary=" + boundary))
                                .setClient(okClient).setConverter(converter)
                                .setMultipartTypedOutput(new ProgressMultipartTypedOutput(boundary, progressListener)).build();

                UserDataApi api = adapter.create(UserDataApi.class);

                // Only act_upload_to_file_system is handled; any other action leaves result null,
                // so the Future completes with null.
                switch (action) {
                    case R.string.act_upload_to_file_system:
                        // With a listener the call is asynchronous: the returned Result is an
                        // empty placeholder holding the callback, and the response reaches the
                        // listener through RequestCallback, which also receives isShowToast.
                        // Without one the task blocks until the server's Result arrives.
                        if (listener != null) {
                            RequestCallback callback = new RequestCallback<>(listener, isShowToast);
                            result = new Result<T>();
                            result.setRequestCallback(callback);
                            api.upload(params, description, callback);
                        } else {
                            result = api.upload(params, description);
                        }
                        break;
                    default:
                        break;
                }

                // Only the synchronous path toasts here, because the asynchronous callback was
                // already given isShowToast. A message "Failed" with result code 2 is shown as
                // "Failed(2)"; a message without length shows nothing.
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

    /**
     * Get basic data
     */
    private <V, T> RequestResult<T> getBaseData(final GsonConverter converter, final Map<String, V> params,
            final GetBaseDataCallback.OnResultCheckListener listener, final boolean isShowToast) {
        if (!checkNetwork(listener)) {
            return null;
        }

        if (!checkLoginCode(listener)) {
            return null;
        }

        // The Future resolves to the server's Result on the synchronous path, or to the
        // placeholder as soon as the call is handed to Retrofit on the asynchronous one, so
        // callers using a listener must take the response from the listener.
        return new RequestResult<T>(executorService.submit(new Callable<Result<T>>() {
            @Override
            public Result<T> call() throws Exception {
                // Building the adapter inside the task means Config.getAccessUrl() and debug are
                // read when the task runs, not when the request is queued.
                RestAdapter adapter =
                        new RestAdapter.Builder().setEndpoint(Config.getAccessUrl()).setLogLevel(debug ? RestAdapter.LogLevel.FULL : RestAdapter.LogLevel.NONE)
                                .setRequestInterceptor(interceptor).setConverter(converter).setClient(okClient).build();
                UserDataApi api = adapter.create(UserDataApi.class);

                Result<T> result;
                // Through request() this method is reached only with a non-null
                // OnResultCheckListener, so from there the asynchronous branch is the one taken.
                if (listener != null) {
                    // This callback is stored on the placeholder Result, while the call below
                    // receives a second GetBaseDataCallback built from the same listener and
                    // isShowToast.
                    GetBaseDataCallback callback = new GetBaseDataCallback(listener, isShowToast);
                    result = new Result<T>();
                    result.setRequestCallback(callback);

                    api.getBaseData(params, new GetBaseDataCallback(listener, isShowToast));
                } else {
                    result = api.getBaseData(params);
                }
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

    /**
     * Get user information
     */
    private <V, T> RequestResult<T> getUserInfo(final GsonConverter converter, final Map<String, V> params, final SubRequestCallback<T> listener,
            final boolean isShowToast) {
        if (!checkNetwork(listener)) {
            return null;
        }

        if (!checkLoginCode(listener)) {
            return null;
        }

        return new RequestResult<T>(executorService.submit(new Callable<Result<T>>() {

            @Override
            public Result<T> call() throws Exception {
                RestAdapter adapter =
                        new RestAdapter.Builder().setEndpoint(Config.getAccessUrl()).setLogLevel(debug ? RestAdapter.LogLevel.FULL : RestAdapter.LogLevel.NONE)
                                .setRequestInterceptor(interceptor).setConverter(converter).setClient(okClient).build();
                UserDataApi getUserInfoApi = adapter.create(UserDataApi.class);

                Result<T> result;
                if (listener != null) {
                    RequestCallback callback = new RequestCallback<>(listener, isShowToast);
                    result = new Result<T>();
                    result.setRequestCallback(callback);

                    // Returns without waiting; the response arrives later through callback, so
                    // result is still the empty placeholder when it is returned below.
                    getUserInfoApi.getUserInfo(params, callback);
                } else {
                    result = getUserInfoApi.getUserInfo(params);
                }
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

    /**
     * 获取权限信息
     */
    private <V, T> RequestResult<T> getAuthzApps(final GsonConverter converter, final Map<String, V> params, final SubRequestCallback<T> listener,
            final boolean isShowToast) {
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
                String endpoint = Config.getAction(R.string.auth_base_url);
                RestAdapter adapter = new RestAdapter.Builder().setEndpoint(endpoint).setLogLevel(debug ? RestAdapter.LogLevel.FULL : RestAdapter.LogLevel.NONE)
                        .setRequestInterceptor(interceptor).setConverter(converter).setClient(okClient).build();
                UserDataApi getUserInfoApi = adapter.create(UserDataApi.class);

                if (listener != null) {
                    RequestCallback callback = new RequestCallback<>(listener, isShowToast);
                    result = new Result<T>();
                    result.setRequestCallback(callback);

                    getUserInfoApi.getAuthzApps(params, callback);
                }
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

    /**
     * Save user information
     */
    private <V, T> RequestResult<T> saveUserInfo(final GsonConverter converter, final Map<String, V> params, final SubRequestCallback<T> listener,
            final boolean isShowToast) {
        if (!checkNetwork(listener)) {
            return null;
        }

        if (!checkLoginCode(listener)) {
            return null;
        }

        return new RequestResult<T>(executorService.submit(new Callable<Result<T>>() {

            @Override
            public Result<T> call() throws Exception {
                RestAdapter adapter =
                        new RestAdapter.Builder().setEndpoint(Config.getAccessUrl()).setLogLevel(debug ? RestAdapter.LogLevel.FULL : RestAdapter.LogLevel.NONE)
                                .setRequestInterceptor(interceptor).setConverter(converter).setClient(okClient).build();
                UserDataApi getUserInfoApi = adapter.create(UserDataApi.class);

                Result<T> result;
                if (listener != null) {
                    RequestCallback callback = new RequestCallback<>(listener, isShowToast);
                    result = new Result<T>();
                    result.setRequestCallback(callback);

                    getUserInfoApi.saveUserInfo(params, callback);
                } else {
                    result = getUserInfoApi.saveUserInfo(params);
                }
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

    /**
     * Fetches tenant info from the access URL, following the same listener-or-synchronous steps
     * and toast rule as getUserInfo.
     */
    private <V, T> RequestResult<T> getTenantInfo(final GsonConverter converter, final Map<String, V> params, final SubRequestCallback<T> listener,
            final boolean isShowToast) {
        if (!checkNetwork(listener)) {
            return null;
        }

        if (!checkLoginCode(listener)) {
            return null;
        }

        return new RequestResult<T>(executorService.submit(new Callable<Result<T>>() {

            @Override
            public Result<T> call() throws Exception {
                RestAdapter adapter =
                        new RestAdapter.Builder().setEndpoint(Config.getAccessUrl()).setLogLevel(debug ? RestAdapter.LogLevel.FULL : RestAdapter.LogLevel.NONE)
                                .setRequestInterceptor(interceptor).setConverter(converter).setClient(okClient).build();
                UserDataApi getUserInfoApi = adapter.create(UserDataApi.class);

                Result<T> result;
                if (listener != null) {
                    RequestCallback callback = new RequestCallback<>(listener, isShowToast);
                    result = new Result<T>();
                    result.setRequestCallback(callback);

                    getUserInfoApi.getTenantInfo(params, callback);
                } else {
                    result = getUserInfoApi.getTenantInfo(params);
                }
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

    /**
     * Serves action_trade_no by calling createFromMobile against Config.Web.getUrl() instead of
     * the access URL, with the same listener-or-synchronous steps and toast rule as the other
     * methods.
     */
    private <V, T> RequestResult<T> createFromMobile(final GsonConverter converter, final Map<String, V> params, final SubRequestCallback<T> listener,
            final boolean isShowToast) {
        if (!checkNetwork(listener)) {
            return null;
        }

        if (!checkLoginCode(listener)) {
            return null;
        }

        return new RequestResult<T>(executorService.submit(new Callable<Result<T>>() {

            @Override
            public Result<T> call() throws Exception {
                RestAdapter adapter = new RestAdapter.Builder().setEndpoint(Config.Web.getUrl())
                        .setLogLevel(debug ? RestAdapter.LogLevel.FULL : RestAdapter.LogLevel.NONE).setRequestInterceptor(interceptor).setConverter(converter)
                        .setClient(okClient).build();
                UserDataApi getUserInfoApi = adapter.create(UserDataApi.class);

                Result<T> result;
                if (listener != null) {
                    RequestCallback callback = new RequestCallback<>(listener, isShowToast);
                    result = new Result<T>();
                    result.setRequestCallback(callback);

                    getUserInfoApi.createFromMobile(params, callback);
                } else {
                    result = getUserInfoApi.createFromMobile(params);
                }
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

    /**
     * Serves action_check_pay_status against Config.Web.getUrl(), the same host as
     * createFromMobile, with identical call and toast handling.
     */
    private <V, T> RequestResult<T> checkOrderStatus(final GsonConverter converter, final Map<String, V> params, final SubRequestCallback<T> listener,
            final boolean isShowToast) {
        if (!checkNetwork(listener)) {
            return null;
        }

        if (!checkLoginCode(listener)) {
            return null;
        }

        return new RequestResult<T>(executorService.submit(new Callable<Result<T>>() {

            @Override
            public Result<T> call() throws Exception {
                RestAdapter adapter = new RestAdapter.Builder().setEndpoint(Config.Web.getUrl())
                        .setLogLevel(debug ? RestAdapter.LogLevel.FULL : RestAdapter.LogLevel.NONE).setRequestInterceptor(interceptor).setConverter(converter)
                        .setClient(okClient).build();
                UserDataApi getUserInfoApi = adapter.create(UserDataApi.class);

                Result<T> result;
                if (listener != null) {
                    RequestCallback callback = new RequestCallback<>(listener, isShowToast);
                    result = new Result<T>();
                    result.setRequestCallback(callback);

                    getUserInfoApi.checkOrderStatus(params, callback);
                } else {
                    result = getUserInfoApi.checkOrderStatus(params);
                }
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
