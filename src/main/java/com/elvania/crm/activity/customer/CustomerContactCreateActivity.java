/*
 * Builds and submits the form for creating or editing a customer contact. onCreate reads the
 * launching Intent and picks one of three modes: a plain new contact, an edit, or a contact added
 * from a scanned card in vCard form. loadData then fetches the form definition for that mode, and
 * setData merges the server entity with values from the Intent or the vCard into the shared entity
 * map and renders the items. On save, getParamsField turns the items back into request parameters,
 * and saveOrUpdateContactToServer posts them; in scan mode, server conflict messages lead to a
 * prompt and a resend carrying the ins parameter.
 */
package com.elvania.crm.activity.customer;

import a_vcard.android.syncml.pim.vcard.VCardException;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ScrollView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elvania.crm.activity.BusinessSearchActivity;
import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.activity.opportunity.OppoCreatActivity;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.constant.RequestCode;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.approval.Territories;
import com.elvania.crm.data.model.approval.TerritoriesList;
import com.elvania.crm.data.model.customer.CustomerContact;
import com.elvania.crm.data.model.customer.CustomerContactCreateResultError;
import com.elvania.crm.data.model.customer.saas.CustomItem;
import com.elvania.crm.data.model.customer.saas.CustomerBase;
import com.elvania.crm.listener.DataViewOnClickListener;
import com.elvania.crm.listener.PromptChangeListener;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.retrofit2.apiwrapper.ContactApiWrapper;
import com.elvania.crm.storage.DBHelper;
import com.elvania.crm.storage.dao.approval.TerritoriesDaoImpl;
import com.elvania.crm.storage.dao.customer.CustomerContactDaoImpl;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.crm.util.VCardUtil;
import com.elvania.crm.util.customer.CustomerUtil;
import com.elvania.crm.widget.approval.CityDialog;
import com.elvania.crm.widget.customer.ConfirmDialog;
import com.elvania.crm.widget.customer.CustomDataView;
import com.elvania.crm.widget.empty.BaseEmptyView;
import com.elvania.saas.crm.R;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit.RetrofitError;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Activity hosting the contact form; it also listens for search-button clicks and field prompts
 * raised by the CustomDataView.
 */
@SuppressLint("ShowToast")
public class CustomerContactCreateActivity extends CommonActivity implements DataViewOnClickListener, PromptChangeListener {
    private final Logger logger = LoggerFactory.getLogger(CustomerContactCreateActivity.class);
    /**
     * Form item definitions from the last loaded CustomerBase; getParamsField reads their current
     * values when saving, and a save error can append an item.
     */
    private List<CustomItem> customItems;
    /**
     * Set once the server rejects a save and returns an extra customer item to fill in; passed
     * back to the caller in back().
     */
    private boolean isAddCustomer;
    /**
     * Scan mode; when set it wins over edit mode in both loadData and saveOrUpdateContactToServer
     * when choosing the server action.
     */
    boolean isAddByScan;
    boolean mIsEdit;
    private String mCustomerId;
    private String mCustomerName;
    /**
     * Whether a successful add offers to create an opportunity; onCreate forces it to false when
     * the employee lacks the Opportunity add privilege.
     */
    boolean isAddOppoDialog = true;
    /**
     * Optional preset field values from the Intent, copied over the entity in setData.
     */
    private Map<String, String> name_value;

    private RequestResult<CustomerBase> loadCustomerRequestResult;
    private RequestResult<TerritoriesList> territoriesListRequestResult;
    private RequestResult<CustomerContact> customerContactRequestResult;

    private CustomerBase mCustomer;

    private CustomDataView dataView;
    private ScrollView scrollView;
    /**
     * Field values shared by setData, which fills it, and getParamsField, which writes edited
     * values back into it while building the request; in scan mode it first holds the decoded
     * vCard.
     */
    private Map<String, String> entity;
    private String provinceStr, cityStr, areaStr; // 城市和省份String
    private CustomerContactDaoImpl custContactsDao;

    private BaseEmptyView emptyView;

    private CustomerContact contact = new CustomerContact();

    private String mobile;
    private String phone;
    private TerritoriesDaoImpl tDao;
    /**
     * Extra value sent as "ins" on a scan save; it stays empty until the user answers one of the
     * scan conflict dialogs in savaByScanErrorTip.
     */
    private String ins = "";
    /**
     * Request code for BusinessSearchActivity, started from onSearchBusiness and handled in
     * onActivityResult.
     */
    static final int REQUEST_SEARCH = 55;
    private boolean isFromMarket = false;
    /**
     * Market id sent as activityId; it is only sent for scan saves that came from the market
     * screen and have an id above zero.
     */
    private Long activityId = 0L;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets up the top bar before any mode is known, so the save button is present in every
        // mode.
        setTvLeft(0, R.mipmap.common_back);
        setTvRightNextText(R.string.common_save);
        try {
            DBHelper helper = DBHelper.getInstance();
            custContactsDao = (CustomerContactDaoImpl) helper.getDao(CustomerContact.class);
        } catch (SQLException e) {
            logger.error("Exception:" + Utils.getStackTrace(e));
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A number passed by the caller goes to the mobile field if it passes the mobile
            // check, otherwise to the tel field if it passes the phone check, and is dropped if it
            // passes neither; setData applies it to the form.
            String tmpNumber = intent.getStringExtra("contact_number");
            if (StringUtils.hasLength(tmpNumber)) {
                if (StringUtils.checkMobile(tmpNumber)) {
                    this.mobile = tmpNumber;
                } else if (StringUtils.checkPhone(tmpNumber)) {
                    this.phone = tmpNumber;
                }
            }
        }
        DBHelper helper = DBHelper.getInstance();
        try {
            tDao = (TerritoriesDaoImpl) helper.getDao(Territories.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Scan mode: an attached vCard is decoded and the form loaded right away; without one the
        // scanner is started and the result arrives in onActivityResult.
        if (intent != null && intent.getBooleanExtra("isAddByScan", false)) {
            isAddByScan = true;
            String vcard = intent.getStringExtra("vcard");
            if (StringUtils.hasLength(vcard)) {
                try {
                    entity = VCardUtil.decodeVCardToCustomer(vcard);
                    // Execution continues below this call, so the edit or add branch may call
                    // loadData again; loadData cancels the pending request first, so only the
                    // latest one stays live.
                    loadData();
                } catch (VCardException e) {
                    logger.error(Utils.getStackTrace(e));
                    finish();
                }
            } else {
                // When the scanner starts, onCreate returns early, so the market and edit extras
                // below are not read in that path.
                if (!VCardUtil.forwardToScan(this, RequestCode.CUSTOMER_ADD_CUSTOMER_SCAN, false, "")) {
                    finish();
                } else {
                    getTopbarTitle().setText(R.string.contacts_add);
                    return;
                }
            }
        }

        if (intent != null) {
            isFromMarket = intent.getBooleanExtra("is_from_market", false);
            activityId = intent.getLongExtra("marketId", 0);
        }

        // In edit mode, a CustomerBase passed in the Intent is shown directly with no request;
        // otherwise the form is fetched from the server.
        if (intent != null && intent.getBooleanExtra("isEdit", false)) {
            mIsEdit = true;
            mCustomer = (CustomerBase) intent.getSerializableExtra("mCustomer");
            if (mCustomer == null) {
                loadData();
            } else {
                setData();
            }
            getTopbarTitle().setText(R.string.contacts_update);
        } else {
            // Add mode: the preset customer and field values are kept for setData, which runs once
            // loadData succeeds.
            mCustomerId = intent.getStringExtra("customerId");
            mCustomerName = intent.getStringExtra("customerName");
            name_value = (Map<String, String>) intent.getSerializableExtra("name_value");
            getTopbarTitle().setText(R.string.contacts_add);
            loadData();
        }

        // The default is true when the extra is missing, but the privilege check below can still
        // turn it off.
        isAddOppoDialog = intent.getBooleanExtra("isAddOppoDialog", true);
        if (!DataUtils.isPrivileged("Opportunity", "add", employeeId)) {
            isAddOppoDialog = false;
        }

    }

    @Override
    protected void findView() {
        super.findView();
        emptyView = (BaseEmptyView) findViewById(R.id.emptyview);
        dataView = (CustomDataView) findViewById(R.id.customer_create_detail);
        scrollView = (ScrollView) findViewById(R.id.customer_create_scrollview);
        // The data view gets the scroll view, which it can use to scroll within the form.
        dataView.setScrollView(scrollView);
    }

    @Override
    protected void setListener() {
        super.setListener();
        emptyView.setEmptyViewListener(new BaseEmptyView.EmptyViewListener() {

            @Override
            public void onErrorViewClick(BaseEmptyView v) {
                // The error view acts as a retry button, re-running the same mode's load.
                emptyView.showLoading();
                loadData();
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        case REQUEST_SEARCH: {
            if (resultCode == RESULT_OK) {
                // A pick from BusinessSearchActivity fills the field that started the search, via
                // the data view.
                String itemId = data.getStringExtra("itemid");
                String itemName = data.getStringExtra("itemname");
                if (dataView != null) {
                    dataView.setSearchResult(String.valueOf(itemId), itemName);
                }
            }
            break;
        }
        // Result from the card scanner started in onCreate. On success the returned vCard is
        // decoded and the form loaded; on cancel or failure any error text is shown and the screen
        // is closed.
        case RequestCode.CUSTOMER_ADD_CUSTOMER_SCAN:
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    Utils.showToast(R.string.contacts_add_contacts_scan_success);
                    String vcard = data.getStringExtra("result_vcf");
                    try {
                        entity = VCardUtil.decodeVCardToCustomer(vcard);
                        loadData();
                    } catch (VCardException e) {
                        logger.error(Utils.getStackTrace(e));
                        finish();
                    }
                }
            } else {
                if (data != null) {
                    String errorMessage = data.getStringExtra("error-message");
                    Utils.showToast(errorMessage);
                }
                finish();
            }
            break;
        }
    }

    private void loadData() {
        // Only one form load is kept in flight: a pending request is cancelled before a new one
        // starts.
        if (loadCustomerRequestResult != null) {
            loadCustomerRequestResult.cancle();
            loadCustomerRequestResult = null;
        }
        emptyView.showLoading();
        // The action is chosen with scan first, then edit, then plain add; for example,
        // isAddByScan true with mIsEdit true still uses the scan action.
        int action = 0;
        if (isAddByScan) {
            action = R.string.action_contact_createScanNew;
        } else if (mIsEdit) {
            action = R.string.action_contact_detailView;
        } else {
            action = R.string.action_contact_createView;
        }
        loadCustomerRequestResult = HttpRequestProxy.getInstance().request(CustomerBase.class, action, getLoadDataParamsField(),
                new SubRequestCallback<CustomerBase>() {

                    @Override
                    public void success(CustomerBase result) {
                        boolean formReady = false;
                        try {
                            if (result != null) {
                                // For scans, contact and customer items are merged into the item
                                // list before setData renders them.
                                dealScanLoadDate(result);
                                mCustomer = result;
                                setData();
                                formReady = true;
                            }
                        } catch (Exception e) {
                            logger.error("Exception: " + Utils.getStackTrace(e));
                        } finally {
                            // The content view is shown once the form is built; an empty body or a
                            // failure shows the error view, so the spinner never stays up.
                            if (formReady) {
                                emptyView.showContent();
                            } else {
                                emptyView.showError();
                            }
                        }
                    }

                    @Override
                    public void responseError(int resultCode, String errorMessage) {
                        emptyView.showError();
                    }

                    @Override
                    public void serverFailure(RetrofitError error) {
                        emptyView.showError();
                    }
                }, true);
    }

    /**
     * Edit mode sends the contact id and owner id; plain add sends "required"; scan mode sends no
     * parameters at all.
     */
    private Map<String, String> getLoadDataParamsField() {
        Map<String, String> paramsMap = new HashMap<String, String>();
        if (mIsEdit) {
            paramsMap.put("id", String.valueOf(contact.getId()));
            paramsMap.put("CONSTANT_OWNERID", String.valueOf(employeeId));
        }
        if (!mIsEdit && !isAddByScan) {
            paramsMap.put("required", "required");
        }
        return paramsMap;
    }

    /**
     * Builds the form from mCustomer. It can run again after a save error, re-adding items to the
     * data view with the current entity.
     */
    private void setData() {

        // If no vCard entity exists, the server entity is used (or a new map); otherwise the
        // scanned entity replaces the server one, so scanned values take precedence.
        if (entity == null) {
            entity = mCustomer.getEntity();
            if (entity == null) {
                entity = new HashMap<String, String>();
            }
        } else {
            mCustomer.setEntity(entity);
        }
        // Overlays are applied in order: preset name_value, then the fixed customer id and name,
        // then the number from the Intent, so later ones overwrite earlier ones on the same key.
        if (name_value != null) {
            entity.putAll(name_value);
        }
        if (mCustomerId != null && mCustomerName != null) {
            entity.put("cust_id", mCustomerId);
            entity.put("customerName", mCustomerName);
        }
        if (StringUtils.hasLength(mobile)) {
            entity.put("mobile", mobile);
        }
        if (StringUtils.hasLength(phone)) {
            entity.put("tel", phone);
        }
        // The customer name is made editable in edit mode or when a customer was passed in.
        if (mCustomer != null && (mIsEdit || mCustomerId != null && mCustomerName != null)) {
            dataView.setEditableCustmerName(true);
        }
        if (isAddByScan) {
            dataView.setChangeCustmerMappingName(true);
        }
        setTvRightNextText(R.string.common_save);
        if (mCustomer != null) {
            customItems = mCustomer.getItems();
            // In edit mode entity is re-read from the customer, so later writes in getParamsField
            // go to the map the customer holds.
            if (mIsEdit) {
                entity = mCustomer.getEntity();
            } else {
                if (entity == null) {
                    entity = new HashMap<String, String>();
                }
                mCustomer.setEntity(entity);
            }
            // Form type passed to addFromItem: 1 for add (including scan), 2 for edit.
            int type = 1;
            if (mIsEdit) {
                type = 2;
            }
            dataView.setModule(Common.Module.CONTACT.getValue());
            dataView.setAreaOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The territory table is filled from the server on first use; loadTerritories
                    // then opens the picker itself.
                    if (!tDao.hasData()) {
                        loadTerritories(true);
                    } else {
                        showSelectCity();
                    }

                }
            });
            dataView.addFromItem(mCustomer.getItems(), mCustomer.getEntity(), this, type);
        }
        dataView.setOnDataViewClickListener(this);
        dataView.setPromptChangeListener(this);
    }

    @Override
    protected void onTvLeftClick() {
        finish();
    }

    @Override
    protected void onTvRightNextClick() {
        // Saving only proceeds once the data view reports that all required items are filled for
        // the current mode.
        if (dataView.isMustItemFill(mIsEdit)) {
            saveOrUpdateContactToServer();
        }
    }

    /**
     * Builds save parameters from customItems and, as a side effect, writes edited values back
     * into entity.
     */
    private Map<String, String> getParamsField() {
        Map<String, String> paramsMap = new HashMap<String, String>();
        for (CustomItem it : customItems) {
            // Autocomplete items send two keys: the entity value under the mapping name, if
            // present, and the item's own value under the mapping field name. An autocomplete item
            // without a mapping field name sends nothing.
            if (Common.CustomItemType.AUTOCOMPLETE.getValue().equals(it.getFtype())) {
                if (it.getMappingFieldName() != null) {
                    if (entity.get(it.getMappingName()) != null) {
                        paramsMap.put(it.getMappingName(), entity.get(it.getMappingName()));
                    }
                    paramsMap.put(it.getMappingFieldName(), it.getValue());
                }
            } else {
                // Non-autocomplete items are sent only when editable, so read-only fields are left
                // out of the request.
                if (it.isEditable()) {
                    // In scan mode, the customer link item uses its mapping field name as the key
                    // instead of the mapping name.
                    if (isAddByScan && it.getMappingFieldName() != null && "cust_id".equals(it.getMappingName())) {
                        entity.put(it.getMappingFieldName(), it.getValue());
                        paramsMap.put(it.getMappingFieldName(), it.getValue());
                    } else {
                        entity.put(it.getMappingName(), it.getValue());
                        paramsMap.put(it.getMappingName(), it.getValue());
                        // The gender value is sent as a code: empty stays empty, the one literal
                        // matched here becomes "0", and any other value becomes "1".
                        if ("gender".equals(it.getMappingName())) {
                            if (!StringUtils.hasLength(it.getValue())) {
                                paramsMap.put(it.getMappingName(), "");
                            } else {
                                paramsMap.put(it.getMappingName(), ("男".equals(it.getValue())) ? "0" : "1");
                            }
                        }
                    }
                }
            }
        }

        if (mIsEdit) {
            // The edit id comes from the entity, not from the contact field used by
            // getLoadDataParamsField.
            paramsMap.put("id", entity.get("id"));
        }
        // Province and city are sent only as a pair, and only once the area picker has set both;
        // area is always put, even when null.
        if (StringUtils.hasLength(provinceStr) && StringUtils.hasLength(cityStr)) {
            paramsMap.put("province", provinceStr);
            paramsMap.put("city", cityStr);
        }
        paramsMap.put("area", areaStr);
        paramsMap.put("CONSTANT_OWNERID", String.valueOf(employeeId));
        // "from" marks a new scan save; in scan mode isAddByScan already takes precedence over
        // edit when choosing the action.
        if (!mIsEdit && isAddByScan) {
            paramsMap.put("from", "scan");
        }
        if (isAddByScan && StringUtils.hasLength(ins)) {
            paramsMap.put("ins", ins);
        }
        if (isAddByScan && isFromMarket && activityId > 0) {
            paramsMap.put("activityId", String.valueOf(activityId));
        }
        return paramsMap;
    }

    /**
     * Posts the form, cancelling any pending save first. It is also re-entered from the scan
     * conflict dialogs, with ins set.
     */
    private void saveOrUpdateContactToServer() {
        if (customerContactRequestResult != null) {
            customerContactRequestResult.cancle();
            customerContactRequestResult = null;
        }
        // Same precedence as loadData: scan, then edit, then add.
        int action = 0;
        if (isAddByScan) {
            action = R.string.action_contacts_saveContactStep;
        } else if (mIsEdit) {
            action = R.string.action_contacts_update;
        } else {
            action = R.string.action_contacts_save;
        }
        // The progress dialog is closed in every callback path below.
        showDialog();
        customerContactRequestResult = HttpRequestProxy.getInstance().request(CustomerContact.class, action, getParamsField(),
                new SubRequestCallback<CustomerContact>() {

                    @Override
                    public void success(CustomerContact result) {
                        if (isAddByScan) {
                            sendBroadcast(new Intent("customer_update_action"));
                        }
                        // Edit: the returned contact is stored locally in the background, and the
                        // caller gets the updated customer with operate set to "update".
                        if (mIsEdit) {
                            Intent data = new Intent();
                            saveOrUpdate(result);
                            Bundle bundle = new Bundle();
                            bundle.putString("operate", "update");
                            bundle.putSerializable("mCustomer", mCustomer);
                            data.putExtras(bundle);
                            showToast(R.string.contacts_update_success);
                            setResult(RESULT_OK, data);
                            finish();
                        } else {
                            // Add: either the opportunity prompt is shown, which calls back() when
                            // it is dismissed, or the result is returned at once.
                            if (isAddOppoDialog) {
                                addOppoDialog(result);
                            } else {
                                back(result);
                            }
                        }
                        // The local add-contact broadcast is sent two seconds later through a
                        // Handler on this thread, after finish() may already have run.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                sendBroadcastLocal("com.elvania.crm.ACTION_ADD_CONTACT", null);
                            }
                        }, 2000);

                        dismissDialog();
                    }

                    @Override
                    public void responseError(int resultCode, String errorMessage) {
                        // Scan-specific messages are handled first; if one matches, the JSON error
                        // parsing below is skipped.
                        boolean isSavaByScanError = dealScanSava(resultCode, errorMessage);
                        if (isSavaByScanError) {
                            dismissDialog();
                        } else {
                            try {
                                Gson gson = new Gson();
                                // Other errors are read as JSON with a message and an extra form
                                // item. The item is appended, the form is rebuilt, and
                                // isAddCustomer is set so the caller knows a customer field was
                                // required.
                                final CustomerContactCreateResultError result = gson.fromJson(errorMessage, CustomerContactCreateResultError.class);
                                if (result != null) {
                                    showToast(result.getMsg());
                                    customItems.add(result.getItem());
                                    isAddCustomer = true;
                                    setData();
                                }
                            } catch (Exception e) {
                                // A non-JSON error body falls back to showing the raw error text.
                                logger.error(Utils.getStackTrace(e));
                                showToast(errorMessage);
                            }
                            dismissDialog();
                        }
                    }

                    @Override
                    public void serverFailure(RetrofitError error) {
                        dismissDialog();
                    }
                }, false);
    }

    /**
     * Writes the contact to the local database on a new thread so the UI thread is not blocked;
     * failures are only logged.
     */
    private void saveOrUpdate(final CustomerContact result) {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    custContactsDao.saveOrUpdate(result);
                } catch (Exception e) {
                    logger.error("Exception:" + Utils.getStackTrace(e));
                }
            }
        })).start();
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.contacts_add;
    }

    @Override
    protected void onDestroy() {
        // Only the save request is cancelled here.
        if (customerContactRequestResult != null) {
            customerContactRequestResult.cancle();
            customerContactRequestResult = null;
        }
        super.onDestroy();
    }

    @Override
    public void onSearchBusiness(Common.Module type, String id, String name) {
        Intent intent = new Intent(this, BusinessSearchActivity.class);
        intent.putExtra("module", type.getName());
        intent.putExtra("isNeedAdd", true);
        if (!TextUtils.isEmpty(id)) {
            intent.putExtra("parentId", id);
            intent.putExtra("parentName", name);
        }
        startActivityForResult(intent, REQUEST_SEARCH);
    }

    /**
     * Asks whether to create an opportunity for the new contact. Both buttons dismiss the dialog,
     * and the dismiss listener calls back(), so the screen closes with its result either way.
     */
    private void addOppoDialog(final CustomerContact result) {
        final ConfirmDialog confirmDialog = new ConfirmDialog(this);
        confirmDialog.setMessageText(getString(R.string.contact_tip_add_oppo));
        confirmDialog.setShowConfirm(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirm starts the opportunity form pre-filled with the new contact and its
                // customer, before the dismiss closes this screen.
                Intent intent = new Intent(CustomerContactCreateActivity.this, OppoCreatActivity.class);
                intent.putExtra("customerId", String.valueOf(result.getCustomerId()));
                intent.putExtra("customerName", result.getCustomerName());
                intent.putExtra("contactId", "" + result.getId());
                intent.putExtra("contactName", result.getName());
                intent.putExtra("module", Common.Module.CONTACT.getName());
                startActivity(intent);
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
            public void onDismiss(DialogInterface dialog) {
                back(result);
            }
        });
        confirmDialog.show();
    }

    /**
     * Returns the saved contact's id, name and customer to the caller and closes the screen; ids
     * are turned into strings with String.valueOf.
     */
    private void back(CustomerContact result) {
        Intent data = new Intent();
        data.putExtra("isAddCustomer", isAddCustomer);
        data.putExtra("id", String.valueOf(result.getId()));
        data.putExtra("name", result.getName());
        data.putExtra("customerId", String.valueOf(result.getCustomerId()));
        data.putExtra("customerName", result.getCustomerName());
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Scan responses carry contact and customer items separately; they are joined with contact
     * items first, and a null list is skipped.
     */
    private void dealScanLoadDate(CustomerBase result) {
        if (isAddByScan) {
            List<CustomItem> contactDefinedList = result.getContactDefineds();
            List<CustomItem> customerDefinedList = result.getCustomerDefineds();
            List<CustomItem> customItems = new ArrayList<>();
            if (contactDefinedList != null) {
                customItems.addAll(contactDefinedList);
            }
            if (customerDefinedList != null) {
                customItems.addAll(customerDefinedList);
            }
            result.setItems(customItems);
        }
    }

    private void loadTerritories(final boolean isShowDialog) {
        // Cancels any pending territory load before starting another.
        if (territoriesListRequestResult != null) {
            territoriesListRequestResult.cancle();
            territoriesListRequestResult = null;
        }
        if (isShowDialog) {
            showDialog();
        }
        territoriesListRequestResult = HttpRequestProxy.getInstance().request(
                new TypeToken<Result<TerritoriesList>>() {
                }.getType(), R.string.action_get_territories, null, new SubRequestCallback<TerritoriesList>() {
                    @Override
                    public void success(TerritoriesList result) {
                        // Territories are stored only if the list is present and the activity is
                        // still open. The picker opens only when the caller asked for the dialog,
                        // so a silent load just fills the table.
                        if (result != null && result.getTerritories() != null && CustomerContactCreateActivity.this != null && !CustomerContactCreateActivity.this.isFinishing()) {
                            tDao.addTerritories(result.getTerritories());
                            dismissDialog();
                            if(isShowDialog){
                                showSelectCity();
                            }
                        } else {
                            dismissDialog();
                        }
                    }

                    @Override
                    public void responseError(int resultCode, String errorMessage) {
                        dismissDialog();
                    }

                    @Override
                    public void serverFailure(RetrofitError error) {
                        dismissDialog();
                    }
                }, true);
    }

    /**
     * Current city picker; it is cleared once an area is chosen.
     */
    CityDialog dialog = null;

    private void showSelectCity() {
        dialog = CityDialog.newInstance();
        dialog.setNeedArea(true);
        dialog.setOnCitySelectListener(new CityDialog.OnCitySelected() {

            @Override
            public void onCitySelected(String provinceText, String cityText, int cityID) {
            }

            @Override
            public void onAreaSelected(String provinceText, String cityText, String areaText) {
                provinceStr = provinceText;
                cityStr = cityText;
                areaStr = areaText;
                String place = CustomerUtil.getPlace(provinceText, cityText, areaText);
                dataView.setArea(place);
                dialog = null;
            }
        });
        // The picker is opened on the last choice when province and city are both known.
        if (!TextUtils.isEmpty(provinceStr) && !TextUtils.isEmpty(cityStr)) {
            dialog.show(CustomerContactCreateActivity.this, provinceStr, cityStr, areaStr);
        } else {
            dialog.show(CustomerContactCreateActivity.this);
        }
    }

    /**
     * Scan conflict dialog. Confirm resends with savaScanType as ins. When ischangBtn is set, the
     * cancel button is relabelled and resends with "N|Y"; otherwise cancel just clears ins.
     */
    private void savaByScanErrorTip(final String savaScanType, String errorMessg, final boolean ischangBtn) {
        final ConfirmDialog confirmDialog = new ConfirmDialog(this);
        confirmDialog.setMessageText(errorMessg);
        if (ischangBtn) {
            confirmDialog.setmCancelText(getString(R.string.contact_btn_sava));
        }
        confirmDialog.setmConfirmText(getString(R.string.contact_btn_sure));
        confirmDialog.setShowConfirm(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ins = savaScanType;
                saveOrUpdateContactToServer();
                confirmDialog.dismiss();
            }
        });
        confirmDialog.setmCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ischangBtn) {
                    ins = "N|Y";
                    saveOrUpdateContactToServer();
                } else {
                    ins = "";
                }
                confirmDialog.dismiss();
            }
        });
        confirmDialog.show();
    }

    /**
     * Matches scan save errors by fixed message text, in order. The first two phrases open the
     * conflict dialog with different ins values and button sets; the last two only show a toast.
     * Returns true when a phrase matched, and never matches outside scan mode or on an empty
     * message.
     */
    private boolean dealScanSava(int resultCode, String errorMessage) {
        boolean isSavaByScanError = false;
        if (StringUtils.hasLength(errorMessage) && isAddByScan) {
            if (errorMessage.contains("您正在跟进该客户，是否覆盖更新客户信息并添加联系人")) {
                isSavaByScanError = true;
                savaByScanErrorTip("Y|Y", errorMessage, true);
            } else if (errorMessage.contains("您正在跟进该客户，但没有修改客户信息的权限。您只能添加联系人，是否添加联系人")) {
                isSavaByScanError = true;
                savaByScanErrorTip("N|Y", errorMessage, false);
            } else if (errorMessage.contains("公海客户池") || errorMessage.contains("正在跟进客户")) {
                isSavaByScanError = true;
                showToast(errorMessage);
            }
        }
        return isSavaByScanError;
    }

    @Override
    public void onPrompt(String propertyName, String originalValue) {
        // Empty values are not sent for the duplicate query.
        if (!StringUtils.hasLength(originalValue)) {
            return;
        }
        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("propertyName", propertyName);
        hashMap.put("originalValue", originalValue);
        // The duplicate query result is observed on the main thread; the subscription is added to
        // mCompositeSubscription.
        Subscription subscription = ContactApiWrapper.getInstence().getQueryRepeat(hashMap).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Object>() {
            @Override
            public void onStart() {
                super.onStart();
            }

            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(Object response) {

            }
        });
        mCompositeSubscription.add(subscription);

    }
}
