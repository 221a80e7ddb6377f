/*
 * Sends task, subtask, comment, attachment, tag and search requests, plus attachment downloads and
 * multipart task saves, through Retrofit on the executorService inherited from BaseRequestProxy.
 * Each entry point first runs the base class's network and login checks and returns null if either
 * fails; otherwise it submits a Callable and hands the resulting Future to a new RequestResult.
 * Inside the Callable a fresh RestAdapter is built for Config.getAccessUrl(), a ScheduleApi proxy
 * is created, and the int action, an R.string id, selects the API method. With a listener the
 * callback form of that method is called and the Future yields a placeholder Result carrying the
 * RequestCallback. Without a listener the call runs synchronously on the executor thread and its
 * Result is returned, after an optional error toast.
 */
package com.elvania.crm.retrofit.http;

import android.support.annotation.NonNull;

import com.elvania.crm.data.constant.Config;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.retrofit.ProgressListener;
import com.elvania.crm.retrofit.ProgressMultipartTypedOutput;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.api.ScheduleApi;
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
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit.RestAdapter;
import retrofit.RestAdapter.LogLevel;
import retrofit.converter.GsonConverter;

public class ScheduleProxy extends BaseRequestProxy {
    
    /**
     * Equals BaseRequestProxy.debug, because and-ing with true leaves it unchanged; it switches
     * Retrofit logging between FULL (HEADERS_AND_ARGS for downloads) and NONE.
     */
    protected static boolean debug = BaseRequestProxy.debug & true;

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Override
    protected <V, T> RequestResult<T> request(String baseUrl, GsonConverter gsonConverter,
            final int action, final Map<String, V> paramsMap, SubRequestCallback<T> listener,
            Boolean... bool) throws Exception {
        return null;
    }

    /**
     * Runs one JSON request chosen by action and passes paramsMap unchanged to the matching
     * ScheduleApi method. When checkNetwork or checkLoginCode fails nothing is submitted and null
     * is returned, so callers must test for null before using the RequestResult. showToast is used
     * twice: it goes to the RequestCallback on the listener path, and it is tested after the
     * switch on the synchronous path.
     */
    protected <V, T> RequestResult<T> request(final GsonConverter gsonConverter,
            final int action, final Map<String, V> paramsMap, final SubRequestCallback<T> listener,
            final boolean showToast) {
        // Network is checked before login, so if the network check fails checkLoginCode is never
        // called.
        if (!checkNetwork(listener)) {
            return null;
        } else if (!checkLoginCode(listener)) {
            return null;
        }

        // The request runs off the caller's thread, and the caller only gets the Future inside the
        // RequestResult, so waiting on it blocks until call() below returns.
        Future<Result<T>> execute = executorService.submit(new Callable<Result<T>>() {

            @Override
            public Result<T> call() throws Exception {
                Result<T> result = null;
                // A new adapter is built for every call, so a changed Config.getAccessUrl() takes
                // effect on the next request. The caller's gsonConverter decides which type T the
                // JSON body is parsed into, while interceptor and okClient come from the base
                // class.
                RestAdapter adapter = new RestAdapter.Builder()//
                        .setEndpoint(Config.getAccessUrl())//
                        .setLogLevel(debug ? LogLevel.FULL : LogLevel.NONE)//
                        .setRequestInterceptor(interceptor)//
                        .setConverter(gsonConverter)//
                        .setClient(okClient)//
                        .build();
                // The proxy lives only inside this Callable, together with its adapter.
                ScheduleApi scheduleApi = adapter.create(ScheduleApi.class);
                RequestCallback<T> callback = null;
                // Retrofit's callback-form methods return at once and deliver the response to the
                // callback later. The empty Result preset here, which holds that callback, is
                // therefore what the Future yields on the listener path.
                if (listener != null) {
                    callback = new RequestCallback<T>(listener, showToast);
                    result = new Result<T>();
                    result.setRequestCallback(callback);
                }
                // An action id with no case here makes no API call. result then stays null without
                // a listener, or remains the empty placeholder when a listener is set.
                switch (action) {
                case R.string.action_task_get_list:
                    // 查询列表
                    if (listener != null) {
                        scheduleApi.getList(paramsMap, callback);
                    } else {
                        // Synchronous form: the return value is cast unchecked to Result<T>. T
                        // must match what gsonConverter actually produced, otherwise a
                        // ClassCastException surfaces later, where the payload is read.
                        result = (Result<T>) scheduleApi.getList(paramsMap);
                    }
                    break;
                case R.string.action_task_get_subtask:
                    // 查询子任务
                    if (listener != null) {
                        scheduleApi.getSubtaskList(paramsMap, callback);
                    } else {
                        result = (Result<T>) scheduleApi.getSubtaskList(paramsMap);
                    }
                    break;
                case R.string.action_task_get_parents:
                    // 批量查询父任务
                    if (listener != null) {
                        scheduleApi.getParentTaskList(paramsMap, callback);
                    } else {
                        result = (Result<T>) scheduleApi.getParentTaskList(paramsMap);
                    }
                    break;
                case R.string.action_task_get_task_dynamic:
                    // 动态列表
                    if (listener != null) {
                        scheduleApi.getTaskDynamic(paramsMap, callback);
                    } else {
                        result = (Result<T>) scheduleApi.getTaskDynamic(paramsMap);
                    }
                    break;
                case R.string.action_task_get_comment:
                    // 查询评论
                    if (listener != null) {
                        scheduleApi.getComment(paramsMap, callback);
                    } else {
                        result = (Result<T>) scheduleApi.getComment(paramsMap);
                    }
                    break;
                case R.string.action_task_get_rel_module_datas:
                    // 获取相关模块内容
                    if (listener != null) {
                        scheduleApi.getRelModuleDatas(paramsMap, callback);
                    } else {
                        result = (Result<T>) scheduleApi.getRelModuleDatas(paramsMap);
                    }
                    break;
                case R.string.action_get_task_detail:
                    // 查看详情
                    if (listener != null) {
                        scheduleApi.getDetail(paramsMap, callback);
                    } else {
                        result = (Result<T>) scheduleApi.getDetail(paramsMap);
                    }
                    break;
                case R.string.action_get_task_attachment:
                    // 附件列表
                    if (listener != null) {
                        scheduleApi.getAttachList(paramsMap, callback);
                    } else {
                        result = (Result<T>) scheduleApi.getAttachList(paramsMap);
                    }
                    break;
                case R.string.action_task_add_comment:
                    // 创建评论
                    if (listener != null) {
                        scheduleApi.addComment(paramsMap, callback);
                    } else {
                        result = (Result<T>) scheduleApi.addComment(paramsMap);
                    }
                    break;
                case R.string.action_task_delete:
                    // 删除任务
                    if (listener != null) {
                        scheduleApi.delete(paramsMap, callback);
                    } else {
                        result = (Result<T>) scheduleApi.delete(paramsMap);
                    }
                    break;
                case R.string.action_task_delete_list:
                    // 批量删除任务
                    if (listener != null) {
                        scheduleApi.batchDelete(paramsMap, callback);
                    } else {
                        result = (Result<T>) scheduleApi.batchDelete(paramsMap);
                    }
                    break;
                case R.string.action_task_delete_comment:
                    // 删除评论
                    if (listener != null) {
                        scheduleApi.deleteComment(paramsMap, callback);
                    } else {
                        result = (Result<T>) scheduleApi.deleteComment(paramsMap);
                    }
                    break;
                case R.string.action_task_change_status:
                    // 改变任务状态如变更
                    if (listener != null) {
                        scheduleApi.updateStatus(paramsMap, callback);
                    } else {
                        result = (Result<T>) scheduleApi.updateStatus(paramsMap);
                    }
                    break;
                case R.string.action_search_customer:
                    // 智能搜索_客户
                    if (listener != null) {
                        scheduleApi.searchCustomer(paramsMap, callback);
                    } else {
                        result = (Result<T>) scheduleApi.searchCustomer(paramsMap);
                    }
                    break;
                case R.string.action_search_leads:
                    // 智能搜索_线索
                    if (listener != null) {
                        scheduleApi.searchLeads(paramsMap, callback);
                    } else {
                        result = (Result<T>) scheduleApi.searchLeads(paramsMap);
                    }
                    break;
                case R.string.action_search_contact:
                    // 智能搜索_联系人
                    if (listener != null) {
                        scheduleApi.searchContact(paramsMap, callback);
                    } else {
                        result = (Result<T>) scheduleApi.searchContact(paramsMap);
                    }
                    break;
                case R.string.action_tag_add:
                    // 添加标签
                    if (listener != null) {
                        scheduleApi.addTag(paramsMap, callback);
                    } else {
                        result = (Result<T>) scheduleApi.addTag(paramsMap);
                    }
                    break;
                case R.string.action_tag_delete:
                    // 删除标签
                    if (listener != null) {
                        scheduleApi.deleteTag(paramsMap, callback);
                    } else {
                        result = (Result<T>) scheduleApi.deleteTag(paramsMap);
                    }
                    break;
                case R.string.action_get_all_tags:
                    // 获取所有标签
                    if (listener != null) {
                        scheduleApi.getAllTag(paramsMap, callback);
                    } else {
                        result = (Result<T>) scheduleApi.getAllTag(paramsMap);
                    }
                    break;
                case R.string.action_tag_update:
                    //更新标签
                    if (listener != null) {
                        scheduleApi.updateTag(paramsMap, callback);
                    } else {
                        result = (Result<T>) scheduleApi.updateTag(paramsMap);
                    }
                    break;
                }
                // The toast is raised only on the synchronous path, because on the listener path
                // the RequestCallback already received showToast. Example: error message "Timeout"
                // with result code 500 gives the toast text "Timeout(500)". When hasLength finds
                // no text, nothing is shown.
                if (listener == null && result != null && showToast) {
                    String erroMsg = result.getErrorMsg();
                    if (StringUtils.hasLength(erroMsg)) {
                        Utils.showToast(erroMsg.concat("(")//
                                .concat(String.valueOf(result.getResultCode()))//
                                .concat(")"));
                    }
                }
                // Null here means the synchronous path hit an unmatched action or the API method
                // itself returned null.
                return result;
            }

        });
        return new RequestResult<T>(execute);
    }

    /**
     * Downloads one attachment into destFile; only action_task_attach_down issues a call. It
     * returns null on a failed network or login check, as request() does. The response body is
     * handed to a FileConverter instead of being parsed as JSON, which is why the result type is
     * fixed to File.
     */
    protected <V> RequestResult<File> download(final int action, final Map<String, V> paramsMap,
            @NonNull final File destFile, final ProgressListener progressListener,
            final SubRequestCallback<File> listener, final boolean showToast) {
        if (!checkNetwork(listener)) {
            return null;
        } else if (!checkLoginCode(listener)) {
            return null;
        }

        Future<Result<File>> execute = executorService.submit(new Callable<Result<File>>() {

            @Override
            public Result<File> call() throws Exception {
                Result<File> result = null;
                // Unlike request(), this adapter gets its own CommonRequestInterceptor and a
                // FileConverter built for this destFile and progressListener, so each download
                // writes to its own target. HEADERS_AND_ARGS keeps Retrofit from logging the
                // response body, which FULL would print.
                RestAdapter adapter = new RestAdapter.Builder()//
                        .setEndpoint(Config.getAccessUrl())//
                        .setLogLevel(debug ? LogLevel.HEADERS_AND_ARGS : LogLevel.NONE)//
                        .setRequestInterceptor(new CommonRequestInterceptor())//
                        .setConverter(new FileConverter(destFile, progressListener))//
                        .setClient(okClient)//
                        .build();
                ScheduleApi scheduleApi = adapter.create(ScheduleApi.class);
                RequestCallback<File> callback = null;
                if (listener != null) {
                    callback = new RequestCallback<File>(listener, showToast);
                    result = new Result<File>();
                    result.setRequestCallback(callback);
                }
                // Any other action makes no call, leaving result null, or the placeholder when a
                // listener is set.
                switch (action) {
                case R.string.action_task_attach_down:
                    if (listener != null) {
                        scheduleApi.download(paramsMap, callback);
                    } else {
                        // The explicit type arguments bind the API method's result to
                        // Result<File>, so unlike request() no cast is needed.
                        result = scheduleApi.<V, File>download(paramsMap);
                    }
                    break;
                }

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
        return new RequestResult<File>(execute);
    }

    /**
     * Sends a multipart task create (action_task_save) or update (action_task_update), with
     * description passed beside the parts. partsMap must be non-null. An empty partsMap throws on
     * the caller's thread before anything is submitted, but only after the network and login
     * checks pass; a failed check still returns null instead.
     */
    @Override
    protected <V, T> RequestResult<T> upload(final GsonConverter gsonConverter, final int action,
            @NonNull final Map<String, V> partsMap, final String description,
            final ProgressListener progressListener, final SubRequestCallback<T> listener,
            final boolean showToast) throws Exception {
        if (!checkNetwork(listener)) {
            return null;
        } else if (!checkLoginCode(listener)) {
            return null;
        } else if (partsMap.size() < 1) {
            // 请添加至少一个附件
            throw new Exception("No attachment exception");
        }

        Future<Result<T>> execute = executorService.submit(new Callable<Result<T>>() {

            @SuppressWarnings("unchecked")

            @Override
            public Result<T> call() throws Exception {
                Result<T> result = null;
                // One random boundary per upload is used both in the multipart/form-data
                // Content-Type header set by CommonRequestInterceptor and in
                // ProgressMultipartTypedOutput. The body's part delimiters must match the header's
                // boundary, or the server cannot split the parts.
                String boundary = UUID.randomUUID().toString();
                // ProgressMultipartTypedOutput receives progressListener together with the
                // boundary and the string "uploadFile", so upload progress is reported while the
                // body is written.
                RestAdapter adapter = new RestAdapter.Builder()//
                        .setEndpoint(Config.getAccessUrl())//
                        .setLogLevel(debug ? LogLevel.FULL : LogLevel.NONE)//
                        .setRequestInterceptor(new CommonRequestInterceptor(//
                                "multipart/form-data; boundary=" + boundary))
                        .setClient(okClient)//
                        .setConverter(gsonConverter)//
                        .setMultipartTypedOutput(new ProgressMultipartTypedOutput(boundary,
                                "uploadFile", progressListener))//
                        .build();
                ScheduleApi scheduleApi = adapter.create(ScheduleApi.class);
                RequestCallback<T> callback = null;
                if (listener != null) {
                    callback = new RequestCallback<T>(listener, showToast);
                    result = new Result<T>();
                    result.setRequestCallback(callback);
                }
                switch (action) {
                case R.string.action_task_save:
                    // 创建任务
                    if (listener != null) {
                        scheduleApi.newSchedule(partsMap, description, callback);
                    } else {
                        // The synchronous return values of newSchedule and updateSchedule are
                        // assigned directly, without the cast used in request().
                        result = scheduleApi.newSchedule(partsMap, description);
                    }
                    break;
                case R.string.action_task_update:
                    // 修改任务
                    if (listener != null) {
                        scheduleApi.updateSchedule(partsMap, description, callback);
                    } else {
                        result = scheduleApi.updateSchedule(partsMap, description);
                    }
                    break;
                }
                // Same rule as in request(): toast only without a listener, in the form
                // message(code).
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
