/*
 * Drives one screen that creates a contract, edits an existing one, or files a change to it when
 * the intent type is "modify". onCreate reads the intent. loadData fetches the form definition and
 * values, and setData builds ContractView from them, while loadDocumentData and LoadLocalData fill
 * the shared attachment list from the server or the local document cache. Picks made in
 * BusinessSearchActivity, the attachment picker, the product picker and ContractApprovalActivity
 * come back through onActivityResult and are written into the form. Saving runs saveContract, then
 * uploadDocs and upFileToService when attachments exist, then upLoadContract or
 * upLoadContractModify, whose result opens the approval picker, submits without approval, or
 * broadcasts an update and closes. Attachments and products live in lists reached through
 * ContractUtil.getContractAttachment() and Utils.getList(); these outlive the activity and are
 * cleared on exit, after a successful save and in onDestroy.
 */
package com.elvania.crm.activity.contract;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.netease.notification.FileUploaded;
import com.elvania.crm.activity.BusinessSearchActivity;
import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.constant.RequestCode;
import com.elvania.crm.data.model.BusinessData;
import com.elvania.crm.data.model.FileUpload;
import com.elvania.crm.data.model.PageList;
import com.elvania.crm.data.model.QiniuUploadResult;
import com.elvania.crm.data.model.contract.ContractInfo;
import com.elvania.crm.data.model.contract.ContractProductInfo;
import com.elvania.crm.data.model.customer.CustDocument;
import com.elvania.crm.data.model.customer.saas.CustomItem;
import com.elvania.crm.data.model.customer.saas.CustomerBase;
import com.elvania.crm.data.model.opportunity.OppoProduct;
import com.elvania.crm.data.model.opportunity.OppoProductInfo;
import com.elvania.crm.data.model.workreport.WorkReportAttachment;
import com.elvania.crm.listener.DataItemInfoListener;
import com.elvania.crm.listener.DataViewOnClickListener;
import com.elvania.crm.retrofit.ProgressListener;
import com.elvania.crm.retrofit.QiniuUploadListener;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.retrofit2.apiwrapper.ContractApiWrapper;
import com.elvania.crm.retrofit2.apiwrapper.OppoApiWrapper;
import com.elvania.crm.storage.DBHelper;
import com.elvania.crm.storage.dao.customer.CustDocumentDaoImpl;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.DateUtils;
import com.elvania.crm.util.FileUtils;
import com.elvania.crm.util.ImageUtil;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.UserInfoUtil;
import com.elvania.crm.util.Utils;
import com.elvania.crm.util.approval.ApprovalUtils;
import com.elvania.crm.util.contract.ContractUtil;
import com.elvania.crm.util.opportunity.OppoUtil;
import com.elvania.crm.widget.contract.ContractView;
import com.elvania.crm.widget.customer.ConfirmDialog;
import com.elvania.crm.widget.empty.BaseEmptyView;
import com.elvania.saas.crm.R;

import common.utils.CommUtils;

import java.io.File;
import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * 创建合同的activity
 */
public class ContractCreatActivity extends CommonActivity implements DataViewOnClickListener, View.OnClickListener {

    /**
     * Request code for every BusinessSearchActivity search except the marketing-activity one. Its
     * results land in the REQUEST_SEARCH case of onActivityResult, which fills the clicked form
     * item and may start product and activity look-ups.
     */
    static final int REQUEST_SEARCH = 55;

    /**
     * Request code for the marketing-activity search; it must differ from REQUEST_SEARCH and from
     * the codes 4, 16 and 910 that onActivityResult also switches on.
     */
    static final int RESULT_MARKET_ACT = 54;

    // 是否为编辑合同
    boolean mIsEdit = false;

    /**
     * Comma-terminated list of storage keys, sent as fileKeyList. uploadDocs rebuilds it from
     * attachments already on the server, and upFileToService appends the keys of new uploads, so a
     * stored k1 plus an uploaded k2 gives k1,k2,.
     */
    private String mFileKeyStr = "";

    /**
     * File names in the same order as mFileKeyStr, built the same way and sent as fileNameList.
     */
    private String mFileNameStr = "";

    /**
     * File sizes in the same order as mFileKeyStr, sent as fileSizeList.
     */
    private String mFileSizeStr = "";

    /**
     * Attachments from the last attachment-picker result (request code 4); showAttachment also
     * reassigns it to the list it counts.
     */
    private List<WorkReportAttachment> mAttachments;

    /**
     * Form widget that owns the items and their displayed texts; getParamsMap reads every request
     * field from it.
     */
    private ContractView contractView;

    /**
     * Filled from the intent extra module in onCreate; onSearchBusiness uses its own parameter of
     * the same name instead.
     */
    private String module;

    /**
     * Customer chosen by the caller. When it is non-null, setData locks the customName item and
     * fills customName and customerid in entity.
     */
    private String mCustomerId;

    /**
     * Display name written into entity as customName together with mCustomerId.
     */
    private String mCustomerName;

    /**
     * Name of the opportunity picked in the search; while creating, a non-empty value opens the
     * marketing-activity search with prompt mode 3.
     */
    private String mOppoName;

    private ScrollView mScrollView;

    /**
     * Server response from loadData holding the form items, the entity values, any products and
     * the opportunity names. setData and onSearchBusiness both read it, so both need a successful
     * load first.
     */
    private CustomerBase mCustomer;

    /**
     * Contract id from the intent extra id. After the first successful create it holds the new id,
     * which makes later saves use the update action; the approval submissions and document
     * look-ups send this value.
     */
    private String mContractId;

    /**
     * Id returned by a successful change request; in modify mode updateApprovalState broadcasts it
     * instead of mContractId.
     */
    private String mContractNewId;

    /**
     * Switches between loading, error and content; a click on it reloads the form through onClick.
     */
    private BaseEmptyView emptyView;

    /**
     * Pending create or update request; upLoadContract cancels it before sending another, so only
     * one save runs at a time.
     */
    private RequestResult<ContractInfo> mRequestResult;

    /**
     * Compression setting returned with picked attachments; uploadDocs passes it to ImageUtil for
     * every image it compresses.
     */
    private Common.ImageCompressibility compressibility;

    /**
     * Form items from mCustomer, scanned in setData for the customName item.
     */
    private List<CustomItem> customItems;

    /**
     * Values keyed by mapping name: a new empty map attached to mCustomer when creating, and the
     * server's map when editing or modifying. getParamsMap takes ownerId and activityId from it,
     * and onSearchBusiness takes contactName.
     */
    private Map<String, String> entity;

    /**
     * Intent extra type. The value modify switches the title, buttons, save request and approval
     * parameters to the change-contract flow.
     */
    private String mType;

    /**
     * Subscription of the last submitContractWithoutApproal call, also added to
     * mCompositeSubscription.
     */
    public Subscription withoutContractApproveSubscription;

    /**
     * Subscription of the last approval submission, also added to mCompositeSubscription.
     */
    private Subscription newContractApproveSubscription;

    /**
     * Subscription of the last call that withdraws a change approval; unlike the two above, it is
     * not added to mCompositeSubscription.
     */
    private Subscription mContractCancelApprovalSubscription;

    /**
     * Pending change request; upLoadContractModify cancels it before sending a new one.
     */
    private RequestResult<Long> mContractModifyRequest;

    /**
     * Bottom bar holding the save buttons. It is hidden in modify mode, where the title bar's
     * right button starts the save through onTvRightNextClick.
     */
    private LinearLayout mSaveParentView;

    /**
     * Saves without asking for approval.
     */
    private TextView mSave;

    /**
     * Saves and then moves to the approval step when the approval flag allows it.
     */
    private TextView mSaveSubmit;

    // 自动带出客户信息
    private RequestResult<CustomerBase> loadCustomerRequestResult;

    /**
     * Set once a customer is picked in the search, and passed to later opportunity searches.
     */
    private boolean getOpportunityByContract = false;

    /**
     * Local document cache; it stays null if the DAO lookup in onCreate throws.
     */
    private CustDocumentDaoImpl documentDao;

    /**
     * Pending file upload; upFileToService cancels it before starting another.
     */
    private RequestResult<List<FileUploaded>> fileUploadedListRequestResult;

    /**
     * Pending document-list request; only a root-level call to loadDocumentData cancels it.
     */
    private RequestResult<List<CustDocument>> custDocumentsRequestResult;

    /**
     * Read from the intent extra flag; the save flows read ContractUtil.mApprovelStates instead.
     */
    private boolean mApprovelStates;

    // 审批检查结果(Y/N)
    private String checkApprovelStates;

    // 改变之前的数据
    private List<CustomItem> mBeforeChangeItems = new ArrayList<>();

    //判断有没有改变
    private boolean isChange = false;

    /**
     * contractView is used right after super.onCreate, so the views must already be found by then.
     * Editing with an id loads the contract and its root documents. Editing without an id only
     * runs setData, which does nothing while mCustomer is null. Creating loads the empty form.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTvLeft(0, R.mipmap.common_back);

        // Hands the user's unit to the form before any items are added.
        contractView.setUnit(UserInfoUtil.unit);

        Intent intent = getIntent();
        if (intent != null) {
            mIsEdit = intent.getBooleanExtra("isEdit", false);
            mCustomerId = intent.getStringExtra("customerId");
            mCustomerName = intent.getStringExtra("customerName");
            module = intent.getStringExtra("module");
            mType = intent.getStringExtra("type");
            mContractId = intent.getStringExtra("id");
            mApprovelStates = intent.getBooleanExtra("flag", false);
        }

        // A failed lookup only prints the trace, and documentDao stays null.
        DBHelper helper = DBHelper.getInstance();
        try {
            documentDao = (CustDocumentDaoImpl) helper
                    .getDao(CustDocument.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        if (mIsEdit) {
            mContractId = getIntent().getStringExtra("id");
            if (StringUtils.hasLength(mContractId)) {
                emptyView.showLoading();
                loadData();
                // Id 0 asks for the root folder; loadDocumentData treats only this value as a
                // fresh start and cancels a pending list request.
                loadDocumentData(0L);
            } else {
                setData();
            }
            getTopbarTitle().setText(R.string.contract_edit);
        } else {
            getTopbarTitle().setText(R.string.contract_create);
            emptyView.showLoading();
            loadData();
        }

        // Overrides the create or edit title set above. If editing already requested the root
        // documents, this second root call cancels the earlier one.
        if (mType != null && "modify".equals(mType)) {
            getTopbarTitle().setText(R.string.contract_modify);
            loadDocumentData(0L);
        }

        // saveContract calls this again before each save; the save callbacks read the approval
        // flag from ContractUtil.mApprovelStates.
        ContractUtil.loadCheckApproval(mCompositeSubscription);
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.activity_contract_creat;
    }

    @Override
    protected void findView() {
        super.findView();
        emptyView = (BaseEmptyView)findViewById(R.id.contract_emptyview);
        contractView = (ContractView)findViewById(R.id.creat_contractview);
        mScrollView = (ScrollView)findViewById(R.id.contract_scrollView);
        mSave = (TextView)findViewById(R.id.tv_create_contract_save);
        mSaveSubmit = (TextView)findViewById(R.id.tv_create_contract_save_submit);
        mSaveParentView = (LinearLayout) findViewById(R.id.contract_save_parent_view);
    }

    /**
     * The empty view's click retries loadData; both save buttons go to saveContract and differ
     * only in the approval flag.
     */
    @Override
    protected void setListener() {
        super.setListener();
        mSave.setOnClickListener(this);
        mSaveSubmit.setOnClickListener(this);
        emptyView.setOnClickListener(this);
    }

    /**
     * Requests the form definition and values, using the detail action when editing and the create
     * action otherwise. Any earlier request is cancelled first, so a retry replaces it. Success
     * runs setData; any error shows the retry view.
     */
    private void loadData() {
        if (loadCustomerRequestResult != null) {
            loadCustomerRequestResult.cancle();
            loadCustomerRequestResult = null;
        }
        int action;
        if (mIsEdit) {
            action = R.string.action_contract_detailView;
        } else {
            action = R.string.action_contract_createView;
        }
        loadCustomerRequestResult = HttpRequestProxy.getInstance().request(CustomerBase.class, action, getLoadDataParamsField(),
                new SubRequestCallback<CustomerBase>() {
                    @Override
                    public void responseError(int resultCode, String errorMessage) {
                        emptyView.showError();
                    }

                    @Override
                    public void serverFailure(RetrofitError error) {
                        emptyView.showError();
                    }

                    @Override
                    public void success(CustomerBase result) {
                        // An empty body or an exception while building the form is logged and shows
                        // the error view, not an empty or partially built form.
                        boolean formReady = false;
                        try {
                            if (result != null) {
                                mCustomer = result;
                                setData();
                                formReady = true;
                            }
                        } catch (Exception e) {
                            logger.error("Exception: " + Utils.getStackTrace(e));
                        } finally {
                            if (formReady) {
                                emptyView.showContent();
                            } else {
                                emptyView.showError();
                            }
                        }
                    }
                }, new Boolean[] {true});
    }

    /**
     * Fetches one folder level of the contract's documents: id 0 is the root, and other ids are
     * folders found by saveDocument. Only root calls cancel a pending request; folder calls
     * replace the field and leave earlier requests running, so nested folders can load side by
     * side. Failures and empty lists are ignored. If mContractId is null, String.valueOf sends the
     * text null as itemid.
     */
    public void loadDocumentData(Long id) {
        if (custDocumentsRequestResult != null && Long.valueOf(0L).equals(id)) {
            custDocumentsRequestResult.cancle();
            custDocumentsRequestResult = null;
        }
        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("itemid", String.valueOf(mContractId));
        paramsMap.put("pid", String.valueOf(id));
        custDocumentsRequestResult = HttpRequestProxy.getInstance().request(
                new TypeToken<com.elvania.crm.data.model.Result<List<CustDocument>>>() {
                }.getType(), R.string.action_document_list, paramsMap,
                new SubRequestCallback<List<CustDocument>>() {
                    @Override
                    public void success(List<CustDocument> result) {
                        // Results are cached for LoadLocalData and turned into attachments; the
                        // cache write runs on its own thread and is not awaited.
                        if (result != null && result.size() > 0) {
                            saveOrUpdate(result);
                            saveDocument(result);
                        }
                    }

                    @Override
                    public void serverFailure(RetrofitError error) {
                    }

                    @Override
                    public void responseError(int resultCode, String errorMessage) {
                    }
                }, true);
    }

    /**
     * Splits documents by type. Type 0 entries are folders, whose contents are loaded from the
     * cache or the server through LoadLocalData. Every other entry is copied into a
     * WorkReportAttachment and appended to the shared attachment list that saveContract later
     * sends.
     */
    private void saveDocument(List<CustDocument> documents) {
        for (CustDocument document : documents) {
            if (document.getType().equals(0)) {
                // 加载文件目录内容
                new LoadLocalData(document.getId()).execute();
            } else {
                WorkReportAttachment workReportAttachment = new WorkReportAttachment();
                workReportAttachment.setCreatedBy(document.getCreatedBy());
                workReportAttachment.setCreatedDate(document.getCreatedDate());
                workReportAttachment.setFilesize(document.getFilesize());
                workReportAttachment.setId(document.getId());
                workReportAttachment.setItemid(document.getItemid());
                workReportAttachment.setModule(document.getModule());
                workReportAttachment.setMongodbFileId(document.getMongodbFileId());
                workReportAttachment.setName(document.getName());
                workReportAttachment.setMongodbFileId(document.getMongodbFileId());
                workReportAttachment.setPermission(document.getPermission());
                workReportAttachment.setPid(document.getPid());
                workReportAttachment.setStoreType(document.getStoreType());
                workReportAttachment.setType(document.getType());
                workReportAttachment.setFiletype(document.getFiletype());
                // These copies get no file path, so uploadDocs sends them by their stored file id
                // instead of uploading them again.
                ContractUtil.getContractAttachment().add(workReportAttachment);
            }
        }
    }

    /**
     * Writes documents to the local cache on a new thread, stamping each with the current user id,
     * which LoadLocalData filters on. Any failure, including a null documentDao, is logged and
     * stops the remaining writes.
     */
    private void saveOrUpdate(final List<CustDocument> documentList) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    for (CustDocument custDocument : documentList) {
                        custDocument.setUserId(DataUtils.getUserId());
                        documentDao.saveOrUpdate(custDocument);
                    }
                } catch (Exception e) {
                    // 出现异常,
                    logger.error(Utils.getStackTrace(e));
                }
            }
        }).start();
    }

    /**
     * Builds load parameters: the contract id only when known, the current employee as owner, and
     * the required marker in edit mode.
     */
    private Map<String, String> getLoadDataParamsField() {
        Map<String, String> paramsMap = new HashMap<String, String>();
        if (!TextUtils.isEmpty(mContractId)) {
            paramsMap.put("id", mContractId);
        }
        paramsMap.put("CONSTANT_OWNERID", "" + employeeId);
        if (mIsEdit) {
            paramsMap.put("required", "required");
        }
        if (mType != null && "modify".equals(mType)) {

        }
        return paramsMap;
    }

    /**
     * Builds the form from mCustomer and does nothing while it is null. Type 1 is passed for a new
     * contract and 2 for edit or modify. Existing products go into the shared product list with
     * their three amount texts. Last, a copy of every item's mapping name and value is kept in
     * mBeforeChangeItems for the unsaved-change check in onTvLeftClick.
     */
    private void setData() {
        int type = 1;
        if (mCustomer != null) {
            customItems = mCustomer.getItems();
            // Creating starts from an empty map stored back on mCustomer, while modify keeps the
            // server's values even though it is not an edit.
            if (!mIsEdit) {
                if (mType != null && "modify".equals(mType)) {
                    entity = mCustomer.getEntity();
                } else {
                    entity = new HashMap<String, String>();
                    mCustomer.setEntity(entity);
                }

            } else {
                entity = mCustomer.getEntity();
            }

            for (CustomItem item : customItems) {
                // The customer field is editable unless the caller supplied a customer; in that
                // case it is fixed and prefilled.
                if (item.getMappingName().equals("customName")) {
                    item.setEditable(true);
                    if (mCustomerId != null) {
                        item.setEditable(false);
                        entity.put("customName", mCustomerName);
                        entity.put("customerid", mCustomerId);
                    }
                }
            }

            if (mIsEdit) {
                type = 2;
            }
            if (mType != null && "modify".equals(mType)) {
                type = 2;
                // Modify mode saves through the title bar. Its text shows submit-for-approval when
                // the flag is Y and save otherwise, and the bottom bar is hidden.
                if (TextUtils.equals("Y", ContractUtil.mApprovelStates)) {
                    setTvRightNextText(R.string.contract_operation_submit_to_approval);
                } else {
                    setTvRightNextText(R.string.common_save);
                }
                mSaveParentView.setVisibility(View.GONE);
            }
            contractView.addFromItem(mCustomer.getItems(), entity, ContractCreatActivity.this,
                    type);
            contractView.setOnDataViewClickListener(this);
            contractView.setDataItemInfoListener(dataItemInfoListener);

            List<ContractProductInfo> products = mCustomer.getProduct();
            if (products != null) {
                // The entity amounts are parsed with BigDecimal, so a missing or non-numeric value
                // throws here; loadData's callback catches that and shows the error view. The
                // pattern ###,###.00 keeps two decimals with grouping, and the unit text is
                // removed from the result.
                Utils.getList().addAll(products);
                contractView.setItemTextView("discountBeforMoney",
                        OppoUtil.numberFormat(new BigDecimal(entity.get("discountBeforMoney")), "###,###.00").replace(UserInfoUtil.unit, ""));
                contractView.setItemTextView("discount", entity.get("discount") + "%");
                contractView.setItemTextView("discountTotal",
                        OppoUtil.numberFormat(new BigDecimal(entity.get("discountTotal")), "###,###.00").replace(UserInfoUtil.unit, ""));
            }
            // The snapshot copies only mapping name and value, and keeps the order of
            // contractView.getItems(), which onTvLeftClick compares index by index.
            List<CustomItem> items =  contractView.getItems();
            for (int i=0; i< items.size(); i++){
                CustomItem customItem=new CustomItem();
                customItem.setMappingName(items.get(i).getMappingName());
                customItem.setValue(items.get(i).getValue());
                mBeforeChangeItems.add(customItem);
            }
        }
    }

    /**
     * Decides how leaving works. With no snapshot the screen closes at once. Otherwise each item's
     * value is compared as text with the snapshot at the same index, so null on both sides counts
     * as equal. Any difference shows a dialog: cancel discards and closes, and confirm saves
     * without approval. No difference closes through defaultBack.
     */
    @Override
    protected void onTvLeftClick() {
        final ConfirmDialog confirmDialog = new ConfirmDialog(this);
        if (mIsEdit){
            confirmDialog.setMessageText(getResources().getString(R.string.contract_exit_edit));
        }else {
            confirmDialog.setMessageText(getResources().getString(R.string.contract_exit_new));
        }

        List<CustomItem>  items= contractView.getItems();
        if(items != null){
            for(int i=0; i <items.size(); i++){

                if (mBeforeChangeItems==null || mBeforeChangeItems.size()==0){
                    finish();
                    return;
                }
                CustomItem  item=mBeforeChangeItems.get(i);
                CustomItem  customItem=items.get(i);
                if(!(""+item.getValue()).equals(""+customItem.getValue())){
                    isChange = true;
                    break;
                }
            }
            if(isChange){
                confirmDialog.setCenter(true);
                confirmDialog.setmCancelClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        defaultBack();
                    }
                });

                confirmDialog.setShowConfirm(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The screen closes only from the save callbacks, not here.
                        saveContract(false);
                        confirmDialog.dismiss();
                    }
                });
                confirmDialog.show();

            }else {
                defaultBack();
            }
        }else {
            finish();
        }

    }

    /**
     * Clears the shared attachment and product lists before closing, so nothing carries over to
     * the next contract screen; onDestroy clears them again.
     */
    private void defaultBack() {
        ContractUtil.getContractAttachment().clear();
        Utils.getList().clear();
        finish();
    }

    /**
     * Used in modify mode, and runs the approval check first. onNext stores Y or N; onCompleted
     * then updates the button text and shows the confirm dialog, which saves with approval only
     * for Y. On error, Rx does not call onCompleted, so no dialog appears and the value is set to
     * N.
     */
    @Override
    protected void onTvRightNextClick() {
        ContractApiWrapper.getInstance().getCheckApproval(null).subscribe(new Subscriber<String>() {
            @Override
            public void onCompleted() {
                if (TextUtils.equals("Y", checkApprovelStates)) {
                    setTvRightNextText(R.string.contract_operation_submit_to_approval);
                } else {
                    setTvRightNextText(R.string.common_save);
                }
                final ConfirmDialog confirmDialog = new ConfirmDialog(ContractCreatActivity.this);
                confirmDialog.setMessageText(getResources().getString(R.string.contract_exit_modify));
                confirmDialog.setCenter(true);
                confirmDialog.setShowConfirm(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (TextUtils.equals("Y", checkApprovelStates)) {
                            saveContract(true);
                        } else {
                            saveContract(false);
                        }

                        confirmDialog.dismiss();
                    }
                });
                confirmDialog.show();
            }

            @Override
            public void onError(Throwable e) {
                ApprovalUtils.showExceptionToast(e, false);
                checkApprovelStates = "N";
            }

            @Override
            public void onNext(String o) {
                checkApprovelStates = o;
            }
        });
    }


    /**
     * Opens BusinessSearchActivity for the tapped search field, passing the parent record when one
     * is set. Opportunity searches get the same-customer flag and isNeedAdd false.
     * Marketing-activity searches return early with their own request code and extras. Every other
     * module uses REQUEST_SEARCH.
     */
    @Override
    public void onSearchBusiness(Common.Module module, String parentId, String parentName) {
        Intent intent = new Intent(this, BusinessSearchActivity.class);
        intent.putExtra("module", module.getName());
        // 传入联系人，将其对应的客户默认
        intent.putExtra("contactName", entity.get("contactName"));
        if (!TextUtils.isEmpty(parentId)) {
            intent.putExtra("parentId", parentId);
            intent.putExtra("parentName", parentName);
        }

        if (Common.Module.opportunity.getName().equals(module.getName())) {
            // 同一个客户下的商机
            intent.putExtra("getOpportunityByContract", getOpportunityByContract);
            intent.putExtra("isNeedAdd", false);
        } else if (module.getValue() == Common.Module.MARKET_ACT.getValue()) {
            // Without a parent id, the customer id is sent as -1.
            intent.putExtra("customerId", (TextUtils.isEmpty(parentId) ? "-1" : parentId));
            if (mIsEdit) {
                intent.putExtra("createDate", "" + CommUtils.getInstance().getMillSecondByTimestamp(contractView.getItemValueByMappingName("createdDate")));
            }
            // Both prompt checks can match. The second putExtra replaces the first, so having
            // opportunity names wins with mode 2 over mode 3. This branch reads mCustomer, so it
            // needs a completed load.
            if (!mIsEdit && StringUtils.hasLength(mOppoName)) {
                intent.putExtra("opponame", mOppoName);
                intent.putExtra("select_the_prompt", 3);
                intent.putExtra("contractNames", mCustomer);
            }
            if (mCustomer.getOppoNames() != null && !mCustomer.getOppoNames().isEmpty()) {
                intent.putExtra("select_the_prompt", 2);
                intent.putExtra("contractNames", mCustomer);
            }

            startActivityForResult(intent, RESULT_MARKET_ACT);
            return;
        }

        // The search gets entity's mappingName value as itemName.
        intent.putExtra("itemName", entity.get("mappingName"));
        startActivityForResult(intent, REQUEST_SEARCH);
    }

    /**
     * Applies results from the pickers this screen starts. For request code 0 in modify mode, the
     * pending change approval is withdrawn whatever the result code. Every other result is used
     * only with RESULT_OK.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0 && mType != null && "modify".equals(mType)) {
            if (mContractId != null) {
                submitContractCancelApproval(Long.valueOf(mContractId));
            }
        } else if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 4://选择附件的回调.
                {
                    // The picked list replaces the shared attachment list entirely; an empty pick
                    // clears the attachment text.
                    mAttachments = (ArrayList<WorkReportAttachment>)data.getSerializableExtra("attachments");

                    ArrayList<WorkReportAttachment> contractAttachments = ContractUtil.getContractAttachment();
                    contractAttachments.clear();
                    contractAttachments.addAll(mAttachments);
                    if (mAttachments != null && mAttachments.size() > 0) {
                        compressibility = (Common.ImageCompressibility)data.getSerializableExtra("compressibility");
                        showAttachment(mAttachments);
                    } else {
                        contractView.setItemTextView("attachment", "");
                    }
                    break;
                }
                // The product picker returns display texts. The after-discount text loses its
                // label and unit before it is shown and stored as the total item's data;
                // getParamsMap later removes commas when sending total.
                case 16://选择商品返回.
                {
                    // 商品总价
                    String discountBefore = data.getStringExtra("discountBefore");
                    // 折扣
                    String discount = data.getStringExtra("discount");
                    // 折后总价
                    String discountAfter = data.getStringExtra("discountAfter");
                    discountAfter = discountAfter.replace("折后总价", "").replace(UserInfoUtil.unit, "")
                            .trim();
                    contractView.setItemTextView("discountBeforMoney", discountBefore
                            .replace(UserInfoUtil.unit, ""));
                    contractView.setItemTextView("discount", discount);
                    contractView.setItemTextView("discountTotal", discountAfter);
                    contractView.setItemData("total", discountAfter);
                    break;
                }
                case RESULT_MARKET_ACT: //获取营销活动
                {
                    // An OK result without data clears the activity field to id 0 and an empty
                    // name.
                    if (data == null) {
                        contractView.setSearchResult("0", "");
                        return;
                    }
                    String itemId = data.getStringExtra("itemid");
                    String itemName = data.getStringExtra("itemname");
                    if (contractView != null) {
                        contractView.setSearchResult(itemId, itemName);
                    }
                    contractView.setItemData("activityId", itemId, "activityName", itemName);
                    break;
                }
                // Every pick, whatever the field, is also sent to getActByCustomer as the customer
                // id for an activity look-up.
                case REQUEST_SEARCH: {
                    if (data == null) return;
                    String itemId = data.getStringExtra("itemid");
                    String itemName = data.getStringExtra("itemname");

                    //营销活动
                    getActByCustomer(itemId, itemName);

                    if (contractView != null) {
                        contractView.setSearchResult(itemId, itemName);

                        //商机绑定商品
                        CustomItem customItem = contractView.getCurrentClickItem();
                        if (null != customItem && customItem.getMappingName().equals("oppoName")) {//商机
                            String customerId = data.getStringExtra("custId");
                            String customerName = data.getStringExtra("custName");
                            loadOppoProduct(itemId);
                            // Remembered for the marketing-activity search while creating.
                            mOppoName = itemName;
                            // The search hands the amount on as the text the list row holds.
                            String salesAmount = data.getStringExtra("salesAmount");
                            String finishDate = data.getStringExtra("finishDate");
                            contractView.setAutoItemData(itemName, customerName, customerId,
                                    salesAmount == null ? 0 : Double.parseDouble(salesAmount), finishDate);
                        } else if (null != customItem && customItem.getMappingName().equals("customName")) {
                            // Later opportunity searches get the same-customer flag as true.
                            getOpportunityByContract = true;
                        }
                        contractView.setItemData(itemName, itemId);
                    }
                    break;
                }
                // Result of ContractApprovalActivity: -1 means no process was chosen, and
                // notifyExecuted equal to 1 becomes isConfirm true.
                case RequestCode.CONTRACT_SUBMITTED_FOR_APPROVAL: {
                    if (data != null) {
                        Long processId = data.getLongExtra("processId", -1L);
                        String notifyExecuted = data.getStringExtra("notifyExecuted");
                        String cc = data.getStringExtra("cc");
                        if (processId != -1L) {
                            submitContractApproveDocument(Long.valueOf(mContractId), processId, cc, "1".equals(notifyExecuted));
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Looks up marketing activities for the given customer and fills the activity field only when
     * exactly one comes back. Zero or several results, and errors, leave the field alone. Results
     * are observed on the main thread because they update the form.
     */
    private void getActByCustomer(String itemId, String itemName) {
        OppoApiWrapper.getInstance()
                .getActByCustomer(createParamsMap(itemId))
                .filter(new Func1<PageList<BusinessData>, Boolean>() {
                    @Override
                    public Boolean call(PageList<BusinessData> businessDataPageList) {
                        if (businessDataPageList != null && businessDataPageList.getItems() != null
                                && businessDataPageList.getItems().size() == 1) {
                            return true;
                        }
                        return false;
                    }
                })
                .subscribeOn(Schedulers.immediate())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<PageList<BusinessData>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(PageList<BusinessData> businessDataPageList) {

                        addActToItemView(businessDataPageList.getItems());
                    }
                });
    }

    /**
     * Sends the customer id; when editing, it also sends the contract's creation date in
     * milliseconds, taken from the createdDate item.
     */
    private Map<String, String> createParamsMap(String itemId) {
        Map<String, String> mParamsMap = new HashMap<>();
        mParamsMap.put("cust_id", itemId);
        if (mIsEdit) {
            mParamsMap.put("createDate",
                    "" + CommUtils.getInstance().getMillSecondByTimestamp(contractView.getItemValueByMappingName("createdDate")));
        }
        return mParamsMap;
    }

    /**
     * Called only with a one-element list, as guaranteed by the filter in getActByCustomer.
     */
    private void addActToItemView(List<BusinessData> businessDatas) {
        contractView.setItemData("activityId", businessDatas.get(0).getId(), businessDatas.get(0).getName());
    }

    // 加载产品
    private void loadOppoProduct(String itemId) {
        // Replaces the shared product list with the opportunity's products and shows their
        // amounts. The total is the sum of price times count, and the after-discount amount is
        // discount times total over 100: products at 100 × 3 and 50 × 2 give 400, and a discount
        // of 90 gives 360. Errors are ignored.
        HashMap<String, String> params = new HashMap<String, String>();

        int action = R.string.action_oppo_loadProducts;

        params.put("id", String.valueOf(itemId));
        HttpRequestProxy.getInstance().request(
                new TypeToken<com.elvania.crm.data.model.Result<OppoProductInfo>>() {
                }.getType(), action, params, new SubRequestCallback<OppoProductInfo>() {

                    @Override
                    public void success(OppoProductInfo oppoProductInfo) {
                        double reduceTotal;
                        double total = 0;
                        List<OppoProduct> oppoProducts = oppoProductInfo.getProducts();
                        Utils.getList().clear();
                        // The (int) cast drops any fraction from the product discount.
                        oppoProductInfo.setDiscount((int)oppoProductInfo.getProductDiscount());
                        for (int i = 0; i < oppoProducts.size(); i++) {
                            OppoProduct oppoProduct = oppoProducts.get(i);
                            ContractProductInfo contractProductInfo=new ContractProductInfo();
                            total += oppoProduct.getPrice() * oppoProduct.getDoubleCount();
                            // The quantity comes from getCount, while the totals use
                            // getDoubleCount.
                            contractProductInfo.setNumber(Double.valueOf(oppoProduct.getCount()));
                            contractProductInfo.setReferPrice(oppoProduct.getPrice());
                            contractProductInfo.setSalePrice(oppoProduct.getPrice());
                            contractProductInfo.setFdescribe(oppoProduct.getFdescribe());
                            contractProductInfo.setProductName(oppoProduct.getName());
                            contractProductInfo.setUnit(oppoProduct.getUnit());
                            contractProductInfo.setProductId(oppoProduct.getId());
                            // The (long) cast truncates the line sum, so 19.99 × 3 = 59.97 is
                            // stored as 59.
                            contractProductInfo.setSumProduct((long) (oppoProduct.getPrice() * oppoProduct.getDoubleCount()));
                            Utils.getList().add(contractProductInfo);
                        }

                        // getParamsMap later reads these texts back after removing only the unit
                        // and commas.
                        String initCountStr = OppoUtil.numberFormat(new BigDecimal(total), "###,###.00");
                        contractView.setItemTextView("discountBeforMoney", String.format(getString(R.string.oppo_product_totalCount), initCountStr));
                        contractView.setItemTextView("discount", oppoProductInfo.getProductDiscount() + "%");

                        reduceTotal = (oppoProductInfo.getProductDiscount() * total) / 100;
                        String actualCountStr = OppoUtil.numberFormat(new BigDecimal(reduceTotal), "###,###.00");
                        contractView.setItemTextView("discountTotal", String.format(getString(R.string.oppo_product_totalCount), actualCountStr));
                    }

                    @Override
                    public void responseError(int resultCode, String errorMsg) {
                    }

                    @Override
                    public void serverFailure(RetrofitError error) {
                    }
                }, true);
    }

    /**
     * Withdraws the approval of a pending contract change. Errors are shown as a toast; success is
     * silent.
     */
    public void submitContractCancelApproval(Long contractId) {
        if (mContractCancelApprovalSubscription != null && mContractCancelApprovalSubscription.isUnsubscribed()){
            mContractCancelApprovalSubscription.isUnsubscribed();
        }

        mContractCancelApprovalSubscription = ContractApiWrapper
                .getInstance()
                .submitContractCancelApproval(contractId)
                .subscribe(new Subscriber<Object>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        ApprovalUtils.showExceptionToast(e, true);
                    }

                    @Override
                    public void onNext(Object result) {
                    }
                });
    }

    /**
     * Submits the saved contract into the chosen approval process with owner, cc and confirm flag;
     * operateflag is 0 for a new contract and 3 for a change. A progress dialog covers the call.
     * onNext shows a toast and closes the screen, and onCompleted then broadcasts the update. On
     * error, the change approval is withdrawn in modify mode and the screen closes anyway.
     */
    private void submitContractApproveDocument(Long businessId, Long processId, String cc, boolean isConfirm) {
        if (newContractApproveSubscription != null && newContractApproveSubscription.isUnsubscribed()){
            newContractApproveSubscription.isUnsubscribed();
        }
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("CONSTANT_OWNERID",employeeId);
        paramsMap.put("isConfirm", isConfirm);
        paramsMap.put("cc", cc);
        String operateflag = "0";
        if (mType != null && "modify".equals(mType)) {
            operateflag = "3";
        }
        paramsMap.put("operateflag", operateflag);

        newContractApproveSubscription = ContractApiWrapper
                .getInstance()
                .submitContractApproveDocument(businessId, processId, paramsMap)
                .subscribe(new Subscriber<Object>() {

                    @Override
                    public void onStart() {
                        super.onStart();
                        showDialog();
                    }

                    @Override
                    public void onCompleted() {
                        dismissDialog();
                        updateApprovalState();
                    }

                    @Override
                    public void onError(Throwable e) {
                        ApprovalUtils.showExceptionToast(e, true);
                        dismissDialog();
                        if (mType != null && "modify".equals(mType)) {
                            if (mContractId != null){
                                submitContractCancelApproval(Long.valueOf(mContractId));
                            }
                        }
                        ContractCreatActivity.this.finish();
                    }

                    @Override
                    public void onNext(Object object) {
                        showToast(R.string.contract_tip_sent_approval_success);
                        ContractCreatActivity.this.finish();
                    }

                });

        mCompositeSubscription.add(newContractApproveSubscription);
    }

    /**
     * Broadcasts that the contract changed, carrying a ContractInfo with its id. In modify mode a
     * known new id wins: with mContractId 12 and a change that returned 34, the broadcast carries
     * 34.
     */
    private void updateApprovalState() {
        ContractInfo contract = new ContractInfo(Long.valueOf(mType != null && "modify".equals(mType)
                && !TextUtils.isEmpty(mContractNewId) ? mContractNewId : mContractId));
        Bundle bundle = new Bundle();
        bundle.putSerializable("data", contract);
        Intent intent = new Intent();
        intent.setAction("com.action.contract.info.update");
        intent.putExtras(bundle);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Counts attachments as images or other files by extension and shows both counts. For example,
     * a.jpg, b.pdf and c.png give 1个[文件]  2张[图片], that is one file and two images.
     */
    private void showAttachment(List<WorkReportAttachment> result) {
        int imageCount = 0;
        int fileCount = 0;
        if (result != null) {
            mAttachments = (ArrayList<WorkReportAttachment>)result;
            for (WorkReportAttachment att : result) {
                String fileExt = FileUtils.getExtension(att.getName());
                boolean image = FileUtils.isPictrue(fileExt);
                if (image) {
                    imageCount++;
                } else {
                    fileCount++;
                }
            }
        }
        contractView.setItemTextView("attachment", fileCount + "个[文件]" + "  " + imageCount
                + "张[图片]");
    }

    /**
     * Registered with the form in setData; each item-info callback is handed to
     * handleFirstShowForApply.
     */
    DataItemInfoListener dataItemInfoListener = new DataItemInfoListener() {
        @Override
        public void itemInfo(View view, CustomItem customItem, String itemName, String itemValue) {
            handleFirstShowForApply(view, customItem, itemName, itemValue);
        }
    };

    private void handleFirstShowForApply(View view, CustomItem customItem, String mappingName,
                                         String value) {
    }

    /**
     * Routes the three clicks registered in setListener.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.contract_emptyview:
                loadData();
                break;
            case R.id.tv_create_contract_save: {
                // 保存
                saveContract(false);
                break;
            }
            case R.id.tv_create_contract_save_submit: {
                // 保存并提交审核
                saveContract(true);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Opens the approval-process picker for contracts, marking change requests with
     * ContractModify; its result returns to the CONTRACT_SUBMITTED_FOR_APPROVAL case.
     */
    private void getApprovalProcess() {
        Intent intent = new Intent(this, ContractApprovalActivity.class);
        intent.putExtra("id", 100000L);
        intent.putExtra("type", Common.ItemTypeEnum.Contract.getValue());
        if (mType != null && "modify".equals(mType)) {
            intent.putExtra("ContractModify", true);
        }
        intent.putExtra("hasRight", true);
        startActivityForResult(intent, RequestCode.CONTRACT_SUBMITTED_FOR_APPROVAL);
    }

    /**
     * Saves only when the form's required items are filled. The approval check is started again,
     * and then the shared attachment list chooses the path: with no attachments the contract or
     * change is sent directly; otherwise uploadDocs handles the files first.
     */
    private void saveContract(boolean isApproval) {
        if (contractView.isMustItemFill(mIsEdit)) {

            ContractUtil.loadCheckApproval(mCompositeSubscription);
            ArrayList<WorkReportAttachment> contractAttachments = ContractUtil
                    .getContractAttachment();
            if (contractAttachments.size() < 1) {
                // 不带附件
                if (mType != null && "modify".equals(mType)) {
                    upLoadContractModify(isApproval);
                } else {
                    upLoadContract(isApproval);
                }
            } else {
                uploadDocs(contractAttachments, isApproval);
            }
        }
    }

    // 上传合同信息
    private void upLoadContract(final boolean isApproval) {
        // Sends a new contract or an update. The update action is used when editing or once
        // mContractId is known, so after a first save created the contract, a second save updates
        // it. The file lists are sent only while attachments exist. Failures only close the
        // progress dialog, leaving the form and the shared lists in place for a retry.
        if (mRequestResult != null) {
            mRequestResult.cancle();
            mRequestResult = null;
        }

        Map<String, Object> paramsMap = getParamsMap();

        int action;
        if (mIsEdit || !TextUtils.isEmpty(mContractId)) {
            action = R.string.action_contract_update_contract;
        } else {
            action = R.string.action_contract_save;
        }

        if (ContractUtil.getContractAttachment().size() > 0) {
            paramsMap.put("fileKeyList", mFileKeyStr);
            paramsMap.put("fileNameList", mFileNameStr);
            paramsMap.put("fileSizeList", mFileSizeStr);
        }
        showDialog();
        mRequestResult = HttpRequestProxy.getInstance().request(ContractInfo.class, action, paramsMap,
                new SubRequestCallback<ContractInfo>() {
                    @Override
                    public void responseError(int resultCode, String errorMessage) {
                        dismissDialog();
                    }

                    @Override
                    public void serverFailure(RetrofitError error) {
                        dismissDialog();
                    }

                    @Override
                    public void success(ContractInfo result) {
                        // Creating keeps the new id, which the approval steps and the broadcast
                        // need.
                        if (!mIsEdit && result != null) {
                            mContractId = "" + result.getId();
                        }

                        dismissDialog();
                        // This first broadcast carries no contract data.
                        Bundle bundle = new Bundle();
                        Intent intent = new Intent();
                        intent.putExtras(bundle);
                        intent.setAction("com.action.contract.info.update");
                        LocalBroadcastManager.getInstance(ContractCreatActivity.this).sendBroadcast(
                                intent);
                        // With approval asked and the flag Y, the approval picker opens and the
                        // screen stays. With the flag N and a known id, the contract is submitted
                        // with status 5 and closes when that finishes. Otherwise the update is
                        // broadcast with its id and the screen closes.
                        if (isApproval && TextUtils.equals("Y", ContractUtil.mApprovelStates)) {
                            getApprovalProcess();
                        } else if (
                                isApproval && TextUtils.equals("N", ContractUtil.mApprovelStates)) {
                            if (!TextUtils.isEmpty(mContractId)) {
                                if (mType != null && "modify".equals(mType)) {

                                } else {
                                    submitContractWithoutApproal(Long.valueOf(mContractId), 5);

                                }
                            }
                        } else {
                            updateApprovalState();
                            ContractCreatActivity.this.finish();
                        }

                        // The shared lists are cleared in every success branch, including the one
                        // that keeps the screen open for approval.
                        ContractUtil.getContractAttachment().clear();
                        Utils.getList().clear();
                    }
                }, new Boolean[] {true});
    }

    // 上传合同变更信息
    private void upLoadContractModify(final boolean isApproval) {
        // Sends a change to an existing contract. Without approval it uses the no-approval change
        // action with checkstatus 5; with approval it uses the approval change action with
        // operateflag 3. Any failure withdraws the change approval for mContractId, which must
        // then hold a numeric id. A positive result is kept as mContractNewId for
        // updateApprovalState.
        if (mContractModifyRequest != null) {
            mContractModifyRequest.cancle();
            mContractModifyRequest = null;
        }

        Map<String, Object> paramsMap = getParamsMap();

        int action;
        if (!isApproval) {
            action = R.string.action_contract_change_contract_without_approval;
            paramsMap.put("checkstatus", 5);
        } else {
            action = R.string.action_contract_change_contract_approval;
            paramsMap.put("operateflag", "3");
        }

        if (ContractUtil.getContractAttachment().size() > 0) {
            paramsMap.put("fileKeyList", mFileKeyStr);
            paramsMap.put("fileNameList", mFileNameStr);
            paramsMap.put("fileSizeList", mFileSizeStr);
        }
        showDialog();
        mContractModifyRequest = HttpRequestProxy.getInstance().request(Long.class, action, paramsMap,
                new SubRequestCallback<Long>() {
                    @Override
                    public void responseError(int resultCode, String errorMessage) {
                        dismissDialog();
                        submitContractCancelApproval(Long.valueOf(mContractId));
                    }

                    @Override
                    public void serverFailure(RetrofitError error) {
                        dismissDialog();
                        submitContractCancelApproval(Long.valueOf(mContractId));
                    }

                    @Override
                    public void success(Long result) {
                        if (result != null && result > 0) {
                            mContractNewId = "" + result;
                        }

                        dismissDialog();
                        // Approval with the flag Y opens the approval picker; a plain save
                        // broadcasts and closes.
                        if (isApproval && TextUtils.equals("Y", ContractUtil.mApprovelStates)) {
                            getApprovalProcess();
                        } else if (
                                isApproval && TextUtils.equals("N", ContractUtil.mApprovelStates)) {
                            if (!TextUtils.isEmpty(mContractId) && (mType == null || !"modify".equals(mType))) {
                                    submitContractWithoutApproal(Long.valueOf(mContractId), 5);
                            }
                        } else {
                            updateApprovalState();
                            ContractCreatActivity.this.finish();
                        }

                        ContractUtil.getContractAttachment().clear();
                        Utils.getList().clear();
                    }
                }, new Boolean[] {true});
    }

    /**
     * Collects the request fields from the form. The owner is entity's ownerId, or the current
     * employee when that is empty, and is sent under two keys. Amount and discount texts are
     * turned back into numbers: 12,345.60 with the unit removed becomes 12345.6, and 85% becomes
     * 85.0. Products, when there are any, are added as one JSON array under productList.
     */
    @NonNull
    private Map<String, Object> getParamsMap() {
        Map<String, Object> paramsMap = new HashMap<String, Object>();
        // 负责人
        Serializable ownerId;
        if (entity != null && !TextUtils.isEmpty(entity.get("ownerId"))) {
            ownerId = entity.get("ownerId");
        } else {
            ownerId = employeeId;
        }
        paramsMap.put("CONSTANT_OWNERID", ownerId);
        paramsMap.put("ownerId", ownerId);
        if (!TextUtils.isEmpty(mContractId)) {
            paramsMap.put("id", mContractId);
        }

        if (mType != null && "modify".equals(mType) && !TextUtils.isEmpty(mContractId)) {
            paramsMap.put("id", mContractId);
        }

        List<CustomItem> items = contractView.getItems();
        for (CustomItem item : items) {
            // These setValue calls change the form's own items, so the normalized numbers stay on
            // them after the request is built.
            if ("discountBeforMoney".equals(item.getMappingName())) {
                // 优惠前金额
                String itemTextView = contractView.getItemTextView("discountBeforMoney");
                item.setValue(""
                        + Double.valueOf(itemTextView.replace(UserInfoUtil.unit, "").replace(",", "")));
            } else if ("discount".equals(item.getMappingName())) {//折扣
                String itemTextView = contractView.getItemTextView("discount");
                item.setValue(""
                        + Double.valueOf(itemTextView.replace("%", "")));
            } else if ("discountTotal".equals(item.getMappingName())) { //优惠后金额
                String itemTextView = contractView.getItemTextView("discountTotal");
                item.setValue(""
                        + Double.valueOf(itemTextView.replace(UserInfoUtil.unit, "").replace(",", "")));
            } else if ("total".equals(item.getMappingName())) { //合同总金额
                // An empty total becomes 0 and is sent as 0.0.
                item.setValue("" + Double.valueOf(TextUtils.isEmpty(item.getValue()) ? "0" : item.getValue().replace(UserInfoUtil.unit, "").replace(",", "")));
            } else if ("productTitle".equals(item.getMappingName())
                    || "attachment".equals(item.getMappingName())) {
                // Title and attachment rows are never sent; attachments travel through the file
                // lists instead.
                continue;
            }

            // Empty values and productName are skipped. Date fields are converted with the pattern
            // "yyyy-MM-dd HH:mm:ss" before sending, while the item itself keeps its displayed
            // value.
            if (!TextUtils.isEmpty(item.getValue())
                    && !"productName".equals(item.getMappingName())) {
                String value = item.getValue();
                if ("createdDate".equals(item.getMappingName()) || "updatedDate".equals(item.getMappingName())) {
                    value = DateUtils.dateToTime(item.getValue(), "yyyy-MM-dd HH:mm:ss");
                }

                if ("activityId".equals(item.getMappingName())) { //营销活动取实体中的值
                    paramsMap.put(item.getMappingName(), entity.get(item.getMappingName()));
                    continue;
                }

                paramsMap.put(item.getMappingName(), value);
            }
        }

        // 商品信息
        List<ContractProductInfo> list = Utils.getList();
        if (list.size() > 0) {
            Gson gson = new Gson();
            String json = gson.toJson(list);
            paramsMap.put("productList", json);
        }
        return paramsMap;
    }

    /**
     * Splits attachments into ones already stored on the server, which have no local path, and
     * local files to upload. Stored ones are written straight into the three comma-terminated
     * strings, so a stored file with key k1 gives k1, there. Local images are compressed and sent
     * with their mime type and pixel size; other files go as they are.
     */
    private void uploadDocs(final List<WorkReportAttachment> attachments, final boolean isApproval) {
        // An empty list shows a warning and saves nothing.
        if (attachments.size() < 1) {
            showToast(R.string.doc_warn_upload_no_doc);
            return;// 没有附件
        }
        Utils.showDialog(this);
        List<FileUpload> fileUploadList = new ArrayList<FileUpload>();
        StringBuilder fileKeyListSb = new StringBuilder();
        StringBuilder fileNameListSb = new StringBuilder();
        StringBuilder fileSizeListSb = new StringBuilder();
        // Reset so that a retry does not keep entries from an earlier attempt.
        mFileKeyStr = "";
        mFileNameStr = "";
        mFileSizeStr = "";
        for (WorkReportAttachment item : attachments) {
            FileUpload fileUpload = new FileUpload();
            String path = item.getFilePath();
            if (path == null) {
                fileKeyListSb.append(item.getMongodbFileId()).append(",");
                fileNameListSb.append(item.getName()).append(",");
                fileSizeListSb.append(item.getFilesize()).append(",");
                mFileKeyStr = fileKeyListSb.toString();
                mFileNameStr = fileNameListSb.toString();
                mFileSizeStr = fileSizeListSb.toString();
            } else {
                path = path.replace("file://", "");
                File tmpFile;
                if (FileUtils.isPictrue(item.getFileExt())) {
                    tmpFile = ImageUtil.compressImagePixels(path, compressibility);
                    fileUpload.setIsImageType(true);
                    BitmapFactory.Options opts = ImageUtil.getImageOptions(tmpFile.getPath(),
                            compressibility);
                    fileUpload.setMime(opts.outMimeType);
                    fileUpload.setWidth(opts.outWidth);
                    fileUpload.setHeight(opts.outHeight);
                } else {
                    tmpFile = new File(path);
                    fileUpload.setIsImageType(false);
                    fileUpload.setMime(FileUtils.getMimeType(tmpFile));
                }
                fileUpload.setFileAccessType("open");
                fileUpload.setItemType(Common.Module.CONTRACT.getName());
                fileUpload.setFile(tmpFile);
                fileUploadList.add(fileUpload);
            }
        }

        // Any local file goes through the upload first, and the save follows from its callback;
        // only stored attachments skip straight to saving.
        if (fileUploadList.size() > 0) {
            upFileToService(isApproval, fileUploadList);
        } else if (mType != null && "modify".equals(mType)) {
            upLoadContractModify(isApproval);
        } else {
            upLoadContract(isApproval);
        }
    }

    /**
     * Uploads new files, then appends each uploaded key, name and size to the strings uploadDocs
     * started. Uploads without a Qiniu result add nothing. If the upload fails, a toast says
     * saving failed because of the attachments and asks for a retry, and nothing is saved.
     */
    private void upFileToService(final boolean isApproval, final List<FileUpload> fileUploadList) {
        if (fileUploadedListRequestResult != null) {
            fileUploadedListRequestResult.cancle();
            fileUploadedListRequestResult = null;
        }

        Map<String, String> paramsLogMap = new HashMap<String, String>();

        if (fileUploadList.size() > 0) {
            fileUploadedListRequestResult = HttpRequestProxy.getInstance().upload(fileUploadList,
                    new ProgressListener() {
                        @Override
                        public void transferred(long now, long total) {

                        }
                    }, paramsLogMap, new QiniuUploadListener() {
                        @Override
                        public void onSucess(List<FileUploaded> fileUploadeds) {
                            Utils.dismissDialog();
                            StringBuilder fileKeyListSb = new StringBuilder();
                            StringBuilder fileNameListSb = new StringBuilder();
                            StringBuilder fileSizeListSb = new StringBuilder();

                            if (fileUploadeds != null && fileUploadeds.size() > 0) {

                                if (fileUploadeds != null) {
                                    for (FileUploaded fileUploaded : fileUploadeds) {
                                        QiniuUploadResult qiniuUploadResult = fileUploaded
                                                .getQiniuUploadResult();
                                        if (qiniuUploadResult != null) {
                                            fileKeyListSb.append(qiniuUploadResult.getKey())
                                                    .append(",");
                                            fileNameListSb.append(qiniuUploadResult.getName())
                                                    .append(",");
                                            fileSizeListSb.append(qiniuUploadResult.getSize())
                                                    .append(",");
                                        }
                                    }
                                }

                                mFileKeyStr = mFileKeyStr + fileKeyListSb.toString();
                                mFileNameStr = mFileNameStr + fileNameListSb.toString();
                                mFileSizeStr = mFileSizeStr + fileSizeListSb.toString();
                            }
                            // The save runs even when the callback reports no uploaded files, with
                            // the strings left as uploadDocs built them.
                            if (mType != null && "modify".equals(mType)) {
                                upLoadContractModify(isApproval);
                            } else {
                                upLoadContract(isApproval);
                            }

                        }

                        @Override
                        public void onError() {
                            Utils.dismissDialog();
                            showToast("保存失败(附件上传失败)，请重试!");
                        }
                    }, true);
        }
    }

    /**
     * 不经审批提交合同
     *
     * @param contractId 合同id
     * @param checkstatus 审核状态
     */
    private void submitContractWithoutApproal(Long contractId, int checkstatus) {
        // Commits the contract without approval, using the given status under a progress dialog.
        // On completion the update is broadcast and the screen closes; an error only shows a toast
        // and leaves the screen open.
        if (withoutContractApproveSubscription != null && withoutContractApproveSubscription.isUnsubscribed()) {
            withoutContractApproveSubscription.isUnsubscribed();
        }

        withoutContractApproveSubscription = ContractApiWrapper.getInstance()
                .submitContractWithoutApproal(
                        contractId, checkstatus).subscribe(new Subscriber<Object>() {

                    @Override
                    public void onStart() {
                        super.onStart();
                        showDialog();
                    }

                    @Override
                    public void onCompleted() {
                        dismissDialog();
                        updateApprovalState();
                        ContractCreatActivity.this.finish();
                    }

                    @Override
                    public void onError(Throwable e) {
                        ApprovalUtils.showExceptionToast(e, true);
                        dismissDialog();
                    }

                    @Override
                    public void onNext(Object result) {
                    }
                });

        mCompositeSubscription.add(withoutContractApproveSubscription);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back key presses go through the same change check as the top-left button, which
        // decides whether the screen closes.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onTvLeftClick();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The shared lists are reached through static accessors, not fields, so they are cleared here
     * to keep the next contract screen from inheriting them.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        ContractUtil.getContractAttachment().clear();
        Utils.getList().clear();
    }

    /**
     * Loads one folder of documents for the current user and contract from the local cache, off
     * the main thread. Cached entries go to saveDocument, which recurses into subfolders. A null
     * or empty result asks the server for that folder instead, and loadDocumentData then caches
     * and processes the answer.
     */
    private class LoadLocalData extends AsyncTask<Long, String, List<CustDocument>> {

        private Long pid;

        public LoadLocalData(Long pid) {
            this.pid = pid;
        }

        @Override
        protected List<CustDocument> doInBackground(Long... params) {
            // mContractId must hold a numeric id here, since Long.valueOf parses it on the
            // background thread.
            return documentDao.getData(DataUtils.getUserId(), Long.valueOf(mContractId), pid);
        }

        @Override
        protected void onPostExecute(List<CustDocument> result) {
            if (result != null && result.size() > 0) {
                saveDocument(result);
            } else {
                loadDocumentData(pid);
            }
        }
    }

}
