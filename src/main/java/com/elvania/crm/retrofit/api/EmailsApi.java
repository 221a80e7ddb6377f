/*
 * Declares the form-posting HTTP endpoints of the CRM mail module as a Retrofit 1 interface.
 * RestAdapter.create builds a proxy for it at runtime, so no class implements it by hand. Every
 * endpoint is declared twice under one name. The overload that returns Result<T> runs the request
 * on the calling thread and blocks until the reply is converted. The void overload with a trailing
 * Callback returns at once and later delivers the Result, or a RetrofitError through failure. Both
 * overloads of a pair carry the same @POST path, so a path change must be made in both
 * annotations.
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

public interface EmailsApi {
    /**
     * 邮件搬家
     *
     * @param params
     * @return
     */
    @FormUrlEncoded
    @POST("/ecom/batchMoveToEmails")
    <V, T> Result<T> batchMoveEmails(@FieldMap Map<String, V> params);

    /**
     * 邮件搬家
     *
     * @param params
     * @param callback
     */
    @FormUrlEncoded
    @POST("/ecom/batchMoveToEmails")
    <V, T> void batchMoveEmails(@FieldMap Map<String, V> params, Callback<Result<T>> callback);


    /**
     * 批量删除邮件
     *
     * @param params
     * @return
     */
    @FormUrlEncoded
    @POST("/ecom/batchRemoveEmails")
    <V, T> Result<T> batchRemoveEmails(@FieldMap Map<String, V> params);

    /**
     * 批量删除邮件
     *
     * @param params
     * @param callback
     */
    @FormUrlEncoded
    @POST("/ecom/batchRemoveEmails")
    <V, T> void batchRemoveEmails(@FieldMap Map<String, V> params,
                                  final Callback<Result<T>> callback);

    /**
     * 批量彻底删除邮件
     *
     * @param params
     * @return
     */
    @FormUrlEncoded
    @POST("/ecom/batchDeleteForeverEmails")
    <V, T> Result<T> batchRemoveEmailsForever(@FieldMap Map<String, V> params);

    /**
     * 批量彻底删除邮件
     *
     * @param params
     * @param callback
     */
    @FormUrlEncoded
    @POST("/ecom/batchDeleteForeverEmails")
    <V, T> void batchRemoveEmailsForever(@FieldMap Map<String,
            V> params, final Callback<Result<T>> callback);


    /**
     * 撰写邮件，发送邮件
     *
     * @param params 邮件信息
     * @return
     */
    @FormUrlEncoded
    @POST("/ecom/composeNormalEmail")
    <V, T> Result<T> composeEmail(@FieldMap Map<String, V> params);

    /**
     * 撰写邮件，发送邮件
     *
     * @param params   邮件信息
     * @param callback
     */
    @FormUrlEncoded
    @POST("/ecom/composeNormalEmail")
    <V, T> void composeEmail(@FieldMap Map<String, V> params,
                             final Callback<Result<T>> callback);

    /**
     * 下载附件
     *
     * @param params {crmId: 邮件所属客户/联系人/商机/...的id,
     *               eMailId: 邮件id,
     *               eMailType: '123' 1:收件箱 2:发件箱 3:草稿箱
     *               contactUUID: 邮件所属联系人的强索引标识,
     *               fileId: 附件id,
     *               fileName: 文件名,
     *               searchType: 附件来源  1:客户; 4:联系人; 8:商机; 32:市场活动; 256:项目},
     * @return
     */
    @FormUrlEncoded
    @POST("/ecom/downloadEmailAttachment")
    <V> Result<File> download(
            @FieldMap Map<String, V> params);


    /**
     * 下载附件
     *
     * @param params   {crmId: 邮件所属客户/联系人/商机/...的id,
     *                 eMailId: 邮件id,
     *                 eMailType: '123' 1:收件箱 2:发件箱 3:草稿箱
     *                 contactUUID: 邮件所属联系人的强索引标识,
     *                 fileId: 附件id,
     *                 fileName: 文件名,
     *                 searchType: 附件来源  1:客户; 4:联系人; 8:商机; 32:市场活动; 256:项目},
     * @param callback
     */
    @FormUrlEncoded
    @POST("/ecom/downloadEmailAttachment")
    <V> void download(
            @FieldMap Map<String, V> params,
            final Callback<Result<File>> callback);

    /**
     * 编辑邮件草稿
     *
     * @param params
     * @return
     */
    @FormUrlEncoded
    @POST("/ecom/editEmailDraft")
    <V, T> Result<T> editDraftEmail(@FieldMap Map<String, V> params);

    /**
     * 编辑邮件草稿
     *
     * @param params
     * @param callback
     */
    @FormUrlEncoded
    @POST("/ecom/editEmailDraft")
    <V, T> void editDraftEmail(
            @FieldMap Map<String, V> params,
            final Callback<Result<T>> callback);

    /**
     * 进入转发邮件页面(获取被转发的邮件对象)
     *
     * @param params
     * @return
     */
    @FormUrlEncoded
    @POST("/ecom/forwardNormalEmail")
    <V, T> Result<T> forwardEmail(@FieldMap Map<String, V> params);

    /**
     * 进入转发邮件页面(获取被转发的邮件对象)
     *
     * @param params
     * @param callback
     */
    @FormUrlEncoded
    @POST("/ecom/forwardNormalEmail")
    <V, T> void forwardEmail(
            @FieldMap Map<String, V> params,
            final Callback<Result<T>> callback);


    /**
     * 获取联系人邮箱列表
     *
     * @param params
     * @return
     */
    @FormUrlEncoded
    @POST("/ecom/getContactboxes")
    <V, T> Result<T> getContactboxes(@FieldMap Map<String, V> params);

    /**
     * 获取联系人邮箱列表
     *
     * @param params
     * @param callback
     */
    @FormUrlEncoded
    @POST("/ecom/getContactboxes")
    <V, T> void getContactboxes(
            @FieldMap Map<String, V> params, final Callback<Result<T>> callback);

    /**
     * 获取无分组的联系人
     *
     * @param params
     * @return
     */
    @FormUrlEncoded
    @POST("/ecom/chgEmailContactsWithoutSort")
    <V, T> Result<T> getContactsNoSort(@FieldMap Map<String, V> params);

    /**
     * 获取无分组的联系人
     *
     * @param param
     * @param callback
     */
    @FormUrlEncoded
    @POST("/ecom/chgEmailContactsWithoutSort")
    <V, T> void getContactsNoSort(
            @FieldMap Map<String, V> param, final Callback<Result<T>> callback);

    /**
     * 获取邮件内容
     *
     * @param params xx(param) =>
     *               {crmId: 邮件所属客户/联系人/商机/...的id,
     *               needTransfer: 是否需要code转换; 1:需要
     *               needClean: 是否需要清洗; 1:需要
     *               eMailOriginalId: 原邮件id,
     *               needTransform: 商机概率是否需要转换; 1:需要
     *               isChecked: 是否做了标已读操作,
     *               eMailId: 邮件id,
     *               eMailType: '123' 1:收件箱 2:发件箱 3:草稿箱
     *               searchType: 邮件来源 1:客户; 4:联系人; 8:商机; 32:市场活动; 256:项目,
     *               contactUUID: 邮件所属联系人的强索引标识,},
     */
    @FormUrlEncoded
    @POST("/ecom/displayEmailContent")
    <V, T> Result<T> getEmailContent(@FieldMap Map<String, V> params);

    /**
     * 获取邮件内容
     *
     * @param params
     * @param callback
     */
    @FormUrlEncoded
    @POST("/ecom/displayEmailContent")
    <V, T> void getEmailContent(
            @FieldMap Map<String, V> params,
            final Callback<Result<T>> callback);


    /**
     * 获取当前用户的邮件分组列表
     *
     * @param params
     * @return
     */
    @FormUrlEncoded
    @POST("/ecom/getEmailFolders")
    <V, T> Result<T> getEmailFolders(@FieldMap Map<String, V> params);

    /**
     * 获取当前用户的邮件分组列表
     *
     * @param params
     * @param callback
     */
    @FormUrlEncoded
    @POST("/ecom/getEmailFolders")
    <V, T> void getEmailFolders(
            @FieldMap Map<String, V> params,
            final Callback<Result<T>> callback);


    /**
     * 更改发件人
     *
     * @param params search：   搜索或者系统邮箱或顾问邮箱
     * @return
     */
    @FormUrlEncoded
    @POST("/ecom/changeEmailAccounts")
    <V, T> Result<T> getFromAccounts(@FieldMap Map<String, V> params);

    /**
     * 更改发件人
     *
     * @param params   search：   搜索或者系统邮箱或顾问邮箱
     * @param callback
     */
    @FormUrlEncoded
    @POST("/ecom/changeEmailAccounts")
    <V, T> void getFromAccounts(@FieldMap Map<String, V> params,
                                final Callback<Result<T>> callback);

    /**
     * 获取指定邮件分组和使用者的未读邮件个数
     *
     * @param params
     * @return
     */
    @FormUrlEncoded
    @POST("/ecom/getEmailUnreadCountAndOtherFolders")
    <V, T> Result<T> getUreadCount(@FieldMap Map<String, V> params);

    /**
     * 获取指定邮件分组和使用者的未读邮件个数
     *
     * @param params
     * @param callback
     */
    @FormUrlEncoded
    @POST("/ecom/getEmailUnreadCountAndOtherFolders")
    <V, T> void getUreadCount(
            @FieldMap Map<String, V> params,
            final Callback<Result<T>> callback);

    /**
     * 获取邮件详情列表 首页-重要邮件
     *
     * @param params
     * @return
     */
    @FormUrlEncoded
    @POST("/ecom/listBannerEmails")
    <V, T> Result<T> listBannerEmails(@FieldMap Map<String, V> params);

    /**
     * 获取邮件详情列表 首页-重要邮件
     *
     * @param params
     * @param callback
     */
    @FormUrlEncoded
    @POST("/ecom/listBannerEmails")
    <V, T> void listBannerEmails(
            @FieldMap Map<String, V> params,
            final Callback<Result<T>> callback);


    /**
     * 获取邮件详情列表 联系人相关
     *
     * @param params {searchType: 邮件来源 1:客户; 4:联系人; 8:商机; 32:市场活动; 256:项目,
     *               crmId: 客户/联系人/商机/...的id,
     *               contactUUID: 某个联系人的唯一标识,
     *               tabPageName: 邮箱目录,
     *               page: 当前页,
     *               limit: 当前页条数},
     * @return
     */
    @FormUrlEncoded
    @POST("/ecom/listContactEmails")
    <V, T> Result<T> listContactEmails(@FieldMap Map<String, V> params);

    /**
     * 获取邮件详情列表 联系人相关
     *
     * @param params   {searchType: 邮件来源 1:客户; 4:联系人; 8:商机; 32:市场活动; 256:项目,
     *                 crmId: 客户/联系人/商机/...的id,
     *                 contactUUID: 某个联系人的唯一标识,
     *                 tabPageName: 邮箱目录,
     *                 page: 当前页,
     *                 limit: 当前页条数},
     * @param callback
     */
    @FormUrlEncoded
    @POST("/ecom/listContactEmails")
    <V, T> void listContactEmails(
            @FieldMap Map<String, V> params,
            final Callback<Result<T>> callback);


    /**
     * 获取邮件详情列表 联系人邮箱关联
     *
     * @param params
     * @return
     */
    @FormUrlEncoded
    @POST("/ecom/listContactsboxEmails")
    <V, T> Result<T> listContactsboxEmails(@FieldMap Map<String, V> params);

    /**
     * 获取邮件详情列表 联系人邮箱关联
     *
     * @param params
     * @param callback
     */
    @FormUrlEncoded
    @POST("/ecom/listContactsboxEmails")
    <V, T> void listContactsboxEmails(
            @FieldMap Map<String, V> params,
            final Callback<Result<T>> callback);

    /**
     * 获取邮件详情列表 客户相关
     *
     * @param params {searchType: 邮件来源 1:客户; 4:联系人; 8:商机; 32:市场活动; 256:项目,
     *               crmId: 客户/联系人/商机/...的id,
     *               tabPageName: 邮箱目录,
     *               page: 当前页,
     *               limit: 当前页条数},
     *               contactUUID: 某个联系人的唯一标识
     * @return
     */
    @FormUrlEncoded
    @POST("/ecom/listCustomerEmails")
    <V, T> Result<T> listCustomerEmails(@FieldMap Map<String, V> params);

    /**
     * 获取邮件详情列表 客户相关
     *
     * @param params   {searchType: 邮件来源 1:客户; 4:联系人; 8:商机; 32:市场活动; 256:项目,
     *                 crmId: 客户/联系人/商机/...的id,
     *                 tabPageName: 邮箱目录,
     *                 page: 当前页,
     *                 limit: 当前页条数},
     *                 contactUUID: 某个联系人的唯一标识
     * @param callback
     */
    @FormUrlEncoded
    @POST("/ecom/listCustomerEmails")
    <V, T> void listCustomerEmails(
            @FieldMap Map<String, V> params,
            final Callback<Result<T>> callback);


    /**
     * 获取邮件详情列表 草稿箱
     *
     * @param params
     * @return
     */
    @FormUrlEncoded
    @POST("/ecom/listDraftboxEmails")
    <V, T> Result<T> listDraftEmails(@FieldMap Map<String, V> params);

    /**
     * 获取邮件详情列表 草稿箱
     *
     * @param params
     * @param callback
     */
    @FormUrlEncoded
    @POST("/ecom/listDraftboxEmails")
    <V, T> void listDraftEmails(
            @FieldMap Map<String, V> params,
            final Callback<Result<T>> callback);


    /**
     * 获取邮件详情列表 收件箱
     *
     * @param params
     * @return
     */
    @FormUrlEncoded
    @POST("/ecom/listInboxEmails")
    <V, T> Result<T> listInboxEmails(@FieldMap Map<String, V> params);

    /**
     * 获取邮件详情列表 收件箱
     *
     * @param params
     * @param callback
     */
    @FormUrlEncoded
    @POST("/ecom/listInboxEmails")
    <V, T> void listInboxEmails(@FieldMap Map<String, V> params,
                                final Callback<Result<T>> callback);

    /**
     * 获取邮件详情列表 定时邮件
     *
     * @param params
     * @return
     */
    @FormUrlEncoded
    @POST("/ecom/listLaterOutboxEmails")
    <V, T> Result<T> listOutboxEmails(@FieldMap Map<String, V> params);

    /**
     * 获取邮件详情列表 定时邮件
     *
     * @param params
     * @param callback
     */
    @FormUrlEncoded
    @POST("/ecom/listLaterOutboxEmails")
    <V, T> void listOutboxEmails(@FieldMap Map<String, V> params,
                                 final Callback<Result<T>> callback);

    /**
     * 获取邮件详情列表 发件箱
     *
     * @param params
     * @return
     */
    @FormUrlEncoded
    @POST("/ecom/listOutboxEmails")
    <V, T> Result<T> listSendboxEmails(@FieldMap Map<String, V> params);

    /**
     * 获取邮件详情列表 发件箱
     *
     * @param params
     * @param callback
     */
    @FormUrlEncoded
    @POST("/ecom/listOutboxEmails")
    <V, T> void listSendboxEmails(
            @FieldMap Map<String, V> params,
            final Callback<Result<T>> callback);

    /**
     * 获取邮件详情列表 垃圾箱
     *
     * @param params
     * @return
     */
    @FormUrlEncoded
    @POST("/ecom/listSpamboxEmails")
    <V, T> Result<T> listSpamboxEmails(@FieldMap Map<String, V> params);

    /**
     * 获取邮件详情列表 垃圾箱
     *
     * @param params
     * @param callback
     */
    @FormUrlEncoded
    @POST("/ecom/listSpamboxEmails")
    <V, T> void listSpamboxEmails(
            @FieldMap Map<String, V> params,
            final Callback<Result<T>> callback);

    /**
     * 获取邮件详情列表 已删除
     *
     * @param params
     * @return
     */
    @FormUrlEncoded
    @POST("/ecom/listTrashboxEmails")
    <V, T> Result<T> listTrashboxEmails(@FieldMap Map<String, V> params);


    /**
     * 获取邮件详情列表 已删除
     *
     * @param params
     * @param callback
     */
    @FormUrlEncoded
    @POST("/ecom/listTrashboxEmails")
    <V, T> void listTrashboxEmails(
            @FieldMap Map<String, V> params,
            final Callback<Result<T>> callback);


    /**
     * 标签
     *
     * @param params
     * @return
     */
    @FormUrlEncoded
    @POST("/ecom/batchMarkEmailAsTag")
    <V, T> Result<T> markReadTag(@FieldMap Map<String, V> params);

    /**
     * 标签
     *
     * @param params
     * @param callback
     */
    @FormUrlEncoded
    @POST("/ecom/batchMarkEmailAsTag")
    <V, T> void markReadTag(
            @FieldMap Map<String, V> params,
            final Callback<Result<T>> callback);

    /**
     * 批量标记未读(已读)
     *
     * @param params
     * @return
     */
    @FormUrlEncoded
    @POST("/ecom/batchMarkEmailAsFlag")
    <V, T> Result<T> batchMarkEmailFlag(@FieldMap Map<String, V> params);

    /**
     * 批量标记未读(已读)
     *
     * @param params
     * @param callback
     */
    @FormUrlEncoded
    @POST("/ecom/batchMarkEmailAsFlag")
    <V, T> void batchMarkEmailFlag(
            @FieldMap Map<String, V> params,
            final Callback<Result<T>> callback);

    /**
     * 不发送回执
     *
     * @param params 参数信息
     * @return
     */
    @FormUrlEncoded
    @POST("/ecom/noSendMailReceipt")
    <V, T> Result<T> noSendMailReceipt(@FieldMap Map<String, V> params);

    /**
     * 不发送回执
     *
     * @param params   参数信息
     * @param callback
     */
    @FormUrlEncoded
    @POST("/ecom/noSendMailReceipt")
    <V, T> void noSendMailReceipt(@FieldMap Map<String, V> params,
                                  final Callback<Result<T>> callback);

    /**
     * 预览邮件 (获取邮件转发的预览内容)
     *
     * @param params
     * @return
     */
    @FormUrlEncoded
    @POST("/ecom/viewNormalEmail")
    <V, T> Result<T> previewMail(@FieldMap Map<String, V> params);

    /**
     * 预览邮件 (获取邮件转发的预览内容)
     *
     * @param params
     * @param callback
     */
    @FormUrlEncoded
    @POST("/ecom/viewNormalEmail")
    <V, T> void previewMail(
            @FieldMap Map<String, V> params,
            final Callback<Result<T>> callback);


    /**
     * 快速回复邮件
     *
     * @param params 发送的邮件对象
     * @return
     */
    @FormUrlEncoded
    @POST("/ecom/quickReplyEmail")
    <V, T> Result<T> quickReplyEmail(@FieldMap Map<String, V> params);


    /**
     * 快速回复邮件
     *
     * @param params   发送的邮件对象
     * @param callback
     */
    @FormUrlEncoded
    @POST("/ecom/quickReplyEmail")
    <V, T> void quickReplyEmail(@FieldMap Map<String, V> params,
                                final Callback<Result<T>> callback);


    /**
     * 重新编辑发送邮件
     *
     * @param params 邮件id，数据类型
     * @return
     */
    @FormUrlEncoded
    @POST("/ecom/initRetryEditSendEmail")
    <V, T> Result<T> reEditSendEmail(@FieldMap Map<String, V> params);

    /**
     * 重新编辑发送邮件
     *
     * @param params   邮件id，数据类型
     * @param callback
     */
    @FormUrlEncoded
    @POST("/ecom/initRetryEditSendEmail")
    <V, T> void reEditSendEmail(@FieldMap Map<String, V> params,
                                final Callback<Result<T>> callback);


    /**
     * 删除邮件
     *
     * @param params
     * @return
     */
    @FormUrlEncoded
    @POST("/ecom/removeEmail")
    <V, T> Result<T> removeEmail(@FieldMap Map<String, V> params);

    /**
     * 删除邮件
     *
     * @param params   {eMailId:邮件id}
     * @param callback
     */
    @FormUrlEncoded
    @POST("/ecom/removeEmail")
    <V, T> void removeEmail(@FieldMap Map<String, V> params,
                            final Callback<Result<T>> callback);

    /**
     * 彻底删除邮件
     *
     * @param params
     * @return
     */
    @FormUrlEncoded
    @POST("/ecom/deleteForeverEmail")
    <V, T> Result<T> removeEmailForever(@FieldMap Map<String, V> params);

    /**
     * 彻底删除邮件
     *
     * @param params   {eMailId:邮件id}
     * @param callback
     */
    @FormUrlEncoded
    @POST("/ecom/deleteForeverEmail")
    <V, T> void removeEmailForever(@FieldMap Map<String, V> params,
                                   final Callback<Result<T>> callback);


    /**
     * 回复邮件
     *
     * @param params
     * @return
     */
    @FormUrlEncoded
    @POST("/ecom/initReplyNormalEmail")
    <V, T> Result<T> replyEmail(@FieldMap Map<String, V> params);

    /**
     * 回复邮件
     *
     * @param params
     * @param callback
     */
    @FormUrlEncoded
    @POST("/ecom/initReplyNormalEmail")
    <V, T> void replyEmail(@FieldMap Map<String, V> params,
                           final Callback<Result<T>> callback);


    /**
     * 保存邮件草稿
     *
     * @param params
     * @return
     */
    @FormUrlEncoded
    @POST("/ecom/createComposeNormalEmail")
    <V, T> Result<T> saveEmail(@FieldMap Map<String, V> params);

    /**
     * 保存邮件草稿 如果为空 参数名字为  email
     *
     * @param params   email： 发送的邮件对象
     * @param callback
     */
    @FormUrlEncoded
    @POST("/ecom/createComposeNormalEmail")
    <V, T> void saveEmail(@FieldMap Map<String, V> params,
                          final Callback<Result<T>> callback);


    /**
     * 发送邮件草稿
     *
     * @param params
     * @return
     */
    @FormUrlEncoded
    @POST("/ecom/syncSendEmail")
    <V, T> Result<T> sendEmail(@FieldMap Map<String, V> params);

    /**
     * 发送邮件草稿
     *
     * @param params
     * @param callback
     */
    @FormUrlEncoded
    @POST("/ecom/syncSendEmail")
    <V, T> void sendEmail(
            @FieldMap Map<String, V> params,
            final Callback<Result<T>> callback);


    /**
     * 发送邮件回执
     *
     * @param params 参数信息
     * @return
     */
    @FormUrlEncoded
    @POST("/ecom/sendMailReceipt")
    <V, T> Result<T> sendMailReceipt(@FieldMap Map<String, V> params);

    /**
     * 发送邮件回执
     *
     * @param params   参数信息
     * @param callback
     */
    @FormUrlEncoded
    @POST("/ecom/sendMailReceipt")
    <V, T> void sendMailReceipt(@FieldMap Map<String, V> params,
                                final Callback<Result<T>> callback);

    /**
     * 更新已读状态和回执状态
     *
     * @param params
     * @return
     */
    @FormUrlEncoded
    @POST("/ecom/updateMailReandAndReceiptStatus")
    <V, T> Result<T> updateMailReandAndReceiptStatus(@FieldMap Map<String, V> params);

    /**
     * 更新已读状态和回执状态
     *
     * @param params
     * @param callback
     */
    @FormUrlEncoded
    @POST("/ecom/updateMailReandAndReceiptStatus")
    <V, T> void updateMailReandAndReceiptStatus(@FieldMap Map<String, V> params,
                                                final Callback<Result<T>> callback);


    /**
     * 上传
     *
     * @param params
     * @param description
     * @return
     */
    @Multipart
    @POST("/ecom/uploadEmailAttachment")
    <V, T> Result<T> upload(@PartMap Map<String, V> params,
                            @Part("decription") String description);

    /**
     * 上传
     *
     * @param params
     * @param description
     * @param callback
     */
    @Multipart
    @POST("/ecom/uploadEmailAttachment")
    <V, T> void upload(@PartMap Map<String, V> params,
                       @Part("decription") String description,
                       final Callback<Result<T>> callback);


    /**
     * 获取邮件被打开记录
     *
     * @param params
     * @return
     */
    @FormUrlEncoded
    @POST("/ecom/viewEmailOpenedLog")
    <V, T> Result<T> viewEmailOpenedLog(@FieldMap Map<String, V> params);

    /**
     * 获取邮件被打开记录
     *
     * @param params
     * @param callback
     */
    @FormUrlEncoded
    @POST("/ecom/viewEmailOpenedLog")
    <V, T> void viewEmailOpenedLog(
            @FieldMap Map<String, V> params,
            final Callback<Result<T>> callback);
}
