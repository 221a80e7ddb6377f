/*
 * Declares the permission lookups: a user's rights, the subordinate users the caller may manage,
 * and whether a user has department-manager rights. Each is a form-encoded POST with a Callback
 * form and a blocking form.
 */
package com.elvania.crm.retrofit.api;

import com.elvania.crm.data.model.Result;

import java.util.Map;

import retrofit.Callback;
import retrofit.http.FieldMap;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public interface RightApi {
    /**
     * 获取权限信息
     *
     * @param params
     * @param <V>
     * @param <T>
     */
    @FormUrlEncoded
    @POST("/crmRight/getRightByUserId")
    public <V, T> void attenceInsert(@FieldMap Map<String, V> params, Callback<Result<T>> callback);

    /**
     * Posts to /crmRight/getRightByUserId, like the Callback form above. The Result is returned on
     * the calling thread.
     */
    @FormUrlEncoded
    @POST("/crmRight/getRightByUserId")
    public <V, T> Result<T> attenceInsert(@FieldMap Map<String, V> params);

    // begin
    // ///////////获取用户有权限操作的下属user///////////////////////
    /**
     * 获取用户有权限操作的下属USER 信息
     *
     * @param
     */
    @FormUrlEncoded
    @POST("/crmRight/getManageredUsers")
    public <V, T> void getManageredUsers(@FieldMap Map<String, V> params, Callback<Result<T>> callback);

    /**
     * The map is sent field by field as given, and this interface adds no keys of its own. Any
     * field the server needs must already be in params.
     */
    @FormUrlEncoded
    @POST("/crmRight/getManageredUsers")
    public <V, T> Result<T> getManageredUsers(@FieldMap Map<String, V> params);
    // end
    // ///////////获取用户有权限操作的下属user///////////////////////

    /**
     * 判断是否是部门经理
     *
     * @param params
     * @param <V>
     * @param <T>
     */
    @FormUrlEncoded
    @POST("/crmRight/getDepartManagerRightByUserId")
    public <V, T> void getDepartManagerRightByUserId(@FieldMap Map<String, V> params, Callback<Result<T>> callback);

    @FormUrlEncoded
    @POST("/crmRight/getDepartManagerRightByUserId")
    public <V, T> Result<T> getDepartManagerRightByUserId(@FieldMap Map<String, V> params);

}
