/*
 * Declares the form-encoded calls for resetting a password: account validation, verification-code
 * check and the reset itself. Each path is declared twice, once asynchronously with a Callback and
 * once as a blocking call.
 */
package com.elvania.crm.retrofit.api;

import com.elvania.crm.data.model.Result;

import java.util.Map;

import retrofit.Callback;
import retrofit.http.FieldMap;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public interface PasswordResetApi {

    /**
     * Every entry of params is sent as its own form field. The Callback receives the parsed Result
     * later, so this method returns at once.
     */
    @FormUrlEncoded
    @POST("/common/validateAccount")
    public <V, T> void getIdentifyCodeForPwdReset(@FieldMap Map<String, V> params, Callback<Result<T>> callback);

    /**
     * This blocking twin runs on the calling thread and returns the Result directly.
     */
    @FormUrlEncoded
    @POST("/common/validateAccount")
    public <V, T> Result<T> getIdentifyCodeForPwdReset(@FieldMap Map<String, V> params);

    @FormUrlEncoded
    @POST("/common/validateCode")
    public <V, T> void validateIdentifyCode(@FieldMap Map<String, V> params, Callback<Result<T>> callback);

    @FormUrlEncoded
    @POST("/common/validateCode")
    public <V, T> Result<T> validateIdentifyCode(@FieldMap Map<String, V> params);

    @FormUrlEncoded
    @POST("/common/repwd")
    public <V, T> void reset(@FieldMap Map<String, V> params, Callback<Result<T>> callback);

    @FormUrlEncoded
    @POST("/common/repwd")
    public <V, T> Result<T> reset(@FieldMap Map<String, V> params);
}
