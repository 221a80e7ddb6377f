/*
 * Generic Retrofit 1 bindings where the caller passes the URL path at run time: form POST, GET
 * with a query string, multipart upload and file download, each in a Callback form and a blocking
 * form. Path values are inserted unencoded, so one method can reach any endpoint under the
 * adapter's base URL.
 */
package com.elvania.crm.retrofit.api;

import com.elvania.crm.data.model.Result;

import java.io.File;
import java.util.Map;

import retrofit.Callback;
import retrofit.http.FieldMap;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.PartMap;
import retrofit.http.Path;
import retrofit.http.QueryMap;

public interface BaseApi {
    /**
     * With encode = false, slashes are kept. The path "customer/list" gives POST /customer/list
     * rather than /customer%2Flist, so the value must already be URL-safe.
     */
    @POST("/{path}")
    @FormUrlEncoded
    <V, T> void request(@Path(value = "path", encode = false) String path,
            @FieldMap Map<String, V> params, Callback<Result<T>> callback);

    @POST("/{path}")
    @FormUrlEncoded
    <V, T> Result<T> request(@Path(value = "path", encode = false) String path,
            @FieldMap Map<String, V> params);

    /**
     * Entries of params go into the query string. For example, {page=2} on the path "a/b" gives
     * GET /a/b?page=2.
     */
    @GET("/{path}")
    <V, T> void requestGet(@Path(value = "path", encode = false) String path,
            @QueryMap Map<String, V> params, Callback<Result<T>> callback);

    @GET("/{path}")
    <V, T> Result<T> requestGet(@Path(value = "path", encode = false) String path,
            @QueryMap Map<String, V> params);

    @GET("/{fileKey}")
    <V> void downloadUnQiniu(@Path(value = "fileKey", encode = false) String fileKey,
            @QueryMap Map<String, V> params, Callback<Result<File>> callback);

    @GET("/{fileKey}")
    <V> Result<File> downloadUnQiniu(@Path(value = "fileKey", encode = false) String fileKey,
            @QueryMap Map<String, V> params);

    /**
     * Each params entry is sent as its own part. The description always goes in a part named
     * decription, so the receiving field must use that spelling.
     */
    @Multipart
    @POST("/{path}")
    <V, T> void upload(@Path(value = "path", encode = false) String path,
            @PartMap Map<String, V> params, @Part(value = "decription") String description,
            Callback<Result<T>> callback);

    @Multipart
    @POST("/{path}")
    <V, T> Result<T> upload(@Path(value = "path", encode = false) String path,
            @PartMap Map<String, V> params, @Part(value = "decription") String description);

    /**
     * These two uploads post to the adapter's root and return the raw T, not Result<T>, so the
     * reply is converted straight into the caller's type.
     */
    @Multipart
    @POST("/")
    <V, T> void upload(@PartMap Map<String, V> params,
            @Part(value = "decription") String description, Callback<T> callback);

    @Multipart
    @POST("/")
    <V, T> T upload(@PartMap Map<String, V> params, @Part(value = "decription") String description);

    @POST("/{path}")
    @FormUrlEncoded
    <V> void download(@Path(value = "path", encode = false) String path,
            @FieldMap Map<String, V> params, Callback<Result<File>> callback);

    @POST("/{path}")
    @FormUrlEncoded
    <V> Result<File> download(@Path(value = "path", encode = false) String path,
            @FieldMap Map<String, V> params);
}
