/*
 * Sends approval-workflow requests to ApprovalApi on a background executor and returns a
 * RequestResult that wraps the task's Future. The int action is compared against R.string ids to
 * pick one ApprovalApi method, and paramsMap is passed to it unchanged. With a listener, the call
 * uses Retrofit's callback form and the Future yields a placeholder Result that holds the
 * RequestCallback. Without a listener, the call blocks on the worker thread and the Future yields
 * the Result the server returned. Every request reads the inherited executorService, interceptor
 * and okClient.
 */
package com.elvania.crm.retrofit.http;

import com.elvania.crm.data.constant.Config;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.api.ApprovalApi;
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
import retrofit.converter.GsonConverter;

public class ApprovalProxy extends BaseRequestProxy {
    /**
     * The & true leaves the value of HttpRequestProxy.debug as it is. The value is copied once,
     * when the class initializes, so later changes to HttpRequestProxy.debug are not seen here.
     * When it is true, Retrofit logs the full request and response for calls made through this
     * proxy.
     */
    protected static boolean debug = HttpRequestProxy.debug & true;
    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Returns null, without submitting any work, when either checkNetwork or checkLoginCode
     * returns false, so callers must check for null before using the result. In listener mode
     * showToast is passed to RequestCallback; in blocking mode it is used after the switch.
     */
    protected <V, T> RequestResult<T> request(GsonConverter gsonConverter, final int action, final Map<String, V> paramsMap, final SubRequestCallback<T> listener,
            final boolean showToast) {
        if (!checkNetwork(listener) || !checkLoginCode(listener)) {
            return null;
        }

        // The Callable runs on the inherited executorService, so this method returns as soon as
        // the task is queued. The Callable reads the final parameters it captures.
        Future<Result<T>> future = executorService.submit(new Callable<Result<T>>() {

            @Override
            public Result<T> call() throws Exception {
                Result<T> result = null;

                // A new RestAdapter is built for each request. Config.getAccessUrl() is therefore
                // read when the task runs, not when request is called.
                RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(Config.getAccessUrl())
                        .setLogLevel(debug ? RestAdapter.LogLevel.FULL : RestAdapter.LogLevel.NONE).setRequestInterceptor(interceptor)
                        .setConverter(gsonConverter).setClient(okClient).build();
                ApprovalApi approvalApi = restAdapter.create(ApprovalApi.class);
                RequestCallback<T> callback = null;
                // In listener mode, result starts as an empty Result that carries the callback.
                // Retrofit's callback-style methods return nothing, so this placeholder is the
                // value the Future yields, and it is returned before the server replies.
                if (listener != null) {
                    callback = new RequestCallback<T>(listener, showToast);
                    result = new Result<T>();
                    result.setRequestCallback(callback);
                }
                // An action with no matching case calls nothing. The Future then yields the
                // placeholder in listener mode, or null when there is no listener. For example,
                // R.string.action_approval_state with no listener sets result to whatever
                // findProcessMap(paramsMap) returns, after the request has finished.
                switch (action) {
                case R.string.action_approval_detail:
                    if (listener != null) {
                        approvalApi.detail(paramsMap, callback);
                    } else {
                        result = approvalApi.detail(paramsMap);
                    }
                    break;
                case R.string.action_approval_operate:
                    if (listener != null) {
                        approvalApi.submitOrder(paramsMap, callback);
                    } else {
                        result = approvalApi.submitOrder(paramsMap);
                    }
                    break;
                case R.string.action_approval_handler_sure:
                    if (listener != null) {
                        approvalApi.completeTask(paramsMap, callback);
                    } else {
                        result = approvalApi.completeTask(paramsMap);
                    }
                    break;
                case R.string.action_approval_myapply:
                    if (listener != null) {
                        approvalApi.findMyApply(paramsMap, callback);
                    } else {
                        result = approvalApi.findMyApply(paramsMap);
                    }
                    break;
                case R.string.action_approval_myapproval:
                    if (listener != null) {
                        approvalApi.findMyApprove(paramsMap, callback);
                    } else {
                        result = approvalApi.findMyApprove(paramsMap);
                    }
                    break;
                case R.string.action_approval_myhandle:
                   if (listener != null) {
                       approvalApi.findMyExec(paramsMap, callback);
                   } else {
                       result = approvalApi.findMyExec(paramsMap);
                   }
                   break;          
                case R.string.action_approval_apply:
                    if (listener != null) {
                        approvalApi.submit(paramsMap, callback);
                    } else {
                        result = approvalApi.submit(paramsMap);
                    }
                    break;
                case R.string.action_approval_view_flowpath:
                    if (listener != null) {
                        approvalApi.editView(paramsMap, callback);
                    } else {
                        result = approvalApi.editView(paramsMap);
                    }
                    break;
                case R.string.action_approval_list_flowpath:
                    if (listener != null) {
                        approvalApi.listProcess(paramsMap, callback);
                    } else {
                        result = approvalApi.listProcess(paramsMap);
                    }
                    break;
                case R.string.action_approval_state:
                    if (listener != null) {
                        approvalApi.findProcessMap(paramsMap, callback);
                    } else {
                        result = approvalApi.findProcessMap(paramsMap);
                    }
                    break;
                case R.string.action_form_list_enable:
                    if (listener != null) {
                        approvalApi.listEnable(paramsMap, callback);
                    } else {
                        result = approvalApi.listEnable(paramsMap);
                    }
                    break;
                case R.string.action_approval_list_role:
                    if (listener != null) {
                        approvalApi.listRoles(paramsMap, callback);
                    } else {
                        result = approvalApi.listRoles(paramsMap);
                    }
                    break;
                case R.string.action_approval_new_flowpath:
                    if (listener != null) {
                        approvalApi.adddFlow(paramsMap, callback);
                    } else {
                        result = approvalApi.adddFlow(paramsMap);
                    }
                    break;
                case R.string.action_approval_form_content:
                    if (listener != null) {
                        approvalApi.findFormDefine(paramsMap, callback);
                    } else {
                        result = approvalApi.findFormDefine(paramsMap);
                    }
                    break;
                case R.string.action_approval_publish_opinion:
                    if (listener != null) {
                        approvalApi.publishDy(paramsMap, callback);
                    } else {
                        result = approvalApi.publishDy(paramsMap);
                    }
                    break;
                case R.string.action_add_comment:
                    if (listener != null) {
                        approvalApi.addComment(paramsMap, callback);
                    } else {
                        result = approvalApi.addComment(paramsMap);
                    }
                    break;
                case R.string.action_find_dynamic_log:
                    if (listener != null) {
                        approvalApi.findDynamicLog(paramsMap, callback);
                    } else {
                        result = approvalApi.findDynamicLog(paramsMap);
                    }
                    break;
                case R.string.action_get_territories:
                    if (listener != null) {
                        approvalApi.getInternalTerritories(paramsMap, callback);
                    } else {
                        result = approvalApi.getInternalTerritories(paramsMap);
                    }
                    break;
                case R.string.action_approval_apply_sure:
                    if (listener != null) {
                        approvalApi.confirm(paramsMap, callback);
                    } else {
                        result = approvalApi.confirm(paramsMap);
                    }
                    break;
                case R.string.action_remove_comment:
                    if (listener != null) {
                        approvalApi.removeComment(paramsMap, callback);
                    } else {
                        result = approvalApi.removeComment(paramsMap);
                    }
                    break;                    
                }
                // Toasts are shown only in blocking mode; with a listener, RequestCallback
                // receives showToast and decides. The text is the error message followed by the
                // result code in parentheses. For example, errorMsg "Not found" with code 404
                // shows "Not found(404)". No toast is shown unless StringUtils.hasLength accepts
                // errorMsg.
                if (listener == null && result != null && showToast) {
                    String errorMsg = result.getErrorMsg();
                    if (StringUtils.hasLength(errorMsg)) {
                        Utils.showToast(errorMsg.concat("(").concat(String.valueOf(result.getResultCode())).concat(")"));
                    }
                }
                return result;
            }

        });

        // The Future's get blocks until the Callable finishes. Any exception thrown by the
        // ApprovalApi call is rethrown from get, wrapped in an ExecutionException.
        return new RequestResult<T>(future);
    }

    @Override
    protected <V, T> RequestResult<T> request(String baseUrl, GsonConverter gsonConverter, int action, Map<String, V> paramsMap, SubRequestCallback<T> listener, Boolean... bool)
            throws Exception {
        return null;
    }



}
