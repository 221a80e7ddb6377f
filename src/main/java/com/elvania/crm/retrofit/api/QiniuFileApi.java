/*
 * Declares the calls under /qiniufile: fetching an upload token, checking a file upload, logging
 * downloads and batch-logging uploads. Every call is a form-encoded POST and has both a Callback
 * form and a blocking form.
 */
package com.elvania.crm.retrofit.api;

import com.elvania.crm.data.model.Result;

import java.util.Map;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FieldMap;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

/**
 * 七牛云接口
 * 
 * @ClassName: QiniuFileApi
 */
public interface QiniuFileApi {
    // 获取七牛云上传token
    @FormUrlEncoded
    @POST("/qiniufile/getUploadToken")
    Result<String> getUploadToken(@Field("fileAccessType") String fileAccessType);

    /**
     * This hits the same path as the single-field blocking version. It sends fileAccessType as one
     * form field, and the token arrives through the callback as the Result's String payload.
     */
    @FormUrlEncoded
    @POST("/qiniufile/getUploadToken")
    void getUploadToken(@Field("fileAccessType") String fileAccessType, Callback<Result<String>> callback);

    /**
     * The map overloads post to the same token path but send each map entry as its own field, so
     * callers can include fields beyond fileAccessType. T is a method type parameter, so no
     * payload type is fixed here.
     */
    @FormUrlEncoded
    @POST("/qiniufile/getUploadToken")
    public <V, T> void getUploadToken(@FieldMap Map<String, V> params, Callback<Result<T>> callback);

    @FormUrlEncoded
    @POST("/qiniufile/getUploadToken")
    public <V, T> Result<T> getUploadToken(@FieldMap Map<String, V> params);


    @FormUrlEncoded
    @POST("/qiniufile/addDownloadLog")
    public <V, T> void addDownloadLog(@FieldMap Map<String, V> params, Callback<Result<T>> callback);

    @FormUrlEncoded
    @POST("/qiniufile/addDownloadLog")
    public <V, T> Result<T> addDownloadLog(@FieldMap Map<String, V> params);


    @FormUrlEncoded
    @POST("/qiniufile/checkFileUpload")
    public <V, T> void checkFileUpload(@FieldMap Map<String, V> params, Callback<Result<T>> callback);

    @FormUrlEncoded
    @POST("/qiniufile/checkFileUpload")
    public <V, T> Result<T> checkFileUpload(@FieldMap Map<String, V> params);


    /**
     * The method is named batchUploadLogs, but it posts to batchAddUploadLog1.
     */
    @FormUrlEncoded
    @POST("/qiniufile/batchAddUploadLog1")
    public <V, T> void batchUploadLogs(@FieldMap Map<String, V> params, Callback<Result<T>> callback);

    @FormUrlEncoded
    @POST("/qiniufile/batchAddUploadLog1")
    public <V, T> Result<T> batchUploadLogs(@FieldMap Map<String, V> params);
}
