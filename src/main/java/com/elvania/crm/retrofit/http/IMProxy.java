/*
 * Sends instant-messaging requests through the IMApi Retrofit interface, choosing the call by an
 * integer action that is a string resource id. The action-based request, downoad and upload each
 * run the base class network and login-code checks first, then submit a Callable to the shared
 * executorService and wrap its Future in a RequestResult. Inside the task a fresh RestAdapter and
 * IMApi proxy are built and the action picks one API method. With a listener the asynchronous
 * Retrofit variant is used and a placeholder Result carrying the callback is returned; without one
 * the blocking variant runs and its Result is returned, optionally after an error toast.
 */
package com.elvania.crm.retrofit.http;

import android.support.annotation.NonNull;

import com.elvania.crm.data.constant.Config;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.retrofit.ProgressListener;
import com.elvania.crm.retrofit.ProgressMultipartTypedOutput;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.api.IMApi;
import com.elvania.crm.retrofit.callback.RequestCallback;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.converter.FileConverter;
import com.elvania.crm.retrofit.interceptor.CommonRequestInterceptor;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.saas.crm.R;

import java.io.File;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit.RestAdapter;
import retrofit.RestAdapter.LogLevel;
import retrofit.converter.GsonConverter;

public class IMProxy extends BaseRequestProxy {
    /**
     * Equals the base class debug flag, since ANDing with true leaves it unchanged; below it turns
     * Retrofit logging on or off.
     */
    protected static boolean debug = BaseRequestProxy.debug & true;
    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Holder idiom: the JVM initializes Holder, and so creates the single instance, the first time
     * getInstance reads it, and class initialization makes that creation thread-safe.
     */
    private static class Holder {
        static final IMProxy instance = new IMProxy();
    }

    private IMProxy() {
    };

    public static IMProxy getInstance() {
        return Holder.instance;
    }

    @Override
    public <V, T> RequestResult<T> request(String baseUrl, GsonConverter gsonConverter, int act, Map<String, V> params, SubRequestCallback<T> callback, Boolean... booleans)
            throws Exception {
        return null;
    }

    /**
     * 按 action 调用对应的 IM 接口。有 listener 时异步回调，否则同步返回结果。
     */
    public <V, T> RequestResult<T> request(final GsonConverter gsonConverter, final int action, final Map<String, V> params, final SubRequestCallback<T> listener,
            final boolean showToast) {
        // Both checks run on the caller's thread before anything is submitted; if either returns
        // false the method returns null instead of a RequestResult, so callers must handle null.
        if (!checkNetwork(listener)) return null;
        if (!checkLoginCode(listener)) return null;

        // The Callable runs on executorService, so the blocking Retrofit calls below never run on
        // the calling thread.
        return new RequestResult<T>(executorService.submit(new Callable<Result<T>>() {
            @Override
            public Result<T> call() throws Exception {
                Result<T> result;
                final RestAdapter restAdapter;
                String endpointUrl = null;
                // act_im_consume_by_groupid uses the endpoint from Config.getImSynUrl; every other
                // action, including ones the second switch does not handle, uses
                // Config.getAccessUrl.
                switch (action) {
                case R.string.act_im_consume_by_groupid:
                    endpointUrl = Config.getImSynUrl();
                    break;
                default:
                    endpointUrl = Config.getAccessUrl();
                    break;
                }
                // The adapter is rebuilt per call so the endpoint can follow the action; the base
                // class interceptor and okClient are reused, and the caller's gsonConverter
                // decides the type the response is parsed into.
                restAdapter = new RestAdapter.Builder().setEndpoint(endpointUrl).setLogLevel(debug ? LogLevel.FULL : LogLevel.NONE).setRequestInterceptor(interceptor).setConverter(gsonConverter).setClient(okClient).build();
                final IMApi api = restAdapter.create(IMApi.class);
                RequestCallback<T> requestCallback = null;
                // With a listener, result is a placeholder carrying the callback, and the real
                // response reaches the listener through RequestCallback, which also gets
                // showToast; without one, result stays null until a blocking call assigns it.
                if (listener != null) {
                    requestCallback = new RequestCallback<T>(listener, showToast);
                    result = new Result<T>();
                    result.setRequestCallback(requestCallback);
                } else {
                    result = null;
                }

                // In Retrofit 1 a method taking a Callback returns at once and delivers later,
                // while the overload returning Result blocks this worker thread and throws
                // RetrofitError on failure, ending the task with that exception.
                switch (action) {
                case R.string.act_im_group_get_all_group_by_self:
                    if (listener != null) {
                        api.getAllGroupBySelf(params, requestCallback);
                    } else {
                        result = api.getAllGroupBySelf(params);
                    }
                    break;
                case R.string.act_im_group_add:
                    if (listener != null) {
                        api.addGroup(params, requestCallback);
                    } else {
                        result = api.addGroup(params);
                    }
                    break;
                case R.string.act_im_group_get_user_by_group_id:
                    if (listener != null) {
                        api.getUserByGroupId(params, requestCallback);
                    } else {
                        result = api.getUserByGroupId(params);
                    }
                    break;
                case R.string.act_im_group_add_users:
                    if (listener != null) {
                        api.addUsers(params, requestCallback);
                    } else {
                        result = api.addUsers(params);
                    }
                    break;
                case R.string.act_im_group_get_history_message:
                    if (listener != null) {
                        api.getHistoryMessage(params, requestCallback);
                    } else {
                        result = api.getHistoryMessage(params);
                    }
                    break;
                case R.string.act_im_group_get_history_list:
                    if (listener != null) {
                        api.getHistoryList(params, requestCallback);
                    } else {
                        result = api.getHistoryList(params);
                    }
                    break;
                case R.string.act_im_group_update_name:
                    if (listener != null) {
                        api.updateSubjectForGroup(params, requestCallback);
                    } else {
                        result = api.updateSubjectForGroup(params);
                    }
                    break;
                // This request is sent only when there is no listener, and its return value is not
                // assigned, so the task returns null; with a listener the placeholder is returned
                // and no request is sent.
                case R.string.act_im_consume_by_groupid:
                    if (listener == null) {
                        api.consumeByGroupId(params);
                    }
                    break;
                case R.string.act_im_jms_im_get_online_user:
                    if (listener != null) {
                        api.getOnlineUser(params, requestCallback);
                    } else {
                        result = api.getOnlineUser(params);
                    }
                    break;
                case R.string.act_im_jms_im_login:
                    if (listener != null) {
                        api.login(params, requestCallback);
                    } else {
                        result = api.login(params);
                    }
                    break;
                case R.string.act_im_jms_im_close:
                    if (listener != null) {
                        api.logout(params, requestCallback);
                    } else {
                        result = api.logout(params);
                    }
                    break;
                case R.string.act_im_jms_im_send:
                    if (listener != null) {
                        api.sendMessage(params, requestCallback);
                    } else {
                        result = api.sendMessage(params);
                    }
                    break;
                case R.string.act_im_address_book_get_depart_full_info:
                    if (listener != null) {
                        api.getDepartFullInfo(params, requestCallback);
                    } else {
                        result = api.getDepartFullInfo(params);
                    }
                    break;
                case R.string.act_im_jms_group_created:
                    if (listener != null) {
                        api.notifyGroupCreated(params, requestCallback);
                    } else {
                        result = api.notifyGroupCreated(params);
                    }
                    break;
                case R.string.act_im_jms_group_removed:
                    if (listener != null) {
                        api.removeGroup(params, requestCallback);
                    } else {
                        result = api.removeGroup(params);
                    }
                    break;
                case R.string.act_im_jms_group_member_changed:
                    if (listener != null) {
                        api.notifyGroupMemberChanged(params, requestCallback);
                    } else {
                        result = api.notifyGroupMemberChanged(params);
                    }
                    break;
                // An unlisted action sends nothing: the task returns the placeholder with a
                // listener and null without.
                default:
                    break;
                }
                // Only the blocking path toasts here, because RequestCallback already received
                // showToast. The text is the error message plus the result code in parentheses, so
                // "Group not found" with code 404 shows "Group not found(404)"; nothing is shown
                // when hasLength reports no text.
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

    /**
     * 异步下载文件，下载进度通过 progressListener 回调。
     *
     * @param destFile 下载的文件不能为null
     */
    protected <V> RequestResult<File> downoad(final int action, final Map<String, V> params, @NonNull final File destFile, final ProgressListener progressListener, final SubRequestCallback<File> listener, final boolean showToast) {
        // Same guards as request; destFile is handed to the FileConverter that handles the
        // response.
        if (!checkNetwork(listener)) return null;
        if (!checkLoginCode(listener)) return null;
        return new RequestResult<File>(executorService.submit(new Callable<Result<File>>() {
            @Override
            public Result<File> call() throws Exception {
                Result<File> result;
                // A FileConverter bound to destFile and progressListener replaces Gson, a new
                // CommonRequestInterceptor replaces the shared one, and debug logging stops at
                // headers and arguments so the response body is not logged.
                final RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(Config.getAccessUrl()).setLogLevel(debug ? LogLevel.HEADERS_AND_ARGS : LogLevel.NONE).setRequestInterceptor(new CommonRequestInterceptor()).setConverter(new FileConverter(destFile, progressListener))
                        .setClient(okClient).build();
                final IMApi api = restAdapter.create(IMApi.class);
                RequestCallback<File> requestCallback = null;
                if (listener != null) {
                    requestCallback = new RequestCallback<File>(listener, showToast);
                    result = new Result<File>();
                    result.setRequestCallback(requestCallback);
                } else {
                    result = null;
                }

                // Only act_im_jms_im_download is handled; any other action sends no request.
                switch (action) {
                case R.string.act_im_jms_im_download:
                    if (listener != null) {
                        api.download(params, requestCallback);
                    } else {
                        result = api.download(params);
                    }
                    break;
                default:
                    break;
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

    /**
     * Sends params and path through IMApi.upload as a multipart request with progress reporting,
     * following the same guard, executor and listener pattern as request.
     */
    @Override
    protected <V, T> RequestResult<T> upload(final GsonConverter gsonConverter, final int action, @NonNull final Map<String, V> params, final String path, final ProgressListener progressListener, final SubRequestCallback<T> listener, final boolean showToast)
            throws Exception {
        if (!checkNetwork(listener)) return null;
        if (!checkLoginCode(listener)) return null;
        // An empty params map throws on the caller's thread before any task is submitted, whereas
        // failed network or login-code checks return null.
        if (params.size() < 1) {
            throw new Exception("No file to upload exception");
        }
        return new RequestResult<T>(executorService.submit(new Callable<Result<T>>() {
            @Override
            public Result<T> call() throws Exception {
                Result<T> result;
                // A random UUID becomes this request's multipart boundary; the same string goes
                // into the Content-Type header and to ProgressMultipartTypedOutput, so the body
                // separators match what the header declares.
                final UUID uuid = UUID.randomUUID();
                final String boundary = uuid.toString();
                // The header reads "multipart/form-data; boundary=" followed by the 36-character
                // UUID; gsonConverter parses the response, while the multipart output is a
                // ProgressMultipartTypedOutput built with the boundary, "imFile" and
                // progressListener.
                final RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(Config.getAccessUrl()).setLogLevel(debug ? LogLevel.FULL : LogLevel.NONE)
                /* 因为请求体经过了特殊处理 所以需要使用特殊的请求头。 回调的结果需要解析 所以使用GsonConverter */
                        .setRequestInterceptor(new CommonRequestInterceptor(new StringBuilder(64).append("multipart/form-data").append("; ").append("boundary=").append(boundary).toString())).setClient(okClient).setConverter(gsonConverter)
                        .setMultipartTypedOutput(new ProgressMultipartTypedOutput(boundary, "imFile", progressListener)).build();
                final IMApi api = restAdapter.create(IMApi.class);
                RequestCallback<T> requestCallback = null;
                if (listener != null) {
                    requestCallback = new RequestCallback<T>(listener, showToast);
                    result = new Result<T>();
                    result.setRequestCallback(requestCallback);
                } else {
                    result = null;
                }

                // As in downoad, a single action is handled and any other sends nothing.
                switch (action) {
                case R.string.act_im_jms_im_upload:
                    if (listener != null) {
                        api.upload(params, path, requestCallback);
                    } else {
                        result = api.upload(params, path);
                    }
                    break;
                default:
                    break;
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
