/*
 * Sends call-history requests to the server on a background executor, choosing one CallHistoryApi
 * method per R.string action id. The five-argument request first runs the base-class network and
 * login checks, then queues a task that builds a RestAdapter, calls either the callback form or
 * the blocking form of the chosen endpoint, and for blocking calls may toast the server's error.
 * The caller receives a RequestResult over the task's Future, or null when a check fails. The
 * executorService, interceptor and okClient used here come from BaseRequestProxy.
 */
package com.elvania.crm.retrofit.http;

import com.elvania.crm.data.constant.Config;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.api.CallHistoryApi;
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

public class CallHistoryProxy extends BaseRequestProxy {

    /** Class log */
    private final Logger    logger                = LoggerFactory.getLogger(getClass());

    /* 调试属性 */
    protected static boolean debug                = HttpRequestProxy.debug & true;

    @Override
    protected <V, T> RequestResult<T> request(final String accessUrl, final GsonConverter converter, final int actionId,
            final Map<String, V> params, final SubRequestCallback<T> callback, final Boolean... flags) throws Exception {
        return null;
    }

    /**
     * Starts the request chosen by actionId and passes params unchanged as the endpoint's argument
     * map. With a callback, the answer arrives through RequestCallback, which also receives
     * defaultAlert; without one, the Future yields the server's Result and defaultAlert decides
     * the toast further down. Returns null and queues nothing when a check fails, so callers must
     * test for null.
     */
    @SuppressWarnings("unchecked")
    protected <V, T> RequestResult<T> request(final GsonConverter converter, final int actionId, final Map<String, V> params,
            final SubRequestCallback<T> callback, final boolean defaultAlert) {

        // Network is checked before login; each check gets the callback, and the method stops at
        // the first one that returns false.
        if (!this.checkNetwork(callback)) {
            return null;
        }

        if (!this.checkLoginCode(callback)) {
            return null;
        }

        // RequestResult wraps the Future from the shared executor, so this returns at once while
        // the HTTP work runs later on an executor thread.
        RequestResult<T> result = new RequestResult<T>(executorService.submit(new Callable<Result<T>>() {
            // Each run builds a new RestAdapter that reads the endpoint from Config.getAccessUrl()
            // at that moment, so a changed access URL applies from the next request on.
            @Override
            public Result<T> call() throws Exception {

                // 创建RestAdapter对象
                RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(Config.getAccessUrl())
                        .setLogLevel(debug ? RestAdapter.LogLevel.FULL : RestAdapter.LogLevel.NONE).setRequestInterceptor(interceptor)
                        .setConverter(converter).setClient(okClient).build();

                // 创建通话记录API接口
                CallHistoryApi callHistoryApi = restAdapter.create(CallHistoryApi.class);
                RequestCallback requestCallback = null;
                Result<T> result = null;
                // The callback forms of the API return nothing, so the task returns a placeholder
                // Result that only carries the RequestCallback, and the reply reaches the caller
                // through the callback.
                if (callback != null) {
                    requestCallback = new RequestCallback<>(callback, defaultAlert);
                    result = new Result<T>();
                    result.setRequestCallback(requestCallback);
                }
                // An id without a case makes no HTTP call and leaves result as the placeholder
                // when there is a callback, or null when there is none.
                switch (actionId) {
                case R.string.action_call_history:
                    /* 获取通话历史记录 */
                    if (callback != null) {
                        callHistoryApi.listCallRecents(params, requestCallback);
                    } else {
                        result = callHistoryApi.listCallRecents(params);
                    }
                    break;
                case R.string.action_call_find_mail_list:
                    /* 查询邮件列表 */
                    if (callback != null) {
                        callHistoryApi.findMailList(params, requestCallback);
                    } else {
                        result = callHistoryApi.findMailList(params);
                    }
                    break;
                case R.string.action_call_get_audio_url:
                    // 获取录音文件路径
                    if (callback != null) {
                        callHistoryApi.getAudioUrl(params, requestCallback);
                    } else {
                        result = callHistoryApi.getAudioUrl(params);
                    }
                    break;
                case R.string.action_call_dial_opera:
                    /* 发起呼叫*/
                    if (callback != null) {
                        callHistoryApi.doCall(params, requestCallback);
                    } else {
                        result = callHistoryApi.doCall(params);
                    }
                    break;
                case R.string.action_call_stop_opera:
                    /* 挂断电话*/
                    if (callback != null) {
                        callHistoryApi.dialStop(params, requestCallback);
                    } else {
                        result = callHistoryApi.dialStop(params);
                    }
                    break;
                case R.string.action_call_record_detail:
                    /* 查询单条通话记录明细*/
                    if (callback != null) {
                        callHistoryApi.listCallDetailsByRecordId(params, requestCallback);
                    } else {
                        result = callHistoryApi.listCallDetailsByRecordId(params);
                    }
                    break;
                case R.string.action_call_record_detail_module:
                    /* 获取电话详情 */
                    if (callback != null) {
                        callHistoryApi.listCallDetails(params, requestCallback);
                    } else {
                        result = callHistoryApi.listCallDetails(params);
                    }
                    break;
                }

                // Only the blocking path toasts here. Example: error message "busy" with result
                // code 2 shows "busy(2)"; a message without length shows nothing.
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

        // Returned before the task has finished, so it says nothing yet about success; the outcome
        // shows up later through the Future or the callback.
        return result;
    }
}
