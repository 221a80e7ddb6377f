/*
 * Sends contact requests through ContactApi on a background executor, with one endpoint per
 * R.string action id. The five-argument request runs the base-class network and login checks, then
 * queues a task that builds a RestAdapter, calls the callback or blocking form of the chosen
 * endpoint, and for blocking calls may toast the server's error. The caller gets a RequestResult
 * over the Future, or null if a check fails.
 */
package com.elvania.crm.retrofit.http;

import com.elvania.crm.data.constant.Config;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.api.ContactApi;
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

public class ContactProxy extends BaseRequestProxy {

    /** Class log */
    private final Logger    logger                  = LoggerFactory.getLogger(getClass());

    /* 调试属性 */
    protected static boolean debug                  = HttpRequestProxy.debug & true;

    @Override
    protected <V, T> RequestResult<T> request(final String accessUrl, final GsonConverter converter, final int actionId,
        final Map<String, V> params, final SubRequestCallback<T> callback, final Boolean... flags) throws Exception {
        return null;
    }

    /**
     * params is passed unchanged to the endpoint. With a callback, replies arrive through
     * RequestCallback, which also gets defaultAlert; without one, the Future yields the server's
     * Result. Returns null and queues nothing when a check fails.
     */
    @SuppressWarnings("unchecked")
    protected <V, T> RequestResult<T> request(final GsonConverter converter, final int actionId, final Map<String, V> params,
        final SubRequestCallback<T> callback, final boolean defaultAlert) {

        // The network check comes first; the method stops at the first check that returns false.
        if (!this.checkNetwork(callback)) {
            return null;
        }

        if (!this.checkLoginCode(callback)) {
            return null;
        }

        // Wraps the executor's Future and returns at once; the endpoint is read from
        // Config.getAccessUrl() only when the task runs, with a new RestAdapter each time.
        RequestResult<T> result = new RequestResult<T>(executorService.submit(new Callable<Result<T>>() {
            @Override
            public Result<T> call() throws Exception {
                // 创建RestAdapter对象
                RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(Config.getAccessUrl())
                        .setLogLevel(debug ? RestAdapter.LogLevel.FULL : RestAdapter.LogLevel.NONE).setRequestInterceptor(interceptor)
                        .setConverter(converter).setClient(okClient).build();

                // 创建联系人API接口
                ContactApi contactApi = restAdapter.create(ContactApi.class);
                RequestCallback requestCallback = null;
                Result<T> result = null;
                // The callback forms return nothing, so the task yields a placeholder Result
                // holding the RequestCallback while the reply goes to the callback.
                if (callback != null) {
                    requestCallback = new RequestCallback<>(callback, defaultAlert);
                    result = new Result<T>();
                    result.setRequestCallback(requestCallback);
                }

                switch (actionId) {
                case R.string.action_contact_init_detail:
                    /* 联系人明细初始化*/
                    if (callback != null) {
                        contactApi.initDetail(params, requestCallback);
                    } else {
                        result = contactApi.initDetail(params);
                    }
                    break;
                case R.string.action_contact_loadFeeds:
                    /* 加载联系人动态*/
                    if (callback != null) {
                        contactApi.listContactDynamics(params, requestCallback);
                    } else {
                        result = contactApi.listContactDynamics(params);
                    }
                    break;
                case R.string.action_contact_loadSharedUsers:
                    /* 加载联系人的所有共享人 */
                    if (callback != null) {
                        contactApi.loadSharedUsers(params, requestCallback);
                    } else {
                        result = contactApi.loadSharedUsers(params);
                    }
                    break;
                // Action ids and method names differ here: the owner change maps to moveContact,
                // and the batch share in the next case maps to shareContact.
                case R.string.action_updateContactOwner:
                    /* 更改联系人负责人*/
                    if (callback != null) {
                        contactApi.moveContact(params, requestCallback);
                    } else {
                        result = contactApi.moveContact(params);
                    }
                    break;
                case R.string.action_updateContactShareAclsForBatch:
                    /* 批量给联系人共享权限*/
                    if (callback != null) {
                        contactApi.shareContact(params, requestCallback);
                    } else {
                        result = contactApi.shareContact(params);
                    }
                    break;

                // Unknown ids make no call; the task then returns the placeholder, or null when
                // there is no callback.
                default:
                    break;
                }

                // Toasts only on the blocking path when defaultAlert is set; message "busy" with
                // code 2 shows "busy(2)".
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

        // Returned before the task finishes; failures thrown inside the task surface through the
        // Future.
        return result;
    }
}
