/*
 * Saves, sends or re-sends one composed mail for each start intent, working on the IntentService
 * worker thread from values carried in the intent's extras. onStart shows a sending notification;
 * onHandleIntent copies the login code, attachment JSON, compression setting and operation flags
 * into instance fields, and detectCanRequest then chooses a login redirect, a resend by dataId, or
 * a normal send. A normal send splits attachments into local files and ones already on the server,
 * uploads the local files as multipart, replaces them with the server's returned descriptors, and
 * posts every form field through RequestTaskUtil. Each outcome ends in cancelNotification, which
 * briefly shows a status text; some outcomes also send a local refresh broadcast or update a draft
 * row. A network listener, registered in onCreate and removed in onDestroy, reports offline saving
 * if the connection drops while isRequest is false.
 */
package com.elvania.crm.service;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elvania.crm.activity.login.PreLoginActivity;
import com.elvania.crm.data.constant.Common.ImageCompressibility;
import com.elvania.crm.data.constant.Config;
import com.elvania.crm.data.constant.MailConstant.MailSendOperation;
import com.elvania.crm.data.model.mail.Email;
import com.elvania.crm.data.model.mail.EmailMsg;
import com.elvania.crm.data.model.mail.MailAttachment;
import com.elvania.crm.data.model.mail.MailAttachmentInfo;
import com.elvania.crm.data.model.mail.MailItem;
import com.elvania.crm.data.model.mail.Recipient;
import com.elvania.crm.fragment.MailListFragment;
import com.elvania.crm.listener.receiver.NetworkStateReceiver;
import com.elvania.crm.listener.receiver.NetworkStateReceiver.NetworkStateChangeListener;
import com.elvania.crm.storage.DBHelper;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.storage.PrefercesService;
import com.elvania.crm.storage.dao.mail.MailItemDaoImpl;
import com.elvania.crm.util.FileUtils;
import com.elvania.crm.util.HttpUtil;
import com.elvania.crm.util.ImageUtil;
import com.elvania.crm.util.NotificationUtils;
import com.elvania.crm.util.PhoneUtils;
import com.elvania.crm.util.RequestTaskUtil;
import com.elvania.crm.util.StringUtils;
import com.elvania.saas.crm.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 保存邮件的中间服务
 */
public class MailSendService extends IntentService {
    /**
     * 进度条通知ID(MailID)
     */
    private static final int NOTIFICATION = 1003;
    /**
     * 功能：服务日志对象
     */
    private Logger logger = LoggerFactory.getLogger(MailSendService.class);
    /**
     * 功能：首选项对存工具对象
     */
    private PrefercesService preferces;
    /**
     * 功能：用户code
     */
    private String code;
    private String receiver;
    private String innerReceiverIds;
    private String content;
    private String subject;
    /**
     * 附件;
     */
    private String attachmentString;
    /**
     * 功能：邮件的全部附件
     */
    private List<MailAttachment> attachments = new ArrayList<>();
    /**
     * 功能：需要上传的新增附件
     */
    private List<MailAttachment> newAttachments = new ArrayList<>();
    /**
     * 功能：已存储在服务器上的附件
     */
    private List<MailAttachment> oldAttachments = new ArrayList<>();
    /**
     * 用于解析Json数据
     */
    private final Gson gson = new Gson();

    /**
     * 功能：标记是否已经发请求
     */
    private boolean isRequest = false;
    /**
     * 邮件操作类型
     */
    private String operation;
    // 保存操作类型
    private String saveOperation;

    /**
     * Looked up from DBHelper each time saveDraftsBox stores a draft row.
     */
    private MailItemDaoImpl mailItemDao;

    /**
     * Extras of the intent now being handled, replaced on every onHandleIntent. getMailParams,
     * doReSendMail and saveDraftsBox all read it, so they must run after it is set.
     */
    private Bundle extras;

    /**
     * Read from the "compressibility" serializable extra and passed to
     * ImageUtil.compressImagePixels for attachments detected as images.
     */
    private ImageCompressibility compressibility;

    // 重新发送
    private boolean isReSend;
    private String originalContent;
    private String receipt;
    private String urgency;
    private String senderName;
    private String innerReceiver;
    private String emailAddress;
    private Long emailAccountId;
    // 快速回复标识
    private boolean isQuickReply;
    private String employeeId;
    private String operate;

    /**
     * 功能：网络断开时，若尚未发请求且不是重发操作，则提示已离线保存
     */
    private final NetworkStateChangeListener networkStateChangeListener = new NetworkStateChangeListener() {
        // Skips the message once isRequest is set, or when operation equals the resend value
        // turned into a string; otherwise it shows the offline-save text and then clears the
        // notification.
        @Override
        public void disconnected() {
            if (!isRequest &&
                    !operation.equals(String.valueOf(MailSendOperation.MAIL_OPERATION_RESEND.getValue())))
                cancelNotification(R.string.net_connection_unavailable_save_offline);

        }

        // Reconnecting starts nothing, because detectCanRequest makes no request when the network
        // is down.
        @Override
        public void connected() {
            // nothing to do
        }
    };

    public MailSendService() {
        // The name given to super becomes the name of the IntentService worker thread.
        super("MailSendService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // 关闭前台服务
        stopForeground(false);
        // The registry lives in NetworkStateReceiver, outside this instance, so this listener has
        // to be removed again in onDestroy.
        NetworkStateReceiver.addNetstateChangeListener(networkStateChangeListener);
    }

    @Override
    public void onDestroy() {
        // Removed before super.onDestroy, which pairs it with the registration in onCreate.
        NetworkStateReceiver.removeNetstateChangeListener(networkStateChangeListener);
        super.onDestroy();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        System.out.println("onstart---");
        super.onStart(intent, startId);
        // Runs on the main thread for each start request, after super.onStart has queued the
        // intent, so every queued send shows the sending notification under the same ID.
        showNotification();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Each intent is handled in turn on the worker thread and overwrites the fields shared
        // with the other methods.
        preferces = MainApplication.getInstance().getPreferces();
        // An empty code makes detectCanRequest open the login screen instead of sending.
        code = preferces.getLogin().getCode();
        extras = intent.getExtras();
        attachmentString = extras.getString("attachments");
        TypeToken<List<MailAttachment>> token = new TypeToken<List<MailAttachment>>() {
        };
        Type type = token.getType();
        // Gson returns null for a null string, so a missing "attachments" extra leaves attachments
        // null; sendNormalMail handles that case.
        attachments = gson.fromJson(attachmentString, type);
        compressibility = (ImageCompressibility) intent.getSerializableExtra("compressibility");
        operation = extras.getString("operation");
        saveOperation = extras.getString("saveOperation");
        // Picks the quick-reply endpoint in doSendMail instead of the normal compose action.
        isQuickReply = extras.getBoolean("isQuickReply", false);

        detectCanRequest();

    }

    /**
     * 功能：有网络时检查登录状态，未登录则跳转登录页，否则发送或重发邮件
     */
    private void detectCanRequest() {
        // With no network the method returns without making any request.
        if (PhoneUtils.isNetAvailable()) {
            if (!StringUtils.hasLength(code)) {
                cancelNotification(R.string.status_code_client_error_forbidden);
                // FLAG_ACTIVITY_NEW_TASK is set because the activity is started from a Service
                // context, which has no task of its own.
                Intent i = new Intent(this, PreLoginActivity.class);
                i.putExtra("operation", 1);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);

            } else {
                // A resend posts only the stored dataId and skips the attachment upload.
                isReSend = extras.getBoolean("isReSend", false);
                if (!isReSend) {
                    sendNormalMail();
                } else {
                    // getLong gives 0 when the key is absent, and that value is still passed on to
                    // doReSendMail.
                    Long dataId = extras.getLong("dataId");
                    if (dataId != null) {
                        doReSendMail(dataId);
                    } else {
                        cancelNotification(R.string.mail_save_fail);
                    }
                }

            }
        }
    }

    /**
     * 处理发送邮件 根据需要上传的附件判断调用何种方法,上传附件先调用上传方法,对离线存储附件分成两类,一类为新增附件需要上传,一类为已存储在服务器上的无需上传
     */
    private void sendNormalMail() {
        newAttachments.clear();
        oldAttachments.clear();
        // Covers both a missing attachments extra and an empty JSON array.
        if (attachments == null || attachments.size() == 0) {
            // 无新增或离线存储附件
            doSendMail();
        } else {
            // 区分新增附件和已上传在服务器上附件开始
            for (MailAttachment attachment : attachments) {
                // Lists are cleared at the start of each send, so they hold only this intent's
                // attachments.
                if (attachment.getFilePath() != null) {
                    // A non-null file path marks a local file that must be uploaded; entries
                    // without one are already on the server and are sent later as
                    // oldAttachsJsonData.
                    newAttachments.add(attachment);
                } else {
                    oldAttachments.add(attachment);
                }
            }
            // 结束
            if (newAttachments == null || newAttachments.size() == 0) {
                // 无新增附件但有离线存储附件
                doSendMail();
            } else {
                // uploadAttachment calls doSendMail itself, and only after the upload response has
                // been parsed.
                uploadAttachment();
            }
        }
    }

    /**
     * 业务方法，处理上传邮件附件
     */
    private void uploadAttachment() {
        // Start time for the upload duration that is logged after parsing.
        long start = System.currentTimeMillis();
        String link = Config.getAction(R.string.act_mail_upload_email_attachment);
        logger.debug("link: " + link);
        HttpPost httpPost = new HttpPost(link);
        HttpClient httpClient = HttpUtil.getHttpClient();

        // 设置边界
        String boundary = UUID.randomUUID().toString();
        logger.info("boundary:" + boundary);
        // The boundary is set explicitly so that it matches the Content-Type header added by hand
        // below; UTF-8 is the charset for the part headers.
        MultipartEntity multiPartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, boundary,
                Charset.forName("UTF-8"));
        if (newAttachments != null && newAttachments.size() > 0) {
            FileBody fileBody = null;
            File file = null;
            for (MailAttachment attachment : newAttachments) {
                String filePath = attachment.getFilePath();
                if (filePath != null) {
                    // 判断附件是否是图片
                    String fileType = FileUtils.getExtension(filePath);
                    String[] fileEndingImages = getResources().getStringArray(R.array.fileEndingImage);
                    String imageType = Arrays.toString(fileEndingImages);
                    // Matching is a substring search on the array rendered as text. For example
                    // {"jpg","png"} becomes "[jpg, png]", and the extension "PNG", lowercased to
                    // "png", is found in it.
                    if (fileType != null && imageType.contains(fileType.toLowerCase(java.util.Locale.getDefault()))) {
                        // The compressed copy is uploaded in place of the original image; a null
                        // or unreadable result is skipped by the check below.
                        file = ImageUtil.compressImagePixels(filePath, compressibility);
                    } else {
                        file = new File(filePath);
                    }
                    if (file != null && file.exists() && file.canRead()) {
                        fileBody = new FileBody(file, "binary/octet-stream", "UTF-8");
                    } else {
                        // A skipped file is left out of the request, so the server returns no
                        // descriptor for it.
                        continue;
                    }
                    // Every file goes under the same part name, "imFile".
                    multiPartEntity.addPart("imFile", fileBody);
                }

            }
        }
        // 释放资源
        newAttachments.clear();
        // 设置请求参数
        httpPost.setEntity(multiPartEntity);
        HttpUtil.addHeaders(httpPost, false);
        // 设置Content-Type
        httpPost.addHeader("Content-Type", "multipart/form-data; boundary=" + boundary);

        try {
            // On any IO failure below, the error is logged and a save failure is shown;
            // doSendMail is not called.
            String json = HttpUtil.getResponseText(httpClient.execute(httpPost));
            logger.debug("json: " + json);
            com.elvania.crm.data.model.Result<MailAttachmentInfo> value = null;
            TypeToken<com.elvania.crm.data.model.Result<MailAttachmentInfo>> token = new TypeToken<com.elvania.crm.data.model.Result<MailAttachmentInfo>>() {
            };
            Type type = token.getType();
            // The response is parsed as a Result wrapping MailAttachmentInfo.
            value = gson.fromJson(json, type);

            // value is null when the body is empty; the save is then reported as failed.
            if (value == null) {
                cancelNotification(R.string.mail_save_fail);
                return;
            }
            // newAttachments was cleared before the request, so it now holds only the server's
            // descriptors, and getMailParams sends those as newAttachsJsonData.
            MailAttachmentInfo returnAttachments = value.getData();
            if (returnAttachments != null) {
                List<MailAttachment> attsLocal = returnAttachments.getAtts();
                if (attsLocal != null && attsLocal.size() > 0) {
                    newAttachments.addAll(attsLocal);
                }
            }
            long end = System.currentTimeMillis();
            // Logs the elapsed upload time in milliseconds at error level.
            logger.error("发送附件需要的时间："+(end-start));
            // Reached only when the response parsed to a non-null value; the retcode inside it is
            // not looked at here.
            doSendMail();
        } catch (ClientProtocolException e) {
            logger.error(com.elvania.crm.util.Utils.getStackTrace(e));
            cancelNotification(R.string.mail_save_fail);
        } catch (IOException e) {
            logger.error(com.elvania.crm.util.Utils.getStackTrace(e));
            cancelNotification(R.string.mail_save_fail);
        }
    }

    /**
     * 功能：上传附件
     */
    private void uploadAttachment1() {

        // Same upload as uploadAttachment, but it reads the extension from the attachment, falls
        // back to the original file when compression fails, checks the HTTP status and decodes
        // gzip itself.
        StringBuilder link = new StringBuilder(Config.getAction(R.string.act_mail_upload_email_attachment));
        logger.debug("link: " + link);
        HttpPost httpPost = new HttpPost(link.toString());
        String boundary = UUID.randomUUID().toString();
        logger.info("boundary:" + boundary);
        // 设置文件到多部份
        MultipartEntity multiPartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, boundary,
                Charset.forName("UTF-8"));
        if (newAttachments != null && newAttachments.size() > 0) {
            File file;
            FileBody fileBody;
            for (MailAttachment attachment : newAttachments) {
                String filePath = attachment.getFilePath();
                // Null or empty paths are skipped.
                if (StringUtils.hasLength(filePath)) {
                    file = new File(filePath);
                    // A missing or unreadable file is skipped before any compression is tried.
                    if (!file.exists() || !file.canRead()) {
                        continue;
                    }
                    String extension = attachment.getAttExtension();
                    if (StringUtils.hasLength(extension)) {
                        String[] fileEndingImages = getResources().getStringArray(R.array.fileEndingImage);
                        boolean imgAtt = false;
                        String imgsStr = Arrays.toString(fileEndingImages);
                        if (imgsStr.contains(extension.toLowerCase(java.util.Locale.getDefault()))) {
                            imgAtt = true;
                        }
                        if (imgAtt) {
                            File compressFile = ImageUtil.compressImagePixels(attachment.getFilePath(), compressibility);
                            // When compression returns null, the uncompressed original is
                            // uploaded.
                            if (compressFile != null) {
                                fileBody = new FileBody(compressFile, "binary/octet-stream", "UTF-8");
                            } else {
                                fileBody = new FileBody(file, "binary/octet-stream", "UTF-8");
                            }
                        } else {
                            fileBody = new FileBody(file, "binary/octet-stream", "UTF-8");
                        }
                    } else {
                        fileBody = new FileBody(file, "binary/octet-stream", "UTF-8");
                    }
                    multiPartEntity.addPart("imFile", fileBody);
                }
            }
        }
        // 释放资源
        newAttachments.clear();
        // 设置请求参数
        httpPost.setEntity(multiPartEntity);
        HttpUtil.addHeaders(httpPost, false);
        // 设置Content-Type
        httpPost.addHeader("Content-Type", "multipart/form-data; boundary=" + boundary);
        InputStream stream = null;
        BufferedReader reader = null;
        StringBuffer responsedText = new StringBuffer();
        try {

            // 创建HttpClient对象
            HttpClient httpClient = HttpUtil.getHttpClient();
            HttpResponse response = httpClient.execute(httpPost);
            // Any status other than 200 reports a save failure and returns without calling
            // doSendMail.
            if (HttpStatus.SC_OK != response.getStatusLine().getStatusCode()) {
                cancelNotification(R.string.mail_save_fail);
                return;
            }
            HttpEntity entity = response.getEntity();
            Header header = response.getFirstHeader("Content-Encoding");

            // The header value is compared case-insensitively; only "gzip" gets wrapped in a
            // GZIPInputStream.
            if (header != null && "gzip".equalsIgnoreCase(header.getValue())) {
                stream = new GZIPInputStream(entity.getContent());
            } else {
                stream = entity.getContent();
            }
            reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
            String s;
            // readLine drops line breaks, so the lines are joined without them before the JSON is
            // parsed.
            while ((s = reader.readLine()) != null) {
                responsedText.append(s);
            }
            entity.consumeContent();
            // 解析上传成功的附件
            com.elvania.crm.data.model.Result<MailAttachmentInfo> value = null;
            TypeToken<com.elvania.crm.data.model.Result<MailAttachmentInfo>> token = new TypeToken<com.elvania.crm.data.model.Result<MailAttachmentInfo>>() {
            };
            Type type = token.getType();
            value = gson.fromJson(responsedText.toString(), type);

            // A null parse result throws here, and the generic catch below turns that into the
            // save-failure message.
            MailAttachmentInfo returnAttachments = value.getData();
            if (returnAttachments != null) {
                List<MailAttachment> attsLocal = returnAttachments.getAtts();
                if (attsLocal != null && attsLocal.size() != 0) {
                    newAttachments.addAll(attsLocal);
                }
            }
            doSendMail();
        }

        catch (Exception e) {
            logger.error("Exception: " + com.elvania.crm.util.Utils.getStackTrace(e));
            cancelNotification(R.string.mail_save_fail);

        } finally {

            // The reader is closed before the stream; errors while closing are only logged.
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    logger.error("getString() reader close: " + com.elvania.crm.util.Utils.getStackTrace(e));
                }
            }
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e) {
                    logger.error("getString() stream close: " + com.elvania.crm.util.Utils.getStackTrace(e));
                }
            }
        }
    }

    /**
     * 业务方法，处理保存普通邮件
     */
    private void doSendMail() {
        logger.info("开始保存邮件--------------------");
        // Captured so the callback can log how long the save took.
        long start = System.currentTimeMillis();
        // Built only now, so that newAttachments already holds the upload results.
        List<NameValuePair> params = getMailParams();
        int mailActionId = R.string.act_mail_create_compose_normal_email;
        if (isQuickReply) {
            // 快速回复
            mailActionId = R.string.act_quick_reply_email;
        }
        // doFinal handles a returned EmailMsg; doReset reports the request as a save failure.
        new RequestTaskUtil<EmailMsg>(EmailMsg.class, this, mailActionId) {

            @Override
            public void doFinal(EmailMsg result) {
                try {
                    long end = System.currentTimeMillis();
                    logger.error("保存邮件需要的时间："+(end-start));
                    // Only a retcode of 200 counts as success; any other value gives the
                    // draft-failure or save-failure message, depending on saveOperation.
                    if (result.getRetcode() == 200) {
                        // A null saveOperation throws here and is reported through the catch as a
                        // save failure.
                        if (saveOperation.equals(MailSendOperation.MAIL_OPERATION_SAVE_DRAFT.getValue())) {
                            cancelNotification(R.string.mail_save_draft_success);
                            // After a draft save the local row is updated first, and then refresh
                            // type 2 is broadcast.
                            saveDraftsBox();
                            sendBroadcast(2);
                        } else {
                            cancelNotification(R.string.mail_save_success);
                            // Refresh type 1 is broadcast only when the operation is an edit.
                            if (MailSendOperation.MAIL_OPERATION_EDIT.getValue().equals(operation)) {
                                sendBroadcast(1);
                            }
                        }
                    } else {
                        if (saveOperation.equals(MailSendOperation.MAIL_OPERATION_SAVE_DRAFT.getValue())) {
                            cancelNotification(R.string.mail_save_draft_fail);
                        } else {
                            cancelNotification(R.string.mail_save_fail);
                        }
                    }
                    // The catch branch below shows the failure message but does not call stopSelf.
                    stopSelf();
                } catch (Exception e) {
                    logger.error("exception=" + com.elvania.crm.util.Utils.getStackTrace(e));
                    cancelNotification(R.string.mail_save_fail);
                }
            }

            @Override
            protected void doReset() {
                cancelNotification(R.string.mail_save_fail);
            }
        }.exec(params);
    }

    /**
     * 获取参数
     * 
     * @return
     */
    private List<NameValuePair> getMailParams() {
        // Values are copied straight from extras; a missing key gives a pair with a null value.
        // Only email, oldAttachsJsonData and newAttachsJsonData are left out when empty.
        List<NameValuePair> params = new ArrayList<>();

        // 邮件信息(JSON)
        if(extras.getString("email") != null)
            params.add(new BasicNameValuePair("email", extras.getString("email")));
        // 邮件ID
        params.add(new BasicNameValuePair("emailId", extras.getString("emailId")));
        // 邮件的dataID
        params.add(new BasicNameValuePair("dataId", extras.getString("dataId")));
        // 类别（保存、发送等等）
        params.add(new BasicNameValuePair("operation", extras.getString("operation")));
        // 是否保存邮件（草稿箱）
        params.add(new BasicNameValuePair("saveOperation", extras.getString("saveOperation")));
        // 邮件重要程度
        params.add(new BasicNameValuePair("emailPriority", extras.getString("emailPriority")));
        params.add(new BasicNameValuePair("keepAlive", extras.getString("keepAlive")));
        // 是否定时发送
        params.add(new BasicNameValuePair("sentLater", extras.getString("sentLater")));
        // 定时发送的时间
        params.add(new BasicNameValuePair("scheduleTime", extras.getString("scheduleTime")));
        // 被回复邮件的ID
        params.add(new BasicNameValuePair("oriDataId", extras.getString("oriDataId")));
        // 被回复邮件的行为ID
        params.add(new BasicNameValuePair("oriAction", extras.getString("oriAction")));

        // The same owner field is also posted by doReSendMail.
        params.add(new BasicNameValuePair("CONSTANT_OWNERID", extras.getString("CONSTANT_OWNERID")));

        // 旧的附件信息
        if (oldAttachments.size() > 0) {

            // Sent only when at least one attachment had no local path.
            params.add(new BasicNameValuePair("oldAttachsJsonData", gson.toJson(oldAttachments)));
        }
        // 新的附件信息
        if (newAttachments.size() > 0) {

            // Holds the server's descriptors after an upload, and is empty when nothing needed
            // uploading, because sendNormalMail cleared it.
            params.add(new BasicNameValuePair("newAttachsJsonData", gson.toJson(newAttachments)));
        }
        // 邮件正文内容
        params.add(new BasicNameValuePair("editorContent", extras.getString("editorContent")));

        return params;
    }

    /**
     * 业务方法，处理重发邮件
     * 
     * @param newDataId 邮件的dataId
     */
    private void doReSendMail(final Long newDataId) {
        logger.info("开始发送邮件--------------------");
        List<NameValuePair> params = new ArrayList<>();
        // A resend posts only the dataId and owner to the sync-send action.
        params.add(new BasicNameValuePair("dataId", String.valueOf(newDataId)));
        params.add(new BasicNameValuePair("CONSTANT_OWNERID", extras.getString("CONSTANT_OWNERID")));
        new RequestTaskUtil<EmailMsg>(EmailMsg.class, this, R.string.act_mail_sync_send_email) {
            @Override
            public void doFinal(EmailMsg result) {
                try {
                    // On retcode 200 it shows success and broadcasts refresh type 1; any other
                    // code shows a save failure.
                    if (result.getRetcode() == 200) {
                        cancelNotification(R.string.mail_save_success);
                        sendBroadcast(1);
                    } else {
                        cancelNotification(R.string.mail_save_fail);
                    }
                    stopSelf();
                } catch (Exception e) {
                    logger.error("exception=" + com.elvania.crm.util.Utils.getStackTrace(e));
                    cancelNotification(R.string.mail_save_fail);
                }
            }

            @Override
            protected void doReset() {
                cancelNotification(R.string.mail_save_fail);
            }
        }.exec(params);
    }

    /**
     * 功能：发送广播，刷新数据
     *
     * @param operation 刷新类型
     */
    private void sendBroadcast(int operation) {
        // Sent through LocalBroadcastManager, so only receivers in this process get it. Callers
        // pass 1 after an edit or a resend and 2 after a draft save.
        Intent intent = new Intent("com.elvania.crm.IM_ACTION_REFRESH_DATA");
        intent.putExtra("operation", operation);
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * 功能：启动通知栏进度条
     **/
    @SuppressWarnings("deprecation")
    public void showNotification() {
        Intent backTargetIntent = new Intent(this, MailListFragment.class);
        // The request code reuses the notification ID, and FLAG_UPDATE_CURRENT replaces the extras
        // of a matching PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, NOTIFICATION, backTargetIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationUtils.getInstance().setContentIntent(pendingIntent).showSendingNotification(NOTIFICATION,
                getText(R.string.mail_send_message));
    }

    /**
     * 功能：取消通知栏中的上传进度条,显示提示信息
     * 
     * @param msgId
     */
    public void cancelNotification(int msgId) {
        // 释放通知
        try {
            // Puts the message on the same notification ID as the sending notification, replacing
            // it.
            NotificationUtils.getInstance().showCommonNotification(NOTIFICATION, this.getText(msgId));
            // Blocks the calling thread for 600 ms so the message can be seen before it is
            // removed.
            Thread.sleep(600);
            NotificationUtils.getInstance().cancleNotification(NOTIFICATION);
        } catch (InterruptedException e) {
            // When interrupted, the cancel call is skipped and the message stays shown.
            logger.error("cancelNotification-InterruptedException: " + com.elvania.crm.util.Utils.getStackTrace(e));
        }
    }

    /**
     * Writes a summary row for the saved draft into the local mail table, but only when the dataId
     * extra is non-empty.
     */
    private void saveDraftsBox() {
        try {
            logger.info("保存邮件到草稿箱");
            String dataId = extras.getString("dataId");
            if (StringUtils.hasLength(dataId)) {
                DBHelper dbHelper = DBHelper.getInstance();
                mailItemDao = (MailItemDaoImpl) dbHelper.getDao(MailItem.class);
                MailItem mailItem = new MailItem();
                // A dataId that is not numeric throws NumberFormatException, which this method's
                // catch does not handle; it reaches the catch in doFinal instead.
                mailItem.setDataId(Long.valueOf(dataId));
                mailItem.setFolderId(2L);
                boolean attachment = false;
                // The flag comes from the attachments in the intent, not from the upload result.
                if (attachments != null && attachments.size() > 0) {
                    attachment = true;
                }
                mailItem.setAttach(attachment);
                String emailS = extras.getString("email");
                if (StringUtils.hasLength(emailS)) {
                    Email email = gson.fromJson(emailS,Email.class);
                    if (email != null) {
                        String emailSubject = email.getEmailSubject();
                        mailItem.setSubject(emailSubject);
                        List<Recipient> toAddresses = email.getToAddresses();
                        if (toAddresses != null && toAddresses.size() > 0) {
                            StringBuilder sb = new StringBuilder();
                            for (Recipient receiverItem : toAddresses) {
                                // For recipients A/a@x and B/b@y the string is "A<a@x>,B<b@y>,"
                                // until the trailing comma is removed below.
                                sb.append(receiverItem.getName()).append("<").append(receiverItem.getMail())
                                        .append(">").append(",");
                            }
                            if (sb.indexOf(",") != -1) {
                                sb.deleteCharAt(sb.lastIndexOf(","));
                            }
                            mailItem.setReceiverName(sb.toString());
                        } else {
                            // Placeholder text used when the email JSON has no To recipients.
                            mailItem.setReceiverName("(收件人未填写)");
                        }
                    }
                }
                String resouce = extras.getString("editorContent");
                if (StringUtils.hasLength(resouce)) {
                    // Html.fromHtml removes the markup, so the row keeps only the plain text.
                    mailItem.setContent(Html.fromHtml(resouce).toString());
                }
                mailItem.setSentDateTime(System.currentTimeMillis());
                mailItem.setRead(true);
                // The row is written with the current time and the read flag set to true.
                mailItemDao.updateItem(mailItem);
            }
        } catch (SQLException e) {
            logger.error("SQLException" + com.elvania.crm.util.Utils.getStackTrace(e));
        }
    }

}
