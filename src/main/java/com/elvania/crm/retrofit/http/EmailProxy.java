/*
 * Sends email-module requests to the server's access URL on the shared executorService and returns
 * each pending Result wrapped in a RequestResult. Each of its three entry points (general request,
 * attachment download and attachment upload) first runs checkNetwork and then checkLoginCode, and
 * returns null if either fails. After that it builds a new Retrofit RestAdapter inside a Callable,
 * creates EmailsApi, and picks the API method by the action's string resource id. When a
 * SubRequestCallback is given, the API call is queued asynchronously through a RequestCallback and
 * the returned Result only carries that callback. Without one, the call blocks, and the server's
 * Result is returned, with its error shown as a toast when showToast is set.
 */
package com.elvania.crm.retrofit.http;

import android.support.annotation.NonNull;

import com.elvania.crm.data.constant.Config;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.retrofit.ProgressListener;
import com.elvania.crm.retrofit.ProgressMultipartTypedOutput;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.api.EmailsApi;
import com.elvania.crm.retrofit.callback.RequestCallback;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.converter.FileConverter;
import com.elvania.crm.retrofit.converter.StringConverter;
import com.elvania.crm.retrofit.interceptor.CommonRequestInterceptor;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.saas.crm.R;

import java.io.File;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit.RestAdapter;
import retrofit.converter.GsonConverter;

/**
 * 邮件模块的代理
 */
public final class EmailProxy extends BaseRequestProxy {

    // 是否开始日志
    protected static boolean debug = HttpRequestProxy.debug & true;
    // 当前类的log对象
    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Runs one email action identified by a string resource id. The checks short-circuit: when
     * checkNetwork fails, checkLoginCode is never called, and in either failure case null is
     * returned without submitting anything. Otherwise the caller gets a RequestResult around the
     * Future from executorService. The converter argument is ignored for
     * act_display_email_content.
     */
    protected <V, T> RequestResult<T> request(GsonConverter converter, final int action, final Map<String, V> paramsMap,
        final SubRequestCallback<T> listener, final boolean showToast) {
        // 每次除了checkNetwork之外，还要checkToken
        if (!checkNetwork(listener) || !checkLoginCode(listener)) {
            // 如果没有网 或 没有accessToken 则直接返回null
            return null;
        }
        // Copied into a final local so that the anonymous Callable below can capture it, because
        // the parameter itself is not final.
        final GsonConverter gsonConverter = converter;

        // Everything from building the adapter to the API call runs on the executor thread, so the
        // caller's thread only submits the task.
        return new RequestResult<T>(executorService.submit(new Callable<Result<T>>() {

            @Override
            public Result<T> call() throws Exception {
                Result<T> result = null;
                // A new builder is made on every call, so Config.getAccessUrl() is read when the
                // task runs rather than when request() was called. FULL logging is used only while
                // debug is true.
                RestAdapter.Builder restAdapterBuilder =
                    new RestAdapter.Builder().setEndpoint(Config.getAccessUrl())
                        .setLogLevel(debug ? RestAdapter.LogLevel.FULL : RestAdapter.LogLevel.NONE)
                        .setRequestInterceptor(interceptor);
                // Email content is decoded with StringConverter instead of Gson. This test must
                // stay in step with the act_display_email_content case in the switch below, or
                // that action would be parsed with the wrong converter.
                if (action == R.string.act_display_email_content) {
                    restAdapterBuilder.setConverter(new StringConverter());
                } else {
                    restAdapterBuilder.setConverter(gsonConverter);
                }
                RestAdapter restAdapter = restAdapterBuilder.setClient(okClient).build();
                // The EmailsApi proxy is tied to this adapter, so its converter choice applies
                // only to this one call.
                EmailsApi emailsApi = restAdapter.create(EmailsApi.class);

                // In async mode, result starts as an empty Result holding callback, and the Future
                // completes once the call is queued. The real response then reaches listener
                // through callback. In sync mode, result stays null until a case assigns it.
                RequestCallback<T> callback = null;
                if (listener != null) {
                    callback = new RequestCallback<>(listener, showToast);
                    result = new Result<T>();
                    result.setRequestCallback(callback);
                }
                // -------------移动手机端邮件模块----start----------//
                switch (action) {
                    // 列表邮件
                    case R.string.act_list_contact_emails:

                        // Every case below follows this pattern. With a listener, the callback
                        // overload is queued and returns nothing. Without one, the blocking
                        // overload runs and its Result becomes the task's return value.
                        if (null != listener) {
                            emailsApi.listContactEmails(paramsMap, callback);
                        } else {
                            result = emailsApi.listContactEmails(paramsMap);
                        }
                        break;
                    case R.string.act_list_customer_emails:
                        if (null != listener) {
                            emailsApi.listCustomerEmails(paramsMap, callback);
                        } else {
                            result = emailsApi.listCustomerEmails(paramsMap);
                        }
                        break;
                    case R.string.act_list_contacts_box_emails:
                        if (null != listener) {
                            emailsApi.listContactsboxEmails(paramsMap, callback);
                        } else {
                            result = emailsApi.listContactsboxEmails(paramsMap);
                        }
                        break;
                    case R.string.act_mail_list_inbox_emails:
                        if (null != listener) {
                            emailsApi.listInboxEmails(paramsMap, callback);
                        } else {
                            result = emailsApi.listInboxEmails(paramsMap);
                        }
                        break;
                    case R.string.act_mail_list_outbox_emails:
                        if (null != listener) {
                            emailsApi.listSendboxEmails(paramsMap, callback);
                        } else {
                            result = emailsApi.listSendboxEmails(paramsMap);
                        }
                        break;
                    case R.string.act_mail_list_draft_emails:
                        if (null != listener) {
                            emailsApi.listDraftEmails(paramsMap, callback);
                        } else {
                            result = emailsApi.listDraftEmails(paramsMap);
                        }
                        break;
                    case R.string.act_mail_list_later_outbox_emails:
                        if (null != listener) {
                            emailsApi.listOutboxEmails(paramsMap, callback);
                        } else {
                            result = emailsApi.listOutboxEmails(paramsMap);
                        }
                        break;
                    case R.string.act_mail_list_trashbox_emails:
                        if (null != listener) {
                            emailsApi.listTrashboxEmails(paramsMap, callback);
                        } else {
                            result = emailsApi.listTrashboxEmails(paramsMap);
                        }
                        break;
                    case R.string.act_mail_list_spambox_emails:
                        if (null != listener) {
                            emailsApi.listSpamboxEmails(paramsMap, callback);
                        } else {
                            result = emailsApi.listSpamboxEmails(paramsMap);
                        }
                        break;
                    case R.string.act_mail_list_banner_emails:
                        if (null != listener) {
                            emailsApi.listBannerEmails(paramsMap, callback);
                        } else {
                            result = emailsApi.listBannerEmails(paramsMap);
                        }
                        break;
                    // 获取发件邮箱账号
                    case R.string.act_mail_change_email_accounts:
                        if (null != listener) {
                            emailsApi.getFromAccounts(paramsMap, callback);
                        } else {
                            result = emailsApi.getFromAccounts(paramsMap);
                        }
                        break;
                    case R.string.act_mail_unread_count_and_other_folder:
                        if (null != listener) {
                            emailsApi.getUreadCount(paramsMap, callback);
                        } else {
                            result = emailsApi.getUreadCount(paramsMap);
                        }
                        break;
                    // 邮件详情
                    case R.string.act_mail_view_normal_email:
                        if (null != listener) {
                            emailsApi.previewMail(paramsMap, callback);
                        } else {
                            result = emailsApi.previewMail(paramsMap);
                        }
                        break;
                    // 邮件发送和编辑
                    case R.string.act_mail_sync_send_email:
                        if (null != listener) {
                            emailsApi.sendEmail(paramsMap, callback);
                        } else {
                            result = emailsApi.sendEmail(paramsMap);
                        }
                        break;
                    case R.string.act_mail_init_reply_normal_email:
                        if (null != listener) {
                            emailsApi.replyEmail(paramsMap, callback);
                        } else {
                            result = emailsApi.replyEmail(paramsMap);
                        }
                        break;
                    case R.string.act_mail_forward_normal_email:
                        if (null != listener) {
                            emailsApi.forwardEmail(paramsMap, callback);
                        } else {
                            result = emailsApi.forwardEmail(paramsMap);
                        }
                        break;
                    case R.string.act_mail_compose_normal_email:
                        if (null != listener) {
                            emailsApi.composeEmail(paramsMap, callback);
                        } else {
                            result = emailsApi.composeEmail(paramsMap);
                        }
                        break;
                    case R.string.act_mail_create_compose_normal_email:
                        if (null != listener) {
                            emailsApi.saveEmail(paramsMap, callback);
                        } else {
                            result = emailsApi.saveEmail(paramsMap);
                        }
                        break;
                    // 邮件文件夹
                    case R.string.act_mail_contact_boxes:
                        if (null != listener) {
                            emailsApi.getContactboxes(paramsMap, callback);
                        } else {
                            result = emailsApi.getContactboxes(paramsMap);
                        }
                        break;
                    case R.string.act_mail_folders:
                        if (null != listener) {
                            emailsApi.getEmailFolders(paramsMap, callback);
                        } else {
                            result = emailsApi.getEmailFolders(paramsMap);
                        }
                        break;
                    // 删除邮件
                    case R.string.act_mail_remove_one_email:
                        if (null != listener) {
                            emailsApi.removeEmail(paramsMap, callback);
                        } else {
                            result = emailsApi.removeEmail(paramsMap);
                        }
                        break;
                    case R.string.act_mail_delete_forever_email:
                        if (null != listener) {
                            emailsApi.removeEmailForever(paramsMap, callback);
                        } else {
                            result = emailsApi.removeEmailForever(paramsMap);
                        }
                        break;
                    // 草稿箱重新编辑
                    case R.string.act_mail_edit_email_draft:
                        if (null != listener) {
                            emailsApi.editDraftEmail(paramsMap, callback);
                        } else {
                            result = emailsApi.editDraftEmail(paramsMap);
                        }
                        break;
                    // 邮件的标记
                    case R.string.act_mail_mark_email_as_tag:
                        if (null != listener) {
                            emailsApi.markReadTag(paramsMap, callback);
                        } else {
                            result = emailsApi.markReadTag(paramsMap);
                        }
                        break;
                    case R.string.act_mail_batch_mark_email_as_flag:
                        if (null != listener) {
                            emailsApi.batchMarkEmailFlag(paramsMap, callback);
                        } else {
                            result = emailsApi.batchMarkEmailFlag(paramsMap);
                        }
                        break;
                    // 批量操作邮件
                    case R.string.act_mail_batch_remove_emails:
                        if (null != listener) {
                            emailsApi.batchRemoveEmails(paramsMap, callback);
                        } else {
                            result = emailsApi.batchRemoveEmails(paramsMap);
                        }
                        break;
                    case R.string.act_mail_batch_move_to_emails:
                        if (null != listener) {
                            emailsApi.batchMoveEmails(paramsMap, callback);
                        } else {
                            result = emailsApi.batchMoveEmails(paramsMap);
                        }
                        break;
                    case R.string.act_mail_batch_delete_forever_emails:
                        if (null != listener) {
                            emailsApi.batchRemoveEmailsForever(paramsMap, callback);
                        } else {
                            result = emailsApi.batchRemoveEmailsForever(paramsMap);
                        }
                        break;
                    // 查看邮件打开日志
                    case R.string.act_view_email_opened_log:
                        if (null != listener) {
                            emailsApi.viewEmailOpenedLog(paramsMap, callback);
                        } else {
                            result = emailsApi.viewEmailOpenedLog(paramsMap);
                        }
                        break;

                    // ------------ 邮件模块添加 ------------- //
                    case R.string.act_init_retry_edit_sendemail:
                        // 重试时重新编辑邮件
                        if (null != listener) {
                            emailsApi.reEditSendEmail(paramsMap, callback);
                        } else {
                            result = emailsApi.reEditSendEmail(paramsMap);
                        }
                        break;
                    case R.string.act_quick_reply_email:
                        // 快速回复邮件
                        if (null != listener) {
                            emailsApi.quickReplyEmail(paramsMap, callback);
                        } else {
                            result = emailsApi.quickReplyEmail(paramsMap);
                        }
                        break;
                    // The only case decoded by StringConverter, as chosen above the switch. Any
                    // new action that must be read as text needs both this case and that converter
                    // test.
                    case R.string.act_display_email_content:
                        // natvie查看邮件内容
                        if (null != listener) {
                            emailsApi.getEmailContent(paramsMap, callback);
                        } else {
                            result = emailsApi.getEmailContent(paramsMap);
                        }
                        break;
                    case R.string.act_update_mail_reand_and_receipt_status:
                        // 更新 已读和回执状态
                        if (null != listener) {
                            emailsApi.updateMailReandAndReceiptStatus(paramsMap, callback);
                        } else {
                            result = emailsApi.updateMailReandAndReceiptStatus(paramsMap);
                        }
                        break;
                    case R.string.act_chg_contacts_without_sort:
                        // 只同步联系人
                        if (null != listener) {
                            emailsApi.getContactsNoSort(paramsMap, callback);
                        } else {
                            result = emailsApi.getContactsNoSort(paramsMap);
                        }
                        break;
                    case R.string.act_send_mail_receipt:
                        // 发送回执
                        if (null != listener) {
                            emailsApi.sendMailReceipt(paramsMap, callback);
                        } else {
                            result = emailsApi.sendMailReceipt(paramsMap);
                        }
                        break;
                    case R.string.act_no_send_mail_receipt:
                        // 不发送回执
                        if (null != listener) {
                            emailsApi.noSendMailReceipt(paramsMap, callback);
                        } else {
                            result = emailsApi.noSendMailReceipt(paramsMap);
                        }
                        break;
                    // ----------- ----end------------- //
                }
                // -------------移动手机端邮件模块----end----------//

                // 如果没有callback，同步请求，则对状态做处理
                if (null == listener && result != null) {
                    // 统一处理接口返回的错误码
                    if (showToast) {
                        // Only reached for synchronous calls with showToast set. Async calls skip
                        // this because RequestCallback was given showToast itself.
                        final String errorMsg = result.getErrorMsg();
                        if (StringUtils.hasLength(errorMsg)) {
                            // The code is appended in parentheses. For example, an errorMsg of
                            // "Invalid parameter" with result code 400 shows "Invalid
                            // parameter(400)". Nothing is shown when errorMsg is null or empty.
                            Utils.showToast(errorMsg.concat("(").concat(String.valueOf(result.getResultCode())).concat(")"));
                        }
                    }
                }
                // For an action id with no matching case, no request is sent: this returns null in
                // sync mode, or the empty callback-bearing Result in async mode.
                return result;
            }
        }));
    }

    /**
     * Implements the base-class signature only. It always returns null and sends nothing, whatever
     * the arguments.
     */
    @Override
    protected <V, T> RequestResult<T> request(String baseUrl, GsonConverter converter, int actionLabel,
        Map<String, V> paramsMap, SubRequestCallback<T> callback, Boolean... booleans) throws Exception {

        // 邮件模块不需要使用此方法
        return null;
    }

    /**
     * Downloads an email attachment for act_mail_download_email_attachment, reporting to
     * progressListener. It follows the same check, null-return and sync/async rules as request.
     * Any other action sends nothing and yields null or an empty Result.
     */
    protected <V> RequestResult<java.io.File> download(final int action, final Map<String, V> paramsMap,
        @NonNull final File destFile, final ProgressListener progressListener,
        final SubRequestCallback<java.io.File> listener, final boolean showToast) {
        // 每次除了checkNetwork之外，还要checkToken
        if (!checkNetwork(listener) || !checkLoginCode(listener)) {
            // 如果没有网 或 没有accessToken 则直接返回null
            return null;
        }

        return new RequestResult<java.io.File>(executorService.submit(new Callable<Result<java.io.File>>() {

            @Override
            public Result<java.io.File> call() throws Exception {
                Result<java.io.File> result = null;
                // Unlike request, this adapter creates a new CommonRequestInterceptor instead of
                // the shared interceptor, and logs only headers and arguments in debug mode. The
                // body goes through a FileConverter built from destFile and progressListener,
                // which is why the adapter cannot be reused across downloads.
                RestAdapter restAdapter =
                    new RestAdapter.Builder()
                        .setEndpoint(Config.getAccessUrl())
                        .setLogLevel(debug ? RestAdapter.LogLevel.HEADERS_AND_ARGS : RestAdapter.LogLevel.NONE)
                        .setRequestInterceptor(new CommonRequestInterceptor())
                        .setConverter(new FileConverter(destFile, progressListener)).setClient(okClient).build();
                EmailsApi emailsApi = restAdapter.create(EmailsApi.class);

                RequestCallback<java.io.File> callback = null;
                // As in request: with a listener, the returned Result only carries the callback,
                // and the file arrives later through it.
                if (listener != null) {
                    callback = new RequestCallback<>(listener, showToast);
                    result = new Result<>();
                    result.setRequestCallback(callback);
                }

                // 下载邮件附件
                switch (action) {
                    // The only download action; EmailsApi.download receives paramsMap unchanged.
                    case R.string.act_mail_download_email_attachment:
                        if (null != listener) {
                            emailsApi.download(paramsMap, callback);
                        } else {
                            result = emailsApi.download(paramsMap);
                        }
                        break;
                }

                // 如果没有callback，同步请求，则对状态做处理
                if (null == listener && result != null) {
                    // 统一处理接口返回的错误码
                    if (showToast) {
                        final String errorMsg = result.getErrorMsg();
                        if (StringUtils.hasLength(errorMsg)) {
                            // Same toast format as in request, for example "Not found(404)", and
                            // only for synchronous calls.
                            Utils.showToast(errorMsg.concat("(").concat(String.valueOf(result.getResultCode())).concat(")"));
                        }
                    }
                }
                return result;
            }
        }));
    }

    /**
     * Uploads the entries of fileMap to path for act_mail_upload_email_attachment. Here listener
     * is the ProgressListener and callback is the result callback, the reverse of download's
     * naming. After the network and login checks pass, an empty fileMap throws, and a null one
     * fails with a NullPointerException.
     */
    @Override
    protected <V, T> RequestResult<T> upload(GsonConverter converter, final int action,
        @NonNull final Map<String, V> fileMap, final String path, final ProgressListener listener,
        final SubRequestCallback<T> callback, final boolean showToast) throws Exception {
        // 每次除了checkNetwork之外，还要checkToken
        if (!checkNetwork(callback) || !checkLoginCode(callback)) {
            // 如果没有网 或 没有accessToken 则直接返回null
            return null;
        }
        final GsonConverter gsonConverter = converter;
        // Checked before submitting, so the caller gets the exception directly rather than wrapped
        // in the Future. For example, a map of size 0 throws "No attachment exception".
        if (fileMap.size() < 1) {
            throw new Exception("No attachment exception");
        }

        return new RequestResult<T>(executorService.submit(new Callable<Result<T>>() {

            @Override
            public Result<T> call() throws Exception {
                Result<T> result = null;
                // A new random boundary for each upload. The same string must reach both the
                // Content-Type header set through CommonRequestInterceptor and
                // ProgressMultipartTypedOutput, because multipart parts are split at the boundary
                // declared in the header.
                String boundary = UUID.randomUUID().toString();
                // Gson decodes the response, while the request body is written by
                // ProgressMultipartTypedOutput with the boundary, "imFile" and the progress
                // listener.
                RestAdapter restAdapter =
                    new RestAdapter.Builder()
                        .setEndpoint(Config.getAccessUrl())
                        .setLogLevel(debug ? RestAdapter.LogLevel.HEADERS_AND_ARGS : RestAdapter.LogLevel.NONE)
                        .setRequestInterceptor(
                            new CommonRequestInterceptor("multipart/form-data; boundary=".concat(boundary)))
                        .setClient(okClient).setConverter(gsonConverter)
                        .setMultipartTypedOutput(new ProgressMultipartTypedOutput(boundary, "imFile", listener))
                        .build();
                EmailsApi emailsApi = restAdapter.create(EmailsApi.class);

                // Named requestCallback to avoid a clash with the callback parameter. It wraps
                // that parameter together with showToast.
                RequestCallback<T> requestCallback = null;
                if (callback != null) {
                    requestCallback = new RequestCallback<>(callback, showToast);
                    result = new Result<T>();
                    result.setRequestCallback(requestCallback);
                }

                // 发邮件上传附件
                switch (action) {
                    // Any other action sends nothing and returns null in sync mode or the empty
                    // Result in async mode.
                    case R.string.act_mail_upload_email_attachment:
                        if (null != callback) {
                            emailsApi.upload(fileMap, path, requestCallback);
                        } else {
                            result = emailsApi.upload(fileMap, path);
                        }
                        break;
                }

                // 如果没有callback，同步请求，则对状态做处理
                if (null == callback && result != null) {
                    // 统一处理接口返回的错误码
                    if (showToast) {
                        final String errorMsg = result.getErrorMsg();
                        if (StringUtils.hasLength(errorMsg)) {
                            Utils.showToast(errorMsg.concat("(").concat(String.valueOf(result.getResultCode())).concat(")"));
                        }
                    }
                }
                // A null return happens only in sync mode when the action did not match.
                return result;
            }
        }));
    }
}
