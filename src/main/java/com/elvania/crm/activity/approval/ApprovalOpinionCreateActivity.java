/*
 * Lets the user write a text opinion on an approval order, or a comment on an existing opinion,
 * with at most ten attachments. The mode is chosen once from the launching intent: with an
 * "approveOpinion" extra the screen comments on that opinion, and without it the screen publishes
 * a new opinion for "orderId". On send, any attachments are first uploaded on the computation
 * scheduler, and the uploaded file list goes as JSON "fileList" to the matching ApprovalApiWrapper
 * call, whose result is handled on the main thread. Photo and file pickers return through
 * onActivityResult into AddAttachView. A second, callback-based request path builds comma-joined
 * file parameters and can save the server's reply through the local DAOs; its pending requests are
 * cancelled in onDestroy.
 */
package com.elvania.crm.activity.approval;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.netease.notification.FileUploaded;
import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.activity.PhotoAlbumActivity;
import com.elvania.crm.activity.mail.FileExplorerActivity;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.model.FileUpload;
import com.elvania.crm.data.model.QiniuUploadResult;
import com.elvania.crm.data.model.approval.ApproveOpinion;
import com.elvania.crm.data.model.dynamic.Comment;
import com.elvania.crm.data.model.dynamic.ContentFile;
import com.elvania.crm.data.model.dynamic.DynamicContent;
import com.elvania.crm.data.model.mail.MailAttachment;
import com.elvania.crm.data.model.task.TaskAttachment;
import com.elvania.crm.data.result.customer.CommentResult;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.retrofit2.apiwrapper.ApprovalApiWrapper;
import com.elvania.crm.retrofit2.apiwrapper.QiniuCloudApiWrapper;
import com.elvania.crm.storage.DBHelper;
import com.elvania.crm.storage.dao.approval.ApproveOpinionDaoImpl;
import com.elvania.crm.storage.dao.dynamic.CommentDaoImpl;
import com.elvania.crm.storage.dao.dynamic.ContentDaoImpl;
import com.elvania.crm.storage.dao.dynamic.ContentFileDaoImpl;
import com.elvania.crm.util.FileUtils;
import com.elvania.crm.util.Utils;
import com.elvania.crm.util.ViewHelper;
import com.elvania.crm.util.approval.ApprovalUtils;
import com.elvania.crm.widget.approval.AddAttachView;
import com.elvania.saas.crm.R;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit.RetrofitError;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Implements AddAttachView.OnAddAttachmentListener so the attachment widget can hand its
 * take-photo, choose-image, choose-file and panel-shown events back to this activity, which starts
 * the pickers and scrolls the form.
 */
public class ApprovalOpinionCreateActivity extends CommonActivity implements AddAttachView.OnAddAttachmentListener{
    private Logger logger = LoggerFactory.getLogger(ApprovalOpinionCreateActivity.class);
    
    /**
     * Read from the "orderId" intent extra, or 0 when that extra is absent. It is sent as the
     * document id when publishing and is stamped on every row saved locally.
     */
    private Long orderId;
    /**
     * Null means publish mode. Non-null means comment mode, where its id is the target of the
     * comment and the parent id of any locally saved comment.
     */
    private ApproveOpinion approveOpinion;
    private EditText etContent;
    private AddAttachView attachView;
    private ScrollView scrollView;
    private ApproveOpinionDaoImpl approveOpinionDao;
    private ContentDaoImpl contentDao;
    private ContentFileDaoImpl contentFileDao;
    private CommentDaoImpl commentDao;
    /**
     * Set only by handlePickPhoto from the album result and read by uploadAttachment. It stays
     * null when no photo came back from the album, and each new album result replaces it.
     */
    private Common.ImageCompressibility compressibility;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTvLeft(0, R.mipmap.common_back);
        setTvRightNextText(R.string.send);
        getTopbarTitle().setText(R.string.approval_opinion);
        initData();
    }
    
    private void initData() {
        try {
            // Without an "orderId" extra, getLongExtra returns 0, and that 0 is what later reaches
            // the publish call.
            orderId = getIntent().getLongExtra("orderId", 0);
            approveOpinion = (ApproveOpinion)getIntent().getSerializableExtra("approveOpinion");
            DBHelper helper = DBHelper.getInstance();
            // The casts rely on DBHelper returning these DAO implementation classes. If getDao
            // throws SQLException, the error is only logged and the DAO fields after the failing
            // one stay null.
            approveOpinionDao = (ApproveOpinionDaoImpl)helper.getDao(ApproveOpinion.class);
            contentDao = (ContentDaoImpl)helper.getDao(DynamicContent.class);
            contentFileDao = (ContentFileDaoImpl)helper.getDao(ContentFile.class);
            commentDao = (CommentDaoImpl)helper.getDao(Comment.class);
            // Comment mode is shown to the user only through the title. The send logic reads
            // approveOpinion again on every click.
            if (approveOpinion != null) {
                logger.debug("approvalOpinion:" + new Gson().toJson(approveOpinion));
                getTopbarTitle().setText(R.string.dynamic_comment);
            }
        } catch (SQLException e) {
            logger.error("Exception: " + Utils.getStackTrace(e));
        }
    }
    
    @Override
    protected int getLayoutResID() {
        return R.layout.approval_opinion_create;
    }
    
    @Override
    protected void findView() {
        super.findView();
        etContent = (EditText) findViewById(R.id.approval_opinion_content);
        attachView = (AddAttachView) findViewById(R.id.approval_opinion_add_attachment);
        scrollView = (ScrollView) findViewById(R.id.sv_scrollview);
    }
    
    @Override
    protected void setListener() {
        super.setListener();
        attachView.setOnAddAttachListener(this);
    }
    
    @Override
    protected void onTvLeftClick() {
        // Hides the soft keyboard before finishing so it does not stay on screen over the previous
        // activity.
        ViewHelper.retractKeyboard(this);
        finish();
    }
    
    @Override
    protected void onTvRightNextClick() {
        // The trimmed text must be non-empty; whitespace-only input shows a toast and sends
        // nothing.
        if (TextUtils.isEmpty(etContent.getText().toString().trim())) {
            showToast("内容不能为空！");
        } else {
            // Counts attachments after conversion. Exactly 10 are accepted, 11 or more show a
            // toast and send nothing, and a null list passes the check as "no attachments".
            List<MailAttachment> fileList = FileUtils.toMailAttachments(attachView.getFileList());
            if (null != fileList && fileList.size() > 10) {
                Utils.showToast("文件上传不允许超过十个");
            } else if (approveOpinion == null) {
                publishDocumentDynamic(orderId, etContent.getText()
                        .toString().trim(), fileList);
            } else {
                commentDocumentDynamic(approveOpinion.getId(), etContent
                        .getText().toString().trim(), fileList);
            }
        }
    }
    /**
     * Builds one Observable that, when attachments exist, uploads them and then posts the comment
     * with the uploaded files, or else posts the comment directly. It subscribes on the main
     * thread, so the dialog and the send button are driven by the subscriber.
     */
    private void commentDocumentDynamic(final String dyId, final String content,
            List<MailAttachment> attachments) {
        Observable<String> observable = null;
        // When the upload returns an empty or null list, the comment is still posted, but with an
        // empty parameter map instead of the null map used when there were no attachments.
        if (attachments != null && attachments.size() > 0) {
            observable = uploadAttachment(attachments, 1).flatMap(
                    new Func1<List<ContentFile>, Observable<String>>() {
                        @Override
                        public Observable<String> call(
                                List<ContentFile> contentFiles) {
                            Map<String, Object> paramsMap = new HashMap<String, Object>();
                            if (contentFiles != null && contentFiles.size() > 0) {
                                // The uploaded ContentFile list is serialized to a Gson JSON tree
                                // and passed under "fileList".
                                paramsMap.put("fileList",
                                        new GsonBuilder().create()
                                                .toJsonTree(contentFiles));
                            }
                            return ApprovalApiWrapper.getInstance()
                                    .commentDocumentDynamic(dyId, content,
                                            paramsMap);
                        }
                    });
        } else {
            observable = ApprovalApiWrapper.getInstance().commentDocumentDynamic(dyId, content,
                    null);
        }
        if (observable != null) {
            // observeOn moves only the subscriber callbacks to the main thread; the threads used
            // by the upload and the API call are set upstream.
            Subscription subscription = observable
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<String>() {
                        @Override
                        public void onStart() {
                            super.onStart();
                            showDialog();
                            getTvRightNext().setEnabled(false);
                        }

                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            dismissDialog();
                            getTvRightNext().setEnabled(true);
                        }

                        @Override
                        public void onNext(String s) {
                            dismissDialog();
                            if (!TextUtils.isEmpty(s)) {
                                Utils.showToast(s);
                                setResult(RESULT_OK);
                                finish();
                            } else {
                                showToast(R.string.approval_publish_fail);
                            }
                            getTvRightNext().setEnabled(true);
                        }
                    });
            // Registers the subscription in the inherited mCompositeSubscription so it is held
            // together with the activity's other subscriptions.
            mCompositeSubscription.add(subscription);
        }
    }
    /**
     * Same flow as commentDocumentDynamic, but it publishes a new opinion. orderId is passed as
     * documentId, and the success and failure handling is the same.
     */
    private void publishDocumentDynamic(final Long documentId,
            final String content, List<MailAttachment> attachments) {
        Observable<String> observable = null;
        // With attachments, the upload runs first and its file list becomes the "fileList" JSON
        // parameter. Without attachments, the API gets a null parameter map.
        if (attachments != null && attachments.size() > 0) {
            observable = uploadAttachment(attachments, 1).flatMap(
                    new Func1<List<ContentFile>, Observable<String>>() {
                        @Override
                        public Observable<String> call(
                                List<ContentFile> contentFiles) {
                            Map<String, Object> paramsMap = new HashMap<String, Object>();
                            if (contentFiles != null && contentFiles.size() > 0) {
                                paramsMap.put("fileList",
                                        new GsonBuilder().create()
                                                .toJsonTree(contentFiles));
                            }
                            return ApprovalApiWrapper.getInstance()
                                    .publishDocumentDynamic(documentId, content,
                                            paramsMap);
                        }
                    });
        } else {
            // The no-attachment path skips uploadAttachment entirely, so compressibility does not
            // matter here.
            observable = ApprovalApiWrapper.getInstance()
                    .publishDocumentDynamic(documentId, content, null);
        }
        if (observable != null) {
            Subscription subscription = observable
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<String>() {
                        @Override
                        public void onStart() {
                            super.onStart();
                            showDialog();
                            getTvRightNext().setEnabled(false);
                        }

                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            dismissDialog();
                            getTvRightNext().setEnabled(true);
                        }

                        @Override
                        public void onNext(String s) {
                            dismissDialog();
                            if (!TextUtils.isEmpty(s)) {
                                Utils.showToast(s);
                                setResult(RESULT_OK);
                                finish();
                            } else {
                                showToast(R.string.approval_publish_fail);
                            }
                            getTvRightNext().setEnabled(true);
                        }
                    });
            mCompositeSubscription.add(subscription);
        }
    }
    /**
     * Emits the attachment list, switches to the computation scheduler, and converts it to
     * FileUpload entries using type and the current compressibility. It then returns the cloud
     * upload Observable, which yields the resulting ContentFile list. Both callers pass type 1.
     */
    private Observable<List<ContentFile>> uploadAttachment(
            List<MailAttachment> attachments, final int type) {
        return Observable.just(attachments)
                .observeOn(Schedulers.computation())
                .flatMap(
                        new Func1<List<MailAttachment>, Observable<List<ContentFile>>>() {
                            @Override
                            public Observable<List<ContentFile>> call(
                                    List<MailAttachment> mailAttachments) {
                                List<FileUpload> fileUploadList = ApprovalUtils
                                        .getFileUploadFiles(mailAttachments,
                                                type, compressibility);
                                return QiniuCloudApiWrapper.getInstance()
                                        .uploadQiniuCloud(fileUploadList, null);
                            }
                        });
    }
    
    /**
     * Handle for the in-flight callback comment request, kept so it can be cancelled by a newer
     * call or by onDestroy.
     */
    private RequestResult<CommentResult> commentResultRequestResult;
    /**
     * Cancels any earlier comment request before starting a new one, so at most one is pending. It
     * requires approveOpinion to be non-null, because its id is read without a check and sent as
     * "dyId".
     */
    public void comment(List<FileUploaded> fileUploadeds) {
        if (commentResultRequestResult != null) {
            commentResultRequestResult.cancle();
            commentResultRequestResult = null;
        }
        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("dyId", approveOpinion.getId());
        
        // Builds six parallel comma-separated lists, one value per uploaded file, so entry n of
        // each list describes the same file.
        if (fileUploadeds != null && fileUploadeds.size() > 0) {
            StringBuffer fileAccessTypeListSb = new StringBuffer();
            StringBuffer itemTypeListSb = new StringBuffer();
            StringBuffer fileKeyListSb = new StringBuffer();
            StringBuffer fileNameListSb = new StringBuffer();
            StringBuffer fileSizeListSb = new StringBuffer();
            StringBuffer fileUrlsSb = new StringBuffer();
            
            // j counts only uploads that have a result, and a comma follows each value while j is
            // below the total count. Example: three uploads, all with results, give j values 1, 2
            // and 3, which produce "a,b,c". An upload with no result is skipped and does not
            // advance j.
            int j = 1;
            for (FileUploaded fileUploaded : fileUploadeds) {
                QiniuUploadResult qiniuUploadResult = fileUploaded.getQiniuUploadResult();
                if (qiniuUploadResult != null) {
                    fileUrlsSb.append(fileUploaded.getUrl());
                    
                    fileAccessTypeListSb.append(qiniuUploadResult.getFileAccessType());
                    itemTypeListSb.append(qiniuUploadResult.getItemType());
                    fileKeyListSb.append(qiniuUploadResult.getKey());
                    fileNameListSb.append(qiniuUploadResult.getName());
                    fileSizeListSb.append(qiniuUploadResult.getSize());
                    if (j < fileUploadeds.size()) {
                        fileAccessTypeListSb.append(",");
                        itemTypeListSb.append(",");
                        fileKeyListSb.append(",");
                        fileNameListSb.append(",");
                        fileSizeListSb.append(",");
                        fileUrlsSb.append(",");
                    }
                    j++;
                }
            }
            paramsMap.put("fileAccessTypeList", fileAccessTypeListSb.toString());
            paramsMap.put("itemTypeList", itemTypeListSb.toString());
            paramsMap.put("fileKeyList", fileKeyListSb.toString());
            paramsMap.put("fileNameList", fileNameListSb.toString());
            paramsMap.put("fileSizeList", fileSizeListSb.toString());
            paramsMap.put("fileUrls", fileUrlsSb.toString());
            // storeType "1" is sent only together with file lists. A text-only comment omits every
            // file key.
            paramsMap.put("storeType", String.valueOf(1));
        }
        // Unlike the send button path, this sends the raw, untrimmed text.
        paramsMap.put("content", etContent.getText().toString());
        // Posts through HttpRequestProxy, with the action given by the string resource. The
        // returned handle is stored so a later call or onDestroy can cancel it.
        commentResultRequestResult = HttpRequestProxy.getInstance().request(CommentResult.class,
                R.string.action_add_comment, paramsMap,
                new SubRequestCallback<CommentResult>() {

                    @Override
                    public void success(CommentResult result) {
                        // Success requires a result with a non-empty id. Then the comment is saved
                        // locally, RESULT_OK is set and the activity finishes. A result without an
                        // id just closes the dialog and leaves the form open.
                        if (result != null && !TextUtils.isEmpty(result.getId())) {
                            Utils.showToast(R.string.customer_comment_success);
                            addComment(result);
                            setResult(RESULT_OK);
                            finish();
                        }
                        Utils.dismissDialog();
                    }

                    @Override
                    public void responseError(int resultCode, String errorMessage) {
                        Utils.dismissDialog();
                    }

                    @Override
                    public void serverFailure(RetrofitError error) {
                        Utils.dismissDialog();
                    }
                }, true);
    }
    
    /**
     * Copies the server's comment into a local Comment linked to the parent opinion and the order.
     * The comment's own id becomes the opinionId of its content and files, so these rows point at
     * the comment, not at the parent opinion. The content and files are saved before the comment
     * row.
     */
    private void addComment(CommentResult result) {
        Comment comment = new Comment();
        comment.setId(result.getId());
        comment.setOpinionId(approveOpinion.getId());
        comment.setOrderId(orderId);
        comment.setCreateDate(result.getCreateDate());
        comment.setIndex(result.getIndex());
        comment.setCreateBy(result.getCreateBy());
        DynamicContent content = result.getContent();
        if (content != null) {
            comment.setContent(content);
            content.setOpinionId(result.getId());
            content.setOrderId(orderId);
            contentDao.saveData(content);
            
            List<ContentFile> fileList = content.getFileList();
            if (fileList != null && fileList.size() > 0) {
                // Each attached file row gets the same comment id and orderId as its content, so
                // the files can be found under either key.
                for (ContentFile contentFile : fileList) {
                    contentFile.setOpinionId(result.getId());
                    contentFile.setOrderId(orderId);
                    contentFileDao.saveData(contentFile);
                }
            }
        }
        commentDao.saveData(comment);
    }
    
    /**
     * Handle for the in-flight callback publish request, cancelled by the next publishOpinion call
     * or by onDestroy.
     */
    private RequestResult<ApproveOpinion> approveOpinionRequestResult;
    /**
     * Callback counterpart of publishDocumentDynamic. It sends "orderId" as a string, then builds
     * the same comma-joined file lists and storeType as comment, using the same separator rule.
     */
    private void publishOpinion(List<FileUploaded> fileUploadeds) {
        if (approveOpinionRequestResult != null) {
            approveOpinionRequestResult.cancle();
            approveOpinionRequestResult = null;
        }
        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("orderId", String.valueOf(orderId));
        
        if (fileUploadeds != null && fileUploadeds.size() > 0) {
            StringBuffer fileAccessTypeListSb = new StringBuffer();
            StringBuffer itemTypeListSb = new StringBuffer();
            StringBuffer fileKeyListSb = new StringBuffer();
            StringBuffer fileNameListSb = new StringBuffer();
            StringBuffer fileSizeListSb = new StringBuffer();
            StringBuffer fileUrlsSb = new StringBuffer();
            
            int j = 1;
            for (FileUploaded fileUploaded : fileUploadeds) {
                QiniuUploadResult qiniuUploadResult = fileUploaded.getQiniuUploadResult();
                if (qiniuUploadResult != null) {
                    fileUrlsSb.append(fileUploaded.getUrl());
                    
                    fileAccessTypeListSb.append(qiniuUploadResult.getFileAccessType());
                    itemTypeListSb.append(qiniuUploadResult.getItemType());
                    fileKeyListSb.append(qiniuUploadResult.getKey());
                    fileNameListSb.append(qiniuUploadResult.getName());
                    fileSizeListSb.append(qiniuUploadResult.getSize());
                    if (j < fileUploadeds.size()) {
                        fileAccessTypeListSb.append(",");
                        itemTypeListSb.append(",");
                        fileKeyListSb.append(",");
                        fileNameListSb.append(",");
                        fileSizeListSb.append(",");
                        fileUrlsSb.append(",");
                    }
                    j++;
                }
            }
            paramsMap.put("fileAccessTypeList", fileAccessTypeListSb.toString());
            paramsMap.put("itemTypeList", itemTypeListSb.toString());
            paramsMap.put("fileKeyList", fileKeyListSb.toString());
            paramsMap.put("fileNameList", fileNameListSb.toString());
            paramsMap.put("fileSizeList", fileSizeListSb.toString());
            paramsMap.put("fileUrls", fileUrlsSb.toString());
            paramsMap.put("storeType", String.valueOf(1));
        }
        // The raw editor text is sent here as well, without trimming.
        paramsMap.put("content", etContent.getText().toString());
        approveOpinionRequestResult = HttpRequestProxy
                .getInstance().request(ApproveOpinion.class,
                        R.string.action_approval_publish_opinion, paramsMap,
                        new SubRequestCallback<ApproveOpinion>() {
                            @Override
                            public void success(ApproveOpinion result) {
                                System.out.println("result::" + new Gson().toJson(result));
                                dismissDialog();
                                // Only a result with a non-empty id counts as published, which
                                // sets RESULT_OK and finishes. Otherwise the failure toast is
                                // shown, and send is re-enabled in every case.
                                if (result != null && !TextUtils.isEmpty(result.getId())) {
                                    setResult(RESULT_OK);
                                    finish();
                                } else {
                                    showToast(R.string.approval_publish_fail);
                                }
                                getTvRightNext().setEnabled(true);
                            }

                            // Server-reported errors and transport failures both just close the
                            // dialog and re-enable send, with no message.
                            @Override
                            public void responseError(int resultCode,
                                    String errorMessage) {
                                dismissDialog();
                                getTvRightNext().setEnabled(true);
                            }

                            @Override
                            public void serverFailure(
                                    RetrofitError error) {
                                dismissDialog();
                                getTvRightNext().setEnabled(true);
                            }
                        }, true);
    }
    
    /**
     * Saves a published opinion locally. Its content and each content file are stamped with the
     * opinion id and orderId before saving, and the opinion row itself is saved last.
     */
    private void addOpinion(ApproveOpinion approveOpinion) {
        DynamicContent content = approveOpinion.getContent();
        if (content != null) {
            content.setOpinionId(approveOpinion.getId());
            content.setOrderId(orderId);
            contentDao.saveData(content);
            
            List<ContentFile> fileList = content.getFileList();
            if (fileList != null && fileList.size() > 0) {
                for (ContentFile contentFile : fileList) {
                    contentFile.setOpinionId(approveOpinion.getId());
                    contentFile.setOrderId(orderId);
                    contentFileDao.saveData(contentFile);
                }
            }
        }
        approveOpinionDao.saveData(approveOpinion);
        
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK replies are handled. Request code 1007 comes from the file explorer
        // started in onChooseFile, and 1001 comes from the photo album started by onTakePhoto and
        // onChooseImage. Any other code is ignored.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
            case 1007:
                addFile(data);
                break;
            case 1001:
                handlePickPhoto(data);
                break;
            default:
                break;
            }
        }
    }
    
    /**
     * Asks the PackageManager for activities that accept a bare intent with this action, matching
     * only default-category handlers. It returns true when at least one exists.
     */
    public boolean isIntentAvaliable(Context context, String action) {
        PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent(action);
        List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        return resolveInfos.size() > 0;
    }
    
    private void handlePickPhoto(Intent data) {
        // The album returns both the compression choice and the picked paths. Each path becomes a
        // TaskAttachment that has only its file path set, and a null list or an unbound attachView
        // adds nothing.
        compressibility = (Common.ImageCompressibility) data.getSerializableExtra("compressibility");
        List<String> uris = (List<String>) data
                .getSerializableExtra("uris");
        if (null != uris && null != attachView) {
            List<TaskAttachment> items = new ArrayList<TaskAttachment>();
            for (String uri : uris) {
                TaskAttachment item = new TaskAttachment();
                item.setFilePath(uri);
                items.add(item);
            }
            attachView.addPictures(items);
        }
    }
    
    private void addFile(Intent data) {
        if (data != null) {
            // The chosen path is read from the "filePath" extra, and a null path is ignored so
            // nothing empty is added to the widget.
            String attachmentPath = data.getExtras().getString("filePath");
            if (null != attachmentPath) {
                attachView.addFile(attachmentPath);
            }
        }
    }
    
    @Override
    public void onTakePhoto() {
        if (isIntentAvaliable(this, MediaStore.ACTION_IMAGE_CAPTURE)) {
            Intent photo = new Intent(this, PhotoAlbumActivity.class);
            startActivityForResult(photo, 1001);
        }
    }
    
    @Override
    public void onChooseImage() {
        if (isIntentAvaliable(this, MediaStore.ACTION_IMAGE_CAPTURE)) {
            Intent photo = new Intent(this, PhotoAlbumActivity.class);
            startActivityForResult(photo, 1001);
        }
    }
    
    @Override
    public void onChooseFile() {
        if (isIntentAvaliable(this, MediaStore.ACTION_IMAGE_CAPTURE)) {
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {
                Intent intent = new Intent(this, FileExplorerActivity.class);
                intent.putExtra("operation", "upload");
                startActivityForResult(intent, 1007);
            } else {
                Utils.showToast(R.string.mail_SD_unavailable);
            }
    
        }
    }
    
    @Override
    public void onAddAttachmentShow() {
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(View.FOCUS_DOWN);
            }
        });
    }
    
    private RequestResult<List<FileUploaded>> fileUploadedListRequestResult;
    @Override
    protected void onDestroy() {
        if (fileUploadedListRequestResult != null) {
            fileUploadedListRequestResult.cancle();
            fileUploadedListRequestResult = null;
        }
        
        if (approveOpinionRequestResult != null) {
            approveOpinionRequestResult.cancle();
            approveOpinionRequestResult = null;
        }
        
        if (commentResultRequestResult != null) {
            commentResultRequestResult.cancle();
            commentResultRequestResult = null;
        }
        super.onDestroy();
    }
}
