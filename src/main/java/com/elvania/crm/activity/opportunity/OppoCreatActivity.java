/*
 * Runs a form screen that creates a new sales opportunity or edits an existing one. onCreate reads
 * the launch intent to pick the mode. loadData then fetches the form definition, plus the current
 * values when editing, as a CustomerBase, and setData renders its items into the CustomDataView.
 * Choosing a customer, contact or marketing activity opens BusinessSearchActivity for a result,
 * and onActivityResult writes the choice back into the form. Saving checks required items, builds
 * the request map from the shared entity map and the item values, and posts a create or update
 * request; on success the screen sets RESULT_OK and finishes. Each pending request is held in a
 * field so that a repeat call or onDestroy cancels it.
 */
package com.elvania.crm.activity.opportunity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ScrollView;

import com.umeng.analytics.MobclickAgent;
import com.elvania.crm.activity.BusinessSearchActivity;
import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.model.BusinessData;
import com.elvania.crm.data.model.PageList;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.customer.saas.CustomItem;
import com.elvania.crm.data.model.customer.saas.CustomerBase;
import com.elvania.crm.data.model.opportunity.OppoInfo;
import com.elvania.crm.listener.DataViewOnClickListener;
import com.elvania.crm.listener.PromptChangeListener;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.retrofit2.apiwrapper.OppoApiWrapper;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.crm.util.approval.ApprovalUtils;
import com.elvania.crm.util.opportunity.OppoUtil;
import com.elvania.crm.widget.customer.ConfirmDialog;
import com.elvania.crm.widget.customer.CustomDataView;
import com.elvania.crm.widget.empty.BaseEmptyView;
import com.elvania.saas.crm.R;

import common.utils.CommUtils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit.RetrofitError;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * 创建商机
 */
public class OppoCreatActivity extends CommonActivity implements DataViewOnClickListener, PromptChangeListener {
    private ScrollView scrollView;
    private CustomDataView dataView;
    private BaseEmptyView emptyView;
    /**
     * Module name taken from the "module" launch extra; countOppo switches on it.
     */
    private String moduel;
    /**
     * Form definition returned by loadData. Its items and entity back the data view, and the whole
     * object goes back to the caller in the result intent after an update.
     */
    private CustomerBase mCustomer;
    /**
     * Id of the opportunity being edited. When it is non-empty, loadData asks for the detail view
     * and delItemDate trims the items; getOppInfo parses it with Long.valueOf.
     */
    private String mOppoId;
    /**
     * Set from the "isEdit" extra. It selects the detail or create view action, layout type 2 or
     * 1, and update or create on save.
     */
    boolean mIsEdit = false;
    /**
     * Maps mapping names to values and is shared with the data view. In create mode it is a fresh
     * map attached to mCustomer; in edit mode it is the server's entity. getParamsField reads it
     * and also writes back values for items that have no mapping field name.
     */
    private Map<String, String> entity;
    private List<CustomItem> customItems;
    /**
     * The three request handles are cancelled before a request of the same kind is sent again, and
     * all of them are cancelled in onDestroy.
     */
    private RequestResult<OppoInfo> newOpppRequestResult;
    private RequestResult<CustomerBase> loadCustomerRequestResult;
    private RequestResult<Object> updateCustomerRequestResult;

    private Logger logger = LoggerFactory.getLogger(OppoCreatActivity.class);

    /**
     * Request code for customer or contact searches; RESULT_MARKET_ACT below serves marketing
     * activity searches.
     */
    static final int REQUEST_SEARCH = 55;
    // 营销活动
    static final int RESULT_MARKET_ACT = 54;
    private ConfirmDialog confirmDialog;
    /**
     * Customer and contact preset from the launch intent in create mode. When they are set,
     * setData locks the matching form items and copies the id and name into entity. A customer
     * search result also overwrites customerId and customerName.
     */
    private String customerId;
    private String customerName;
    private String contactId;
    private String contactName;
    /**
     * Stage item that delItemDate removes from the edit form, kept so getOppInfo can turn the
     * entity's stageId into a stage label; it stays null in create mode.
     */
    private CustomItem stageCustomItem = null;

    @Override
    protected int getLayoutResID() {
        return R.layout.customer_creat;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTvLeft(0, R.mipmap.common_back);

        // An edit launch with an id shows loading and fetches the detail. An edit launch without
        // an id calls setData directly, which at this point only sets the save button text because
        // mCustomer is still null.
        Intent intent = getIntent();
        moduel = intent.getStringExtra("module");
        if (intent != null && intent.getBooleanExtra("isEdit", false)) {
            mIsEdit = true;
            mOppoId = intent.getStringExtra("id");
            if (StringUtils.hasLength(mOppoId)) {
                emptyView.showLoading();
                loadData();
            } else {
                setData();
            }
            getTopbarTitle().setText(R.string.oppo_update);
        } else {
            getTopbarTitle().setText(R.string.oppo_create);
            emptyView.showLoading();
            if (intent != null) {
                customerId = intent.getStringExtra("customerId");
                customerName = intent.getStringExtra("customerName");
                contactId = intent.getStringExtra("contactId");
                contactName = intent.getStringExtra("contactName");
            }
            loadData();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled, so a cancelled search leaves the form as it was.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {

                // After a customer or contact pick, getActByCustomer looks up that customer's
                // marketing activities; when there is exactly one, it fills the activity field
                // later. If the search also returned a customerId extra, the custId and custName
                // items are set from it.
                case REQUEST_SEARCH: {
                    if (data != null) {
                        String itemid = data.getStringExtra("itemid");
                        String itemname = data.getStringExtra("itemname");
                        getActByCustomer(itemid, itemname);

                        customerId = data.getStringExtra("customerId");
                        customerName = data.getStringExtra("customerName");
                        if (dataView != null) {
                            dataView.setSearchResult(itemid, itemname);
                        }
                        if (customerId != null) {
                            dataView.setItemData("custId", customerId, "custName", customerName);
                        }
                    } else {
                        // When the result is OK but carries no data, the search result is reset to
                        // id "0" with an empty name.
                        dataView.setSearchResult("0", "");
                    }
                    break;
                }
                // A marketing activity pick is written both as the search result and into the
                // activityId and activityName items.
                case RESULT_MARKET_ACT:
                    if (data != null) {
                        String itemid = data.getStringExtra("itemid");
                        String itemname = data.getStringExtra("itemname");
                        if (dataView != null) {
                            dataView.setSearchResult(itemid, itemname);
                        }
                        dataView.setItemData("activityId", itemid, "activityName", itemname);
                    } else {
                        dataView.setSearchResult("0", "");
                    }
                    break;
            }
        }

    }

    /**
     * Runs the lookup on the io scheduler and delivers on the main thread. The filter lets through
     * only a page holding exactly one item, so the get(0) in addActInfoToList always finds an
     * element. Zero or several matches, and errors, which onError ignores, leave the activity
     * field unchanged.
     */
    private void getActByCustomer(String customId, String customName) {
        OppoApiWrapper.getInstance().getActByCustomer(createParams(customId))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .filter(new Func1<PageList<BusinessData>, Boolean>() {
                @Override
                public Boolean call(PageList<BusinessData> businessDatas) {
                    return businessDatas != null && businessDatas.getItems() != null
                        && businessDatas.getItems().size() == 1;
                }
            })
            .subscribe(new Subscriber<PageList<BusinessData>>() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {

                }

                @Override
                public void onNext(PageList<BusinessData> businessDatas) {
                    addActInfoToList(businessDatas.getItems());
                }
            });
    }

    /**
     * Builds the activity lookup parameters: cust_id always. In edit mode it adds createDate,
     * which is the form's createdDate value converted to milliseconds and turned into a string by
     * concatenation.
     */
    private Map<String, String> createParams(String itemid) {
        Map<String, String> mParamsMap = new HashMap<String, String>();
        mParamsMap.put("cust_id", itemid);

        if (mIsEdit) {
            mParamsMap.put("createDate",
                    (CommUtils.getInstance().getMillSecondByTimestamp(dataView.getItemValueByMappingName("createdDate")))
                            + "");
        }

        return mParamsMap;
    }

    private void addActInfoToList(List<BusinessData> businessData) {
        // Fills the activityId item from the single activity's id and name, using the
        // three-argument form of setItemData rather than the id and name key pair used elsewhere.
        dataView.setItemData("activityId", businessData.get(0).getId(), businessData.get(0).getName());
    }

    /**
     * For example, a create launch without an id sends {required=required}, while an edit with id
     * 42 sends {id=42, CONSTANT_OWNERID=<employeeId>}.
     */
    private Map<String, String> getLoadDataParamsField() {
        Map<String, String> paramsMap = new HashMap<String, String>();

        if (mOppoId != null) {
            paramsMap.put("id", mOppoId);
            paramsMap.put("CONSTANT_OWNERID", String.valueOf(employeeId));
        }

        if (!mIsEdit) {
            paramsMap.put("required", "required");
        }

        return paramsMap;
    }

    /**
     * Any earlier load still in flight is cancelled first, so only the latest response fills the
     * form; the error view's retry also comes through here.
     */
    private void loadData() {
        if (loadCustomerRequestResult != null) {
            loadCustomerRequestResult.cancle();
            loadCustomerRequestResult = null;
        }
        int action;
        if (mIsEdit) {
            action = R.string.action_oppo_detailView;
        } else {
            action = R.string.action_oppo_createView;
        }
        loadCustomerRequestResult = HttpRequestProxy
                .getInstance()
                .request(CustomerBase.class, action, getLoadDataParamsField(),
                        new SubRequestCallback<CustomerBase>() {
                            @Override
                            public void success(CustomerBase customerBase) {
                                boolean formReady = false;
                                try {
                                    if (customerBase != null) {
                                        mCustomer = customerBase;
                                        // Edit responses, where mOppoId is non-empty, drop the
                                        // stage item and possibly loseReason from the form. Create
                                        // responses keep the stage item but remove its lost-deal
                                        // option.
                                        if (StringUtils.hasLength(mOppoId)) {
                                            delItemDate();
                                        } else {
                                            removeLoseReason();
                                        }
                                        setData();
                                        formReady = true;
                                    }

                                } catch (Exception e) {
                                    logger.error("Exception: " + Utils.getStackTrace(e));
                                } finally {
                                    // The content is shown only when the form was set up; an
                                    // empty body or a failure shows the error view, as transport
                                    // and response errors do.
                                    if (formReady) {
                                        emptyView.showContent();
                                    } else {
                                        emptyView.showError();
                                    }
                                }
                            }

                            @Override
                            public void responseError(int arg0, String arg1) {
                                emptyView.showError();
                            }

                            @Override
                            public void serverFailure(RetrofitError error) {
                                emptyView.showError();
                            }
                        }, new Boolean[] { true });
    }

    @Override
    protected void findView() {
        super.findView();
        emptyView = (BaseEmptyView) findViewById(R.id.emptyview);
        dataView = (CustomDataView) findViewById(R.id.customer_create_detail);
        scrollView = (ScrollView) findViewById(R.id.custom_scrollView);
        // The rest of the class uses emptyView and dataView without null checks, so these lookups
        // must succeed for the layout set in getLayoutResID.
        dataView.setScrollView(scrollView);
    }

    // 删除阶段
    private void delItemDate() {
        // Walks the items and moves the index forward only when nothing was removed, so the item
        // that shifts into a removed slot is still checked. For example, with [name, stageId,
        // loseReason], removing stageId at index 1 moves loseReason to index 1, and it is tested
        // next. The stage item is kept in stageCustomItem before removal.
        List<CustomItem> customItemList = mCustomer.getItems();
        Map<String, String> delMap = getDelMap();
        if (customItemList != null) {
            int i = 0;
            while (i < customItemList.size()) {
                CustomItem customItem = customItemList.get(i);
                if (delMap.containsKey(customItem.getMappingName())) {
                    if ("stageId".equals(customItem.getMappingName())) {
                        stageCustomItem = customItem;
                    }
                    customItemList.remove(i);
                } else {
                    i++;
                }
            }
        }
    }

    // 删除阶段中的输单选项
    private void removeLoseReason() {
        // Within the stage item's options, removes each entry that has a "lable" key and whose
        // statusName is "输单", the lost-deal status. This stops a new opportunity from being
        // created as already lost. The same advance-only-when-kept loop keeps consecutive matches
        // from being skipped.
        List<CustomItem> customItemList = mCustomer.getItems();
        if (customItemList != null) {
            for (CustomItem customItem : customItemList) {
                if ("stageId".equals(customItem.getMappingName())) {
                    List<Map<String, Object>> valuseList = customItem.getValues();
                    if (valuseList != null) {
                        int i = 0;
                        while (i < valuseList.size()) {
                            Map<String, Object> map = valuseList.get(i);
                            if (map != null && map.containsKey("lable")
                                    && "输单".equals(map.get("statusName"))) {
                                valuseList.remove(map);
                            } else {
                                i++;
                            }
                        }
                    }
                }
            }
        }
    }

    private Map<String, String> getDelMap() {
        Map<String, String> delMap = new HashMap<String, String>();
        // stageId is always removed. loseReason is removed only when the entity has no loseReason
        // key, and a null entity leaves stageId as the only entry.
        Map<String, String> entity = mCustomer.getEntity();
        // 创建商机和编辑详情不编辑loseReason字段
        if (entity != null) {
            if (!entity.containsKey("loseReason")) {
                delMap.put("loseReason", "loseReason");
            }
        }
        delMap.put("stageId", "stageId");

        return delMap;
    }

    private void setData() {
        setTvRightNextText(R.string.common_save);
        if (mCustomer != null) {
            customItems = mCustomer.getItems();
            // In create mode a new map replaces the entity, so the form starts empty apart from
            // the preset customer and contact.
            if (!mIsEdit) {
                entity = new HashMap<String, String>();
                mCustomer.setEntity(entity);
            } else {
                entity = mCustomer.getEntity();
            }
            for (CustomItem item : customItems) {
                // The customer item is made editable unless a customer was preset, in which case
                // it is locked and its id and name go into entity. The contact item is only ever
                // locked, never unlocked, and only when a contact was preset.
                if (item.getMappingName().equals("custId")) {
                    item.setEditable(true);
                    if (customerId != null) {
                        item.setEditable(false);
                        entity.put("custId", customerId);
                        entity.put("custName", customerName);
                    }
                    continue;
                }
                if (item.getMappingName().equals("contactId")) {
                    if (contactId != null) {
                        item.setEditable(false);
                        entity.put("contactId", contactId);
                        entity.put("contactName", contactName);
                    }
                    continue;
                }
            }

            // Layout type passed to addFromItem: 1 for create, 2 for edit.
            int type = 1;
            {
                // 自定义字段布局
                if (mIsEdit) {
                    type = 2;
                }
            }

            dataView.setUnit(mCustomer.getUnit());
            dataView.setModule(Common.Module.opportunity.getValue());
            dataView.addFromItem(mCustomer.getItems(), mCustomer.getEntity(), this, type);
            dataView.setOnDataViewClickListener(this);
            dataView.setPromptChangeListener(this);
        }

    }

    private void countOppo() {
        if (StringUtils.hasLength(moduel)) {
            switch (moduel) {
                case "Opportunity": {
                    break;
                }
                case "Customer": {
                    break;
                }
                case "Customer_Highsea": {
                    break;
                }
            }
        }
    }

    @Override
    protected void setListener() {
        super.setListener();
        // Tapping the error view shows loading again and repeats loadData.
        emptyView.setEmptyViewListener(new BaseEmptyView.EmptyViewListener() {

            @Override
            public void onErrorViewClick(BaseEmptyView emptyView) {
                OppoCreatActivity.this.emptyView.showLoading();
                loadData();
            }
        });

    }

    @Override
    protected void onTvLeftClick() {
        finish();
    }

    @Override
    protected void onTvRightNextClick() {
        countOppo();
        // Nothing is sent unless isMustItemFill passes for the current mode. Edit saves also
        // report the "ac_Preservation" analytics event through the Umeng MobclickAgent.
        if (dataView.isMustItemFill(mIsEdit)) {
            if (mIsEdit) {
                MobclickAgent.onEvent(this, "ac_Preservation");
                updateOppo();
            } else {
                creatOppo();
            }
        }

    }

    private Map<String, String> getParamsField() {
        Map<String, String> paramsMap = new HashMap<String, String>();
        // Audit fields such as createdDate, createdBy, updatedDate and updatedBy are never sent.
        // An item with a value in entity sends its item value. An item with no mapping field name
        // sends its item value and copies it into entity. Of the remaining items, only contactId
        // is sent, using its entity value.
        for (CustomItem item : customItems) {
            if (!"createdDate".equals(item.getMappingName()) && !"createdBy".equals(item.getMappingName())
                    && !"updatedDate".equals(item.getMappingName()) && !"updatedBy".equals(item.getMappingName())) {
                if (entity.get(item.getMappingName()) != null) {
                    paramsMap.put(item.getMappingName(), item.getValue());
                } else if (item.getMappingFieldName() == null) {
                    paramsMap.put(item.getMappingName(), item.getValue());
                    entity.put(item.getMappingName(), item.getValue());
                } else if ("contactId".equals(item.getMappingName())) {
                    paramsMap.put(item.getMappingName(), entity.get(item.getMappingName()));
                }
                // For contactId, custId and activityId, the value sent is always replaced with the
                // entity value, whatever the branch above put in, and it may be null if entity has
                // none.
                if ("contactId".equals(item.getMappingName()) || "custId".equals(item.getMappingName())
                        || "activityId".equals(item.getMappingName())) {
                    paramsMap.put(item.getMappingName(), entity.get(item.getMappingName()));
                }
            }

        }

        // The owner is sent under both keys, using the logged-in employeeId.
        paramsMap.put("CONSTANT_OWNERID", String.valueOf(employeeId));
        paramsMap.put("ownerId", String.valueOf(employeeId));

        // 商机金额不可空
        String price = paramsMap.get("salesAmount");
        // A missing or empty amount is sent as "0.00", so the request always carries salesAmount.
        if (TextUtils.isEmpty(price)) {
            paramsMap.put("salesAmount", "0.00");
        }
        return paramsMap;
    }

    private void updateOppo() {
        Map<String, String> paramsMap = getParamsField();
        if (paramsMap != null) {
            // The id comes from the launch extra, or from the entity's "id" when the screen was
            // opened without one.
            paramsMap.put("id", mOppoId == null ? entity.get("id") : mOppoId);
            if (updateCustomerRequestResult != null) {
                updateCustomerRequestResult.cancle();
                updateCustomerRequestResult = null;
            }
            // The progress dialog is dismissed in every callback path: in finally on success, and
            // directly on response or server errors.
            showDialog();
            updateCustomerRequestResult = HttpRequestProxy
                    .getInstance()
                    .request(Result.class, R.string.action_oppo_update, paramsMap, new SubRequestCallback<Object>() {
                                @Override
                                public void success(Object result) {

                                    try {

                                        showToast(R.string.oppo_tip_update_success);
                                        // Copies the department name shown in the form into
                                        // mCustomer's entity, so the object returned to the caller
                                        // shows it.
                                        String depName = dataView.getItemTextViewName("deptName");
                                        if (StringUtils.hasLength(depName)) {
                                            mCustomer.getEntity().put("deptName", depName);
                                        }
                                        Intent intent = getIntent();
                                        intent.putExtra("customer", mCustomer);
                                        setResult(RESULT_OK, intent);

                                        Bundle data = new Bundle();
                                        // Builds an OppoInfo from the saved values, sends it in a
                                        // local broadcast with action
                                        // "com.action.oppo.info.update", then opens the
                                        // opportunity home page with its id and customer name
                                        // before finishing.
                                        OppoInfo oppoInfo = getOppInfo();
                                        data.putSerializable("data", oppoInfo);
                                        sendBroadcastLocal("com.action.oppo.info.update", data);

                                        startActivity(new Intent(OppoCreatActivity.this, OppoHomePageActivity.class).putExtra("id",
                                                oppoInfo.getId() + "").putExtra("name", oppoInfo.getCustName()));

                                        finish();

                                    } catch (Exception e) {
                                        // Any exception during this success handling shows the
                                        // update-exception toast and leaves the screen open.
                                        showToast(R.string.oppo_tip_update_exception);
                                        logger.error("Exception: " + Utils.getStackTrace(e));
                                    } finally {
                                        dismissDialog();
                                    }

                                }

                                @Override
                                public void responseError(int arg0, String arg1) {
                                    dismissDialog();
                                }

                                @Override
                                public void serverFailure(RetrofitError error) {
                                    dismissDialog();
                                }
                            }, new Boolean[] { true });
        }
    }

    private OppoInfo getOppInfo() {
        // Stage ids from the options go through BigDecimal so a number printed with a fraction
        // still matches. For example, an id printed as "3.0" becomes 3, which gives "3" and equals
        // a stageId of "3". When several options match, the last one sets the stage name.
        OppoInfo oppoInfo = new OppoInfo(Long.valueOf(mOppoId));
        oppoInfo.setCustName(entity.get("custName"));
        oppoInfo.setName(entity.get("name"));
        oppoInfo.setSalesAmount(entity.get("salesAmount"));
        String stageId = entity.get("stageId");

        if (stageCustomItem != null && stageCustomItem.getValues() != null) {
            List<Map<String, Object>> mapList = stageCustomItem.getValues();
            for (Map<String, Object> map : mapList) {
                BigDecimal decimal = new BigDecimal(String.valueOf(map.get("id")));
                String valuesId = String.valueOf(decimal.longValue());
                if (stageId.equals(valuesId)) {
                    oppoInfo.setStageName(String.valueOf(map.get("lable")));
                }
            }

        }

        return oppoInfo;
    }

    private void creatOppo() {
        // Cancels a create still in flight before sending a new one, so repeated save taps leave
        // only one outstanding request.
        if (newOpppRequestResult != null) {
            newOpppRequestResult.cancle();
            newOpppRequestResult = null;
        }

        Map<String, String> paramsMap = getParamsField();

        if (paramsMap != null) {
            showDialog();
            newOpppRequestResult = HttpRequestProxy.getInstance().request(OppoInfo.class, R.string.action_oppo_save,
                    paramsMap, new SubRequestCallback<OppoInfo>() {
                        @Override
                        public void success(OppoInfo oppoInfo) {
                            try {
                                // When the response is non-null and the user has the Product add
                                // privilege, the add-product prompt replaces the success toast.
                                // Otherwise the screen reports success and finishes with
                                // RESULT_OK. Exceptions here are only logged.
                                boolean product = DataUtils.isPrivileged("Product", "add",
                                        DataUtils.getUserId());
                                if (oppoInfo != null && product) {
                                    addProduct(oppoInfo);
                                } else {
                                    showToast(R.string.oppo_tip_create_success);
                                    setResult(RESULT_OK, getIntent());
                                    finish();
                                }
                            } catch (Exception e) {
                                logger.error("Exception: " + Utils.getStackTrace(e));
                            } finally {
                                dismissDialog();
                            }

                        }

                        @Override
                        public void responseError(int arg0, String arg1) {
                            dismissDialog();
                        }

                        @Override
                        public void serverFailure(RetrofitError error) {
                            dismissDialog();
                        }
                    }, new Boolean[] { true });
        }
    }

    private void addProduct(final OppoInfo oppoInfo) {
        // Confirm opens the add-product screen for the new opportunity id, and cancel just closes
        // the dialog. Whichever way the dialog is dismissed, the dismiss listener calls back(), so
        // the screen finishes with RESULT_OK.
        confirmDialog = new ConfirmDialog(this);
        confirmDialog.setMessageText(getString(R.string.oppo_tip_add_product));
        confirmDialog.setShowConfirm(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // redirect to add product page
                OppoUtil.toAddProduct(OppoCreatActivity.this, oppoInfo.getId());
                confirmDialog.dismiss();
            }
        });
        confirmDialog.setmCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmDialog.dismiss();
            }
        });
        confirmDialog.setDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                back();
            }
        });
        confirmDialog.show();
    }

    private void back() {
        // Returns the launch intent unchanged as the result and closes the screen.
        setResult(RESULT_OK, getIntent());
        finish();
    }

    @Override
    protected void onDestroy() {
        // Cancels every held request before teardown so that no callback touches the views after
        // destroy.
        if (newOpppRequestResult != null) {
            newOpppRequestResult.cancle();
            newOpppRequestResult = null;
        }
        if (updateCustomerRequestResult != null) {
            updateCustomerRequestResult.cancle();
            updateCustomerRequestResult = null;
        }
        if (loadCustomerRequestResult != null) {
            loadCustomerRequestResult.cancle();
            loadCustomerRequestResult = null;
        }
        super.onDestroy();
    }

    /**
     * 关联业务
     *
     * @param module 模块标识
     * @param parentId 客户ID
     * @param parentName 客户名字
     */
    @Override
    public void onSearchBusiness(Common.Module module, String parentId, String parentName) {
        // Customer and contact searches allow adding a new record, pass the current contact name,
        // and pass the parent only when parentId is non-empty. Marketing activity searches send
        // "-1" as customerId when there is no parent, and in edit mode also send the creation time
        // in milliseconds. A module matching neither branch starts nothing.
        Intent intent = new Intent(this, BusinessSearchActivity.class);
        intent.putExtra("module", module.getName());
        if (module.getValue() == Common.Module.CUSTOMER.getValue() || module.getValue() == Common.Module.CONTACT.getValue()) {
            intent.putExtra("isNeedAdd", true);
            intent.putExtra("contactName", entity.get("contactName"));
            if (!TextUtils.isEmpty(parentId)) {
                intent.putExtra("parentId", parentId);
                intent.putExtra("parentName", parentName);
            }
            startActivityForResult(intent, REQUEST_SEARCH);
        } else if (module.getValue() == Common.Module.MARKET_ACT.getValue()) {
            intent.putExtra("customerId", (TextUtils.isEmpty(parentId) ? "-1" : parentId));
            if (mIsEdit) {
                intent.putExtra("createDate",
                        (CommUtils.getInstance().getMillSecondByTimestamp(dataView.getItemValueByMappingName("createdDate")))
                                + "");
            }
            intent.putExtra("select_the_prompt", 1); // 营销活动选择的提示信息
            // When the customer has signed contract names, the whole mCustomer object is passed
            // under "contractNames" so the activity picker can show them.
            if (mCustomer.getContractNames() != null && !mCustomer.getContractNames().isEmpty()) { // 营销活动选择时，该客户签订合同的信息
                intent.putExtra("contractNames", mCustomer);
            }
            startActivityForResult(intent, RESULT_MARKET_ACT);
        }
    }

    /**
     * Checks only the "name" property, and only when it is non-empty, against existing
     * opportunities. In edit mode the id is included so the record being edited can be told apart.
     * The reply string is shown as a toast, errors go to ApprovalUtils, and the subscription is
     * kept in the activity's composite subscription.
     */
    @Override
    public void onPrompt(String propertyName, final String originalValue) {
        if (StringUtils.hasLength(originalValue) && "name".equals(propertyName)) {
            HashMap<String, Object> hashMap = new HashMap<String, Object>();
            if (mOppoId != null) hashMap.put("id", mOppoId);
            hashMap.put("propertyName", propertyName);
            hashMap.put("value", originalValue);
            Subscription subscribe = OppoApiWrapper.getInstance().getQueryRepeat(hashMap).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<String>() {
                        @Override
                        public void onStart() {
                            super.onStart();
                        }

                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            ApprovalUtils.showExceptionToast(e);
                        }

                        @Override
                        public void onNext(String s) {
                            showToast(s);
                        }
                    });
            mCompositeSubscription.add(subscribe);
        }
    }

}
