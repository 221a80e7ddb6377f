/*
 * Sends feed, topic, attention and related requests through DynamicApi on a background executor,
 * with one endpoint per R.string action id. The five-argument request runs the base-class network
 * and login checks, then queues a task that builds a RestAdapter, calls either the callback form
 * or the blocking form of the chosen endpoint, and for blocking calls may toast the server's
 * error. Callers get a RequestResult over the task's Future, or null when a check fails. The
 * executorService, interceptor and okClient come from BaseRequestProxy, and each request here uses
 * them.
 */
package com.elvania.crm.retrofit.http;

import com.elvania.crm.data.constant.Config;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.api.DynamicApi;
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

public class DynamicProxy extends BaseRequestProxy {

    /** Class log */
    private final Logger    logger   = LoggerFactory.getLogger(getClass());

    /* 调试属性 */
    protected static boolean debug   = BaseRequestProxy.debug & true;

    @Override
    protected <V, T> RequestResult<T> request(String accessUrl, GsonConverter converter, int actionId, Map<String, V> params,
        SubRequestCallback<T> callback, Boolean... flags) throws Exception {
        return null;
    }

    /**
     * Dispatches actionId to one of the DynamicApi endpoints and passes params unchanged. With a
     * callback, the answer arrives through RequestCallback, which also gets defaultAlert; without
     * one, the Future yields the server's Result and defaultAlert decides the toast at the end.
     * Returns null and queues nothing when a check fails, so every caller must test for null.
     */
    @SuppressWarnings("unchecked")
    protected <V, T> RequestResult<T> request(final GsonConverter converter, final int actionId, final Map<String, V> params,
        final SubRequestCallback<T> callback, final boolean defaultAlert) {

        // Network is checked before login, and each check receives the callback; the first false
        // return ends the method.
        if (!this.checkNetwork(callback)) {
            return null;
        }

        if (!this.checkLoginCode(callback)) {
            return null;
        }

        // The Future from the shared executor is wrapped at once, so the returned RequestResult
        // exists before any HTTP work has started.
        RequestResult<T> result = new RequestResult<T>(executorService.submit(new Callable<Result<T>>() {
            // Each run builds its own RestAdapter from Config.getAccessUrl(), the shared
            // interceptor and okClient, and the converter supplied by the caller, which decides
            // how the reply body is parsed into Result<T>.
            @Override
            public Result<T> call() throws Exception {
                // 创建RestAdapter对象
                RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(Config.getAccessUrl())
                    .setLogLevel(debug ? RestAdapter.LogLevel.FULL : RestAdapter.LogLevel.NONE).setRequestInterceptor(interceptor)
                    .setConverter(converter).setClient(okClient).build();

                // 创建feedAPI接口
                DynamicApi dynamicApi = restAdapter.create(DynamicApi.class);
                RequestCallback requestCallback = null;
                // Shadows the outer RequestResult; this Result<T> is what the Future completes
                // with.
                Result<T> result = null;
                // Callback forms of the API return nothing, so the task returns a placeholder
                // Result holding the RequestCallback while the reply goes to the callback.
                if (callback != null) {
                    requestCallback = new RequestCallback<>(callback, defaultAlert);
                    result = new Result<T>();
                    result.setRequestCallback(requestCallback);
                }
                // Every case follows one pattern: the callback form when a callback exists,
                // otherwise the blocking form, whose return value becomes result. With no default
                // branch, an unmatched id makes no call and leaves the placeholder or null. A new
                // endpoint needs a case here and a matching pair of methods in DynamicApi.
                switch (actionId) {
                case R.string.action_feed_find:
                    if (callback != null) {
                        dynamicApi.findFeed(params, requestCallback);
                    } else {
                        result = dynamicApi.findFeed(params);
                    }
                    break;
                case R.string.action_feed_interest:
                    if (callback != null) {
                        dynamicApi.interest(params, requestCallback);
                    } else {
                        result = dynamicApi.interest(params);
                    }
                    break;
                case R.string.action_feed_findIntrestDy:
                    if (callback != null) {
                        dynamicApi.findIntrestDy(params, requestCallback);
                    } else {
                        result = dynamicApi.findIntrestDy(params);
                    }
                    break;
                case R.string.action_feed_findDynamicByUserId:
                    if (callback != null) {
                        dynamicApi.findDynamicByUserId(params, requestCallback);
                    } else {
                        result = dynamicApi.findDynamicByUserId(params);
                    }
                    break;
                case R.string.action_feed_findAttention:
                    if (callback != null) {
                        dynamicApi.findAttention(params, requestCallback);
                    } else {
                        result = dynamicApi.findAttention(params);
                    }
                    break;
                case R.string.action_feed_findMyTopics:
                    if (callback != null) {
                        dynamicApi.findMyTopics(params, requestCallback);
                    } else {
                        result = dynamicApi.findMyTopics(params);
                    }
                    break;
                case R.string.action_feed_findMyAttenTopic:
                    if (callback != null) {
                        dynamicApi.findMyAttenTopic(params, requestCallback);
                    } else {
                        result = dynamicApi.findMyAttenTopic(params);
                    }
                    break;
                case R.string.action_feed_findAllTopics:
                    if (callback != null) {
                        dynamicApi.findAllTopics(params, requestCallback);
                    } else {
                        result = dynamicApi.findAllTopics(params);
                    }
                    break;
                case R.string.action_feed_attentionSomebody:
                    if (callback != null) {
                        dynamicApi.attentionSomebody(params, requestCallback);
                    } else {
                        result = dynamicApi.attentionSomebody(params);
                    }
                    break;
                case R.string.action_feed_findByTopic:
                    if (callback != null) {
                        dynamicApi.findByTopic(params, requestCallback);
                    } else {
                        result = dynamicApi.findByTopic(params);
                    }
                    break;
                case R.string.action_feed_approve:
                    if (callback != null) {
                        dynamicApi.approve(params, requestCallback);
                    } else {
                        result = dynamicApi.approve(params);
                    }
                    break;
                case R.string.action_feed_findAttentionNum:
                    if (callback != null) {
                        dynamicApi.findAttentionNum(params, requestCallback);
                    } else {
                        result = dynamicApi.findAttentionNum(params);
                    }
                    break;
                case R.string.action_feed_findRefMes:
                    if (callback != null) {
                        dynamicApi.findRefMes(params, requestCallback);
                    } else {
                        result = dynamicApi.findRefMes(params);
                    }
                    break;
                case R.string.action_feed_attentionTopic:
                    if (callback != null) {
                        dynamicApi.attentionTopic(params, requestCallback);
                    } else {
                        result = dynamicApi.attentionTopic(params);
                    }
                    break;
                case R.string.action_feed_delGroupFeed:
                    if (callback != null) {
                        dynamicApi.delGroupFeed(params, requestCallback);
                    } else {
                        result = dynamicApi.delGroupFeed(params);
                    }
                    break;
                // The ids reach findDyByIds through params like every other case; the map is never
                // inspected in this class.
                case R.string.action_feed_findDyByIds:
                    if (callback != null) {
                        dynamicApi.findDyByIds(params, requestCallback);
                    } else {
                        result = dynamicApi.findDyByIds(params);
                    }
                    break;
                case R.string.action_feed_delGroupComments:
                    if (callback != null) {
                        dynamicApi.delGroupComments(params, requestCallback);
                    } else {
                        result = dynamicApi.delGroupComments(params);
                    }
                    break;
                // These department and customer ids carry no action_feed_ prefix but are still
                // served by DynamicApi, so changes to their dispatch belong here.
                case R.string.action_get_all_dept_group:
                    if (callback != null) {
                        dynamicApi.getAllDepartmentAndCrmGroup(params, requestCallback);
                    } else {
                        result = dynamicApi.getAllDepartmentAndCrmGroup(params);
                    }
                    break;
                case R.string.action_get_realtion_dept:
                    if (callback != null) {
                        dynamicApi.getRealtionDept(params, requestCallback);
                    } else {
                        result = dynamicApi.getRealtionDept(params);
                    }
                    break;
                case R.string.action_customer_attention:
                    if (callback != null) {
                        dynamicApi.attentionCustomer(params, requestCallback);
                    } else {
                        result = dynamicApi.attentionCustomer(params);
                    }
                    break;
                // action_customer_feed calls createGroup, so the id and the method name differ.
                case R.string.action_customer_feed:
                    if (callback != null) {
                        dynamicApi.createGroup(params, requestCallback);
                    } else {
                        result = dynamicApi.createGroup(params);
                    }
                    break;
                // Adding a comment uses addGroupComments; its removal counterpart is
                // action_feed_delGroupComments above.
                case R.string.action_customer_feed_addGroupComments:
                    if (callback != null) {
                        dynamicApi.addGroupComments(params, requestCallback);
                    } else {
                        result = dynamicApi.addGroupComments(params);
                    }
                    break;
                // action_getSelfList has no feed prefix in its id but is dispatched to
                // DynamicApi.getSelfList in the same way.
                case R.string.action_getSelfList:
                    if (callback != null) {
                        dynamicApi.getSelfList(params, requestCallback);
                    } else {
                        result = dynamicApi.getSelfList(params);
                    }
                    break;
                case R.string.action_feed_findMyApproved:
                    if (callback != null) {
                        dynamicApi.findMyApproved(params, requestCallback);
                    } else {
                        result = dynamicApi.findMyApproved(params);
                    }
                    break;
                case R.string.action_feed_findMyReply:
                    if (callback != null) {
                        dynamicApi.findMyReply(params, requestCallback);
                    } else {
                        result = dynamicApi.findMyReply(params);
                    }
                    break;
                }

                // Only the blocking path toasts here; on the callback path RequestCallback
                // receives defaultAlert instead. Example: message "busy" with result code 2 gives
                // the toast "busy(2)"; a message without length gives none.
                if (callback == null && result != null) {
                    if (defaultAlert) {
                        String msg = result.getErrorMsg();
                        if (StringUtils.hasLength(msg)) {
                            Utils.showToast(msg.concat("(").concat(String.valueOf(result.getResultCode())).concat(")"));
                        }
                    }
                }

                // For callback calls this is the placeholder created above.
                return result;
            }
        }));

        // Returned before the task finishes, so it says nothing yet about success; failures are
        // seen through the Future or the callback.
        return result;
    }
}
