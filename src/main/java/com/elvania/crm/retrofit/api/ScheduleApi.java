/*
 * Declares the task calls: list, detail, comments, activity, progress, deletion, related module
 * data, download, attachments, parent and sub tasks, plus tag management and customer, contact and
 * lead search. Most are form-encoded POSTs whose map entries become form fields. Creating and
 * updating a task instead use multipart requests, where each map entry becomes a part next to a
 * separate description part. Each path is declared once with a Callback and once as a blocking
 * call that returns the Result.
 */
package com.elvania.crm.retrofit.api;

import com.elvania.crm.data.model.Result;

import java.util.Map;

import retrofit.Callback;
import retrofit.http.FieldMap;
import retrofit.http.FormUrlEncoded;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.PartMap;

/**
 * 任务管理的基本接口
 *
 */
public interface ScheduleApi {
    /**
     * 任务列表
     *
     * @param params
     */
    @FormUrlEncoded
    @POST("/scheduleEvent/getList")
    public <V, T> void getList(@FieldMap Map<String, V> params, Callback<Result<T>> callback);

    /**
     * 任务列表
     *
     * @param params
     */
    @FormUrlEncoded
    @POST("/scheduleEvent/getList")
    public <V, T> Result<T> getList(@FieldMap Map<String, V> params);

    /**
     * Fetches one task's detail. The Callback form returns immediately and delivers the Result
     * later.
     */
    @FormUrlEncoded
    @POST("/scheduleEvent/get")
    public <V, T> void getDetail(@FieldMap Map<String, V> params, Callback<Result<T>> callback);

    /**
     * The blocking detail call waits for the response and returns the parsed Result. Retrofit
     * throws a RetrofitError when the request or parsing fails.
     */
    @FormUrlEncoded
    @POST("/scheduleEvent/get")
    public <V, T> Result<T> getDetail(@FieldMap Map<String, V> params);

    /**
     * 获取明细评路
     *
     * @param params
     */
    @FormUrlEncoded
    @POST("/scheduleEvent/getComment")
    public <V, T> void getComment(@FieldMap Map<String, V> params, Callback<Result<T>> callback);

    /**
     * This blocking comment read uses the same path as the Callback form above.
     */
    @FormUrlEncoded
    @POST("/scheduleEvent/getComment")
    public <V, T> Result<T> getComment(@FieldMap Map<String, V> params);

    /**
     * 发表评论
     *
     * @param params
     */
    @FormUrlEncoded
    @POST("/scheduleEvent/addComment")
    public <V, T> void addComment(@FieldMap Map<String, V> params, Callback<Result<T>> callback);

    /**
     * This blocking comment post returns the server's Result for the new comment.
     */
    @FormUrlEncoded
    @POST("/scheduleEvent/addComment")
    public <V, T> Result<T> addComment(@FieldMap Map<String, V> params);

    /**
     * 删除评路
     *
     * @param params
     */
    @FormUrlEncoded
    @POST("/scheduleEvent/deleteComment")
    public <V, T> void deleteComment(@FieldMap Map<String, V> params, Callback<Result<T>> callback);

    /**
     * This blocking comment removal sends only the fields that the caller puts in the map.
     */
    @FormUrlEncoded
    @POST("/scheduleEvent/deleteComment")
    public <V, T> Result<T> deleteComment(@FieldMap Map<String, V> params);

    /**
     * 获取动态列表
     *
     * @param params
     */
    @FormUrlEncoded
    @POST("/scheduleEvent/getTaskDynamic")
    public <V, T> void getTaskDynamic(@FieldMap Map<String, V> params, Callback<Result<T>> callback);

    /**
     * This blocking form reads the task's activity list from getTaskDynamic.
     */
    @FormUrlEncoded
    @POST("/scheduleEvent/getTaskDynamic")
    public <V, T> Result<T> getTaskDynamic(@FieldMap Map<String, V> params);

    /**
     * 更新任务状态
     *
     * @param params
     */
    @FormUrlEncoded
    @POST("/scheduleEvent/updateProgress")
    public <V, T> void updateStatus(@FieldMap Map<String, V> params, Callback<Result<T>> callback);

    /**
     * updateStatus posts to /scheduleEvent/updateProgress, so the status change is sent under that
     * path.
     */
    @FormUrlEncoded
    @POST("/scheduleEvent/updateProgress")
    public <V, T> Result<T> updateStatus(@FieldMap Map<String, V> params);

    /**
     * 批量删除
     *
     * @param params
     */
    @FormUrlEncoded
    @POST("/scheduleEvent/deleteList")
    public <V, T> void batchDelete(@FieldMap Map<String, V> params, Callback<Result<T>> callback);

    /**
     * batchDelete goes to deleteList, while single-task delete below goes to
     * /scheduleEvent/delete.
     */
    @FormUrlEncoded
    @POST("/scheduleEvent/deleteList")
    public <V, T> Result<T> batchDelete(@FieldMap Map<String, V> params);

    /**
     * 删除
     *
     * @param params
     */
    @FormUrlEncoded
    @POST("/scheduleEvent/delete")
    public <V, T> void delete(@FieldMap Map<String, V> params, Callback<Result<T>> callback);

    /**
     * This blocking single delete returns the Result on the calling thread.
     */
    @FormUrlEncoded
    @POST("/scheduleEvent/delete")
    public <V, T> Result<T> delete(@FieldMap Map<String, V> params);

    /**
     * 查询所有表单类型信息
     *
     * @param params
     */
    @FormUrlEncoded
    @POST("/scheduleEvent/getRelModuleDatas")
    public <V, T> void getRelModuleDatas(@FieldMap Map<String, V> params, Callback<Result<T>> callback);

    /**
     * This blocking form fetches the related module data for the task forms.
     */
    @FormUrlEncoded
    @POST("/scheduleEvent/getRelModuleDatas")
    public <V, T> Result<T> getRelModuleDatas(@FieldMap Map<String, V> params);

    /**
     * 下载任务
     *
     * @param params
     */
    @FormUrlEncoded
    @POST("/scheduleEvent/down")
    public <V, T> void download(@FieldMap Map<String, V> params, Callback<Result<T>> callback);

    /**
     * download posts to /scheduleEvent/down and parses the reply into a Result envelope, not a raw
     * byte stream.
     */
    @FormUrlEncoded
    @POST("/scheduleEvent/down")
    public <V, T> Result<T> download(@FieldMap Map<String, V> params);

    /**
     * 修改任务
     *
     * @param params
     */
    @Multipart
    @POST("/scheduleEvent/mobleUpdate")
    public <V, T> void updateSchedule(@PartMap Map<String, V> params, @Part("decription") String description,
                                      Callback<Result<T>> callback);

    /**
     * This is the multipart blocking update. Each PartMap entry becomes its own part, and
     * description travels as an extra part named exactly decription.
     */
    @Multipart
    @POST("/scheduleEvent/mobleUpdate")
    public <V, T> Result<T> updateSchedule(@PartMap Map<String, V> params, @Part("decription") String description);

    /**
     * 获取任务附件列表
     *
     * @param params
     */
    @FormUrlEncoded
    @POST("/scheduleEvent/getAttList")
    public <V, T> void getAttachList(@FieldMap Map<String, V> params, Callback<Result<T>> callback);

    /**
     * The method is named getAttachList, but the path is /scheduleEvent/getAttList.
     */
    @FormUrlEncoded
    @POST("/scheduleEvent/getAttList")
    public <V, T> Result<T> getAttachList(@FieldMap Map<String, V> params);

    /**
     * 获取父任务列表
     *
     * @param params
     */
    @FormUrlEncoded
    @POST("/scheduleEvent/getParentTasks")
    public <V, T> void getParentTaskList(@FieldMap Map<String, V> params, Callback<Result<T>> callback);

    /**
     * This blocking form reads the list of parent tasks from getParentTasks.
     */
    @FormUrlEncoded
    @POST("/scheduleEvent/getParentTasks")
    public <V, T> Result<T> getParentTaskList(@FieldMap Map<String, V> params);

    /**
     * 获取子任务列表
     *
     * @param params
     */
    @FormUrlEncoded
    @POST("/scheduleEvent/getSubtask")
    public <V, T> void getSubtaskList(@FieldMap Map<String, V> params, Callback<Result<T>> callback);

    /**
     * This blocking form reads the sub-task list from getSubtask.
     */
    @FormUrlEncoded
    @POST("/scheduleEvent/getSubtask")
    public <V, T> Result<T> getSubtaskList(@FieldMap Map<String, V> params);

    /**
     * 新建任务
     *
     * @param params
     * @return
     */
    @Multipart
    @POST("/scheduleEvent/insert")
    public <V, T> Result<T> newSchedule(@PartMap Map<String, V> params, @Part("decription") String description);

    /**
     * This Callback form of newSchedule uses the same part layout as updateSchedule. Only the path
     * differs, /insert versus /mobleUpdate.
     */
    @Multipart
    @POST("/scheduleEvent/insert")
    public <V, T> void newSchedule(@PartMap Map<String, V> params, @Part("decription") String description,
                                   Callback<Result<T>> callback);

    /**
     * 添加标签
     *
     * @param params
     */
    @FormUrlEncoded
    @POST("/tag/add")
    public <V, T> void addTag(@FieldMap Map<String, V> params, Callback<Result<T>> callback);

    /**
     * Tag add, update and delete post under /tag, while the tag list below is read from
     * /bizTag/getAllTags.
     */
    @FormUrlEncoded
    @POST("/tag/add")
    public <V, T> Result<T> addTag(@FieldMap Map<String, V> params);

    /**
     * 修改标签
     *
     * @param params
     */
    @FormUrlEncoded
    @POST("/tag/update")
    public <V, T> void updateTag(@FieldMap Map<String, V> params, Callback<Result<T>> callback);

    /**
     * This blocking tag update returns the server's Result directly.
     */
    @FormUrlEncoded
    @POST("/tag/update")
    public <V, T> Result<T> updateTag(@FieldMap Map<String, V> params);

    /**
     * 删除标签
     *
     * @param params
     */
    @FormUrlEncoded
    @POST("/tag/delete")
    public <V, T> void deleteTag(@FieldMap Map<String, V> params, Callback<Result<T>> callback);

    /**
     * This blocking tag delete sends only the fields in the caller's map.
     */
    @FormUrlEncoded
    @POST("/tag/delete")
    public <V, T> Result<T> deleteTag(@FieldMap Map<String, V> params);

    /**
     * 获取标签列表
     *
     * @param params
     */
    @FormUrlEncoded
    @POST("/bizTag/getAllTags")
    public <V, T> void getAllTag(@FieldMap Map<String, V> params, Callback<Result<T>> callback);

    /**
     * This blocking form of the tag list posts to /bizTag/getAllTags.
     */
    @FormUrlEncoded
    @POST("/bizTag/getAllTags")
    public <V, T> Result<T> getAllTag(@FieldMap Map<String, V> params);

    /**
     * 搜索客户
     *
     */
    @FormUrlEncoded
    @POST("/customer/search")
    public <V, T> void searchCustomer(@FieldMap Map<String, V> params, Callback<Result<T>> callback);

    /**
     * This blocking customer search sends the caller's search fields as form fields.
     */
    @FormUrlEncoded
    @POST("/customer/search")
    public <V, T> Result<T> searchCustomer(@FieldMap Map<String, V> params);

    /**
     * 搜索联系人
     *
     */
    @FormUrlEncoded
    @POST("/contact/search")
    public <V, T> void searchContact(@FieldMap Map<String, V> params, Callback<Result<T>> callback);

    /**
     * This blocking contact search uses the same form-field pattern as the customer search.
     */
    @FormUrlEncoded
    @POST("/contact/search")
    public <V, T> Result<T> searchContact(@FieldMap Map<String, V> params);

    /**
     * 搜索线索
     *
     */
    @FormUrlEncoded
    @POST("/leads/search")
    public <V, T> void searchLeads(@FieldMap Map<String, V> params, Callback<Result<T>> callback);

    /**
     * This blocking lead search posts under /leads, the same prefix that TrailApi uses.
     */
    @FormUrlEncoded
    @POST("/leads/search")
    public <V, T> Result<T> searchLeads(@FieldMap Map<String, V> params);
}
