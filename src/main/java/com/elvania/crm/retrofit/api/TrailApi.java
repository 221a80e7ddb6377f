/*
 * Declares the trial-opportunity calls, all form-encoded POSTs under /leads: save, create view,
 * delete, detail, list, feeds, four transfer paths, update and customer-type check. Each path has
 * an asynchronous Callback method and a blocking method that returns the Result. The caller's map
 * entries become the form fields.
 */
package com.elvania.crm.retrofit.api;

import com.elvania.crm.data.model.Result;

import java.util.Map;

import retrofit.Callback;
import retrofit.http.FieldMap;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

/**
 * ScheduleApi.searchLeads also posts under /leads, alongside these paths.
 */
public interface TrailApi {

    /**
     * 试用机会储存
     */
    @FormUrlEncoded
    @POST("/leads/save")
    public <V, T> void savaTrailSeasPool(@FieldMap Map<String, V> params, Callback<Result<T>> callback);

    /**
     * savaTrailSeasPool posts to /leads/save. The blocking form returns the parsed Result, and
     * Retrofit throws a RetrofitError if the call fails.
     */
    @FormUrlEncoded
    @POST("/leads/save")
    public <V, T> Result<T> savaTrailSeasPool(@FieldMap Map<String, V> params);

    /**
     * 试用机会保存
     */
    @FormUrlEncoded
    @POST("/leads/createViewToMobile")
    public <V, T> void trailCreateViewSeasPool(@FieldMap Map<String, V> params, Callback<Result<T>> callback);

    /**
     * The blocking form posts to /leads/createViewToMobile and waits for its Result.
     */
    @FormUrlEncoded
    @POST("/leads/createViewToMobile")
    public <V, T> Result<T> trailCreateViewSeasPool(@FieldMap Map<String, V> params);

    /**
     * 试用机会删除
     */
    @FormUrlEncoded
    @POST("/leads/del")
    public <V, T> void trailDelSeasPool(@FieldMap Map<String, V> params, Callback<Result<T>> callback);

    /**
     * The blocking delete posts to /leads/del with only the fields from the caller's map.
     */
    @FormUrlEncoded
    @POST("/leads/del")
    public <V, T> Result<T> trailDelSeasPool(@FieldMap Map<String, V> params);

    /**
     * 试用机会明细
     */
    @FormUrlEncoded
    @POST("/leads/detail")
    public <V, T> void trailDetailSeasPool(@FieldMap Map<String, V> params, Callback<Result<T>> callback);

    /**
     * This blocking detail lookup posts to /leads/detail.
     */
    @FormUrlEncoded
    @POST("/leads/detail")
    public <V, T> Result<T> trailDetailSeasPool(@FieldMap Map<String, V> params);

    /**
     * 试用机会列表
     */
    @FormUrlEncoded
    @POST("/leads/listView")
    public <V, T> void trailListSeasPool(@FieldMap Map<String, V> params, Callback<Result<T>> callback);

    /**
     * This blocking list fetch posts to /leads/listView, and any paging or filter fields must be
     * in params.
     */
    @FormUrlEncoded
    @POST("/leads/listView")
    public <V, T> Result<T> trailListSeasPool(@FieldMap Map<String, V> params);

    /**
     * 试用机会流程
     */
    @FormUrlEncoded
    @POST("/leads/loadFeeds")
    public <V, T> void trailLoadFeedsSeasPool(@FieldMap Map<String, V> params, Callback<Result<T>> callback);

    /**
     * This blocking feed load posts to /leads/loadFeeds.
     */
    @FormUrlEncoded
    @POST("/leads/loadFeeds")
    public <V, T> Result<T> trailLoadFeedsSeasPool(@FieldMap Map<String, V> params);

    /**
     * 试用机会流程
     */
    @FormUrlEncoded
    @POST("/leads/transferNewCusCon")
    public <V, T> void trailTransferNewCusCon(@FieldMap Map<String, V> params, Callback<Result<T>> callback);

    /**
     * This is one of four transfer paths, along with transferPre, transfer and
     * transferUpdateMineCus. It posts to /leads/transferNewCusCon.
     */
    @FormUrlEncoded
    @POST("/leads/transferNewCusCon")
    public <V, T> Result<T> trailTransferNewCusCon(@FieldMap Map<String, V> params);

    /**
     * 试用机会流程
     */
    @FormUrlEncoded
    @POST("/leads/transferPre")
    public <V, T> void trailTransferPreSeasPool(@FieldMap Map<String, V> params, Callback<Result<T>> callback);

    /**
     * This blocking form posts to /leads/transferPre.
     */
    @FormUrlEncoded
    @POST("/leads/transferPre")
    public <V, T> Result<T> trailTransferPreSeasPool(@FieldMap Map<String, V> params);

    /**
     * 试用机会流程
     */
    @FormUrlEncoded
    @POST("/leads/transfer")
    public <V, T> void trailTransferSeasPool(@FieldMap Map<String, V> params, Callback<Result<T>> callback);

    /**
     * This blocking form posts to /leads/transfer.
     */
    @FormUrlEncoded
    @POST("/leads/transfer")
    public <V, T> Result<T> trailTransferSeasPool(@FieldMap Map<String, V> params);

    /**
     * 试用机会流程
     */
    @FormUrlEncoded
    @POST("/leads/transferUpdateMineCus")
    public <V, T> void trailTransferUpdateMineCus(@FieldMap Map<String, V> params, Callback<Result<T>> callback);

    /**
     * This blocking form posts to /leads/transferUpdateMineCus.
     */
    @FormUrlEncoded
    @POST("/leads/transferUpdateMineCus")
    public <V, T> Result<T> trailTransferUpdateMineCus(@FieldMap Map<String, V> params);

    /**
     * 试用机会流程
     */
    @FormUrlEncoded
    @POST("/leads/update")
    public <V, T> void trailUpdate(@FieldMap Map<String, V> params, Callback<Result<T>> callback);

    /**
     * Both trailUpdate forms post to /leads/update.
     */
    @FormUrlEncoded
    @POST("/leads/update")
    public <V, T> Result<T> trailUpdate(@FieldMap Map<String, V> params);

    /**
     *试用改变客户类型
     */
    @FormUrlEncoded
    @POST("/leads/checkCustomeType")
    public <V, T> void trailCheckCustomeType(@FieldMap Map<String, V> params, Callback<Result<T>> callback);

    /**
     * This blocking form posts to /leads/checkCustomeType and returns that Result.
     */
    @FormUrlEncoded
    @POST("/leads/checkCustomeType")
    public <V, T> Result<T> trailCheckCustomeType(@FieldMap Map<String, V> params);
}
