/*
 * Declares form-encoded POST endpoints under the /statistics and /activity paths, each in a
 * Callback form and a blocking form returning Result<T>. All request fields come from the caller's
 * map.
 */
package com.elvania.crm.retrofit.api;

import com.elvania.crm.data.model.Result;

import java.util.Map;

import retrofit.Callback;
import retrofit.http.FieldMap;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public interface CountApi {

    @POST("/statistics/getCountInfo")
    @FormUrlEncoded
    <V, T> void getCountInfo(@FieldMap Map<String, V> params, Callback<Result<T>> callback);

    @POST("/statistics/getCountInfo")
    @FormUrlEncoded
    <V, T> Result<T> getCountInfo(@FieldMap Map<String, V> params);


    /**
     * The spelling getMobliePageInfo in the annotation is part of the URL, so changing it changes
     * the request target.
     */
    @POST("/statistics/getMobliePageInfo")
    @FormUrlEncoded
    <V, T> void getMobliePageInfo(@FieldMap Map<String, V> params, Callback<Result<T>> callback);

    @POST("/statistics/getMobliePageInfo")
    @FormUrlEncoded
    <V, T> Result<T> getMobliePageInfo(@FieldMap Map<String, V> params);

    /**
     * activeTypeList posts to /activity/findListItem, outside the /statistics prefix used by the
     * other methods here.
     */
    @POST("/activity/findListItem")
    @FormUrlEncoded
    <V, T> void activeTypeList(@FieldMap Map<String, V> params, Callback<Result<T>> callback);

    @POST("/activity/findListItem")
    @FormUrlEncoded
    <V, T> Result<T> activeTypeList(@FieldMap Map<String, V> params);
}
