/*
 * Binds workflow HTTP calls to Retrofit 1 methods. Every method posts its params map as a
 * form-encoded body to a fixed path under /wf_order, /wf_form, /wf_pro, /wf_role or /common, and
 * the reply is converted into a Result<T>. Each path is declared twice: once with a trailing
 * Callback for an asynchronous call, and once returning Result<T> for a blocking call. The
 * interface holds no state; a RestAdapter builds the proxy and resolves each path against its
 * endpoint.
 */
package com.elvania.crm.retrofit.api;

import com.elvania.crm.data.model.Result;

import java.util.Map;

import retrofit.Callback;
import retrofit.http.FieldMap;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public interface ApprovalApi {

    /**
     * The asynchronous form returns at once. Retrofit later calls callback.success with the
     * converted Result, or callback.failure with a RetrofitError on a network, HTTP-status or
     * conversion error. Every void method in these interfaces follows this pattern.
     */
    @POST("/wf_order/submitOrder")
    @FormUrlEncoded
    <V, T> void submitOrder(@FieldMap Map<String, V> params, Callback<Result<T>> callback);

    /**
     * The blocking form runs the request on the calling thread and throws RetrofitError instead of
     * returning when the call fails, so it must not be called from a thread that may not block.
     */
    @POST("/wf_order/submitOrder")
    @FormUrlEncoded
    <V, T> Result<T> submitOrder(@FieldMap Map<String, V> params);

    /**
     * submit and submitOrder post to different paths, so one cannot stand in for the other.
     */
    @POST("/wf_order/submit")
    @FormUrlEncoded
    <V, T> void submit(@FieldMap Map<String, V> params, Callback<Result<T>> callback);

    @POST("/wf_order/submit")
    @FormUrlEncoded
    <V, T> Result<T> submit(@FieldMap Map<String, V> params);

    /**
     * listEnable, listProcess and findFormDefine are the members that use the /wf_form prefix
     * rather than /wf_order.
     */
    @POST("/wf_form/listEnable")
    @FormUrlEncoded
    <V, T> void listEnable(@FieldMap Map<String, V> params, Callback<Result<T>> callback);

    @POST("/wf_form/listEnable")
    @FormUrlEncoded
    <V, T> Result<T> listEnable(@FieldMap Map<String, V> params);

    @POST("/wf_order/findDynamicLog")
    @FormUrlEncoded
    <V, T> void findDynamicLog(@FieldMap Map<String, V> params, Callback<Result<T>> callback);

    @POST("/wf_order/findDynamicLog")
    @FormUrlEncoded
    <V, T> Result<T> findDynamicLog(@FieldMap Map<String, V> params);

    @POST("/wf_order/detail")
    @FormUrlEncoded
    <V, T> void detail(@FieldMap Map<String, V> params, Callback<Result<T>> callback);

    @POST("/wf_order/detail")
    @FormUrlEncoded
    <V, T> Result<T> detail(@FieldMap Map<String, V> params);

    @POST("/wf_order/completeTask")
    @FormUrlEncoded
    <V, T> void completeTask(@FieldMap Map<String, V> params, Callback<Result<T>> callback);

    @POST("/wf_order/completeTask")
    @FormUrlEncoded
    <V, T> Result<T> completeTask(@FieldMap Map<String, V> params);

    @POST("/wf_order/findMyApprove")
    @FormUrlEncoded
    <V, T> void findMyApprove(@FieldMap Map<String, V> params, Callback<Result<T>> callback);

    @POST("/wf_order/findMyApprove")
    @FormUrlEncoded
    <V, T> Result<T> findMyApprove(@FieldMap Map<String, V> params);

    @POST("/wf_order/findMyExec")
    @FormUrlEncoded
    <V, T> void findMyExec(@FieldMap Map<String, V> params, Callback<Result<T>> callback);

    @POST("/wf_order/findMyExec")
    @FormUrlEncoded
    <V, T> Result<T> findMyExec(@FieldMap Map<String, V> params);

    @POST("/wf_order/findMyApply")
    @FormUrlEncoded
    <V, T> void findMyApply(@FieldMap Map<String, V> params, Callback<Result<T>> callback);

    @POST("/wf_order/findMyApply")
    @FormUrlEncoded
    <V, T> Result<T> findMyApply(@FieldMap Map<String, V> params);

    @POST("/wf_form/listProcess")
    @FormUrlEncoded
    <V, T> void listProcess(@FieldMap Map<String, V> params, Callback<Result<T>> callback);

    @POST("/wf_form/listProcess")
    @FormUrlEncoded
    <V, T> Result<T> listProcess(@FieldMap Map<String, V> params);

    @POST("/wf_pro/add")
    @FormUrlEncoded
    <V, T> void adddFlow(@FieldMap Map<String, V> params, Callback<Result<T>> callback);

    @POST("/wf_pro/add")
    @FormUrlEncoded
    <V, T> Result<T> adddFlow(@FieldMap Map<String, V> params);

    @POST("/wf_pro/editView")
    @FormUrlEncoded
    <V, T> void editView(@FieldMap Map<String, V> params, Callback<Result<T>> callback);

    @POST("/wf_pro/editView")
    @FormUrlEncoded
    <V, T> Result<T> editView(@FieldMap Map<String, V> params);

    /**
     * listRoles is the only member that uses the /wf_role prefix.
     */
    @POST("/wf_role/list")
    @FormUrlEncoded
    <V, T> void listRoles(@FieldMap Map<String, V> params, Callback<Result<T>> callback);

    @POST("/wf_role/list")
    @FormUrlEncoded
    <V, T> Result<T> listRoles(@FieldMap Map<String, V> params);

    /**
     * getInternalTerritories uses the /common prefix, not a workflow prefix, so a change to the
     * workflow paths does not reach it.
     */
    @POST("/common/getInternalTerritories")
    @FormUrlEncoded
    <V, T> void getInternalTerritories(@FieldMap Map<String, V> params, Callback<Result<T>> callback);

    @POST("/common/getInternalTerritories")
    @FormUrlEncoded
    <V, T> Result<T> getInternalTerritories(@FieldMap Map<String, V> params);

    @POST("/wf_form/findFormDefine")
    @FormUrlEncoded
    <V, T> void findFormDefine(@FieldMap Map<String, V> params, Callback<Result<T>> callback);

    @POST("/wf_form/findFormDefine")
    @FormUrlEncoded
    <V, T> Result<T> findFormDefine(@FieldMap Map<String, V> params);

    /**
     * confirm and completeTask are separate paths. Any id that ties the call to an order or task
     * must be put in params by the caller.
     */
    @POST("/wf_order/confirm")
    @FormUrlEncoded
    <V, T> void confirm(@FieldMap Map<String, V> params, Callback<Result<T>> callback);

    @POST("/wf_order/confirm")
    @FormUrlEncoded
    <V, T> Result<T> confirm(@FieldMap Map<String, V> params);

    @POST("/wf_order/findProcessMap")
    @FormUrlEncoded
    <V, T> void findProcessMap(@FieldMap Map<String, V> params, Callback<Result<T>> callback);

    @POST("/wf_order/findProcessMap")
    @FormUrlEncoded
    <V, T> Result<T> findProcessMap(@FieldMap Map<String, V> params);

    @POST("/wf_order/publishDy")
    @FormUrlEncoded
    <V, T> void publishDy(@FieldMap Map<String, V> params, Callback<Result<T>> callback);

    @POST("/wf_order/publishDy")
    @FormUrlEncoded
    <V, T> Result<T> publishDy(@FieldMap Map<String, V> params);

    /**
     * addComment and removeComment take all their inputs from params. Nothing here links a removal
     * to an earlier addition.
     */
    @POST("/wf_order/addComment")
    @FormUrlEncoded
    <V, T> void addComment(@FieldMap Map<String, V> params, Callback<Result<T>> callback);

    @POST("/wf_order/addComment")
    @FormUrlEncoded
    <V, T> Result<T> addComment(@FieldMap Map<String, V> params);

    @POST("/wf_order/removeComment")
    @FormUrlEncoded
    <V, T> void removeComment(@FieldMap Map<String, V> params, Callback<Result<T>> callback);

    @POST("/wf_order/removeComment")
    @FormUrlEncoded
    <V, T> Result<T> removeComment(@FieldMap Map<String, V> params);

}
