/*
 * Declares the instant-messaging endpoints as a Retrofit 1 interface whose proxy posts URL-encoded
 * form fields, or multipart parts for upload. The paths fall into three families: /imGroup for
 * groups, members and history, /imAddressBook for department directory data, and /jms for login,
 * logout, sending, file transfer and group notifications. Each endpoint has a blocking overload
 * returning Result<T> on the calling thread. It also has a void overload that reports later
 * through a trailing Callback, and both overloads are bound to the same path.
 */
package com.elvania.crm.retrofit.api;

import com.elvania.crm.data.model.Result;

import java.io.File;
import java.util.Map;

import retrofit.Callback;
import retrofit.http.FieldMap;
import retrofit.http.FormUrlEncoded;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.PartMap;

public interface IMApi {

    /**
     * 添加群组
     *
     * @param params
     * @return
     */
    @FormUrlEncoded
    @POST("/imGroup/add")
    <V, T> Result<T> addGroup(@FieldMap Map<String, V> params);

    /**
     * 添加群组
     *
     * @param params
     * @param callback
     */
    @FormUrlEncoded
    @POST("/imGroup/add")
    <V, T> void addGroup(@FieldMap Map<String, V> params, final Callback<Result<T>> callback);

    /**
     * 添加成员到群组(如果包含该群组的成员就什么不处理)
     *
     * @param params
     * @return
     */
    @FormUrlEncoded
    @POST("/imGroup/addUsers")
    <V, T> Result<T> addUsers(@FieldMap Map<String, V> params);

    /**
     * 添加成员到群组(如果包含该群组的成员就什么不处理)
     *
     * @param params
     * @param callback
     */
    @FormUrlEncoded
    @POST("/imGroup/addUsers")
    <V, T> void addUsers(@FieldMap Map<String, V> params, final Callback<Result<T>> callback);

    /**
     * focus模式下，没有用户同时关闭时，调用。消费对应的channel
     *
     * @param params
     * @return
     */
    @FormUrlEncoded
    @POST("/im/channel/cmd/consumeByGroupId")
    <V, T> Result<T> consumeByGroupId(@FieldMap Map<String, V> params);

    /**
     * 下载
     *
     * @param params
     * @return
     */
    @FormUrlEncoded
    @POST("/jms/imDown")
    <V> Result<File> download(
            @FieldMap Map<String, V> params);

    /**
     * 下载
     *
     * @param params
     * @param callback
     */
    @FormUrlEncoded
    @POST("/jms/imDown")
    <V> void download(
            @FieldMap Map<String, V> params,
            final Callback<Result<File>> callback);

    /**
     * 查询所有自己的群
     *
     * @param params
     * @return
     */
    @FormUrlEncoded
    @POST("/imGroup/getAllGroupBySelf")
    <V, T> Result<T> getAllGroupBySelf(@FieldMap Map<String, V> params);

    /**
     * 查询所有自己的群
     *
     * @param params
     * @param callback
     */
    @FormUrlEncoded
    @POST("/imGroup/getAllGroupBySelf")
    <V, T> void getAllGroupBySelf(@FieldMap Map<String, V> params,
                                  final Callback<Result<T>> callback);

    /**
     * 查询部门和子部门下所有用户（包含完整信息）
     *
     * @param params
     * @return
     */
    @FormUrlEncoded
    @POST("/imAddressBook/getDepartFullInfo")
    <V, T> Result<T> getDepartFullInfo(@FieldMap Map<String, V> params);

    /**
     * 查询部门和子部门下所有用户（包含完整信息）
     *
     * @param params
     * @param callback
     */
    @FormUrlEncoded
    @POST("/imAddressBook/getDepartFullInfo")
    <V, T> void getDepartFullInfo(
            @FieldMap Map<String, V> params, final Callback<Result<T>> callback);

    /**
     * 获取最近联系人
     *
     * @param params
     * @return
     */
    @FormUrlEncoded
    @POST("/imGroup/getHistoryList")
    <V, T> Result<T> getHistoryList(@FieldMap Map<String, V> params);

    /**
     * 获取最近联系人
     *
     * @param params
     * @param callback
     */
    @FormUrlEncoded
    @POST("/imGroup/getHistoryList")
    <V, T> void getHistoryList(
            @FieldMap Map<String, V> params, final Callback<Result<T>> callback);

    /**
     * 获取历史聊天消息
     *
     * @param params
     * @return
     */
    @FormUrlEncoded
    @POST("/imGroup/getHistoryMessage")
    <V, T> Result<T> getHistoryMessage(@FieldMap Map<String, V> params);

    /**
     * 获取历史聊天消息
     *
     * @param params
     * @param callback
     */
    @FormUrlEncoded
    @POST("/imGroup/getHistoryMessage")
    <V, T> void getHistoryMessage(
            @FieldMap Map<String, V> params, final Callback<Result<T>> callback);

    /**
     * 查询在线用户
     *
     * @param params
     * @return
     */
    @FormUrlEncoded
    @POST("/jms/imGetOnlineUser")
    <V, T> Result<T> getOnlineUser(@FieldMap Map<String, V> params);

    /**
     * 查询在线用户
     *
     * @param params
     * @param callback
     */
    @FormUrlEncoded
    @POST("/jms/imGetOnlineUser")
    <V, T> void getOnlineUser(
            @FieldMap Map<String, V> params,
            final Callback<Result<T>> callback);

    /**
     * 查询群组下所有的用户
     *
     * @param params
     * @return
     */
    @FormUrlEncoded
    @POST("/imGroup/getUserByGroupId")
    <V, T> Result<T> getUserByGroupId(@FieldMap Map<String, V> params);

    /**
     * 查询群组下所有的用户
     *
     * @param params
     * @param callback
     */
    @FormUrlEncoded
    @POST("/imGroup/getUserByGroupId")
    <V, T> void getUserByGroupId(@FieldMap Map<String, V> params,
                                 final Callback<Result<T>> callback);

    /**
     * 发送登录消息是拿到userid和官网返回的token，登录聊天系统
     *
     * @param params
     * @return
     */
    @FormUrlEncoded
    @POST("/jms/imLogin")
    <V, T> Result<T> login(
            @FieldMap Map<String, V> params);

    /**
     * 发送登录消息是拿到userid和官网返回的token，登录聊天系统
     *
     * @param params
     * @param callback
     */
    @FormUrlEncoded
    @POST("/jms/imLogin")
    <V, T> void login(
            @FieldMap Map<String, V> params, final Callback<Result<T>> callback);

    /**
     * 访问服务器退出
     *
     * @param params
     * @return
     */
    @FormUrlEncoded
    @POST("/jms/imClose")
    <V, T> Result<T> logout(@FieldMap Map<String, V> params);

    /**
     * 访问服务器退出
     *
     * @param params
     * @param callback
     */
    @FormUrlEncoded
    @POST("/jms/imClose")
    <V, T> void logout(
            @FieldMap Map<String, V> params, final Callback<Result<T>> callback);

    /**
     * 群创建，群主加群成员收到
     *
     * @param params
     * @return
     */
    @FormUrlEncoded
    @POST("/jms/groupcreated")
    <V, T> Result<T> notifyGroupCreated(@FieldMap Map<String, V> params);

    /**
     * 群创建，群主加群成员收到
     *
     * @param params
     * @param callback
     */
    @FormUrlEncoded
    @POST("/jms/groupcreated")
    <V, T> void notifyGroupCreated(@FieldMap Map<String, V> params,
                                   final Callback<Result<T>> callback);

    /**
     * 通知群增加、移除成员
     *
     * @param params
     * @return
     */
    @FormUrlEncoded
    @POST("/jms/groupmemberchanged")
    <V, T> Result<T> notifyGroupMemberChanged(@FieldMap Map<String, V> params);

    /**
     * 通知群增加、移除成员
     *
     * @param params
     * @param callback
     */
    @FormUrlEncoded
    @POST("/jms/groupmemberchanged")
    <V, T> void notifyGroupMemberChanged(
            @FieldMap Map<String, V> params,
            final Callback<Result<T>> callback);

    /**
     * 群删除时，群成员才会收到
     *
     * @param params
     * @return
     */
    @FormUrlEncoded
    @POST("/jms/groupremoved")
    <V, T> Result<T> removeGroup(@FieldMap Map<String, V> params);

    /**
     * 群删除时，群成员才会收到
     *
     * @param params
     * @param callback
     */
    @FormUrlEncoded
    @POST("/jms/groupremoved")
    <V, T> void removeGroup(
            @FieldMap Map<String, V> params,
            final Callback<Result<T>> callback);

    /**
     * 发送消息接口
     *
     * @param params
     * @return
     */
    @FormUrlEncoded
    @POST("/jms/imSend")
    <V, T> Result<T> sendMessage(@FieldMap Map<String, V> params);

    /**
     * 发送消息接口
     *
     * @param params
     * @param callback
     */
    @FormUrlEncoded
    @POST("/jms/imSend")
    <V, T> void sendMessage(
            @FieldMap Map<String, V> params,
            final Callback<Result<T>> callback);

    /**
     * 更新群主题
     *
     * @param params
     * @return
     */
    @FormUrlEncoded
    @POST("/imGroup/updateName")
    <V, T> Result<T> updateSubjectForGroup(@FieldMap Map<String, V> params);

    /**
     * 更新群主题
     *
     * @param params
     * @param callback
     */
    @FormUrlEncoded
    @POST("/imGroup/updateName")
    <V, T> void updateSubjectForGroup(@FieldMap Map<String, V> params,
                                      final Callback<Result<T>> callback);

    /**
     * 上传
     *
     * @param params  {groupId:群Id,toUserId:发送用户Id,srcFilePath:要保存到的路径，可以为空}
     * @param description
     * @return
     */
    @Multipart
    @POST("/jms/imUpload")
    <V, T> Result<T> upload(@PartMap Map<String, V> params,
                            @Part("decription") String description);

    /**
     * 上传
     *
     * @param params  {groupId:群Id,toUserId:发送用户Id,srcFilePath:要保存到的路径，可以为空}
     * @param description
     * @param callback
     */
    @Multipart
    @POST("/jms/imUpload")
    <V, T> void upload(@PartMap Map<String, V> params,
                       @Part("decription") String description,
                       final Callback<Result<T>> callback);
}
