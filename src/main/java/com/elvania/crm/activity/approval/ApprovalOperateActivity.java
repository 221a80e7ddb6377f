/*
 * Collects a remark and optional attachments for one approval document and submits one operation
 * on it, chosen by the OperateStatusEnum passed as the "type" extra of the launching Intent. The
 * confirm button checks the input, then calls a per-operation builder that returns an Observable
 * of HandMessages. When attachments exist, each builder first uploads them to Qiniu cloud on a
 * computation thread and then flat-maps the uploaded file descriptors into a JSON "fileList"
 * parameter of the approval API call. The result is observed on the main thread, where a progress
 * dialog is shown and, on success, the activity finishes with RESULT_OK. Pictures come from a
 * photo album screen, files from a file explorer, and a TURN target from a contacts screen whose
 * selection is read back through a shared SearchDataSetHolder.
 */
package com.elvania.crm.activity.approval;

import a_vcard.android.text.TextUtils;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.GsonBuilder;
import com.netease.notification.FileUploaded;
import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.activity.ContactsActivity;
import com.elvania.crm.activity.PhotoAlbumActivity;
import com.elvania.crm.activity.mail.FileExplorerActivity;
import com.elvania.crm.data.constant.ApprovalConstant;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.holder.SearchDataSetHolder;
import com.elvania.crm.data.model.Employee;
import com.elvania.crm.data.model.FileUpload;
import com.elvania.crm.data.model.approval.HandMessages;
import com.elvania.crm.data.model.dynamic.ContentFile;
import com.elvania.crm.data.model.mail.MailAttachment;
import com.elvania.crm.data.model.task.TaskAttachment;
import com.elvania.crm.listener.SearchDataSetAccessible;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit2.apiwrapper.ApprovalApiWrapper;
import com.elvania.crm.retrofit2.apiwrapper.QiniuCloudApiWrapper;
import com.elvania.crm.util.FileUtils;
import com.elvania.crm.util.Utils;
import com.elvania.crm.util.ViewHelper;
import com.elvania.crm.util.approval.ApprovalUtils;
import com.elvania.crm.widget.ShSwitchView;
import com.elvania.crm.widget.approval.AddAttachView;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * 编辑e审批（转批,驳回,完结,作废）
 */

public class ApprovalOperateActivity extends CommonActivity implements View.OnClickListener,
        AddAttachView.OnAddAttachmentListener, SearchDataSetAccessible<Employee> {
    /**
     * Request code for the contacts picker launched from the turn row; onActivityResult matches it
     * to read the chosen employee.
     */
    public static final int REQUEST_CHOOSE_CHARACTER = 1;
    /**
     * Operation to perform; stays null if the Intent carries no "type" extra, and then the confirm
     * button does nothing.
     */
    private ApprovalConstant.OperateStatusEnum type;

    private AddAttachView attachView;
    private ScrollView scrollView;
    /**
     * Id of the employee picked as the TURN target; null until a contact is chosen, and
     * onClickTurn refuses to build a request while it is null.
     */
    private Long targetId;
    /**
     * Document to operate on; getLongExtra yields 0 when the "orderId" extra is missing, and the
     * confirm button rejects any value of 0 or below.
     */
    private Long documentId;

    /**
     * Backs the SearchDataSetAccessible methods below; onActivityResult reads the contacts
     * picker's selection from here rather than from the result Intent.
     */
    private SearchDataSetHolder<Employee> searchDataSetHolder = new SearchDataSetHolder<>();
    private EditText etRemark;
    private View turnView;
    private ShSwitchView turnBack;
    private View turnBackView;
    private TextView tvTurn;
    private RequestResult<List<FileUploaded>> fileUploadedListRequestResult;
    private RequestResult<Long> applyRequestResult;
    private RequestResult<Long> saveRequestResult;
    /**
     * Compression setting returned by the photo album screen and passed on to the upload
     * conversion; stays null if no pictures were picked there.
     */
    private Common.ImageCompressibility compressibility;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTvRightNextText(R.string.approval_sure);
        setTvLeft(0, R.mipmap.common_back);
        initData();
    }

    /**
     * Reads the operation type and document id before initView, because initView decides which
     * rows to show from the type.
     */
    private void initData() {
        Intent data = getIntent();
        if (data != null) {
            type = (ApprovalConstant.OperateStatusEnum) data.getSerializableExtra("type");
            documentId = data.getLongExtra("orderId", 0L);
        }
        initView();
        getTopbarTitle().setText(getString(R.string.approval_remark));
    }

    /**
     * Only TURN shows the target row and the turn-back switch; every other type leaves them as the
     * layout defines them. turnView and turnBackView are assigned in findView, so that must have
     * run before this.
     */
    private void initView() {
        if (type != null) {
            switch (type) {
                case TURN:
                    turnView.setVisibility(View.VISIBLE);
                    turnBackView.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.approval_operate;
    }

    @Override
    protected void findView() {
        super.findView();
        etRemark = (EditText) findViewById(R.id.approval_operate_remark);
        attachView = (AddAttachView) findViewById(R.id.approval_operate_add_attachment);
        scrollView = (ScrollView) findViewById(R.id.sv_scrollview);
        turnView = findViewById(R.id.approval_operate_turn);
        turnBackView = findViewById(R.id.approval_operate_turn_back_layout);
        turnBack = (ShSwitchView) findViewById(R.id.approval_operate_turn_back);
        tvTurn = (TextView) findViewById(R.id.tv_manager);
    }

    @Override
    protected void setListener() {
        super.setListener();
        attachView.setOnAddAttachListener(this);
        turnView.setOnClickListener(this);
    }

    @Override
    protected void onTvLeftClick() {
        ViewHelper.retractKeyboard(this);
        finish();
    }

    @Override
    protected void onTvRightNextClick() {
        // Guards against a missing operation type or document id; no request is started and no
        // message is shown.
        if (type == null || documentId <= 0) {
            return;
        }
        // Converts the attachment view's files once, so the count check and the upload both use
        // the same list.
        List<MailAttachment> fileList = FileUtils.toMailAttachments(attachView.getFileList());
        // At most ten attachments are allowed; for example eleven files show the toast and nothing
        // is sent.
        if (fileList != null && fileList.size() > 10) {
            Utils.showToast("文件上传不允许超过十个");
            return;
        }
        // Each builder returns null when its own check fails (TURN without a target, VETO without
        // a remark), so the null test below skips the subscription in those cases.
        Observable<HandMessages> observable = null;
        switch (type) {
            case TURN:
                observable = onClickTurn(documentId, fileList);
                break;
            case PASS:
                observable = onClickPass(documentId, fileList);
                break;
            case BACK:
                observable = onClickBack(documentId, fileList);
                break;
            case VETO:
                observable = onClickVeto(documentId, fileList);
                break;
            case MODIFY:
                break;
            case HANDLING:
                observable = onClickHandling(documentId, fileList);
                break;
            case HANDLED:
                observable = onClickHandled(documentId, fileList);
                break;
            case CONFIRM:
                observable = onClickConfirm(documentId, fileList);
                break;
            default:
                break;
        }
        if (observable != null) {
            // Subscribing starts the upload and API chain; results are switched to the main thread
            // because the callbacks touch dialogs, toasts and the activity result.
            Subscription subscriptionPass = observable
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<HandMessages>() {
                        @Override
                        public void onStart() {
                            super.onStart();
                            // onStart runs when the subscription begins, so the progress dialog
                            // appears before any upload or request work.
                            Utils.showDialog(ApprovalOperateActivity.this);
                        }

                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            // Both upload and API failures arrive here; the dialog must be
                            // dismissed because onNext will not run.
                            ApprovalUtils.showExceptionToast(e);
                            dismissDialog();
                        }

                        @Override
                        public void onNext(HandMessages messages) {
                            // On success the server message is shown, RESULT_OK tells the caller
                            // the document changed, and the activity closes; the finally block
                            // dismisses the dialog even if one of these steps throws.
                            try {
                                showToast(messages.getMessage());
                                setResult(RESULT_OK);
                                finish();
                            } catch (Exception e) {

                            } finally {
                                dismissDialog();
                            }
                        }
                    });
            // Registers the subscription with the CommonActivity's composite subscription so it is
            // tracked with the activity's other subscriptions.
            mCompositeSubscription.add(subscriptionPass);
        }


    }

    /**
     * Builds the CONFIRM request via operateAgentConfirm. With attachments, the upload runs first
     * and its ContentFile list is serialized into "fileList"; without them, only the trimmed
     * remark is sent. In the upload branch, the remark is read when the flatMap runs, after the
     * upload finishes.
     */
    private Observable<HandMessages> onClickConfirm(final Long documentId, List<MailAttachment> fileList) {
        Observable<HandMessages> observable = null;
        if (fileList != null && fileList.size() > 0) {
            observable = uploadAttachment(fileList, 1)
                    .flatMap(new Func1<List<ContentFile>, Observable<HandMessages>>() {
                        @Override
                        public Observable<HandMessages> call(List<ContentFile> contentFiles) {
                            Map<String, Object> paramsMap = new HashMap();
                            paramsMap.put("description", etRemark.getText().toString().trim());
                            // The upload may return an empty or null list, in which case
                            // "fileList" is simply left out of the parameters.
                            if (contentFiles != null && contentFiles.size() > 0) {
                                paramsMap.put("fileList", new GsonBuilder().create().toJsonTree(contentFiles));
                            }
                            return ApprovalApiWrapper.getInstance()
                                    .operateAgentConfirm(documentId, paramsMap);
                        }
                    });
        } else {
            Map<String, Object> paramsMap = new HashMap();
            paramsMap.put("description", etRemark.getText().toString().trim());
            observable = ApprovalApiWrapper.getInstance()
                    .operateAgentConfirm(documentId, paramsMap);
        }
        return observable;
    }

    /**
     * Same two-branch shape as onClickConfirm, but ends in operateAgentDone for the HANDLED
     * operation.
     */
    private Observable<HandMessages> onClickHandled(final Long documentId, List<MailAttachment> fileList) {
        Observable<HandMessages> observable = null;
        if (fileList != null && fileList.size() > 0) {
            observable = uploadAttachment(fileList, 1)
                    .flatMap(new Func1<List<ContentFile>, Observable<HandMessages>>() {
                        @Override
                        public Observable<HandMessages> call(List<ContentFile> contentFiles) {
                            Map<String, Object> paramsMap = new HashMap();
                            paramsMap.put("description", etRemark.getText().toString().trim());
                            if (contentFiles != null && contentFiles.size() > 0) {
                                paramsMap.put("fileList", new GsonBuilder().create().toJsonTree(contentFiles));
                            }
                            return ApprovalApiWrapper.getInstance()
                                    .operateAgentDone(documentId, paramsMap);
                        }
                    });
        } else {
            Map<String, Object> paramsMap = new HashMap();
            paramsMap.put("description", etRemark.getText().toString().trim());
            observable = ApprovalApiWrapper.getInstance()
                    .operateAgentDone(documentId, paramsMap);
        }
        return observable;
    }

    /**
     * Same two-branch shape as onClickConfirm, but ends in operateAgentStart for the HANDLING
     * operation.
     */
    private Observable<HandMessages> onClickHandling(final Long documentId, List<MailAttachment> fileList) {
        Observable<HandMessages> observable = null;
        if (fileList != null && fileList.size() > 0) {
            observable = uploadAttachment(fileList, 1)
                    .flatMap(new Func1<List<ContentFile>, Observable<HandMessages>>() {
                        @Override
                        public Observable<HandMessages> call(List<ContentFile> contentFiles) {
                            Map<String, Object> paramsMap = new HashMap();
                            paramsMap.put("description", etRemark.getText().toString().trim());
                            if (contentFiles != null && contentFiles.size() > 0) {
                                paramsMap.put("fileList", new GsonBuilder().create().toJsonTree(contentFiles));
                            }
                            return ApprovalApiWrapper.getInstance()
                                    .operateAgentStart(documentId, paramsMap);
                        }
                    });
        } else {
            Map<String, Object> paramsMap = new HashMap();
            paramsMap.put("description", etRemark.getText().toString().trim());
            observable = ApprovalApiWrapper.getInstance()
                    .operateAgentStart(documentId, paramsMap);
        }
        return observable;
    }

    /**
     * VETO needs a non-empty remark; the trimmed text is captured up front, checked, and passed to
     * operateVeto as its own argument as well as inside the parameter map.
     */
    private Observable<HandMessages> onClickVeto(final Long documentId, List<MailAttachment> fileList) {
        Observable<HandMessages> observable = null;
        final String description = etRemark.getText().toString().trim();
        // A blank or whitespace-only remark trims to empty, so the toast is shown and null is
        // returned, which makes the caller send nothing.
        if (TextUtils.isEmpty(description)) {
            showToast("意见不能为空！");
            return observable;
        } else if (fileList != null && fileList.size() > 0) {
            observable = uploadAttachment(fileList, 1)
                    .flatMap(new Func1<List<ContentFile>, Observable<HandMessages>>() {
                        @Override
                        public Observable<HandMessages> call(List<ContentFile> contentFiles) {
                            Map<String, Object> paramsMap = new HashMap();
                            paramsMap.put("description", etRemark.getText().toString().trim());
                            if (contentFiles != null && contentFiles.size() > 0) {
                                paramsMap.put("fileList", new GsonBuilder().create().toJsonTree(contentFiles));
                            }
                            return ApprovalApiWrapper.getInstance()
                                    .operateVeto(documentId, description, paramsMap);
                        }
                    });
        } else {
            Map<String, Object> paramsMap = new HashMap();
            paramsMap.put("description", etRemark.getText().toString().trim());
            observable = ApprovalApiWrapper.getInstance()
                    .operateVeto(documentId, description, paramsMap);
        }

        return observable;
    }

    /**
     * Same two-branch shape as onClickConfirm, but ends in operateBack for the BACK operation.
     */
    private Observable<HandMessages> onClickBack(final Long documentId, List<MailAttachment> fileList) {
        Observable<HandMessages> observable = null;
        if (fileList != null && fileList.size() > 0) {
            observable = uploadAttachment(fileList, 1)
                    .flatMap(new Func1<List<ContentFile>, Observable<HandMessages>>() {
                        @Override
                        public Observable<HandMessages> call(List<ContentFile> contentFiles) {
                            Map<String, Object> paramsMap = new HashMap();
                            paramsMap.put("description", etRemark.getText().toString().trim());
                            if (contentFiles != null && contentFiles.size() > 0) {
                                paramsMap.put("fileList", new GsonBuilder().create().toJsonTree(contentFiles));
                            }
                            return ApprovalApiWrapper.getInstance()
                                    .operateBack(documentId, paramsMap);
                        }
                    });
        } else {
            Map<String, Object> paramsMap = new HashMap();
            paramsMap.put("description", etRemark.getText().toString().trim());
            observable = ApprovalApiWrapper.getInstance()
                    .operateBack(documentId, paramsMap);
        }

        return observable;
    }

    /**
     * TURN needs a target picked from the contacts screen; the request sends the document id, that
     * target, the turn-back switch state read at call time, and the remark plus any uploaded
     * files.
     */
    private Observable<HandMessages> onClickTurn(final Long documentId, List<MailAttachment> fileList) {
        Observable<HandMessages> observable = null;
        // Without a target only the toast is shown and null is returned, so no upload starts.
        if (targetId == null) {
            showToast(R.string.approval_turn_null);
        } else if (fileList != null && fileList.size() > 0) {
            observable = uploadAttachment(fileList, 1)
                    .flatMap(new Func1<List<ContentFile>, Observable<HandMessages>>() {
                        @Override
                        public Observable<HandMessages> call(List<ContentFile> contentFiles) {
                            Map<String, Object> paramsMap = new HashMap();
                            paramsMap.put("description", etRemark.getText().toString().trim());
                            if (contentFiles != null && contentFiles.size() > 0) {
                                paramsMap.put("fileList", new GsonBuilder().create().toJsonTree(contentFiles));
                            }
                            return ApprovalApiWrapper.getInstance().
                                    operateTurn(documentId, targetId, turnBack.isOn(), paramsMap);
                        }
                    });
        } else {
            Map<String, Object> paramsMap = new HashMap();
            paramsMap.put("description", etRemark.getText().toString().trim());
            observable = ApprovalApiWrapper.getInstance().
                    operateTurn(documentId, targetId, turnBack.isOn(), paramsMap);
        }

        return observable;
    }

    /**
     * Same two-branch shape as onClickConfirm, but ends in operatePass for the PASS operation.
     */
    private Observable<HandMessages> onClickPass(final Long documentId, List<MailAttachment> fileList) {
        Observable<HandMessages> observable = null;
        if (fileList != null && fileList.size() > 0) {
            observable = uploadAttachment(fileList, 1)
                    .flatMap(new Func1<List<ContentFile>, Observable<HandMessages>>() {
                        @Override
                        public Observable<HandMessages> call(List<ContentFile> contentFiles) {
                            Map<String, Object> paramsMap = new HashMap();
                            paramsMap.put("description", etRemark.getText().toString().trim());
                            if (contentFiles != null && contentFiles.size() > 0) {
                                paramsMap.put("fileList", new GsonBuilder().create().toJsonTree(contentFiles));
                            }
                            return ApprovalApiWrapper.getInstance()
                                    .operatePass(documentId, paramsMap);
                        }
                    });
        } else {
            Map<String, Object> paramsMap = new HashMap();
            paramsMap.put("description", etRemark.getText().toString().trim());
            observable = ApprovalApiWrapper.getInstance()
                    .operatePass(documentId, paramsMap);
        }
        return observable;
    }

    /**
     * Wraps the attachment list in an Observable and moves downstream work to the computation
     * scheduler, so the conversion to FileUpload objects and the upload call both run off the main
     * thread. The type argument and the stored compressibility are passed through to
     * ApprovalUtils; every caller here passes 1.
     */
    private Observable<List<ContentFile>> uploadAttachment(List<MailAttachment> mailAttachments, final int type) {
        return Observable.just(mailAttachments).observeOn(Schedulers.computation())
                .flatMap(new Func1<List<MailAttachment>, Observable<List<ContentFile>>>() {
                    @Override
                    public Observable<List<ContentFile>> call(List<MailAttachment> mailAttachments) {
                        List<FileUpload> fileUploadList = ApprovalUtils.getFileUploadFiles(mailAttachments, type, compressibility);
                        // Emits the uploaded files as ContentFile descriptors, which the operation
                        // builders flat-map into their API calls.
                        return QiniuCloudApiWrapper.getInstance().uploadQiniuCloud(fileUploadList, null);
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed pickers are ignored, so an earlier target or attachment list stays
        // as it was.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CHOOSE_CHARACTER:
                    // The contacts screen is launched after the holder is cleared, so only the new
                    // pick is here. Only the first selected employee is used, and its name is
                    // shown in the turn row.
                    ArrayList<Employee> selectedItems = (ArrayList<Employee>) searchDataSetHolder
                            .getSelectedDataSet();
                    if (selectedItems != null && selectedItems.size() > 0) {
                        Employee e = selectedItems.get(0);
                        targetId = e.getId();
                        tvTurn.setText(e.getDisplayName());
                    }
                    break;
                // Result of the photo album screen, started with this code by onTakePhoto and
                // onChooseImage.
                case 1001:
                    handlePickPhoto(data);
                    break;
                // Result of the file explorer, started with this code by onChooseFile.
                case 1007:
                    addFile(data);
                    break;
            }
        }
    }

    @Override
    public List<Employee> getFilterDataSet() {
        return searchDataSetHolder.getFilterDataSet();
    }

    @Override
    public void setFilterDataSet(List<Employee> filterDataSet) {
        searchDataSetHolder.setFilterDataSet(filterDataSet);
    }

    @Override
    public List<Employee> getSelectedDataSet() {
        return searchDataSetHolder.getSelectedDataSet();
    }

    @Override
    public void setSelectedDataSet(List<Employee> selectedDataSet) {
        searchDataSetHolder.setSelectedDataSet(selectedDataSet);
    }

    @Override
    public void clear() {
        searchDataSetHolder.clear();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.approval_operate_turn:
                // Clears the previous selection before opening the picker, so onActivityResult
                // never reads a stale choice.
                searchDataSetHolder.clear();
                Intent i = new Intent(this, ContactsActivity.class);
                i.putExtra("module", Common.Module.APPROVAL.getValue());
                // The "radio" extra is set to true for the contacts screen, and onActivityResult
                // takes only the first employee it selects.
                i.putExtra("radio", true);
                startActivityForResult(i, REQUEST_CHOOSE_CHARACTER);
                break;
            default:
                break;
        }
    }

    /**
     * Stores the compression setting for later uploads and wraps each returned URI string in a
     * TaskAttachment that holds only the file path. If no "uris" extra is present, nothing is
     * added.
     */
    private void handlePickPhoto(Intent data) {
        compressibility = (Common.ImageCompressibility) data.getSerializableExtra(
                "compressibility");
        List<String> uris = (List<String>) data.getSerializableExtra("uris");
        if (uris == null || attachView == null) {
            return;
        }
        List<TaskAttachment> items = new ArrayList<>();
        for (String uri : uris) {
            TaskAttachment item = new TaskAttachment();
            item.setFilePath(uri);
            items.add(item);
        }
        attachView.addPictures(items);
    }

    /**
     * Adds a single file chosen in the file explorer, read from the "filePath" extra; a missing
     * path or Intent adds nothing.
     */
    private void addFile(Intent data) {
        if (data != null) {
            String attachmentPath = data.getExtras().getString("filePath");
            if (attachmentPath != null) {
                attachView.addFile(attachmentPath);
            }
        }
    }

    /**
     * Opens the photo album screen with request code 1001 and hides the keyboard whether or not
     * the screen was started.
     */
    @Override
    public void onTakePhoto() {
        if (FileUtils.isIntentAvaliable(this, MediaStore.ACTION_IMAGE_CAPTURE)) {
            Intent photo = new Intent(this, PhotoAlbumActivity.class);
            startActivityForResult(photo, 1001);
        }
        ViewHelper.retractKeyboard(this);
    }

    /**
     * Does the same as onTakePhoto; both photo actions go through the same album screen and the
     * same result handling.
     */
    @Override
    public void onChooseImage() {
        if (FileUtils.isIntentAvaliable(this, MediaStore.ACTION_IMAGE_CAPTURE)) {
            Intent photo = new Intent(this, PhotoAlbumActivity.class);
            startActivityForResult(photo, 1001);
        }
        ViewHelper.retractKeyboard(this);
    }

    /**
     * Opens the file explorer in "upload" mode only when external storage is mounted; otherwise a
     * toast reports that the storage is unavailable.
     */
    @Override
    public void onChooseFile() {
        if (FileUtils.isIntentAvaliable(this, MediaStore.ACTION_IMAGE_CAPTURE)) {
            String sdState = Environment.getExternalStorageState();
            if (sdState.equals(Environment.MEDIA_MOUNTED)) {
                Intent intent = new Intent(this, FileExplorerActivity.class);
                intent.putExtra("operation", "upload");
                startActivityForResult(intent, 1007);
            } else {
                Utils.showToast(R.string.mail_SD_unavailable);
            }
        }
        ViewHelper.retractKeyboard(this);
    }

    @Override
    public void onAddAttachmentShow() {
        // Posting the scroll lets the newly shown attachment panel lay out first, so fullScroll
        // reaches the real bottom.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(View.FOCUS_DOWN);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Cancels any request result still held before super.onDestroy, then drops the reference;
        // each one is checked for null first.
        if (fileUploadedListRequestResult != null) {
            fileUploadedListRequestResult.cancle();
            fileUploadedListRequestResult = null;
        }
        if (applyRequestResult != null) {
            applyRequestResult.cancle();
            applyRequestResult = null;
        }
        if (saveRequestResult != null) {
            saveRequestResult.cancle();
            saveRequestResult = null;
        }
        super.onDestroy();
    }
}
