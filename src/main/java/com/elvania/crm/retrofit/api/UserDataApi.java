/*
 * Declares the account-side calls: tenant properties, user profile read and save, mobile order
 * creation and order status check, file upload, base data, and the authorisation-centre app list.
 * Most are form POSTs paired as Callback and blocking forms, and uploads go as multipart requests.
 * The app list is a GET that puts its map into the query string and exists only in Callback form.
 */
package com.elvania.crm.retrofit.api;

import com.netease.notification.FileUploaded;
import com.elvania.crm.data.model.Result;

import java.util.Map;

import retrofit.Callback;
import retrofit.http.FieldMap;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.PartMap;
import retrofit.http.QueryMap;
import retrofit.mime.TypedFile;

/**
 * Every call's payload is wrapped in Result. The one fixed payload type here is FileUploaded, used
 * in the Callback form of uploadIcon.
 */
public interface UserDataApi {
    /**
     * Reads tenant properties. As elsewhere, the caller's map is sent field by field and no key is
     * added here.
     */
    @FormUrlEncoded
    @POST("/tenant/getProp")
    public <V, T> void getTenantInfo(@FieldMap Map<String, V> params, Callback<Result<T>> callback);

    /**
     * This blocking form of the tenant property read returns the Result on the calling thread.
     */
    @FormUrlEncoded
    @POST("/tenant/getProp")
    public <V, T> Result<T> getTenantInfo(@FieldMap Map<String, V> params);

    /**
     * 获取个人用户信息
     *
     * @param
     * @param <T> 返回数据类型
     */
    @FormUrlEncoded
    @POST("/crmUser/getUserInfo")
    public <V, T> void getUserInfo(@FieldMap Map<String, V> params, Callback<Result<T>> callback);

    /**
     * This blocking form of the user profile read returns the parsed Result, or Retrofit throws a
     * RetrofitError on failure.
     */
    @FormUrlEncoded
    @POST("/crmUser/getUserInfo")
    public <V, T> Result<T> getUserInfo(@FieldMap Map<String, V> params);

    /**
     * 保存个人用户信息
     *
     * @param
     * @param <V>
     * @param <T> 返回数据类型
     */
    @FormUrlEncoded
    @POST("/crmUser/saveUserInfo")
    public <V, T> void saveUserInfo(@FieldMap Map<String, V> params, Callback<Result<T>> callback);

    /**
     * This blocking profile save sends only the fields in the caller's map.
     */
    @FormUrlEncoded
    @POST("/crmUser/saveUserInfo")
    public <V, T> Result<T> saveUserInfo(@FieldMap Map<String, V> params);

    /**
     * 生成订单
     *
     * @param params
     */
    @FormUrlEncoded
    @POST("/order/createFromMobile")
    public <V, T> void createFromMobile(@FieldMap Map<String, V> params, Callback<Result<T>> callback);

    /**
     * This blocking form posts to /order/createFromMobile and returns its Result.
     */
    @FormUrlEncoded
    @POST("/order/createFromMobile")
    public <V, T> Result<T> createFromMobile(@FieldMap Map<String, V> params);

    /**
     * 验证支付完成
     *
     * @param params
     */
    @FormUrlEncoded
    @POST("/order/checkOrderStatus")
    public <V, T> void checkOrderStatus(@FieldMap Map<String, V> params, Callback<Result<T>> callback);

    /**
     * Each call is a single status request, and nothing here repeats it. Any waiting for payment
     * to finish means calling it again.
     */
    @FormUrlEncoded
    @POST("/order/checkOrderStatus")
    public <V, T> Result<T> checkOrderStatus(@FieldMap Map<String, V> params);

    /**
     * 文件上传
     *
     * @param
     * @param <V>
     * @param <T> 返回数据类型
     */
    @Multipart
    @POST("/crmUser/uploadToFileSystem")
    public <V, T> void upload(@PartMap Map<String, V> params, @Part("decription") String description,
                              Callback<Result<T>> callback);

    /**
     * This is the blocking multipart upload to uploadToFileSystem. The same path also serves
     * uploadIcon, which sends a TypedFile, a module and an item id as fixed parts instead of a
     * map.
     */
    @Multipart
    @POST("/crmUser/uploadToFileSystem")
    public <V, T> Result<T> upload(@PartMap Map<String, V> params, @Part("decription") String description);

    /**
     * @param file
     * @param module
     * @param itemId
     * @param callback
     */
    @Multipart
    @POST("/crmUser/uploadToFileSystem")
    public void uploadIcon(@Part("uploadFile") TypedFile file, @Part("uploadModule") String module,
                           @Part("itemid") String itemId, Callback<Result<FileUploaded>> callback);

    /**
     * @param file
     * @param module
     * @param itemId
     * @param <T>
     * @return
     */
    @Multipart
    @POST("/crmUser/uploadToFileSystem")
    public <T> Result<T> uploadIcon(@Part("uploadFile") TypedFile file, @Part("uploadModule") String module,
                                    @Part("itemid") String itemId);

    /**
     * 获取移动基础数据
     *
     * @param
     * @param <T> 返回数据类型
     */
    @FormUrlEncoded
    @POST("/mobile/getBaseData")
    public <V, T> void getBaseData(@FieldMap Map<String, V> params, Callback<Result<T>> callback);

    /**
     * This blocking form posts to /mobile/getBaseData and returns the Result directly.
     */
    @FormUrlEncoded
    @POST("/mobile/getBaseData")
    public <V, T> Result<T> getBaseData(@FieldMap Map<String, V> params);

    // ----授权中心，应用列表个人信息接口----
    /**
     * 获取个人信息
     */
    @GET("/authz/apps")
    public <V, T> void getAuthzApps(@QueryMap Map<String, V> params, Callback<Result<T>> callback);
    // ----授权中心，应用列表个人信息接口----
}
