/*
 * Declares the session and start-up endpoints as a Retrofit 1 interface: version check,
 * configuration fetch, invite link, password retrieval, login and logout. Each request is posted
 * as URL-encoded form fields built from the caller's map. Every endpoint has a blocking overload
 * that returns Result<T> on the calling thread. It also has a void overload that hands the Result
 * to a trailing Callback, and both overloads are bound to one path.
 */
package com.elvania.crm.retrofit.api;

import com.elvania.crm.data.model.Result;

import java.util.Map;

import retrofit.Callback;
import retrofit.http.FieldMap;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

/**
 * All paths sit under /mobile except getInviteLink, which posts to /common/inviteLink, so moving
 * the mobile paths to another base leaves that one unchanged. Map keys become form field names
 * exactly as written. Nothing in the interface checks which keys are present, so whatever map the
 * caller builds for login or getLoginPwd is posted as it stands.
 */
public interface LoginApi {
    /**
     * 检查版本
     *
     * @param params
     * @return
     */
    @FormUrlEncoded
    @POST("/mobile/checkversion")
    <V, T> Result<T> checkVersion(
            @FieldMap Map<String, V> params);

    /**
     * 检查版本
     *
     * @param params
     * @param callback
     */
    @FormUrlEncoded
    @POST("/mobile/checkversion")
    <V, T> void checkVersion(
            @FieldMap Map<String, V> params,
            final Callback<Result<T>> callback);


    /**
     * 初始化配置
     *
     * @param params
     * @return
     */
    @FormUrlEncoded
    @POST("/mobile/initConfig")
    <V, T> Result<T> initConfig(
            @FieldMap Map<String, V> params);

    /**
     * 初始化配置
     *
     * @param params
     * @param callback
     */
    @FormUrlEncoded
    @POST("/mobile/initConfig")
    <V, T> void initConfig(
            @FieldMap Map<String, V> params,
            final Callback<Result<T>> callback);


    /**
     * 获取邀请链接
     *
     * @param params
     * @return
     */
    @FormUrlEncoded
    @POST("/common/inviteLink")
    <V, T> Result<T> getInviteLink(
            @FieldMap Map<String, V> params);

    /**
     * 获取邀请链接
     *
     * @param params
     * @param callback
     */
    @FormUrlEncoded
    @POST("/common/inviteLink")
    <V, T> void getInviteLink(
            @FieldMap Map<String, V> params,
            final Callback<Result<T>> callback);

    /**
     * 获取登录密码
     *
     * @param params
     * @return
     */
    @FormUrlEncoded
    @POST("/mobile/pwd")
    <V, T> Result<T> getLoginPwd(@FieldMap Map<String, V> params);

    /**
     * 获取登录密码
     *
     * @param params
     * @param callback
     */
    @FormUrlEncoded
    @POST("/mobile/pwd")
    <V, T> void getLoginPwd(@FieldMap Map<String, V> params,
                            final Callback<Result<T>> callback);

    /**
     * 登陆接口
     *
     * @param params
     * @return
     */
    @FormUrlEncoded
    @POST("/mobile/login")
    <V, T> Result<T> login(
            @FieldMap Map<String, V> params);

    /**
     * 登陆接口
     *
     * @param params
     * @param callback
     */
    @FormUrlEncoded
    @POST("/mobile/login")
    <V, T> void login(@FieldMap Map<String, V> params,
                      final Callback<Result<T>> callback);


    /**
     * 登出接口
     *
     * @param params
     * @return
     */
    @FormUrlEncoded
    @POST("/mobile/logout")
    <V, T> Result<T> logout(
            @FieldMap Map<String, V> params);

    /**
     * 登出接口
     *
     * @param params
     * @param callback
     */
    @FormUrlEncoded
    @POST("/mobile/logout")
    <V, T> void logout(@FieldMap Map<String, V> params,
                       final Callback<Result<T>> callback);
}
