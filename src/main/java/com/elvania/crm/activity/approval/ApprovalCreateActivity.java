/*
 * Runs a two-step form for starting a new approval request or editing an existing one. Step 0
 * shows ApplyContentFragment for the form fields and files, and step 1 shows ApplyFlowPathFragment
 * for the flow path, cc and reminder choice. initData reads the template, document id, name and
 * the edit and veto flags from the Intent once, and the fragments read them back through this
 * activity's getters. A submit collects items and files from the content fragment, uploads
 * attachments to Qiniu cloud first when there are any, then posts a parameter map through
 * ApprovalApiWrapper. Each request's subscription sits in a CompositeSubscription that onDestroy
 * clears.
 */
package com.elvania.crm.activity.approval;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.google.gson.GsonBuilder;
import com.elvania.crm.data.holder.SearchDataSetHolder;
import com.elvania.crm.data.model.Employee;
import com.elvania.crm.data.model.FileUpload;
import com.elvania.crm.data.model.approval.DocumentDetail;
import com.elvania.crm.data.model.approval.Flow;
import com.elvania.crm.data.model.dynamic.ContentFile;
import com.elvania.crm.data.model.form.FormTemplate;
import com.elvania.crm.data.model.form.FormTemplateItem;
import com.elvania.crm.data.model.mail.MailAttachment;
import com.elvania.crm.data.model.task.TaskAttachment;
import com.elvania.crm.fragment.approval.ApplyContentFragment;
import com.elvania.crm.fragment.approval.ApplyFlowPathFragment;
import com.elvania.crm.listener.FlowLoadAccessible;
import com.elvania.crm.listener.SearchDataSetAccessible;
import com.elvania.crm.retrofit2.apiwrapper.ApprovalApiWrapper;
import com.elvania.crm.retrofit2.apiwrapper.QiniuCloudApiWrapper;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.util.FileUtils;
import com.elvania.crm.util.Utils;
import com.elvania.crm.util.ViewHelper;
import com.elvania.crm.util.approval.ApprovalUtils;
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
import rx.subscriptions.CompositeSubscription;

/**
 * Besides the step callbacks, this activity keeps the employee search state through
 * SearchDataSetHolder and answers the flow-loading queries from ApplyFlowPathFragment.
 */
public class ApprovalCreateActivity extends FragmentActivity implements IApplyCreateOperate, SearchDataSetAccessible<Employee>, FlowLoadAccessible {

    /**
     * Intent extra keys read in initData: TEMPLE carries a serializable FormTemplate and
     * DOCUMENT_DETAI a serializable DocumentDetail.
     */
    public static final String INTENT_PARAM_TEMPLE = "approval_temple";
    public static final String INTENT_PARAM_TEMPLE_NAME = "approval_temple_name";
    public static final String INTENT_PARAM_TITLE = "flowName";
    public static final String INTENT_PARAM_DOCUMENT_ID = "document_id";
    public static final String INTENT_PARAM_DOCUMENT_DETAI = "document_detail";
    public static final String INTENT_PARAM_IS_EDIT = "is_edit";
    public static final String INTENT_PARAM_IS_VETO = "is_veto";

    private FragmentManager fragmentManager;
    private ApplyContentFragment contentFragment;
    private ApplyFlowPathFragment flowPathFragment;

    /**
     * 0 while the content step is shown and 1 for the flow-path step; onBackPressed uses it to
     * decide between finishing and stepping back.
     */
    private int currentFragment;
    /**
     * Flow path and reminder flag are copied from the flow-path fragment at submit time, not kept
     * in sync while the user edits.
     */
    private Flow path;
    private boolean isReminder;

    /**
     * Holds the template id when a template was passed, otherwise the document id extra, otherwise
     * the detail's id. It feeds flow loading and is the document id for edits.
     */
    private long theId;
    private String theName;
    private boolean isEdit;
    private boolean isVetoed;
    private DocumentDetail sourceDocumentDetail;
    private FormTemplate formTemplate;
    /**
     * Edit saves split the full file list into uploadFiles, which still need uploading, and
     * hasUploadFiles, which are already ContentFiles on the cloud.
     */
    private List<TaskAttachment> files;
    private List<TaskAttachment> uploadFiles = new ArrayList<>();
    private List<ContentFile> hasUploadFiles = new ArrayList<>();

    /**
     * Backs the SearchDataSetAccessible methods below, which only delegate to it.
     */
    private SearchDataSetHolder<Employee> searchDataSetHolder = new SearchDataSetHolder<>();
    protected CompositeSubscription mCompositeSubscription;
    /**
     * Kept apart so a repeated submit of the same kind cancels the earlier request before starting
     * a new one.
     */
    private Subscription subscriptionCreate;
    private Subscription subscriptionEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered with the application's activity list; onDestroy removes it by class name and
        // hashCode.
        MainApplication.getInstance().addActivity(this);
        // Must exist before any submit, because both submit paths add their subscription to it.
        mCompositeSubscription = new CompositeSubscription();
        setContentView(R.layout.approval_apply_base);
        initData();
    }

    private void initData() {
        Intent intent = getIntent();
        if (intent != null) {
            formTemplate = (FormTemplate) intent.getSerializableExtra(INTENT_PARAM_TEMPLE);
            sourceDocumentDetail = (DocumentDetail) intent.getSerializableExtra(INTENT_PARAM_DOCUMENT_DETAI);
            // Example: a template with id 42 gives theId 42 whatever the document id extra says.
            // No template and no extra gives 0, and the check below then falls back to the
            // detail's id.
            theId = formTemplate != null ? formTemplate.getId() : intent.getLongExtra(INTENT_PARAM_DOCUMENT_ID, 0);
            // A new apply names the form under INTENT_PARAM_TITLE, an edit from the detail under
            // INTENT_PARAM_TEMPLE_NAME.
            theName = intent.getStringExtra(intent.hasExtra(INTENT_PARAM_TITLE) ? INTENT_PARAM_TITLE : INTENT_PARAM_TEMPLE_NAME);
            isEdit = intent.getBooleanExtra(INTENT_PARAM_IS_EDIT, false);
            isVetoed = intent.getBooleanExtra(INTENT_PARAM_IS_VETO, false);
            if (sourceDocumentDetail != null && theId <= 0) {
                theId = sourceDocumentDetail.getId();
            }
        } else {
            finish();
        }
        fragmentManager = getSupportFragmentManager();
        currentFragment = 0;
        // Always opens on the content step.
        changeFragment(currentFragment);
    }

    @Override
    public void onNextClick() {
        ViewHelper.retractKeyboard(this);
        if (!isEdit) {
            changeFragment(1);
        } else if (isEdit && isVetoed) {
            changeFragment(1);
        } else {
            onEditSaveClick();
        }
    }

    /**
     * Returns without feedback when the content fragment is absent, or when a vetoed edit has no
     * flow-path fragment yet. A plain edit that never opened step 1 has no flow-path fragment and
     * goes through the overload without flowId and cc.
     */
    public void onEditSaveClick() {
        if (contentFragment == null || (isVetoed && flowPathFragment == null)) {
            return;
        }
        if (flowPathFragment != null) {
            path = flowPathFragment.getFlowPath();
            isReminder = flowPathFragment.isHandlerReminde();
        }
        List<FormTemplateItem> items = contentFragment.getFormItems();
        files = contentFragment.getFiles();
        // The limit is ten files; with eleven, only the toast shows and nothing is sent.
        if (files != null && files.size() > 10) {
            Utils.showToast("文件上传不允许超过十个");
        } else {
            // Rebuild from the current file list so retries don't duplicate attachments
            uploadFiles.clear();
            hasUploadFiles.clear();
            if (files != null) {
                for (TaskAttachment t : files) {
                    // Files not yet on the cloud go through the upload step. Those flagged isOnCloud
                    // already have a ContentFile and are passed through as they are.
                    if (!t.isOnCloud()) {
                        uploadFiles.add(t);
                    } else {
                        hasUploadFiles.add(t.getContentFile());
                    }
                }
            }
            // Only files still needing upload become MailAttachments; files already on the cloud
            // reach the request through hasUploadFiles.
            List<MailAttachment> fileList = FileUtils.toMailAttachments(uploadFiles);

            if (path != null) {
                submitModifyDocument(path.getCc(), path.getId(), theId, items, isReminder, fileList);
            } else {
                submitModifyDocument(theId, items, isReminder, fileList);
            }
        }
    }

    @Override
    public void onPreviousClick() {
        changeFragment(0);
    }

    @Override
    public void onExitClick() {
        finish();
    }

    /**
     * Called from the flow-path step of a new apply. It relies on both fragments existing and on
     * getFlowPath returning a path, since cc and id are read from it directly. Unlike the edit
     * path, every file is converted and uploaded, with no isOnCloud split.
     */
    @Override
    public void onSaveApply() {
        path = flowPathFragment.getFlowPath();
        isReminder = flowPathFragment.isHandlerReminde();
        List<FormTemplateItem> items = contentFragment.getFormItems();
        files = contentFragment.getFiles();
        if (files != null && files.size() > 10) {
            Utils.showToast("文件上传不允许超过十个");
        } else {
            List<MailAttachment> fileList = FileUtils.toMailAttachments(files);
            submitDocument(path.getCc(), path.getId(), items, isReminder, fileList);
        }
    }

    /**
     * Fragments are added to apply_base_layou the first time they are needed and later only hidden
     * and shown, so their entered state survives switching steps.
     */
    private void changeFragment(int fragment) {
        // 开启一个Fragment事务
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // 隐藏所有fragment
        if (contentFragment != null && !contentFragment.isHidden()) {
            fragmentTransaction.hide(contentFragment);
        }
        if (flowPathFragment != null && !flowPathFragment.isHidden()) {
            fragmentTransaction.hide(flowPathFragment);
        }

        if (fragment == 0) {
            if (contentFragment == null) {
                contentFragment = new ApplyContentFragment();
                fragmentTransaction.add(R.id.apply_base_layou, contentFragment);
            } else {
                fragmentTransaction.show(contentFragment);
            }
            fragmentTransaction.commit();
            currentFragment = 0;
        } else {
            if (flowPathFragment == null) {
                flowPathFragment = new ApplyFlowPathFragment();
                fragmentTransaction.add(R.id.apply_base_layou, flowPathFragment);
            } else {
                // Only a return to an existing flow-path fragment reloads flows, using the current
                // id and form items, so the choices follow fields edited on step 0.
                flowPathFragment.loadFlows(getTheId(), getFormItems());

                fragmentTransaction.show(flowPathFragment);
            }
            fragmentTransaction.commit();

            currentFragment = 1;
        }
    }

    @Override
    public void onBackPressed() {
        // Step 1 goes back to step 0 instead of closing, so the hidden content fragment keeps its
        // input.
        if (currentFragment == 0) {
            finish();
        } else {
            changeFragment(0);
        }
    }

    /**
     * Edit without a chosen path: the map gets neither a flowId nor a cc key.
     */
    private void submitModifyDocument(long documentId, List<FormTemplateItem> items, boolean isConfirm,
                                      List<MailAttachment> attachments) {
        submitModifyDocument(null, null, documentId, items, isConfirm, attachments);
    }

    /**
     * Sends flowId, cc, isConfirm, the file list and one entry per form field in a single map,
     * keyed by document id.
     */
    private void submitModifyDocument(final String cc, final Long flowId, final long documentId, final List<FormTemplateItem> items, final boolean isConfirm,
                                      List<MailAttachment> attachments) {
        // Cancels an edit request still in flight so two saves don't both finish and report.
        if (subscriptionEdit != null && !subscriptionEdit.isUnsubscribed()) {
            subscriptionEdit.unsubscribe();
        }
        Observable<Object> observable;
        // With new attachments, the upload runs first and the map is built only after its
        // ContentFile list arrives, inside flatMap.
        if (attachments != null && attachments.size() > 0) {
            observable = uploadAttachment(attachments, 1).flatMap(new Func1<List<ContentFile>, Observable<Object>>() {

                @Override
                public Observable<Object> call(List<ContentFile> contentFiles) {
                    Map<String, Object> paramsMap = new HashMap<>();
                    if (flowId != null) {
                        paramsMap.put("flowId", flowId);
                    }
                    if (cc != null) {
                        paramsMap.put("cc", cc);
                    }
                    paramsMap.put("isConfirm", isConfirm);
                    if (contentFiles != null) {
                        // Merges the just-uploaded files with those already on the cloud. For
                        // example, 2 new uploads plus 3 existing files send a fileList of 5
                        // entries.
                        contentFiles.addAll(hasUploadFiles);
                        if (contentFiles.size() > 0) {
                            paramsMap.put("fileList", new GsonBuilder().create().toJsonTree(contentFiles));
                        }
                    }
                    if (items != null) {
                        for (int i = 0; i < items.size(); i++) {
                            FormTemplateItem item = items.get(i);
                            // Each field is keyed by its field name, and a null or empty value is
                            // sent as an empty string. Two items with the same field name leave
                            // only the later value.
                            paramsMap.put(item.getFieldName(),
                                    TextUtils.isEmpty(item.getDefaultValue()) ? "" : item.getDefaultValue());
                        }
                    }
                    return ApprovalApiWrapper.getInstance().submitModifyDocument(documentId, paramsMap);
                }
            });
        } else {
            Map<String, Object> paramsMap = new HashMap<>();
            if (flowId != null) {
                paramsMap.put("flowId", flowId);
            }
            if (cc != null) {
                paramsMap.put("cc", cc);
            }
            paramsMap.put("isConfirm", isConfirm);
            // Without new attachments, only the existing cloud files are sent, and the fileList
            // key is left out when there are none.
            if (hasUploadFiles.size() > 0) {
                paramsMap.put("fileList", new GsonBuilder().create().toJsonTree(hasUploadFiles));
            }
            if (items != null) {
                for (int i = 0; i < items.size(); i++) {
                    FormTemplateItem item = items.get(i);
                    paramsMap.put(item.getFieldName(),
                            TextUtils.isEmpty(item.getDefaultValue()) ? "" : item.getDefaultValue());
                }
            }
            observable = ApprovalApiWrapper.getInstance().submitModifyDocument(documentId, paramsMap);
        }
        if (observable != null) {
            // Callbacks run on the main thread, so the dialog, setResult and finish touch the UI
            // from the right thread. onStart shows the progress dialog as soon as the subscription
            // starts.
            subscriptionEdit = observable.observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Object>() {

                @Override
                public void onStart() {
                    super.onStart();
                    Utils.showDialog(ApprovalCreateActivity.this);
                }

                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    // Failures in upload or submit both end here: the dialog is dismissed and the
                    // error is shown as a toast; the activity stays open for a retry.
                    Utils.dismissDialog();
                    ApprovalUtils.showExceptionToast(e);
                }

                @Override
                public void onNext(Object o) {
                    // Success returns RESULT_OK to the caller and closes; the finally block
                    // dismisses the dialog even if those calls throw.
                    try {
                        setResult(Activity.RESULT_OK);
                        finish();
                        Utils.showToast("修改成功");
                    } catch (Exception e) {

                    } finally {
                        Utils.dismissDialog();
                    }
                }
            });
            // Tracked so onDestroy can cancel it.
            mCompositeSubscription.add(subscriptionEdit);
        }
    }

    /**
     * Unlike edits, cc and flowId go to the API as separate arguments and not in the map.
     */
    private void submitDocument(final String cc, final Long flowId, final List<FormTemplateItem> items, final boolean isConfirm,
                                List<MailAttachment> attachments) {
        if (subscriptionCreate != null && !subscriptionCreate.isUnsubscribed()) {
            subscriptionCreate.unsubscribe();
        }
        Observable<Object> observable;
        if (attachments != null && attachments.size() > 0) {
            observable = uploadAttachment(attachments, 1).flatMap(new Func1<List<ContentFile>, Observable<Object>>() {

                @Override
                public Observable<Object> call(List<ContentFile> contentFiles) {
                    Map<String, Object> paramsMap = new HashMap<>();
                    // Only the files returned by this upload are sent; a create has no
                    // already-uploaded list to merge in.
                    if (contentFiles != null && contentFiles.size() > 0) {
                        paramsMap.put("fileList", new GsonBuilder().create().toJsonTree(contentFiles));
                    }
                    paramsMap.put("isConfirm", isConfirm);
                    if (items != null) {
                        for (int i = 0; i < items.size(); i++) {
                            FormTemplateItem item = items.get(i);
                            paramsMap.put(item.getFieldName(),
                                    TextUtils.isEmpty(item.getDefaultValue()) ? "" : item.getDefaultValue());
                        }
                    }
                    return ApprovalApiWrapper.getInstance().submitDocument(cc, flowId, paramsMap);
                }
            });
        } else {
            // Without attachments, the map carries no fileList key at all.
            Map<String, Object> paramsMap = new HashMap<>();
            paramsMap.put("isConfirm", isConfirm);
            if (items != null) {
                for (int i = 0; i < items.size(); i++) {
                    FormTemplateItem item = items.get(i);
                    paramsMap.put(item.getFieldName(),
                            TextUtils.isEmpty(item.getDefaultValue()) ? "" : item.getDefaultValue());
                }
            }
            observable = ApprovalApiWrapper.getInstance().submitDocument(cc, flowId, paramsMap);
        }
        if (observable != null) {
            subscriptionCreate = observable.observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Object>() {

                @Override
                public void onStart() {
                    super.onStart();
                    Utils.showDialog(ApprovalCreateActivity.this);
                }

                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    Utils.dismissDialog();
                    ApprovalUtils.showExceptionToast(e);
                }

                @Override
                public void onNext(Object o) {
                    try {
                        setResult(Activity.RESULT_OK);
                        finish();
                        Utils.showToast("申请成功");
                    } catch (Exception e) {

                    } finally {
                        Utils.dismissDialog();
                    }
                }
            });
            mCompositeSubscription.add(subscriptionCreate);
        }
    }

    /**
     * Switches to the computation scheduler, builds the FileUpload list with the given type and
     * the content fragment's compressibility, then hands it to QiniuCloudApiWrapper. Both callers
     * pass type 1. The content fragment must already exist, because its compressibility is read
     * here.
     */
    private Observable<List<ContentFile>> uploadAttachment(List<MailAttachment> files, final int type) {
        return Observable.just(files).observeOn(Schedulers.computation())
                .flatMap(new Func1<List<MailAttachment>, Observable<List<ContentFile>>>() {

                    @Override
                    public Observable<List<ContentFile>> call(List<MailAttachment> mailAttachments) {
                        List<FileUpload> fileUploadList = ApprovalUtils.getFileUploadFiles(mailAttachments,
                                type, contentFragment.compressibility);
                        return QiniuCloudApiWrapper.getInstance().uploadQiniuCloud(fileUploadList, null);
                    }
                });
    }

    /**
     * The search accessor methods below only forward to searchDataSetHolder.
     */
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

    /**
     * The flow-path fragment uses this, together with getFormItems, to load flows.
     */
    @Override
    public long getTheId() {
        return theId;
    }

    public void setTheId(long theId) {
        this.theId = theId;
    }

    public String getTheName() {
        return theName;
    }

    public void setTheName(String theName) {
        this.theName = theName;
    }

    @Override
    public boolean isEdit() {
        return isEdit;
    }

    public void setEdit(boolean edit) {
        isEdit = edit;
    }

    @Override
    public boolean isVetoed() {
        return isVetoed;
    }

    public void setVetoed(boolean vetoed) {
        isVetoed = vetoed;
    }

    @Override
    public DocumentDetail getSourceDocumentDetail() {
        return sourceDocumentDetail;
    }

    public void setSourceDocumentDetail(DocumentDetail sourceDocumentDetail) {
        this.sourceDocumentDetail = sourceDocumentDetail;
    }

    @Override
    public List<FormTemplateItem> getFormItems() {
        // Reads the live items from the content fragment instead of a copy, so it reflects the
        // current input; the content fragment must already have been created.
        return contentFragment.getFormItems();
    }

    @Override
    public FormTemplate getFormTemplate() {
        return formTemplate;
    }

    @Override
    protected void onDestroy() {
        // clear() cancels every submit still in flight so its callbacks don't touch a destroyed
        // activity, and leaves the composite reusable.
        if (mCompositeSubscription != null && !mCompositeSubscription.isUnsubscribed()) {
            mCompositeSubscription.clear();
        }
        super.onDestroy();
        MainApplication.getInstance().removeActivity(this.getClass().getName(), this.hashCode());
    }

}
