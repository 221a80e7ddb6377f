/*
 * Sends a new dynamic, a work-report action or a comment from an IntentService. onHandleIntent
 * reads the intent extras into fields and a per-send key, checks the network, the login code and
 * the upload token, uploads any attached files, then posts the feed or comment request. Each send
 * is registered under a millisecond key in dynamicDataMap and commentDataMap, and later lookups
 * and the result handling take that key rather than the mutable fields. Uploaded keys, names,
 * sizes and URLs are gathered in comma-joined StringBuffer fields that the parameter builders
 * read, so upLoad must fill them before any builder runs. onDealResult then finishes the progress
 * notification, shows toasts, stores the result through DynamicUtil and sends local broadcasts so
 * lists can refresh.
 */
package com.elvania.crm.service;

import android.app.Activity;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.netease.notification.FileUploaded;
import com.elvania.crm.IDbListener;
import com.elvania.crm.activity.login.PreLoginActivity;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.constant.Config;
import com.elvania.crm.data.model.FileUpload;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.dynamic.Comment;
import com.elvania.crm.data.model.dynamic.ContentFile;
import com.elvania.crm.data.model.dynamic.Dynamic;
import com.elvania.crm.data.model.dynamic.DynamicContent;
import com.elvania.crm.data.model.dynamic.DynamicServiceBase;
import com.elvania.crm.data.model.mail.MailAttachment;
import com.elvania.crm.data.result.customer.CommentResult;
import com.elvania.crm.data.result.customer.ReleaseResult;
import com.elvania.crm.retrofit.ProgressListener;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.DateUtils;
import com.elvania.crm.util.FileUtils;
import com.elvania.crm.util.ImageUtil;
import com.elvania.crm.util.NotificationWithProgressUtils;
import com.elvania.crm.util.PhoneUtils;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.crm.util.dynamic.DynamicUtil;
import com.elvania.crm.util.qiniu.QiniuUploadUtils;
import com.elvania.saas.crm.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Work runs on the IntentService worker thread one intent at a time, while notification and toast
 * steps are posted to mHandler. The service passes itself and the send key to DynamicUtil save
 * calls as an IDbListener, and onUpdate reacts to an updated Dynamic with a refresh broadcast.
 */
public class SendDynamicService extends IntentService implements IDbListener {

    public interface OnDynamicSendListener {
        public void onSuccess(Object data);

        public void onPreExecute();

        public void onError();
    }

    /**
     * Intent extra keys a caller sets when starting this service; the bundle under
     * SEND_DYNAMIC_BUNDLE must carry a "dynamic" or a "comment" entry and may carry
     * "compressibility".
     */
    public static final String SEND_DYNAMIC_TYPE = "Send_Dynamic_Type";
    public static final String SEND_DYNAMIC_GROUP_TYPE = "Send_Dynamic_group_type";
    public static final String SEND_DYNAMIC_ID = "Send_Dynamic_Id";
    public static final String SEND_DYNAMIC_BUNDLE = "send_Dynamic_bundle";
    public static final String SEND_DYNAMIC_SHOW_ERROR = "send_dynamic_show_error";
    public static final String SEND_DYNAMIC_CUST_FOCUS = "send_dynamic_cust_focus";

    /**
     * Outcomes of checkoutSend; every value except CHECKOUT_SEND_SUCCESS is sent to mHandler as a
     * message code, whose cases show the matching notice.
     */
    private static final int CHECKOUT_SEND_SUCCESS = 20000;
    private static final int CHECKOUT_SEND_NOT_NETWORK = 20001;
    private static final int CHECKOUT_SEND_NOT_LOGIN_CODE = 20002;
    private static final int CHECKOUT_SEND_NOT_TOKEN = 20003;
    /**
     * These share mHandler's switch with the checkout codes, so their values must stay distinct
     * from 20000 to 20003.
     */
    private static final int HANDLE_WHAT_SHOW_NOTIF = 100001;

    private static final int HANDLE_WHAT_UPDATE_PROGRESS = 100002;
    public static final String SEND_DYNAMIC_ADD_FIRST_DATE = "send_dynamic_add_first_date";
    public static final String SEND_DYNAMIC_CURRENT_TAB_NAME = "send_dynamic_current_tab_name";

    public static final int ATTACH_TYPE_IMAGE = 0;
    public static final int ATTACH_TYPE_FILE = 1;

    private static ThreadPoolExecutor executor;

    private Logger logger = LoggerFactory.getLogger(SendDynamicService.class);

    private static ExecutorService executorService;

    /**
     * Upper bound in bytes for each attached file: 50 × 1024 × 1024 = 52,428,800. A file of
     * 52,428,801 bytes makes upLoad stop before any upload; a file of exactly the limit passes,
     * since the test is strictly greater.
     */
    private long LAGEST_SIZE = 50 * 1024 * 1024;

    private Context context;
    private Comment comment;
    private String token;
    private Long dbid;
    /**
     * Access type and item type stamped on every FileUpload; initData sets itemType again on each
     * intent from the dynamic type.
     */
    private String fileAccessType = "open";
    private String itemType = "Dynamic";
    private Bundle extras;
    /**
     * When false, server error messages in onDealResult and when501 are not shown as toasts; the
     * intent extra defaults it to true.
     */
    private boolean isShowError = true;
    /**
     * Passed as the last argument of the upload call; initData sets it false only for type 21.
     */
    private boolean isUploadLog = true;
    private String fileKey = null;
    private boolean isFlag;
    private Gson gson;
    private List<MailAttachment> attachments;
    /**
     * Compression setting read from the bundle and handed to ImageUtil both when compressing an
     * image and when reading the options of the compressed file.
     */
    private Common.ImageCompressibility compressibility;
    int dynamicType;
    private String actionContent;
    /**
     * Shared by every instance of the service: an action string mapped to the JSON of the
     * parameters recorded by isDuplicatedRequest. It is created there lazily as a synchronized
     * LinkedHashMap, and upLoad's finally block removes the entry for the current action.
     */
    private static Map<String, String> map;
    /**
     * Progress notification helper, set on the first showNotification call. The cancel and
     * progress calls below rely on it being set already, which holds because checkoutSend queues
     * the show message before upLoad or onDealResult post anything to the same queue.
     */
    private NotificationWithProgressUtils instanceNotification;
    private volatile boolean hasError = false;
    private volatile int uploadedCount = 0;
    private volatile long transferedSize;
    private volatile long tmpTotalSize = 0;
    private int totalSize;
    private volatile int progress;
    /**
     * Read from the intent; isSaveToHomePage uses it only for a successful send of types 18, 19,
     * 20, 25, 26 and 27.
     */
    private boolean isFocus;
    /**
     * Tab name from the intent; saveDynamicByType stores a dynamic under its own type only when
     * this equals the dynamic's department name.
     */
    private String currentTabName;
    /**
     * Receives one timestamp in whole seconds per handled intent and feeds only the debug log line
     * in onHandleIntent.
     */
    private List<Long> testSize = new ArrayList<Long>();

    /**
     * 当前Service正在被处理的任务详情
     */
    private HashMap<Long, DynamicServiceBase> dynamicDataMap = new HashMap<Long, DynamicServiceBase>();
    /**
     * Comment for each send key, null for dynamic sends; onDealResult removes the entry when it
     * stores a successful comment. This map is synchronized, while dynamicDataMap above is a plain
     * HashMap.
     */
    private Map<Long, Comment> commentDataMap = Collections.synchronizedMap(new HashMap<Long, Comment>());

    /**
     * The name given to the superclass labels the IntentService's worker thread.
     */
    public SendDynamicService() {
        super("SendDynamicService");
    }

    /**
     * Runs on the worker thread for each queued intent. Order matters: initData must register the
     * send before anything looks up the key, checkoutSend must pass before upLoad runs, and the
     * result is posted to mHandler so onDealResult runs after the show-notification message that
     * checkoutSend queued.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        // Integer division keeps whole seconds, so 5,432 ms is recorded as 5.
        testSize.add(System.currentTimeMillis() / 1000);
        logger.debug("service==size======" + testSize.size() + "*****"
                + (testSize.get(testSize.size() - 1)));

        initData(intent);
        // The key is copied into a final local so the runnables posted below keep this send's key
        // even if a later intent's initData replaces the field.
        final Long keyMaps = dynamicKeyMap;

        Dynamic mDynamic = getDynamic(keyMaps);
        if (mDynamic != null) {
            // With the add-first flag the new dynamic is broadcast before any check or upload, so
            // a list can show it right away; only a send whose key yields a dynamic is broadcast.
            if (isFlag) {
                sendBroadcast(keyMaps);
            }
        }
        // doReset has already been called inside checkoutSend for every failing code, so the
        // handler only shows the notice.
        int checkoutResult = checkoutSend(context, keyMaps);
        if (checkoutResult == CHECKOUT_SEND_SUCCESS) {
            final Result<?> result = upLoad(keyMaps);

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onDealResult(result, keyMaps);
                }
            });
        } else {
            mHandler.sendEmptyMessage(checkoutResult);
        }
    }

    /**
     * Loads this intent's extras into the fields, recreates every per-send buffer and registers
     * the send under a new key. The bundle extra is required, since it is read without a null
     * check; a missing "dynamic" entry makes the send a comment.
     */
    private void initData(Intent intent) {
        Bundle mBundle = intent.getBundleExtra(SEND_DYNAMIC_BUNDLE);

        dynamicType = intent.getIntExtra(SEND_DYNAMIC_TYPE, 0);
        Long id = intent.getLongExtra(SEND_DYNAMIC_ID, 0);
        isShowError = intent.getBooleanExtra(SEND_DYNAMIC_SHOW_ERROR, true);

        Dynamic dynamic = (Dynamic) mBundle.getSerializable("dynamic");

        // The service's base context is used for resources, broadcasts and starting the login
        // screen.
        context = this.getBaseContext();
        isFlag = intent.getBooleanExtra(SEND_DYNAMIC_ADD_FIRST_DATE, false);

        // Group type defaults to the Dynamic item type's value when the caller omits it;
        // getReleaseParamsField and getReplyWorkReportParams send it as groupTypeId.
        int groupTypeId = intent.getIntExtra(SEND_DYNAMIC_GROUP_TYPE,
                Common.ItemTypeEnum.Dynamic.getValue());
        isFocus = intent.getBooleanExtra(SEND_DYNAMIC_CUST_FOCUS, false);
        currentTabName = intent.getStringExtra(SEND_DYNAMIC_CURRENT_TAB_NAME);

        extras = mBundle;

        // Without a dynamic the send is a comment: the comment is read from the bundle and the
        // action string switches to the add-comments action, which is also the key used in the
        // shared static map.
        if (dynamic == null) {
            comment = (Comment) extras.getSerializable("comment");

            actionContent = Config.getAction(R.string.action_customer_feed_addGroupComments);
        } else {
            actionContent = Config.getAction(R.string.action_customer_feed);
        }
        /**
         * 上传图片时使用的压缩参数
         */
        compressibility = (Common.ImageCompressibility) extras.getSerializable("compressibility");

        // Fresh buffers on every intent keep one send's uploaded names, keys and URLs out of the
        // next send's parameters, since one service instance can handle several intents.
        gson = new Gson();
        attachments = new ArrayList<MailAttachment>();
        imageUrls = new StringBuffer();
        fileUrls = new StringBuffer();
        fileKeyList = new StringBuffer();
        itemTypeList = new StringBuffer();
        imageNameList = new StringBuffer();
        imageSizeList = new StringBuffer();
        fileNameList = new StringBuffer();
        fileSizeList = new StringBuffer();
        uploadNameList = new StringBuffer();
        uploadSizeList = new StringBuffer();

        // DynamicServiceBase holds the dynamic, type, id and group type; the lookups at the end of
        // the class read them through the key and fall back to defaults when nothing is
        // registered.
        DynamicServiceBase dynamicService = new DynamicServiceBase(dynamic, dynamicType, id,
                groupTypeId);
        // The key is the current time in milliseconds; both maps get an entry under it, the
        // comment map with a null comment for dynamic sends.
        dynamicKeyMap = System.currentTimeMillis();
        dynamicDataMap.put(dynamicKeyMap, dynamicService);
        commentDataMap.put(dynamicKeyMap, comment);

        // Type 21 uses the Workreport item type without the upload log flag, types 22 and 23 use
        // Workreport with it, and every other type uses Dynamic with it.
        switch (dynamicType) {

            case 21:
                itemType = "Workreport";
                isUploadLog = false;
                break;

            case 22:
            case 23:
                itemType = "Workreport";
                isUploadLog = true;
                break;
            default:
                itemType = "Dynamic";
                isUploadLog = true;
                break;
        }
    }

    /**
     * Checks, in order, the network, a stored login code and a local upload token, returning the
     * first failing code or CHECKOUT_SEND_SUCCESS. Each failure first calls doReset so a dynamic
     * is kept as failed. The show-notification message is queued before any check, so the handler
     * creates the notification before it processes a failure code.
     */
    public int checkoutSend(Context context, Long keyMaps) {
        mHandler.sendEmptyMessage(HANDLE_WHAT_SHOW_NOTIF);
        int result;
        if (!PhoneUtils.isNetAvailable()) {
            doReset(keyMaps);

            result = CHECKOUT_SEND_NOT_NETWORK;
        } else {
            String code = null;
            // The preference and login objects are tested for null so that a missing login yields
            // an empty code instead of an exception.
            if (MainApplication.getInstance().getPreferces() != null
                    && MainApplication.getInstance().getPreferces().getLogin() != null) {
                code = MainApplication.getInstance().getPreferces().getLogin().getCode();
            }
            if (!StringUtils.hasLength(code)) { // 登录超时，需要重新登录

                doReset(keyMaps);
                if (context != null) {
                    // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a
                    // service context, outside any activity task.
                    Intent intent = new Intent(context, PreLoginActivity.class);
                    intent.putExtra("operation", 1);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    if (context instanceof Activity) {
                        ((Activity) context).finish();
                    }
                }
                result = CHECKOUT_SEND_NOT_LOGIN_CODE;
            } else {
                // Reached only with a login code; the tenant's dbid and the locally stored upload
                // token are read here, and a null token ends the check with
                // CHECKOUT_SEND_NOT_TOKEN.
                dbid = MainApplication.getInstance().getPreferces().getTenant().getDbid();
                token = QiniuUploadUtils.getLocalUploadToken();

                if (token == null) {
                    doReset(keyMaps);
                    result = CHECKOUT_SEND_NOT_TOKEN;
                } else {
                    result = CHECKOUT_SEND_SUCCESS;
                }
            }
        }

        return result;
    }

    /**
     * Turns the attached files into FileUpload entries, uploads them in one call, fills the
     * comma-joined buffers from the server's reply, then sends the request chosen by dynamicType
     * and returns its Result. Every early stop returns null: a file over the size limit, a failed
     * upload, an exception or an OutOfMemoryError; onDealResult treats null as a connection error.
     */
    public Result<?> upLoad(final Long keyMap) {

        Result<?> result = null;
        List<FileUpload> fileUploadList = null;
        List<ContentFile> fileList = null;

        try {
            // Attachments come from the registered dynamic's content, or from the comment's
            // content when the key yields no dynamic.
            if (getDynamic(keyMap) != null) {
                fileList = getDynamic(keyMap).getContent().getFileList();
            } else {
                fileList = comment.getContent().getFileList();
            }
            fileUploadList = new ArrayList<FileUpload>();
            if (fileList != null) {
                for (ContentFile file : fileList) {

                    // A null length throws a NullPointerException on unboxing, which the Exception
                    // catch below turns into a null result.
                    Long size = file.getFileLength();
                    // One oversized file stops the whole send before anything is uploaded. The
                    // posted runnable shows the size notice; since null is returned,
                    // onHandleIntent then posts onDealResult, which runs after it, also shows the
                    // connection error and calls doReset.
                    if (size > LAGEST_SIZE) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                cancelNotification(context.getResources().getString(
                                        R.string.file_too_larger), 0);
                                Utils.showToast(R.string.file_too_larger);
                            }
                        });
                        return result;
                    }
                    FileUpload fileUpload = new FileUpload();
                    String path = file.getImageUrl();
                    File tmpFile;
                    // A non-empty image path marks an image: it is compressed first, and the MIME
                    // type, width and height are read from the compressed file. Otherwise the file
                    // URL is used as a local path and its MIME type comes from FileUtils.
                    if (!TextUtils.isEmpty(path)) {
                        fileUpload.setIsImageType(true);

                        tmpFile = ImageUtil.compressImagePixels(path, compressibility);
                        fileUpload.setIsImageType(true);
                        BitmapFactory.Options opts = ImageUtil.getImageOptions(tmpFile.getPath(),
                                compressibility);

                        fileUpload.setMime(opts.outMimeType);
                        fileUpload.setWidth(opts.outWidth);
                        fileUpload.setHeight(opts.outHeight);

                    } else {
                        String fileUrl = file.getFileUrl();
                        fileUpload.setIsImageType(false);

                        tmpFile = new File(fileUrl);
                        fileUpload.setMime(FileUtils.getMimeType(tmpFile));

                    }

                    fileUpload.setFileAccessType(fileAccessType);
                    fileUpload.setItemType(itemType);
                    fileUpload.setFile(tmpFile);

                    fileUploadList.add(fileUpload);

                }

                // With no attachments the upload is skipped and the buffers stay empty, so the
                // parameter builders add no image or file entries.
                if (fileUploadList.size() > 0) {
                    RequestResult<List<FileUploaded>> fileUploadedListRequestResult = HttpRequestProxy
                            .getInstance().upload(fileUploadList, new ProgressListener() {
                                // lastPercent lives in the listener object, so it starts at 0 for
                                // each upload call.
                                int lastPercent = 0;

                                @Override
                                public void transferred(long num, long totalSize) {

                                    // The ratio is computed in float then truncated: 3,150 of
                                    // 10,000 bytes gives 31. Only new even values below 99 are
                                    // published, so 31 is skipped and 32 is sent; at most 49
                                    // updates, 2 to 98, reach the notification, and onDealResult
                                    // sets 100 at the end.
                                    int percent = (int) ((float) num / totalSize * 100);
                                    if (percent > lastPercent && percent % 2 == 0 && percent < 99) {
                                        publishProgress(percent, keyMap);
                                        lastPercent = percent;
                                    }
                                }
                            }, null, isUploadLog);

                    // Success needs a non-null result whose code maps to SUCCESS_OK; anything else
                    // returns null through the else branch below.
                    if (fileUploadedListRequestResult != null
                            && Common.HttpStatusCode.SUCCESS_OK.equals(Common.HttpStatusCode
                                    .valueOf(fileUploadedListRequestResult.getResultCode()))) {

                        // i counts from 1 so that i == uploadRet.size() marks the last item, when
                        // each buffer's trailing comma is removed. Example: image a then file b
                        // gives fileKeyList "ka,kb", imageUrls "ua" and fileUrls "ub".
                        int i = 1;
                        List<FileUploaded> uploadRet = fileUploadedListRequestResult.getResultData();
                        for (FileUploaded fileUploaded : uploadRet) {
                            fileKeyList.append(fileUploaded.getKey()).append(",");
                            itemTypeList.append(fileUploaded.getItemType()).append(",");
                            uploadNameList.append(fileUploaded.getName()).append(",");
                            uploadSizeList.append(fileUploaded.getSize()).append(",");
                            // Only an item whose file type is "image" goes to the image buffers;
                            // every other file type goes to the file buffers.
                            if ("image".equals(fileUploaded.getFileType())) {
                                imageNameList.append(fileUploaded.getName()).append(",");
                                imageSizeList.append(fileUploaded.getSize()).append(",");
                                imageUrls.append(fileUploaded.getUrl()).append(",");
                            } else {
                                fileNameList.append(fileUploaded.getName()).append(",");
                                fileSizeList.append(fileUploaded.getSize()).append(",");
                                fileUrls.append(fileUploaded.getUrl()).append(",");
                            }
                            if (i == uploadRet.size()) {
                                fileKeyList.deleteCharAt(fileKeyList.lastIndexOf(","));
                                itemTypeList.deleteCharAt(itemTypeList.lastIndexOf(","));
                                uploadNameList.deleteCharAt(uploadNameList.lastIndexOf(","));
                                uploadSizeList.deleteCharAt(uploadSizeList.lastIndexOf(","));
                                // If no item was an image, lastIndexOf returns -1 and deleteCharAt
                                // throws; the empty catch leaves the empty buffers as they are.
                                // The file buffers below behave the same way when every item was
                                // an image.
                                try {
                                    imageNameList.deleteCharAt(imageNameList.lastIndexOf(","));
                                    imageSizeList.deleteCharAt(imageSizeList.lastIndexOf(","));
                                    imageUrls.deleteCharAt(imageUrls.lastIndexOf(","));
                                } catch (Exception e) {
                                }
                                try {
                                    fileNameList.deleteCharAt(fileNameList.lastIndexOf(","));
                                    fileSizeList.deleteCharAt(fileSizeList.lastIndexOf(","));
                                    fileUrls.deleteCharAt(fileUrls.lastIndexOf(","));
                                } catch (Exception e) {
                                }
                            }
                            i++;
                        }
                    } else {
                        // 文件上传失败时直接返回 -- 取消发送功能
                        return result;
                    }
                }
            }

            RequestResult<?> requestResult;
            // Type 21 posts to the work-report action with getWorkReportParams, type 22 posts to
            // the feed action with the reply parameters, and every other type, 23 included, takes
            // the default branch.
            switch (dynamicType) {
                case 21:
                    requestResult = HttpRequestProxy.getInstance().request(ReleaseResult.class,
                            R.string.action_work_report_read,
                            getWorkReportParams(getDynamic(keyMap)), null, new Boolean[] { true });
                    break;

                case 22:
                    requestResult = HttpRequestProxy.getInstance().request(ReleaseResult.class,
                            R.string.action_customer_feed,
                            getReplyWorkReportParams(getDynamic(keyMap), keyMap), null,
                            new Boolean[] { true });
                    break;
                default:
                    // When no dynamic is registered, the comment parameters are used.
                    // getCommentParamsField returns null for empty content, and that null map is
                    // passed on as is. The class is cast so the call reads Result<class>.
                    requestResult = HttpRequestProxy.getInstance().request(
                            (Class<?>) (getDynamic(keyMap) != null ? ReleaseResult.class : CommentResult.class),
                            getDynamic(keyMap) != null ? R.string.action_customer_feed
                                    : R.string.action_customer_feed_addGroupComments,
                            getDynamic(keyMap) != null ? getReleaseParamsField(
                                    getDynamic(keyMap), keyMap) : getCommentParamsField(comment),
                            null, new Boolean[] { false });
                    break;
            }
            // A null RequestResult leaves result null, which onDealResult reports as a connection
            // error.
            if (requestResult != null) {
                result = requestResult.getResult();
            }
        } catch (OutOfMemoryError e) {
            // OutOfMemoryError is an Error, not an Exception, so it needs its own catch; both
            // catches log the stack trace and return null.
            logger.error(Utils.getStackTrace(e));
            return null;

        } catch (Exception e) {

            logger.error(Utils.getStackTrace(e));
            return null;
        } finally {
            // 添加isDuplicatedRequest后需要卸载，不管是否成功把原本设置的键值对取消.
            if (map != null && actionContent != null && map.containsKey(actionContent)) {
                map.remove(actionContent);
            }
        }

        return result;
    }

    /**
     * Runs on mHandler's thread with the value upLoad returned and the send's key. It completes
     * the progress bar, then branches on null or on the result's status code. Runnables posted
     * from here run only after it returns, so saveDynamic and addComment finish before their
     * success notices appear.
     */
    protected void onDealResult(final Result<?> result, final Long keyMaps) {

        // set progress to 100%
        instanceNotification.setProgressBar(100);

        // Called after the bar is set to 100 so the notification is shown again with the full bar
        // and this send's message.
        showNotification(keyMaps);

        // A null result covers every early stop in upLoad and gets the connection-error notice;
        // doReset then keeps a dynamic as failed.
        if (result == null) {

            cancelNotification(context.getResources().getString(R.string.net_connection_error), 0);
            Utils.showToast(R.string.net_connection_error);
            doReset(keyMaps);
        } else if (!(result instanceof Result<?>)) {
            doReset(keyMaps);
        } else {
            int resultCode = ((Result<?>) result).getResultCode();
            switch (Common.HttpStatusCode.valueOf(resultCode)) {
            // 不能执行该操作
                case CLIENT_ERROR_FORBIDDEN: {

                    // Forbidden removes the notification at once (type 1), shows the unauthorized
                    // notice and keeps a dynamic as failed.
                    cancelNotification(
                            context.getResources().getString(
                                    R.string.status_code_client_error_unauthorized), 1);
                    Utils.showToast(R.string.status_code_client_error_unauthorized);
                    doReset(keyMaps);
                }
                    break;

                // 请求成功
                case SUCCESS_OK:
                    // Types 21, 22 and 23 also send a refresh broadcast carrying the type, before
                    // the dynamic or comment is stored.
                    switch (getDynamicType(keyMaps)) {
                        case 21:
                        case 22:
                        case 23:

                            Intent intent = new Intent("ccom.elvania.crm.DYNAMIC_DATA_REFRESH");
                            intent.putExtra("mDynamicType", getDynamicType(keyMaps));
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                            break;
                    }
                    // A dynamic send treats the data as a ReleaseResult and replaces the local
                    // copy through saveDynamic; the toast text differs for type 21, for types 22
                    // and 23, and for any other type.
                    if (getDynamic(keyMaps) != null) {
                        if (null != mHandler)
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {

                                    cancelNotification(context.getResources().getString(
                                            R.string.customer_feed_success), 2);
                                    switch (getDynamicType(keyMaps)) {
                                        case 21:
                                            Utils.showToast("批阅成功");
                                            break;

                                        case 22:
                                        case 23:

                                            Utils.showToast("回复成功");
                                            break;

                                        default:

                                            Utils.showToast(R.string.customer_feed_success);
                                            break;
                                    }
                                }
                            });
                        saveDynamic(getDynamic(keyMaps), (ReleaseResult) result.getData(), keyMaps);
                    } else {

                        if (null != mHandler)
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {

                                    cancelNotification(context.getResources().getString(
                                            R.string.customer_comment_success), 2);
                                    Utils.showToast(R.string.customer_comment_success);
                                }
                            });
                        // The comment is removed from commentDataMap as it is stored, so finished
                        // comments do not stay in the map; a missing entry yields null and
                        // addComment then does nothing.
                        addComment(commentDataMap.remove(keyMaps), (CommentResult) result.getData());
                    }

                    // doFinal runs only when the data is a CommentResult, so dynamic sends
                    // broadcast no comment refresh here.
                    if (null != mHandler)
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {

                                if (result.getData() != null
                                        && result.getData() instanceof CommentResult)
                                    doFinal((CommentResult) result.getData());
                            }
                        });
                    break;

                // 登录超时，需要重新登录
                case LOGIN_FORBIDDEN:
                    // Login-forbidden shows the server's message when allowed, keeps a dynamic as
                    // failed and removes the notification after 1000 ms.
                    when501(result.getErrorMsg());
                    doReset(keyMaps);
                    instanceNotification.cancleNotification(R.layout.notification_whith_progress,
                            1000);
                    break;

                // Session error removes the notification at once, shows a notice, and 3000 ms
                // later clears the stored preferences and forwards to login. The new Handler is
                // created on mHandler's thread, which has a looper.
                case SESSION_ERROR:

                    cancelNotification(context.getResources().getString(
                            R.string.status_code_client_error_forbidden), 1);
                    Utils.showToast(R.string.status_code_client_error_forbidden);

                    new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            MainApplication.getInstance().clearPrefercesAndforwardLogin(context);
                        }
                    }.sendEmptyMessageDelayed(0, 3000);

                    break;

                // Every other status code shows the server's message when allowed, keeps a dynamic
                // as failed and removes the notification after 1000 ms.
                default:

                    if (isShowError && result.getErrorMsg() != null)
                        Utils.showToast(result.getErrorMsg());

                    doReset(keyMaps);
                    instanceNotification.cancleNotification(R.layout.notification_whith_progress,
                            1000);
                    break;
            }
        }
    }

    /**
     * Builds the feed request parameters for a new dynamic from its content and the buffers upLoad
     * filled. The local map shadows the static map of the same name.
     */
    private Map<String, String> getReleaseParamsField(Dynamic dynamic, Long keyMaps) {
        String content = dynamic.getContent().getContent();
        Map<String, String> map = new HashMap<String, String>();
        map.put("content", content);
        map.put("groupTypeId", String.valueOf(getGroupType(keyMaps)));

        String itemTypeId = dynamic.getItemTypeId();

        // A non-empty item type id sends the item fields together with the group; otherwise
        // exactly one target is sent: groupId when set, else userGroupId when non-empty, else
        // depId.
        if (!TextUtils.isEmpty(dynamic.getItemTypeId())) {
            map.put("itemTypeId", String.valueOf(itemTypeId));
            map.put("groupId", String.valueOf(dynamic.getGroupId()));
            map.put("groupName", dynamic.getGroupName());
            map.put("itemTypeText", String.valueOf(dynamic.getItemTypeText()));
        } else {

            if (dynamic.getGroupId() != null) {
                map.put("groupId", String.valueOf(dynamic.getGroupId()));
                map.put("groupName", dynamic.getGroupName());
            } else if (!TextUtils.isEmpty(dynamic.getUserGroupId())) {
                map.put("userGroupId", dynamic.getUserGroupId());
            } else {
                map.put("depId", dynamic.getDepId());
            }
        }

        // A repost sends the reposted dynamic id and a fixed item type value and leaves out every
        // attachment entry; otherwise image and file entries are added only when their URL buffers
        // are non-empty.
        if (!TextUtils.isEmpty(dynamic.getRepostDynamicId())) {
            map.put("relDynamic", dynamic.getRepostDynamicId());
            map.put("itemTypeValue", "hp_transpondDynamic");
        } else {

            if (!TextUtils.isEmpty(imageUrls.toString())) {
                map.put("imageUrls", imageUrls.toString());
                map.put("imageNameLists", imageNameList.toString());
                map.put("imageSizeLists", imageSizeList.toString());
            }

            if (!TextUtils.isEmpty(fileUrls.toString())) {
                map.put("fileUrls", fileUrls.toString());
                map.put("fileNameLists", fileNameList.toString());
                map.put("fileSizeLists", fileSizeList.toString());
            }
        }

        map.put("itemType", itemType);

        // Mentions and topics are extracted from the content text by DataUtils and added only when
        // non-empty.
        String atUsers = DataUtils.getAtUsers(content);
        if (!TextUtils.isEmpty(atUsers)) {
            map.put("atUsers", atUsers);
        }
        String topics = DataUtils.getTopics(content);
        if (!TextUtils.isEmpty(topics)) {
            map.put("topics", topics);
        }

        // A location adds four entries together, with latitude and longitude turned into strings.
        if (dynamic.getLocation() != null) {
            map.put("latitude", String.valueOf(dynamic.getLocation().getLatitude()));
            map.put("longitude", String.valueOf(dynamic.getLocation().getLongitude()));
            map.put("locationName", dynamic.getLocation().getName());
            map.put("locationAddress", dynamic.getLocation().getLocationAddress());
        }

        return map;
    }

    /**
     * 获取日志的相关参数（上传的文件，图片等）
     */
    private Map<String, String> getWorkReportParams(Dynamic dynamic) {
        // Parameters for the type 21 request: the group id sent as id, a fixed itemTypeId of -1,
        // and the upload buffers as comma-joined lists.
        String content = dynamic.getContent().getContent();
        // Image names and sizes are appended after file names and sizes in the shared buffers,
        // with a comma between only when file entries exist: file "a.pdf" and image "b.jpg" give
        // "a.pdf,b.jpg". The map entries below take names and sizes from uploadNameList and
        // uploadSizeList, which hold every upload in reply order.
        if (fileNameList.length() > 0) {

            fileNameList.append(",").append(imageNameList);

        } else {
            fileNameList.append(imageNameList);
        }

        if (fileSizeList.length() > 0) {

            fileSizeList.append(",").append(imageSizeList);

        } else {
            fileSizeList.append(imageSizeList);
        }

        Map<String, String> map = new HashMap<String, String>();
        map.put("id", String.valueOf(dynamic.getGroupId()));
        map.put("content", content);
        map.put("itemTypeId", "-1");
        map.put("itemTypeList", itemTypeList.toString());
        map.put("fileKeyList", fileKeyList.toString());
        map.put("fileNameList", uploadNameList.toString());
        map.put("fileSizeList", uploadSizeList.toString());

        return map;
    }

    /**
     * 获取回复日志动态的相关参数
     */
    private Map<String, String> getReplyWorkReportParams(Dynamic dynamic, Long keyMaps) {
        // Parameters for type 22 requests to the feed action: group id, group type, fixed
        // Workreport item fields, and image and file entries when their buffers are non-empty. It
        // sends no mentions, topics or location.
        String content = dynamic.getContent().getContent();
        Map<String, String> map = new HashMap<String, String>();
        map.put("content", content);
        map.put("groupId", String.valueOf(dynamic.getGroupId()));
        map.put("groupTypeId", String.valueOf(getGroupType(keyMaps)));
        map.put("itemType", itemType);
        map.put("itemTypeId", "-1");
        map.put("itemTypeValue", "workreportDynamic");
        map.put("itemTypeText", Common.ItemTypeEnum.Workreport.getText());

        if (!TextUtils.isEmpty(imageUrls.toString())) {
            map.put("imageUrls", imageUrls.toString());
            map.put("imageNameLists", imageNameList.toString());
            map.put("imageSizeLists", imageSizeList.toString());
        }

        if (!TextUtils.isEmpty(fileUrls.toString())) {
            map.put("fileUrls", fileUrls.toString());
            map.put("fileNameLists", fileNameList.toString());
            map.put("fileSizeLists", fileSizeList.toString());
        }

        return map;
    }

    /**
     * Comment request parameters: the message text, replyTo when set, the dynamic id as id,
     * mentions when present, attachment entries when their buffers are non-empty, and the item
     * type fixed to Dynamic.
     */
    private Map<String, String> getCommentParamsField(Comment comment) {
        String content = comment.getContent().getContent();
        Map<String, String> map;
        Long replyTo;
        if (TextUtils.isEmpty(content)) {
            Utils.showToast(R.string.customer_comment_toast);

            map = null;
        } else {
            map = new HashMap<String, String>();
            map.put("message", content);
            if ((replyTo = comment.getReplyTo()) != null) {
                map.put("replyTo", String.valueOf(replyTo));
            }
            map.put("id", comment.getDynamicId());

            CharSequence atUsers = DataUtils.getAtUsers(content);
            if (!TextUtils.isEmpty(atUsers)) {
                map.put("atUsers", atUsers.toString());
            }
            if (!TextUtils.isEmpty(imageUrls)) {
                map.put("imageUrls", imageUrls.toString());
                map.put("imageNameLists", imageNameList.toString());
                map.put("imageSizeLists", imageSizeList.toString());
            }

            if (!TextUtils.isEmpty(fileUrls)) {
                map.put("fileUrls", fileUrls.toString());
                map.put("fileNameLists", fileNameList.toString());
                map.put("fileSizeLists", fileSizeList.toString());
            }

            map.put("itemType", "Dynamic");
        }
        return map;
    }

    /**
     * Builds the same comment parameters as getCommentParamsField, in the same order, as a
     * NameValuePair list, which is the form isDuplicatedRequest takes; empty content again shows
     * the notice and yields null.
     */
    private List<NameValuePair> getCommentParams(Comment comment) {
        String content = comment.getContent().getContent();
        List<NameValuePair> nameValuePairs;
        Long replyTo;
        if (TextUtils.isEmpty(content)) {
            Utils.showToast(R.string.customer_comment_toast);

            nameValuePairs = null;
        } else {
            nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("message", content));
            if ((replyTo = comment.getReplyTo()) != null) {
                nameValuePairs.add(new BasicNameValuePair("replyTo", String.valueOf(replyTo)));
            }
            nameValuePairs.add(new BasicNameValuePair("id", comment.getDynamicId()));

            CharSequence atUsers = DataUtils.getAtUsers(content);
            if (!TextUtils.isEmpty(atUsers)) {
                nameValuePairs.add(new BasicNameValuePair("atUsers", atUsers.toString()));
            }
            if (!TextUtils.isEmpty(imageUrls)) {
                nameValuePairs.add(new BasicNameValuePair("imageUrls", imageUrls.toString()));
                nameValuePairs.add(new BasicNameValuePair("imageNameLists", imageNameList
                        .toString()));
                nameValuePairs.add(new BasicNameValuePair("imageSizeLists", imageSizeList
                        .toString()));
            }

            if (!TextUtils.isEmpty(fileUrls)) {
                nameValuePairs.add(new BasicNameValuePair("fileUrls", fileUrls.toString()));
                nameValuePairs.add(new BasicNameValuePair("fileNameLists", fileNameList.toString()));
                nameValuePairs.add(new BasicNameValuePair("fileSizeLists", fileSizeList.toString()));
            }

            nameValuePairs.add(new BasicNameValuePair("itemType", "Dynamic"));
        }
        return nameValuePairs;
    }

    /**
     * Posts five parallel comma-joined lists to the batch upload-log action and returns true only
     * when the result code is 200; any exception is printed and gives false. It is static and
     * reads no instance field.
     */
    private static boolean batchAddUploadLog(String fileAccessTypeList, String itemTypeList,
            String fileKeyList, String fileNameList, String fileSizeList) {

        try {
            Map<String, String> mapData = new HashMap<String, String>();

            mapData.put("fileAccessTypeList", fileAccessTypeList);
            mapData.put("itemTypeList", itemTypeList);
            mapData.put("fileKeyList", fileKeyList);
            mapData.put("fileNameList", fileNameList);
            mapData.put("fileSizeList", fileSizeList);

            RequestResult<String> logRequestResult = HttpRequestProxy.getInstance().request(
                    new TypeToken<Result<?>>() {
                    }.getType(), R.string.batch_add_upload_log, mapData, null,
                    new Boolean[] { true });
            if (logRequestResult != null && logRequestResult.getResultCode() == 200) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Ends a successful comment send by broadcasting the server's comment result.
     */
    public void doFinal(CommentResult comment) {

        sendCommentBroadcast(comment);
    }

    /**
     * Keeps a failed dynamic by setting its failed flag to 1 and saving it through
     * saveDynamicByType with isSendFailed true. When the key yields no dynamic, nothing is stored.
     */
    protected void doReset(Long keyMaps) {
        if (getDynamic(keyMaps) != null) {
            getDynamic(keyMaps).setIsSendFailed(1);
            saveDynamicByType(getDynamic(keyMaps), true, keyMaps);
        }
    }

    /**
     * Shows the server error text, subject to isShowError; a null message shows nothing.
     */
    protected void when501(String errorMsg) {
        if (isShowError && errorMsg != null) {
            Utils.showToast(errorMsg);
        }
    }

    /**
     * Serializes the parameters to JSON and compares them with the entry stored under
     * actionContent in the shared map. The first call for an action stores the JSON and returns
     * false; a later call returns true only when the JSON is identical, and a different JSON
     * neither matches nor replaces the stored one. upLoad's finally block removes the entry.
     */
    private boolean isDuplicatedRequest(List<NameValuePair> nameValuePairsArg) {

        if (gson == null) {
            gson = new Gson();
        }
        String paramsJson = gson.toJson(nameValuePairsArg);

        String paramsJsonTmp = null;
        if (SendDynamicService.map == null) {
            SendDynamicService.map = Collections
                    .synchronizedMap(new LinkedHashMap<String, String>());
        }
        if (SendDynamicService.map.containsKey(actionContent)) {
            paramsJsonTmp = SendDynamicService.map.get(actionContent);
            if (paramsJsonTmp != null) {
                if (gson == null) {
                    gson = new Gson();
                }
                if (paramsJsonTmp.equals(paramsJson)) {
                    return true;
                }
            }
        } else {
            SendDynamicService.map.put(actionContent, paramsJson);
        }

        return false;
    }

    /**
     * 会在子线程中调用，更新通知栏中的进度
     */
    public void publishProgress(int num , Long keyMaps) {
        logger.debug("send=========" + num);

        // showNotification runs first so the helper exists and the message is current before the
        // bar is made visible and set; num is a percent from 0 to 98 here.
        showNotification(keyMaps);
        instanceNotification.setProgressBarVisible(View.VISIBLE);

        progress = num;
        instanceNotification.setProgressBar(progress);

    }

    /**
     * Comma-joined lists filled by upLoad from the server's upload reply and read by the parameter
     * builders; initData recreates them per intent. The two upload lists hold every item, while
     * the image and file lists split the items by file type.
     */
    private StringBuffer imageUrls;
    private StringBuffer fileUrls;
    private StringBuffer fileKeyList;
    private StringBuffer itemTypeList;
    private StringBuffer imageNameList;
    private StringBuffer imageSizeList;
    private StringBuffer fileNameList;
    private StringBuffer fileSizeList;
    private StringBuffer uploadNameList;
    private StringBuffer uploadSizeList;

    /**
     * Key of the send most recently registered by initData; onHandleIntent copies it to a local,
     * while the show-notification message reads the field when it runs.
     */
    private Long dynamicKeyMap;

    /**
     * Builds the comment to store from the server's id, date and index plus the sent text, dynamic
     * id and replyTo, with the current user as author. The server's file list is attached when
     * non-empty; nothing happens when either argument is null.
     */
    protected void addComment(Comment commentArg, CommentResult result) {

        if (commentArg != null && result != null) {
            Comment comment = new Comment();
            comment.setId(result.getId());
            comment.setCreateDate(result.getCreateDate());
            comment.setIndex(result.getIndex());
            Long createdBy = DataUtils.getUserId(); // 就是登录用户
            comment.setCreateBy(createdBy);

            String contentStr = commentArg.getContent().getContent();
            DynamicContent content = new DynamicContent(contentStr);
            List<ContentFile> fileList = result.getFileList();
            if (fileList != null && fileList.size() > 0) {
                content.setFileList(fileList);
            }

            comment.setContent(content);
            comment.setDynamicId(commentArg.getDynamicId());

            Long replyTo = commentArg.getReplyTo();
            if (replyTo != null) {
                comment.setReplyTo(replyTo);
            }

            DynamicUtil.addDynamicComment(comment);
        }
    }

    /**
     * Replaces the local copy of a sent dynamic with one built from the server's id, the current
     * user and the current date, copying group, department and location from the sent copy and
     * clearing the failed flag. Both arguments must be non-null, or nothing is stored.
     */
    protected void saveDynamic(Dynamic failedDynamic, ReleaseResult result, Long keyMaps) {
        if (failedDynamic != null && result != null) {

            Dynamic dynamic = new Dynamic();
            dynamic.setId(result.getId());
            Long createdBy = DataUtils.getUserId(); // 就是登录用户
            dynamic.setCreateBy(createdBy);
            String currentDate = DateUtils.getCurrentDate();
            dynamic.setCreateDate(currentDate);

            DynamicContent content = new DynamicContent();
            content.setDynamicId(result.getId());
            // A repost copies the reposted data and a fixed item value and attaches no files;
            // otherwise the server's file list is tagged with the new dynamic id before it is
            // attached.
            if (!TextUtils.isEmpty(failedDynamic.getRepostDynamicId())) {
                dynamic.setRelDy(failedDynamic.getRelDy());
                dynamic.setRepostDynamicId(failedDynamic.getRepostDynamicId());
                dynamic.setItemTypeValue("hp_transpondDynamic");
            } else {
                dynamic.setItemTypeValue(failedDynamic.getItemTypeValue());
                if (!TextUtils.isEmpty(failedDynamic.getItemTypeId())) {
                    dynamic.setItemTypeId(failedDynamic.getItemTypeId());
                    dynamic.setGroupId(failedDynamic.getGroupId());
                    dynamic.setGroupName(failedDynamic.getGroupName());
                    dynamic.setItemTypeText(failedDynamic.getItemTypeText());
                }

                List<ContentFile> fileList = result.getFileList();
                if (fileList != null && fileList.size() > 0) {
                    for (ContentFile file : fileList) {
                        if (file != null) {
                            file.setDynamicId(result.getId());
                        }
                    }

                    content.setFileList(fileList);
                }
            }

            dynamic.setGroupTypeId(failedDynamic.getGroupTypeId());
            String contentStr = failedDynamic.getContent().getContent();
            content.setContent(contentStr);
            dynamic.setContent(content);
            dynamic.setDepName(failedDynamic.getDepName());
            dynamic.setDepId(failedDynamic.getDepId());
            dynamic.setUserGroupId(failedDynamic.getUserGroupId());
            dynamic.setIsSendFailed(0);

            if (failedDynamic.getLocation() != null) {
                dynamic.setLocation(failedDynamic.getLocation());
            }

            // The sent copy is deleted first, then the new one is stored under the server's id
            // through saveDynamicByType with isSendFailed false.
            DynamicUtil.deleteDynamic(failedDynamic);

            saveDynamicByType(dynamic, false, keyMaps);

        }
    }

    /**
     * 将动态添加到不同的地方
     * 
     * @param dynamic
     * @param isSendFailed
     * @param keyMaps
     */
    private void saveDynamicByType(Dynamic dynamic, boolean isSendFailed, Long keyMaps) {

        // Two independent steps. The first stores every type except 21 and 22, through
        // DynamicUtil.saveDynamicByType with 9L when isSaveToHomePage allows, else through
        // DynamicUtil.saveDynamic. The second adds a type-specific copy: type 8 by the registered
        // id, types 18 to 22 and 25 to 27 by group id, and any other type except 9 only when the
        // current tab name equals the dynamic's department name.
        switch (getDynamicType(keyMaps)) {
        // 批阅、回复日志不添加到动态列表
            case 21:
            case 22:
                break;
            default:
                // 需要时向首页添加
                if (isSaveToHomePage(keyMaps, isSendFailed)) {
                    DynamicUtil.saveDynamicByType(dynamic,
                            9L, isSendFailed,
                            SendDynamicService.this, keyMaps);
                } else {
                    DynamicUtil.saveDynamic(dynamic, SendDynamicService.this, keyMaps);
                }
                break;
        }

        if (getDynamicType(keyMaps) == 8) {
            DynamicUtil.saveDynamicType(dynamic, getId(keyMaps), isSendFailed);
        } else if (getDynamicType(keyMaps) == 18
                || getDynamicType(keyMaps) == 19
                || getDynamicType(keyMaps) == 20
                || getDynamicType(keyMaps) == 25
                || getDynamicType(keyMaps) == 26
                || getDynamicType(keyMaps) == 21
                || getDynamicType(keyMaps) == 22
                || getDynamicType(keyMaps) == 27) { // 根据分组ID添加到对应的模块动态里面
            // The registered id is passed as a string, so id 42 becomes "42", together with the
            // type.
            logger.debug("id:" + getId(keyMaps));
            DynamicUtil.saveTypeByGroupId(dynamic, String.valueOf(getId(keyMaps)), isSendFailed,
                    getDynamicType(keyMaps));
        } else if (getDynamicType(keyMaps) != 9) {
            // Example: with tab "Sales" and a dynamic whose department name is "Sales", type 5 is
            // saved under type 5; a null or empty tab name skips this step.
            if (StringUtils.hasLength(currentTabName)
                    && currentTabName.equals(dynamic.getDepName())) {
                DynamicUtil.saveDynamicType(dynamic, getDynamicType(keyMaps), isSendFailed);
            }
        }

    }

    /**
     * The first call takes the shared helper, hides the bar and shows the notification with the
     * message; later calls only update the message and show it again. The text depends on whether
     * the key yields a dynamic, so comment sends get the comment text.
     */
    public void showNotification(Long keyMaps) {
        String msg = getNotficationMsg(getDynamic(keyMaps));

        if (instanceNotification == null) {
            instanceNotification = NotificationWithProgressUtils.getInstance();
            instanceNotification.setProgressBarVisible(View.GONE);
            instanceNotification.showCommonNotification(R.layout.notification_whith_progress, msg);
        } else {
            instanceNotification.setMessage(msg);
            instanceNotification.showNotification(R.layout.notification_whith_progress);
        }
    }

    private String getNotficationMsg(Dynamic mDynamic) {

        String msg = null;
        if (mDynamic != null) {
            msg = context.getResources().getString(R.string.dynamic_send_message);
        } else {
            msg = context.getResources().getString(R.string.dynamic_comment_send_message);
        }

        return msg;
    }

    /**
     * 取消notification{0、2:展示信息并在1秒后取消,1:直接取消}
     * 
     * @param msg
     * @param type
     */
    public void cancelNotification(String msg, int type) {
        // Cases 0 and 2 behave the same; any other type leaves the notification as it is.
        switch (type) {
            case 0:
                instanceNotification.showCommonNotification(R.layout.notification_whith_progress,
                        msg);
                instanceNotification.cancleNotification(R.layout.notification_whith_progress, 1000);
                break;
            case 1:
                instanceNotification.cancleNotification(R.layout.notification_whith_progress);
                break;
            case 2:
                instanceNotification.showCommonNotification(R.layout.notification_whith_progress,
                        msg);
                instanceNotification.cancleNotification(R.layout.notification_whith_progress, 1000);
                break;
            default:
                break;
        }
    }

    /**
     * On an updated Dynamic, broadcasts a refresh with the type registered for the key, adding the
     * item type id only when the registered dynamic's item type id is "66"; null and other objects
     * are ignored.
     */
    @Override
    public void onUpdate(Object object, Long keyMaps) {

        if (object != null) {
            if (object instanceof Dynamic) {
                Intent mIntent = new Intent("ccom.elvania.crm.DYNAMIC_DATA_REFRESH");
                Dynamic tmpDynamic = getDynamic(keyMaps);
                if (tmpDynamic != null && "66".equals(tmpDynamic.getItemTypeId())) {
                    mIntent.putExtra("mItemTypeId", tmpDynamic.getItemTypeId());
                }
                mIntent.putExtra("mDynamicType", getDynamicType(keyMaps));
                LocalBroadcastManager.getInstance(context).sendBroadcast(mIntent);
            }
        }
    }

    /**
     * 广播新增的动态
     * 
     * @param keyMaps
     */
    private void sendBroadcast(Long keyMaps) {
        // Carries the dynamic itself and its type, both read through the key.
        Intent mIntent = new Intent("ccom.elvania.crm.DYNAMIC_ADD");
        mIntent.putExtra("dynamic", getDynamic(keyMaps));
        mIntent.putExtra("Send_Dynamic_Type", getDynamicType(keyMaps));

        LocalBroadcastManager.getInstance(context).sendBroadcast(mIntent);
    }

    /**
     * Local broadcast of the server's comment result for comment lists.
     */
    private void sendCommentBroadcast(CommentResult comment) {
        Intent mIntent = new Intent("ccom.elvania.crm.COMMENT_DATA_REFRESH");
        mIntent.putExtra("comment", comment);
        LocalBroadcastManager.getInstance(context).sendBroadcast(mIntent);
    }

    /**
     * Created with the service, on the main thread where the system constructs services, so its
     * cases and every posted runnable run there in queue order.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case CHECKOUT_SEND_NOT_NETWORK:
                    cancelNotification(context.getResources().getString(
                            R.string.net_connection_unavailable), 0);
                    Utils.showToast(R.string.net_connection_unavailable);
                    break;

                // A missing login code only removes the notification; the login screen was already
                // started in checkoutSend.
                case CHECKOUT_SEND_NOT_LOGIN_CODE:

                    cancelNotification(context.getResources().getString(
                            R.string.status_code_client_error_forbidden), 1);
                    break;

                // The context check guards only the notification call; the toast is shown either
                // way.
                case CHECKOUT_SEND_NOT_TOKEN:
                    if (context != null)
                        cancelNotification(context.getResources().getString(
                                R.string.net_connection_error), 1);
                    Utils.showToast(R.string.net_connection_error);
                    break;

                // Creates the notification and shows a 0% bar for the send under the current
                // dynamicKeyMap.
                case HANDLE_WHAT_SHOW_NOTIF:
                    showNotification(dynamicKeyMap);
                    publishProgress(0, dynamicKeyMap);
                    break;

                case HANDLE_WHAT_UPDATE_PROGRESS:
                    break;
            }
        }

    };

    /**
     * Lookup for a send key; an unknown key yields null, and the getters below turn that into
     * their fallbacks.
     */
    private DynamicServiceBase getDynamicService(Long key) {
        DynamicServiceBase dynamicService = null;
        if (dynamicDataMap.containsKey(key)) {
            dynamicService = dynamicDataMap.get(key);
        }

        return dynamicService;
    }

    /**
     * 获取Dynamic
     * 
     * @param key
     * @return
     */
    private Dynamic getDynamic(Long key) {

        // Null for an unknown key; callers treat a null dynamic as a comment send.
        Dynamic dynamic = null;
        DynamicServiceBase dynamicService = getDynamicService(key);
        if (dynamicService != null) {
            dynamic = dynamicService.getDynamic();
        }

        return dynamic;

    }

    /**
     * 获取数据ID
     * 
     * @param key
     * @return
     */
    private Long getId(Long key) {

        // Null for an unknown key; a registered send holds the id that initData read with a
        // default of 0.
        Long id = null;
        DynamicServiceBase dynamicService = getDynamicService(key);
        if (dynamicService != null) {
            id = dynamicService.getId();
        }

        return id;
    }

    /**
     * 动态类型
     * 
     * @param key
     * @return
     */
    private int getDynamicType(Long key) {

        // Type 0 for an unknown key, which falls into the default branches of the type switches.
        int dynamicType = 0;
        DynamicServiceBase dynamicService = getDynamicService(key);
        if (dynamicService != null) {
            dynamicType = dynamicService.getDynamicType();
        }

        return dynamicType;
    }

    /**
     * -1 for an unknown key, which the builders send as the string "-1" in groupTypeId.
     */
    private int getGroupType(Long key) {

        int groupType = -1;
        DynamicServiceBase dynamicService = getDynamicService(key);
        if (dynamicService != null) {
            groupType = dynamicService.getGroupType();
        }

        return groupType;
    }

    /**
     * 是否保存到首页
     * 
     * @param keyMaps
     * @param isSendFailed
     * @return
     */
    private boolean isSaveToHomePage(Long keyMaps, boolean isSendFailed) {
        // True for every type outside 18, 19, 20, 25, 26 and 27. For those types a failed send is
        // not saved to the home list and a successful one only when isFocus is set: type 19 sent
        // with isFocus false gives false, so saveDynamicByType uses DynamicUtil.saveDynamic
        // instead.
        boolean result = true;
        if (getDynamicType(keyMaps) == 18
                || getDynamicType(keyMaps) == 19
                || getDynamicType(keyMaps) == 20
                || getDynamicType(keyMaps) == 25
                || getDynamicType(keyMaps) == 26
                || getDynamicType(keyMaps) == 27) {
            if (isSendFailed) { // 发送失败
                result = false;
            } else { // 发送成功,则需要有关注

                if (!isFocus) {
                    result = false;
                }
            }
        }

        return result;
    }

}
