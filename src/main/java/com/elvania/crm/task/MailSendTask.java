/*
 * Sends, resends or saves a composed mail from an Android background task and reports progress in
 * one status-bar notification. onPreExecute checks the network and login code and reads the
 * compose data from the Bundle extras, and doInBackground then picks a path. A resend posts only
 * the data id. Otherwise attachments with a local file path are uploaded first and replaced by the
 * server's records before the mail request, and the rest are sent as they are. When saveOperation
 * is the save-draft value and a reply came back, a local mail row is written and its folder's
 * unread count is raised. onPostExecute maps the reply code to a final notification text and a
 * local refresh broadcast.
 */
package com.elvania.crm.task;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elvania.crm.activity.login.PreLoginActivity;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.constant.MailConstant;
import com.elvania.crm.data.model.mail.Email;
import com.elvania.crm.data.model.mail.EmailMsg;
import com.elvania.crm.data.model.mail.MailAttachment;
import com.elvania.crm.data.model.mail.MailAttachmentInfo;
import com.elvania.crm.data.model.mail.MailItem;
import com.elvania.crm.data.model.mail.MailUnreadCount;
import com.elvania.crm.data.model.mail.Recipient;
import com.elvania.crm.retrofit.ProgressListener;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.storage.DBHelper;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.storage.PrefercesService;
import com.elvania.crm.storage.dao.mail.MailItemDaoImpl;
import com.elvania.crm.storage.dao.mail.MailUnreadCountDaoImpl;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.FileUtils;
import com.elvania.crm.util.ImageUtil;
import com.elvania.crm.util.NotificationWithProgressUtils;
import com.elvania.crm.util.PhoneUtils;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.saas.crm.R;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit.mime.TypedFile;
import retrofit.mime.TypedOutput;

/**
 * AsyncTask whose String parameters are ignored; all input comes from the Bundle given to the
 * constructor, and the result is the server reply, or null when no reply could be read.
 */
public class MailSendTask extends AsyncTask<String, Integer, EmailMsg> {

    private Logger logger = LoggerFactory.getLogger(MailSendTask.class);

    /**
     * Parsed from the "attachments" JSON extra in onPreExecute, so it can be null when that extra
     * is missing; every reader checks for null before iterating.
     */
    private List<MailAttachment> attachments = new ArrayList<MailAttachment>();

    /**
     * Starts as the attachments that carry a local file path. After uploadAttachment it holds only
     * the attachment records returned by the server, which getParamsField then sends as
     * newAttachsJsonData.
     */
    private List<MailAttachment> newAttachments = new ArrayList<MailAttachment>();

    /**
     * Attachments without a local file path; they are passed through unchanged as
     * oldAttachsJsonData.
     */
    private List<MailAttachment> oldAttachments = new ArrayList<MailAttachment>();

    private PrefercesService preferces;

    private String attachmentJson;

    private String operation;

    private String saveOperation;

    private String code;

    private Common.ImageCompressibility compressibility;

    /**
     * One fixed notification id shared by every show, update and cancel call, so each update
     * replaces the same status-bar entry instead of adding a new one.
     */
    private final int mail_send_id = 115647;

    /**
     * Set lazily by the first showNotification call; onPostExecute, onProgressUpdate and
     * cancelNotification all dereference it, so showNotification must run first, as it does at the
     * start of onPreExecute.
     */
    private NotificationWithProgressUtils instance;

    /**
     * Holds the in-flight mail request; each new request cancels the previous one first, so at
     * most one is outstanding, and onCancelled cancels whatever is left.
     */
    private RequestResult<EmailMsg> emailMsgRequestResult;

    private RequestResult<MailAttachmentInfo> mailAttachmentInfoRequestResult;

    private boolean isQuickReply;

    private boolean isReSend;

    private Long dataId;

    private Context context;

    private Bundle extras;

    private final Gson gson;

    public MailSendTask(Context context, Bundle extras) {
        super();
        this.context = context;
        this.extras = extras;
        gson = new Gson();
    }

    @Override
    protected void onPreExecute() {
        // Shown before the checks below, because their cancelNotification calls need the
        // notification instance that this call creates.
        showNotification();
        preferces = MainApplication.getInstance().getPreferces();
        code = preferces.getLogin().getCode();

        // Without a network the user sees the outbox text and the notification stays up (type 0);
        // a missing login code instead removes the notification (type 1) and opens the pre-login
        // screen with operation 1.
        if (!PhoneUtils.isNetAvailable()) {
            Utils.showToast(R.string.net_connection_unavailable);
            cancelNotification(context.getResources().getString(R.string.mail_save_outbox), 0);
            this.cancel(true);
        } else if (!StringUtils.hasLength(code)) {
            Utils.showToast(R.string.status_code_client_error_forbidden);
            cancelNotification(context.getResources().getString(R.string.status_code_client_error_forbidden), 1);
            Intent intent = new Intent(context, PreLoginActivity.class);
            intent.putExtra("operation", 1);
            // FLAG_ACTIVITY_NEW_TASK is required because the stored Context need not be an
            // Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("operation", 1);
            context.startActivity(intent);
            this.cancel(true);
        }

        attachmentJson = extras.getString("attachments");
        attachments = gson.fromJson(attachmentJson, new TypeToken<List<MailAttachment>>() {
        }.getType());

        compressibility = (Common.ImageCompressibility) extras
                .getSerializable("compressibility");
        operation = extras.getString("operation");
        saveOperation = extras.getString("saveOperation");
        isQuickReply = extras.getBoolean("isQuickReply", false);
        isReSend = extras.getBoolean("isReSend", false);
        // A dataId of 0 means no existing mail; getParamsField then leaves the dataId field out.
        dataId = extras.getLong("dataId", 0l);
    }

    @Override
    protected EmailMsg doInBackground(String... paramvs) {
        EmailMsg emailMsg = null;
        // Drops any request left from an earlier call before a new one is started.
        if (emailMsgRequestResult != null) {
            emailMsgRequestResult.cancle();
            emailMsgRequestResult = null;
        }

        // A resend posts only the mail's data id and the owner id and sends no attachments or
        // content; the reply is read the same way as in doSendMail.
        if (isReSend) {
            if (emailMsgRequestResult != null) {
                emailMsgRequestResult.cancle();
                emailMsgRequestResult = null;
            }

            Map<String, String> field = new HashMap<String, String>();
            field.put("dataId", String.valueOf(dataId));
            field.put("CONSTANT_OWNERID", String.valueOf(DataUtils.getUserId()));
            emailMsgRequestResult = HttpRequestProxy.getInstance().request(EmailMsg.class,
                    R.string.act_mail_sync_send_email, field, null, true);

            try {
                if (emailMsgRequestResult != null) {
                    emailMsg = emailMsgRequestResult.getResultData();
                }
            } catch (Exception e) {
                logger.error(e.getStackTrace().toString());
            }
        } else {
            // Splits on the file path: an attachment with a local path must be uploaded, one
            // without it already exists on the server.
            if (attachments != null && attachments.size() > 0) {
                for (MailAttachment attachment : attachments) {
                    if (attachment.getFilePath() != null) {
                        newAttachments.add(attachment);
                    } else {
                        oldAttachments.add(attachment);
                    }
                }
            }

            // 如果发送时本地有附件，先上传附件
            if (newAttachments != null && newAttachments.size() > 0) {
                emailMsg = uploadAttachment();
            } else {
                emailMsg = doSendMail();
            }

            // 保存至草稿箱
            if (MailConstant.MailSendOperation.MAIL_OPERATION_SAVE_DRAFT.getValue().equals(saveOperation)
                    && emailMsg != null) {
                saveDraftsBox(emailMsg.getDataId());
            }
        }
        return emailMsg;
    }

    @Override
    protected void onPostExecute(EmailMsg emailMsg) {
        // The bar is set to 100 here because upload progress is capped below 99 in the
        // ProgressListener.
        instance.setProgressBar(100);
        showNotification();

        if (emailMsg != null) {
            // Only retcode 200 sends a refresh broadcast: 2 after a draft save, 1 for an edit
            // operation or a resend, and 0 for any other send. Failures show a text and broadcast
            // nothing.
            if (emailMsg.getRetcode() == 200) {
                logger.info("发送成功");
                if (MailConstant.MailSendOperation.MAIL_OPERATION_SAVE_DRAFT.getValue().equals(saveOperation)) { // 如果是保存至草稿箱
                    cancelNotification(context.getResources().getString(
                            R.string.mail_save_draft_success), 2);

                    sendBroadcast(2);

                } else if (MailConstant.MailSendOperation.MAIL_OPERATION_EDIT.getValue().equals(operation)
                        || isReSend) { // 如果是返显编辑
                    cancelNotification(context.getResources().getString(R.string.mail_save_success),
                            2);

                    sendBroadcast(1);
                } else {
                    cancelNotification(context.getResources().getString(R.string.mail_save_success),
                            2);

                    sendBroadcast(0);
                }
            } else {
                logger.info("发送失败");
                if (MailConstant.MailSendOperation.MAIL_OPERATION_SAVE_DRAFT.getValue().equals(saveOperation)) { // 如果是保存至草稿箱
                    cancelNotification(
                            context.getResources().getString(R.string.mail_save_draft_fail), 2);

                } else {
                    cancelNotification(context.getResources().getString(R.string.mail_save_fail), 2);

                }
            }
        } else {
            logger.info("发送失败");
            cancelNotification(context.getResources().getString(R.string.mail_save_fail), 2);
        }

    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // The bar is made visible only when the first progress value arrives, so sends without an
        // upload keep it hidden.
        instance.setProgressBarVisible(View.VISIBLE);
        instance.setProgressBar(values[0]);
        showNotification();
    }

    private EmailMsg doSendMail() {
        logger.info("开始保存邮件--------------------");
        long start = System.currentTimeMillis();
        EmailMsg emailMsg = null;
        if (emailMsgRequestResult != null) {
            emailMsgRequestResult.cancle();
            emailMsgRequestResult = null;
        }

        // Quick replies and normal composes go to different actions but share the same parameter
        // map.
        emailMsgRequestResult = HttpRequestProxy.getInstance().request(
                EmailMsg.class,
                isQuickReply ? R.string.act_quick_reply_email
                        : R.string.act_mail_create_compose_normal_email, getParamsField(), null,
                true);

        try {
            if (emailMsgRequestResult != null) {
                emailMsg = emailMsgRequestResult.getResultData();
            }
        } catch (Exception e) {
            logger.error(e.getStackTrace().toString());
        }

        return emailMsg;
    }

    /**
     * 获取请求参数列表
     */
    private Map<String, String> getParamsField() {
        // HashMap accepts null values, so keys whose extra is missing are still put with a null
        // value. Only email and dataId are left out when absent.
        Map<String, String> field = new HashMap<String, String>();
        if (extras.getString("email") != null) {
            field.put("email", extras.getString("email"));
        }

        field.put("emailId", extras.getString("emailId"));

        if (dataId != 0l) {
            field.put("dataId", String.valueOf(dataId));
        }

        field.put("operation", extras.getString("operation"));
        field.put("saveOperation", extras.getString("saveOperation"));
        field.put("emailPriority", extras.getString("emailPriority"));
        field.put("keepAlive", extras.getString("keepAlive"));
        field.put("sentLater", extras.getString("sentLater"));
        field.put("scheduleTime", extras.getString("scheduleTime"));

        field.put("oriDataId", extras.getString("oriDataId"));
        field.put("oriAction", extras.getString("oriAction"));

        field.put("CONSTANT_OWNERID", String.valueOf(DataUtils.getUserId()));

        // Both attachment lists are serialized only when non-empty. When this runs after an
        // upload, newAttachments holds the server's records, not the local file paths.
        if (oldAttachments.size() > 0) {
            field.put("oldAttachsJsonData", gson.toJson(oldAttachments));
        }

        if (newAttachments.size() > 0) {
            field.put("newAttachsJsonData", gson.toJson(newAttachments));
        }

        // The editor content is sent as it was given; it is converted to plain text only for the
        // local draft row in saveDraftsBox.
        field.put("editorContent", extras.getString("editorContent"));

        return field;
    }


    /**
     * Collects each readable local file under the key "imFile-" plus the file name, uploads them
     * in one request, and on success calls doSendMail. It returns null if no file could be read,
     * the upload fails, or the server returns no attachment records.
     */
    private EmailMsg uploadAttachment() {
        EmailMsg emailMsg = null;
        logger.info("开始上传附件---新附件的个数为：" + newAttachments.size());
        long start = System.currentTimeMillis();

        Map<String, TypedOutput> fileMap = new HashMap<String, TypedOutput>();
        List<MailAttachment> list = newAttachments;

        for (MailAttachment attachment : list) {
            String filePath = attachment.getFilePath();

            if (filePath != null) {

                File file = null;
                String ext = FileUtils.getExtension(filePath);
                // Arrays.toString joins the image endings into one text such as "[a, b]", so the
                // check below is a substring match of the lowercased extension against that text.
                // For example, "PNG" becomes "png" and is matched only if "png" appears in the
                // joined list.
                String imgSuffix = Arrays.toString(context.getResources().getStringArray(
                        R.array.fileEndingImage));
                if (ext != null && imgSuffix.contains(ext.toLowerCase(Locale.getDefault()))) {
                    // Images are compressed to the compressibility read from the extras before
                    // upload; any other file is sent from its own path.
                    file = ImageUtil.compressImagePixels(filePath, compressibility);
                } else {
                    file = new File(filePath);
                }

                if (file != null && file.exists() && file.canRead()) {
                    // Files that share a name map to the same key, so only the last one of them is
                    // kept in fileMap.
                    fileMap.put("imFile-" + file.getName(), new TypedFile(file));
                }

            }
        }

        // The list is emptied and then refilled only with the attachment records the server
        // returns. As a result doSendMail sends the server's records as newAttachsJsonData, not
        // the local file paths. If the upload returns no atts, the mail is not sent and the
        // method returns null.
        newAttachments.clear();
        if (fileMap.size() > 0) {

            if (mailAttachmentInfoRequestResult != null) {
                mailAttachmentInfoRequestResult.cancle();
                mailAttachmentInfoRequestResult = null;
            }

            try {
                mailAttachmentInfoRequestResult = HttpRequestProxy.getInstance().upload(
                        MailAttachmentInfo.class, R.string.act_mail_upload_email_attachment,
                        fileMap, "Email attachment", new ProgressListener() {
                            // Kept per listener, so it starts at 0 for each upload.
                            int lastReported = 0;

                            @Override
                            public void transferred(long num, long totalSize) {

                                // Publishes only even percentages that are higher than the last
                                // one and below 99. For example, 512 of 1024 bytes gives 50, which
                                // is published once; later callbacks that still give 50 are
                                // skipped, which limits how often the notification is refreshed.
                                int p = (int) (((float) num / totalSize) * 100);
                                // 避免频繁通知界面刷新
                                if (p > lastReported && p % 2 == 0 && p < 99) {
                                    publishProgress(p);
                                    lastReported = p;
                                }

                            }
                        },
                        null,
                        true);



                MailAttachmentInfo resultData = mailAttachmentInfoRequestResult
                        .getResultData();

                if (resultData != null) {
                    List<MailAttachment> atts = resultData.getAtts();
                    if (atts != null && atts.size() > 0) {
                        newAttachments.addAll(atts);
                    }
                }

                long end = System.currentTimeMillis();
                logger.error("发送附件需要的时间：" + (end - start));

                // The mail is sent only when the server confirmed at least one attachment record;
                // otherwise the method returns null and onPostExecute shows the failure text.
                if (newAttachments.size() > 0) {
                    emailMsg = doSendMail();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return emailMsg;
    }

    /**
     * 显示通知栏，如更新通知栏文字信息等
     */
    public void showNotification() {
        // The first call creates the notification with the bar hidden; later calls only reset the
        // message and show it again under the same id, keeping the progress value already set.
        if (instance == null) {
            instance = NotificationWithProgressUtils.getInstance();
            instance.setProgressBarVisible(View.GONE);
            instance.showCommonNotification(mail_send_id,
                    context.getResources().getString(R.string.mail_send_message));
        } else {
            instance.setMessage(context.getResources().getString(R.string.mail_send_message));
            instance.showNotification(mail_send_id);
        }
    }

    /**
     * 取消通知栏 
     * @param content
     * @param type   0:为闪现一次通知；1：移除通知栏；2：为通知栏一秒后消失
     */
    public void cancelNotification(String content, int type) {
        // Any type other than 0, 1 or 2 does nothing.
        switch (type) {
            case 0:
                instance.showCommonNotification(mail_send_id, content);
                break;
            case 1:
                instance.cancleNotification(mail_send_id);
                break;
            case 2:
                instance.showCommonNotification(mail_send_id, content);
                // The final text is shown first and then removed after 1000 ms, so the result
                // stays briefly visible.
                instance.cancleNotification(mail_send_id, 1000L);
                break;
        }
    }

    /**
     * 保存草稿箱
     */
    @SuppressWarnings("unchecked")
    private void saveDraftsBox(Long dataId) {
        try {
            logger.info("保存邮件到草稿箱");
            // Builds a local mail row in folder 2 for the returned data id. The same folder id is
            // then used to read and raise the unread count, so both must stay in step.
            if (dataId != null) {
                MailItemDaoImpl dao = (MailItemDaoImpl) DBHelper.getInstance()
                        .getDao(MailItem.class);

                MailUnreadCountDaoImpl mailUnreadCountDao = (MailUnreadCountDaoImpl) DBHelper
                        .getInstance().getDao(MailUnreadCount.class);

                MailItem item = new MailItem();
                item.setDataId(dataId);
                item.setFolderId(2L);

                boolean hasAnnex = false;
                // The attachment flag follows the original attachment list, so it is set even when
                // an upload returned no records.
                if (attachments != null && attachments.size() > 0) {
                    hasAnnex = true;
                }

                item.setAttach(hasAnnex);

                String mail = extras.getString("email");
                if (StringUtils.hasLength(mail)) {
                    Email email = gson.fromJson(mail, Email.class);
                    if (email != null) {
                        String emailSubject = email.getEmailSubject();
                        item.setSubject(emailSubject);

                        List<Recipient> toAddresses = email.getToAddresses();
                        if (toAddresses != null && toAddresses.size() > 0) {
                            StringBuilder builder = new StringBuilder();
                            for (Recipient recipient : toAddresses) {
                                if (StringUtils.hasLength(recipient.getName())) {
                                    builder.append(recipient.getName());
                                } else {
                                    builder.append(recipient.getMail());
                                }
                                builder.append(",");
                            }

                            if (builder.indexOf(",") != -1) {
                                builder.deleteCharAt(builder.lastIndexOf(","));
                            }

                            item.setReceiverName(builder.toString());
                        } else {
                            item.setReceiverName(context.getResources().getString(
                                    R.string.mail_no_receiver));
                        }

                    }
                }

                String resouce = extras.getString("editorContent");
                if (StringUtils.hasLength(resouce)) {
                    // Html.fromHtml strips the markup so the local row stores plain text.
                    item.setContent(Html.fromHtml(resouce).toString());

                }

                item.setSentDateTime(System.currentTimeMillis());
                item.setRead(false);
                item.setFlag("0");
                item.setUserId(DataUtils.getUserId());

                // Then reads the current unread count for folder 2 and stores it plus one. The
                // read and the write are separate calls, so the new count depends on the value
                // read just before.
                dao.updateItem(item);
                int unreadCount = mailUnreadCountDao.getUnreadCount(DataUtils.getUserId(), 2L,
                        true);

                mailUnreadCountDao.savaOrUpdateUnreadCount(DataUtils.getUserId(), 2L,
                        unreadCount + 1);
            }
        } catch (SQLException e) {
            logger.error("SQLException" + Utils.getStackTrace(e));
        }
    }

    private void sendBroadcast(int operation) {
        // Sent through LocalBroadcastManager, so only receivers registered in this app process get
        // the refresh; the extra carries the 0, 1 or 2 result code.
        Intent intent = new Intent("com.elvania.crm.IM_ACTION_REFRESH_DATA");
        intent.putExtra("operation", operation);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    protected void onCancelled() {
        // AsyncTask calls this instead of onPostExecute after cancel, so both in-flight requests
        // are stopped here and the final notification texts are not shown.
        super.onCancelled();
        if (emailMsgRequestResult != null) {
            emailMsgRequestResult.cancle();
            emailMsgRequestResult = null;
        }

        if (mailAttachmentInfoRequestResult != null) {
            mailAttachmentInfoRequestResult.cancle();
            mailAttachmentInfoRequestResult = null;
        }
    }


}
