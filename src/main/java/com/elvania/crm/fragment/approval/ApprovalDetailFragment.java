/*
 * Shows one approval document inside ApprovalDetailActivity, taking the document from newInstance
 * or, for a recreated fragment, from its arguments. onActivityCreated chooses a path by
 * relBusinessType: type 1 loads a contract detail view over Rx, type 2 loads a related record
 * through HttpRequestProxy, and any other type renders the document's own form items. Both remote
 * paths pass the reply through addExtraItem, which appends document number and submit time fields,
 * and then through showContractFormItem, which swaps in the contract-style view and adds the
 * product row. The attachment footer is one view, appended under whichever form is shown. Loading,
 * error and retry go through the empty view and the host activity's refreshData and onLoadFail.
 */
package com.elvania.crm.fragment.approval;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elvania.crm.activity.approval.ApprovalDetailActivity;
import com.elvania.crm.activity.approval.ApprovalStateActivity;
import com.elvania.crm.activity.customer.RelatedInfoActivity;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.constant.Config;
import com.elvania.crm.data.model.approval.DocumentDetail;
import com.elvania.crm.data.model.contract.ContractProductInfo;
import com.elvania.crm.data.model.customer.saas.CustomItem;
import com.elvania.crm.data.model.customer.saas.CustomerBase;
import com.elvania.crm.data.model.dynamic.ContentFile;
import com.elvania.crm.data.model.form.FormTemplateItem;
import com.elvania.crm.data.model.task.TaskAttachment;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.retrofit2.apiwrapper.ContractApiWrapper;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.approval.ApprovalUtils;
import com.elvania.crm.widget.approval.AddAttachView;
import com.elvania.crm.widget.approval.FormContentView;
import com.elvania.crm.widget.customer.CustomDataView;
import com.elvania.crm.widget.empty.BaseEmptyView;
import com.elvania.saas.crm.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;

import rx.Subscriber;
import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

/**
 * Registers itself as click listener only for the state row, which opens the approval flow screen.
 */
public class ApprovalDetailFragment extends Fragment implements View.OnClickListener {

    private FormContentView formContentView;
    private CustomDataView formContractContentView;
    private AddAttachView footView;
    private View stateLayout;
    /**
     * Switches between loading, content and error for the remote loads; its retry click asks the
     * host activity to reload.
     */
    private BaseEmptyView emptyView;
    /**
     * Each instance holds the document given to its newInstance call; the arguments keep it too,
     * for a fragment the system recreates.
     */
    private DocumentDetail documentDetail;
    /**
     * Cast from getActivity in onCreate; receives refreshData, finish and onLoadFail calls.
     */
    ApprovalDetailActivity activity;
    /**
     * Latest contract-detail subscription; it is also added to mCompositeSubscription so that
     * onDestroy cancels it.
     */
    private Subscription contractSubscription;
    /**
     * Raw checkstatus text from the contract entity, parsed with Integer.valueOf wherever it is
     * read; the value 6 turns on the product comparison and the approvalModify extras.
     */
    private String mCheckstatus;
    /**
     * Created in onCreate, so it exists before onActivityCreated can start a contract load;
     * unsubscribed in onDestroy.
     */
    protected CompositeSubscription mCompositeSubscription;

    /**
     * Stores the document in the new instance only, so calling this again for another document
     * leaves what any existing instance shows.
     */
    public static ApprovalDetailFragment newInstance(DocumentDetail doc) {
        ApprovalDetailFragment approvalDetailFragment = new ApprovalDetailFragment();
        approvalDetailFragment.documentDetail = doc;
        Bundle args = new Bundle();
        args.putSerializable("documentDetail", doc);
        approvalDetailFragment.setArguments(args);
        return approvalDetailFragment;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast assumes ApprovalDetailActivity is the host; any other host throws
        // ClassCastException here.
        activity = (ApprovalDetailActivity) getActivity();
        mCompositeSubscription = new CompositeSubscription();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so layout params from the container are not applied to the
        // root.
        View view = inflater.inflate(R.layout.approval_detail, null);
        findView(view);
        return view;
    }

    private void findView(View view) {
        formContentView = (FormContentView) view.findViewById(R.id.approval_detail_layou);
        formContractContentView = (CustomDataView) view.findViewById(R.id.contract_detail_layout);
        stateLayout = view.findViewById(R.id.approval_detail_state);
        // The footer is built in code, not inflated, and later appended to whichever form view is
        // shown; file adding is switched off for it.
        footView = new AddAttachView(getActivity());
        footView.isCanAddFile(false);
        stateLayout.setOnClickListener(this);
        emptyView = (BaseEmptyView) view.findViewById(R.id.emptyview);
        emptyView.setEmptyViewListener(new BaseEmptyView.EmptyViewListener() {

            @Override
            public void onErrorViewClick(BaseEmptyView view) {
                // Reloading is left to the host activity; the loading state is shown even when no
                // activity is attached.
                if (activity != null) {
                    activity.refreshData();
                }
                emptyView.showLoading();
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The field is empty in a fragment the system recreates; it takes the document back from
        // its arguments.
        if (documentDetail == null) {
            documentDetail = (DocumentDetail) getArguments().getSerializable("documentDetail");
        }
        if (documentDetail != null) {
            long templateId = documentDetail.getTemplateId();
            // Type 1 loads contract detail, type 2 loads the related record, and any other type
            // shows the document's own form. For types 1 and 2, a business id of zero or less
            // starts no load and leaves the empty view as it was.
            if (documentDetail.getRelBusinessType() == 1) {
                if (documentDetail.getRelBusinessId() > 0) {
                    loadContractData(documentDetail.getRelBusinessId(), templateId);
                }
            } else if (documentDetail.getRelBusinessType() == 2) {
                if (documentDetail.getRelBusinessId() > 0) {
                    loadActivityData(documentDetail.getRelBusinessId());
                }
            } else {
                showData();
            }
            
        }
        
    }


    /**
     * Closes the host activity when there is no document. Attachments go into the footer before
     * the items are drawn, so the footer already holds them when showFormItems appends it.
     */
    private void showData() {
        if (documentDetail == null) {
            if (activity != null) {
                activity.finish();
            }
        } else {
            List<FormTemplateItem> items = documentDetail.getAprvDocumentItems();
            footView.isCanAddFile(false);
            showAttachments(documentDetail.getAttachmentFiles());
            showFormItems(items);
        }
        
    }
    
    /**
     * With no items, neither the form nor the footer with its attachments is added to the layout.
     */
    private void showFormItems(List<FormTemplateItem> items) {
        if (items != null && items.size() > 0)
        {
            formContentView.addFromItem(items, getActivity(), false);
            formContentView.addView(footView);
        }
    }   
    
    
    /**
     * Converts each file into a TaskAttachment for the footer and skips files with a null URL.
     * Only a non-empty list replaces what the footer shows.
     */
    private void showAttachments(List<ContentFile> attachments) {
        if (attachments != null && attachments.size() > 0)
        {
            List<TaskAttachment> tFiles = new ArrayList<TaskAttachment>();
            for (ContentFile attachment : attachments)
            {
                TaskAttachment att = new TaskAttachment();
                String fileUrl = attachment.getFileUrl();
                if (fileUrl != null) {
                    // A URL that already contains the localized host is used as both the URL and
                    // the file id.
                    if (fileUrl.contains(Config.localize("http://files.example"))) {
                        att.setFileUrl(fileUrl);
                        att.setMongodbFileId(fileUrl);
                    } else {
                            // For a URL with '=', only the text between the first and second '='
                            // becomes the id and no URL is set; for example, 'download?id=abc'
                            // gives the id 'abc'.
                            if (fileUrl.contains("=")) {
                                String fileId = fileUrl.split("=")[1];
                                att.setMongodbFileId(fileId);
                            } else {
                                // Any other value is treated as a relative path and prefixed with
                                // the localized host for both the URL and the id.
                                att.setFileUrl(Config.localize("http://files.example/") + fileUrl);
                                att.setMongodbFileId(Config.localize("http://files.example/") + fileUrl);
                                
                            }
                        }
                    
                    att.setFileName(attachment.getFileName());
                    att.setFileSize(attachment.getFileLength());
                    tFiles.add(att);                    
                }
              
            }
            
            
            footView.showFiles(tFiles);
        }
    }
    
    /**
     * Fetches the contract detail view in the Approve context, with the template id as the only
     * extra parameter. onStart shows loading; onNext fills the form and passes checkstatus to the
     * activity; onError shows a toast, shows the error view and reports the failure to the
     * activity.
     */
    public void loadContractData(final Long businessId, long templateId) {
        if (contractSubscription != null && contractSubscription.isUnsubscribed()) {
            contractSubscription.isUnsubscribed();
        }
        Map<String, Object> paramsMap = new HashMap<String, Object>();
        paramsMap.put("templateId", templateId);
        contractSubscription = ContractApiWrapper.getInstance().getDetailView(businessId, "Approve", paramsMap).subscribe(new Subscriber<CustomerBase>() {
            
            @Override
            public void onStart() {
                super.onStart();
                emptyView.showLoading(null);
            }

            @Override
            public void onCompleted() {
                
            }

            @Override
            public void onError(Throwable e) {
                ApprovalUtils.showExceptionToast(e);
                emptyView.showError();
                activity.onLoadFail();
            }

            @Override
            public void onNext(CustomerBase dataBean) {
                emptyView.showContent();
                // Read before showContractFormItem runs, so the status 6 comparison there sees the
                // value.
                mCheckstatus = dataBean.getEntity().get("checkstatus");
                showContractFormItem(businessId, addExtraItem(dataBean));
                // Attachments come from the approval document, not from the contract reply.
                showAttachments(documentDetail.getAttachmentFiles());               
                // Reason and title are only set when a status came back; both calls go through
                // getActivity rather than the activity field.
                if (!TextUtils.isEmpty(mCheckstatus)) {
                    ((ApprovalDetailActivity)getActivity()).setReason(Integer.valueOf(mCheckstatus));
                    ((ApprovalDetailActivity)getActivity()).setTopBarTitle(Integer.valueOf(mCheckstatus));
                }    
            }
            
        });
        mCompositeSubscription.add(contractSubscription);
        
    }
    
    /**
     * Loads the related record by id through the request proxy, using a request action string. It
     * shows loading directly instead of in onStart. responseError shows only the error view, while
     * serverFailure also shows a toast.
     */
    public void loadActivityData(final Long businessId) {
        emptyView.showLoading(null);
        Map<String, Object> paramsMap = new HashMap<String, Object>();
        paramsMap.put("id", businessId);
        HttpRequestProxy.getInstance().request(CustomerBase.class, R.string.action_market_act_create_req, paramsMap, new SubRequestCallback<CustomerBase>() {
            @Override
            public void success(CustomerBase dataBean) {
                emptyView.showContent();
                showContractFormItem(businessId, addExtraItem(dataBean));
                showAttachments(documentDetail.getAttachmentFiles());
            };

            @Override
            public void responseError(int code, String message) {
                emptyView.showError();
                activity.onLoadFail();
            }

            @Override
            public void serverFailure(RetrofitError error) {
                ApprovalUtils.showExceptionToast(error);
                emptyView.showError();
                activity.onLoadFail();
            }
        });
    }
    

    
    /**
     * Copies the entity so that the reply's own map is not written to, then adds documentId and
     * createOn values taken from the document. It then appends two non-editable fields bound to
     * those keys, with sort orders 1000 and 1001, after the reply's items, and removes items whose
     * ftype is splitline.
     */
    private CustomerBase addExtraItem(CustomerBase customerBase) {
        Map<String, String> remoteEntity = customerBase.getEntity();
        Map<String, String> entity = new HashMap<String, String>();
        if (remoteEntity != null) {
            entity.putAll(remoteEntity);
        }
        if (entity != null) {
            entity.put("documentId", String.valueOf(documentDetail.getCode()));
            entity.put("createOn", documentDetail.getCreateOn());
            customerBase.setEntity(entity);
        }
        
        List<CustomItem> remoteItems = customerBase.getItems();
        List<CustomItem> itemsData = new ArrayList<CustomItem>();
        itemsData.addAll(remoteItems);
        CustomItem documentIdItem = new CustomItem();
        documentIdItem.setComboxid(-1L);
        documentIdItem.setFtype(Common.CustomItemType.TEXT.getValue());
        documentIdItem.setLable("单据编号");
        documentIdItem.setSortOrder(1000);
        documentIdItem.setEditable(false);
        documentIdItem.setMappingName("documentId");
        itemsData.add(documentIdItem);
        CustomItem createOnItem = new CustomItem();
        createOnItem.setComboxid(-1L);
        createOnItem.setFtype(Common.CustomItemType.DATE.getValue());
        createOnItem.setLable("提交申请时间");
        createOnItem.setSortOrder(1001);
        createOnItem.setEditable(false);
        createOnItem.setMappingName("createOn");
        itemsData.add(createOnItem);
        // Matches are collected first and removed after the loop, because removing during a
        // for-each over itemsData would throw ConcurrentModificationException.
        List<CustomItem> removeList = new ArrayList<>();
        for (CustomItem cust : itemsData) {
            if ("splitline".equals(cust.getFtype())) {
                removeList.add(cust);
            }
        }
        itemsData.removeAll(removeList);
        customerBase.setItems(itemsData);
        return customerBase;
    }

    /**
     * Used by both remote paths; it hides the plain form and shows the contract-style view. It
     * works on a copy of the entity in which payment and invoicePayment are removed when they
     * parse to zero, so '0.00' or '0' is dropped and '12.5' is kept. It then adds a product row
     * that opens the related products screen.
     */
    private void showContractFormItem(final Long businessId, CustomerBase customerBase) {
        formContractContentView.setVisibility(View.VISIBLE);
        formContentView.setVisibility(View.GONE);
        formContractContentView.setModule(Common.Module.CONTRACT.getValue());
        formContractContentView.setApprovalDetail(true);
        Map<String, String> remoteEntity = customerBase.getEntity();
        Map<String, String> entity = new HashMap<String, String>();
        if (remoteEntity != null) {
            entity.putAll(remoteEntity);
        }
        if (entity != null) {
            if (entity.containsKey("payment") && StringUtils.hasLength(entity.get("payment"))) {
                String payment = entity.get("payment");
                if (Double.valueOf(payment) == 0.00) {
                    entity.remove("payment");
                }
            }
            if (entity.containsKey("invoicePayment") && StringUtils.hasLength(entity.get("invoicePayment"))) {
                String payment = entity.get("invoicePayment");
                if (Double.valueOf(payment) == 0.00) {
                    entity.remove("invoicePayment");
                }
            }
        }
        List<CustomItem> remoteItems = customerBase.getItems();
        List<CustomItem> itemsData = new ArrayList<CustomItem>();
        itemsData.addAll(remoteItems);
        formContractContentView.addFromItem(itemsData, entity, customerBase.getEntityNew(), getActivity(), 3);
        List<ContractProductInfo> productList = customerBase.getProduct();
        List<ContractProductInfo> productNewList = customerBase.getProductNew();
        boolean hasChange = false;
        // Status 6: compare the old and new product lists to detect a modification
        if (mCheckstatus != null && Integer.valueOf(mCheckstatus) == 6) {
            // Either a null or empty old list with a non-empty new list, or a non-empty old list
            // with a null or empty new list, counts as a change. When both lists exist, a size
            // difference or a failed containsAll in either direction counts as a change, so old
            // [A,B] against new [A,C] is a change. Two empty lists are not.
            if ((productList != null && productList.size() != 0) || (productNewList == null || productNewList.size() <= 0)) {
                if ((productList == null || productList.size() <= 0) || (productNewList != null && productNewList.size() != 0)) {
                    if (productList != null && productNewList != null) {
                        if (productList.size() != productNewList.size()) {
                            hasChange = true;
                        } else {
                            if (!productList.containsAll(productNewList) || !productNewList.containsAll(productList)) {
                                hasChange = true;
                            }
                        }
                    }
                } else {
                    hasChange = true;
                }
            } else {
                hasChange = true;
            }
        }
        // A change shows the product row with a change hint. Otherwise the row appears only for a
        // non-empty old list and shows its size.
        if (hasChange) {
            formContractContentView.addProductView("productName");
            formContractContentView.setProductChange("有变更，点击查看");
        } else {
            if (productList != null && productList.size() > 0) {
                formContractContentView.addProductView("productName");
                formContractContentView.setProductNum(productList != null ? productList.size() : 0);
            }
        }
        // The click listener is only attached when a product row was actually added above.
        View view = formContractContentView.getItemView("productName");
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(getActivity(), RelatedInfoActivity.class);
                    intent.putExtra("module", Common.Module.CONTRACT.getName());
                    intent.putExtra("type", 16);
                    intent.putExtra("approvalFlag", true);
                    intent.putExtra("itemId", String.valueOf(businessId));
                    intent.putExtra("name", getActivity().getString(R.string.oppo_product));
                    // Discount is read from the entity that addExtraItem set, not from the copy
                    // with zero payments removed.
                    intent.putExtra("discount", customerBase.getEntity().get("discount"));
                    // checkstatus is null for activity detail since only the contract path sets it.
                    if (!TextUtils.isEmpty(mCheckstatus) && Integer.valueOf(mCheckstatus) == 6) {
                        intent.putExtra("approvalModify", true);
                        intent.putExtra("productList", (Serializable) customerBase.getProduct());
                        intent.putExtra("productNewList", (Serializable) customerBase.getProductNew());
                        intent.putExtra("discountNew", customerBase.getEntityNew() != null ? customerBase.getEntityNew().get("discount") : null);
                    }
                    startActivity(intent);
                }
            });
        }
        // The footer is appended last, below the product row.
        formContractContentView.addView(footView);
    }
    
    @Override
    public void onClick(View v) {
        // Opens the flow state screen with the document id and name, using request code 0.
        switch (v.getId()) {
        case R.id.approval_detail_state:
            Intent i = new Intent(getActivity(), ApprovalStateActivity.class);
            i.putExtra("id", documentDetail.getId());
            i.putExtra("flowName", documentDetail.getName());
            startActivityForResult(i, 0);
            break;
        default:
            break;
        }
    }
    
    @Override
    public void onDestroy() {
        // Cancels the contract request so that its callbacks no longer reach the views once the
        // fragment is destroyed.
        if (mCompositeSubscription != null && !mCompositeSubscription.isUnsubscribed()) {
            mCompositeSubscription.unsubscribe();
        }
        super.onDestroy();
    }
    
    
}
