/*
 * Drives a form screen that creates or edits a customer, either an ordinary one or one in a
 * high-sea pool, based on intent extras read in onCreate. The form definition and entity map come
 * either from the intent or from a server request in loadData. setData then renders them into a
 * CustomDataView and wires up the area, tag and location pickers. Picker results flow back through
 * onActivityResult and showSelectCity into provinceStr, cityStr, areaStr and addrInfo. On save,
 * getParamsField merges form items, location and tags into one request map, which createCustomer
 * or updateCustomer posts before returning the customer's id and name to the caller. Each pending
 * request is kept in a RequestResult field, and issuing the same request again cancels the earlier
 * one.
 */
package com.elvania.crm.activity.customer;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;
import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.activity.tag.TagActivity;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.constant.RequestCode;
import com.elvania.crm.data.model.Login;
import com.elvania.crm.data.model.PointInfo;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.approval.Territories;
import com.elvania.crm.data.model.approval.TerritoriesList;
import com.elvania.crm.data.model.customer.saas.CustomItem;
import com.elvania.crm.data.model.customer.saas.Customer;
import com.elvania.crm.data.model.customer.saas.CustomerBase;
import com.elvania.crm.data.model.customer.saas.HighSea;
import com.elvania.crm.data.model.task.Tag;
import com.elvania.crm.listener.PromptChangeListener;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.retrofit2.apiwrapper.CustomerApiWrapper;
import com.elvania.crm.storage.DBHelper;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.storage.dao.approval.TerritoriesDaoImpl;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.crm.util.customer.CustomerUtil;
import com.elvania.crm.widget.approval.CityDialog;
import com.elvania.crm.widget.customer.ConfirmDialog;
import com.elvania.crm.widget.customer.CustomDataView;
import com.elvania.crm.widget.customer.ListDialog;
import com.elvania.crm.widget.empty.BaseEmptyView;
import com.elvania.saas.crm.R;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit.RetrofitError;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

/**
 * 创建客户
 * 
 */
public class CustomerCreateActivity extends CommonActivity implements PromptChangeListener {
    Logger logger = LoggerFactory.getLogger(CustomerCreateActivity.class);

    private BaseEmptyView emptyView;
    private HighSea mCurrentHighSea;

    private CustomerBase mCustomer;

    private CustomDataView dataView;

    /**
     * Form items taken from mCustomer, with province, city and area removed in setData.
     * getParamsField iterates this list, so setData must have run before a save.
     */
    private List<CustomItem> customItems;
    private RequestResult<Customer> newCustomerRequestResult;
    private RequestResult<CustomerBase> loadCustomerRequestResult;

    private RequestResult<TerritoriesList> territoriesListRequestResult;
    private RequestResult<Customer> updateCustomerRequestResult;

    private String mCustomerId;

    /**
     * Field values of the customer. In create mode this is a fresh map, optionally seeded from
     * name_value. In edit mode it is the customer's own map. getParamsField writes the submitted
     * values back into it.
     */
    private Map<String, String> entity;
    /**
     * Region ids for the customer. They are filled from the entity, from a picked location, or
     * from the city dialog, and sent as province, city and area on save.
     */
    private String provinceStr;
    private String cityStr;
    private String areaStr;

    /**
     * Last location picked on the location screen. When it is non-null, its coordinates and street
     * replace the values stored in entity when the request map is built.
     */
    private PointInfo addrInfo;

    private ScrollView scrollView;
    private ImageView ivLocation;

    ListDialog mDialog;
    boolean isHighSeaActived;
    boolean mIsHighSea;
    boolean mIsEdit;
    /**
     * Defaults to true. It is cleared by the isAddOppoDialog extra or by a missing Contact add
     * privilege. When true, a successful non-high-sea create prompts the user to add a contact.
     */
    boolean isAddContactDialog = true;
    private boolean isFromMarket = false;
    /**
     * Market activity id from the intent, 0 when absent. It is sent on create only when positive.
     */
    private Long activityId = 0L;

    private TerritoriesDaoImpl tDao;
    /**
     * Prefilled values passed in by the caller. The "type" entry decides where they go: "Customer"
     * seeds the new customer's entity, and "Contact" is forwarded to the contact screen.
     */
    private Map<String, String> name_value;
    CityDialog dialog = null;
    /**
     * When set, a successful create returns the new id and name right away, with no contact
     * prompt.
     */
    private boolean isSiginAddCust;

    @Override
    protected int getLayoutResID() {
        return R.layout.customer_creat;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isFromMarket = getIntent().getBooleanExtra("is_from_market", false);
        activityId = getIntent().getLongExtra("marketId", 0L);
        setTvLeft(0, R.mipmap.common_back);
        DBHelper helper = DBHelper.getInstance();
        try {
            // Territory DAO that the area click listener uses to check whether the city data is
            // already cached locally.
            tDao = (TerritoriesDaoImpl) helper.getDao(Territories.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        Intent intent = getIntent();
        isSiginAddCust = intent.getBooleanExtra("isSiginAddCust", false);
        // Edit mode. The customer is either passed in whole or loaded by id from the server.
        if (intent != null && intent.getBooleanExtra("isEdit", false)) {
            mIsEdit = true;
            mIsHighSea = intent.getBooleanExtra("isHighSea", false);
            mCustomer = (CustomerBase) intent.getSerializableExtra("customer");
            // Without a serialized customer, the id is kept so that getLoadDataParamsField and
            // loadData request its detail view.
            if (mCustomer == null) {
                mCustomerId = intent.getStringExtra("mCustomerId");
                emptyView.showLoading();
                loadData();
            } else {
                setData();
            }
            getTopbarTitle().setText(R.string.customer_update);
        } else {
            // Create mode always fetches the form definition from the server. The title and pool
            // preselection depend on whether this is a high-sea customer.
            mIsHighSea = intent.getBooleanExtra("isHighSea", false);
            isAddContactDialog = intent.getBooleanExtra("isAddOppoDialog", true);
            if (!mIsHighSea) {
                getTopbarTitle().setText(R.string.customer_create);
            } else {
                getTopbarTitle().setText(R.string.customer_create_highsea);
            }
            mCurrentHighSea = (HighSea) intent.getSerializableExtra("highSea");
            if (intent.hasExtra("name_value")) {
                name_value = (Map<String, String>) intent.getSerializableExtra("name_value");
            }

            emptyView.showLoading();
            loadData();

        }

        // This check runs after both branches, so it overrides the isAddOppoDialog extra. For
        // example, the extra is true but the employee lacks the Contact add privilege, so the
        // prompt stays off.
        if (!DataUtils.isPrivileged("Contact", "add", employeeId)) {
            isAddContactDialog = false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // The location screen returns a PointInfo, which fills the address fields and
                // region text.
                case RequestCode.CUSTOMER_LOCATION:
                    if (data != null) {
                        PointInfo info = (PointInfo) data.getSerializableExtra("location");
                        if (info != null) {
                            setAddress(info);
                        }
                    }
                    break;
                // The tag screen returns the full chosen tag list, which replaces the tags shown
                // in the form.
                case RequestCode.CUSTOMER_TAG:
                    List<Tag> tags = (ArrayList<Tag>) data.getSerializableExtra("tags");
                    dataView.setTags(tags, null);
                    break;
            }
        }
    }

    /**
     * Builds the query for loadData. The id and owner are sent only when a customer id is known,
     * and "required" only when creating. For example, a plain create with no id yields just
     * {required=required}.
     */
    private Map<String, String> getLoadDataParamsField() {
        Map<String, String> paramsMap = new HashMap<String, String>();
        if (mCustomerId != null) {
            paramsMap.put("id", mCustomerId);
            paramsMap.put("CONSTANT_OWNERID", String.valueOf(employeeId));
        }
        if (!mIsEdit) {
            paramsMap.put("required", "required");
        }
        return paramsMap;
    }

    /**
     * Cancels any earlier load still in flight, so a retry from the error view cannot race an
     * older response.
     */
    private void loadData() {
        if (loadCustomerRequestResult != null) {
            loadCustomerRequestResult.cancle();
            loadCustomerRequestResult = null;
        }
        Map<String, String> paramsMap = getLoadDataParamsField();
        // With an id, the detail view is requested: the high-sea one, the customer one, or the
        // market contract one (which adds activityId). Without an id, the empty create view is
        // requested.
        int action;
        if (StringUtils.hasLength(mCustomerId)) {
            if (mIsHighSea) {
                action = R.string.action_highSeas_detailView;
            } else {
                action = R.string.action_customer_detailView;
                if (this.isFromMarket) {
                    action = R.string.action_market_contract_detail;
                    paramsMap.put("activityId", this.activityId + "");
                }
            }
        } else {
            action = R.string.action_customer_createView;
        }
        loadCustomerRequestResult = HttpRequestProxy.getInstance().request(CustomerBase.class, action, paramsMap, new SubRequestCallback<CustomerBase>() {
            @Override
            public void success(CustomerBase customer) {
                // A null body is treated like a failed request and shows the error view.
                if (customer != null) {
                    // A failure while building the form is logged and shows the error view. The
                    // finally block swaps out the loading view, so the user is never left on a spinner.
                    boolean formReady = false;
                    try {
                        mCustomer = customer;
                        setData();
                        formReady = true;
                    } catch (Exception e) {
                        logger.error(Exception.class.getSimpleName() + ": " + Utils.getStackTrace(e));
                    } finally {
                        if (formReady) {
                            emptyView.showContent();
                        } else {
                            emptyView.showError();
                        }
                    }
                    return;
                }
                emptyView.showError();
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

    @Override
    protected void findView() {
        super.findView();
        emptyView = (BaseEmptyView) findViewById(R.id.emptyview);
        dataView = (CustomDataView) findViewById(R.id.customer_create_detail);
        scrollView = (ScrollView) findViewById(R.id.custom_scrollView);
        dataView.setScrollView(scrollView);
    }

    /**
     * Turns mCustomer into the editable form. Each picker is hooked up so its result later updates
     * the region fields, tags or location.
     */
    private void setData() {
        setTvRightNextText(R.string.common_save);

        if (mCustomer != null) {
            customItems = mCustomer.getItems();
            // A new customer gets a new entity map, so values typed into the form never go into a
            // map that came from the server.
            if (!mIsEdit) {
                entity = new HashMap<String, String>();
                if (name_value != null && "Customer".equals(name_value.get("type"))) {
                    entity.putAll(name_value);
                }
                mCustomer.setEntity(entity);
            } else {
                entity = mCustomer.getEntity();
            }
            // An explicit Iterator is used because region items are removed during the walk.
            // Removing through a for-each loop would throw ConcurrentModificationException.
            Iterator<CustomItem> iterator = customItems.iterator();
            while (iterator.hasNext()) {

                CustomItem customItem = iterator.next();

                // A new high-sea customer has its pool field preset to the pool passed in the
                // intent.
                if (!mIsEdit && mIsHighSea && mCurrentHighSea != null) {
                    if (customItem.getMappingName().equals("cust_pool")) {
                        customItem.setValue(mCurrentHighSea.getId());
                    }
                }
                // The pool cannot be changed when editing.
                if (customItem.getMappingName().equals("cust_pool")) {
                    if (mIsEdit) {
                        customItem.setEditable(false);
                    }
                }
                // Province, city and area are not rendered as generic fields. They are edited
                // through the city dialog and sent from provinceStr, cityStr and areaStr instead
                // of from the item list.
                if ("province".equals(customItem.getMappingName()) || "city".equals(customItem.getMappingName()) || "area".equals(customItem.getMappingName())) {
                    iterator.remove();
                    continue;
                }
            }
            // If the local territory table is empty, the list is fetched first and the picker
            // opens once it arrives. Otherwise the picker opens at once.
            dataView.setAreaOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (!tDao.hasData()) {
                        loadTerritories(true);
                    } else {
                        showSelectCity();
                    }

                }
            });

            if (mIsEdit) {
                for (CustomItem item : customItems) {
                    if (item.getMappingName().equals("cust_pool")) {
                        item.setEditable(false);
                    }
                }
            }

            // The form mode passed to addFromItem: 1 for create, 2 for edit.
            int type = 1;
            if (mIsEdit) {
                type = 2;
            }
            dataView.setModule(Common.Module.CUSTOMER.getValue());
            dataView.addFromItem(mCustomer.getItems(), mCustomer.getEntity(), this, type);

            dataView.setTags(mCustomer.getTags(), new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (mIsEdit) {
                        MobclickAgent.onEvent(CustomerCreateActivity.this, "t_Label");
                    }
                    // The current tags are passed to the tag screen so it opens with them already
                    // selected. The result arrives in onActivityResult as CUSTOMER_TAG.
                    Intent intent = new Intent(CustomerCreateActivity.this, TagActivity.class);
                    intent.putExtra("module", Common.Module.CUSTOMER);
                    if (dataView.getTags() != null) {
                        intent.putExtra("tags", (Serializable) dataView.getTags());
                    }
                    startActivityForResult(intent, RequestCode.CUSTOMER_TAG);

                }
            });

            // The region text is shown only when both province and city are present. Area alone is
            // not enough.
            provinceStr = entity.get("province");
            cityStr = entity.get("city");
            areaStr = entity.get("area");
            if (StringUtils.hasLength(provinceStr) && StringUtils.hasLength(cityStr)) {
                String place = CustomerUtil.getPlace(provinceStr, cityStr, areaStr);
                dataView.setArea(place);
            }

            dataView.setLocationView("addr", R.mipmap.icon_location, new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (mIsEdit) {
                        MobclickAgent.onEvent(CustomerCreateActivity.this, "t_region");
                    }
                    Intent i = new Intent(CustomerCreateActivity.this, CustomerLocationActivity.class);
                    startActivityForResult(i, RequestCode.CUSTOMER_LOCATION);

                }
            });

            dataView.setPromptChangeListener(this);
        }
    }

    /**
     * Applies a picked location. The address text is the address followed directly by the place
     * name. Country, city, province and area are pushed into the form items, and the region fields
     * are updated so the next save sends the picked region.
     */
    private void setAddress(PointInfo location) {
        addrInfo = location;
        Map<String, String> addrs = new HashMap<String, String>();
        String address = location.address + location.name;
        addrs.put("addr", address);
        addrs.put("country", location.country);
        addrs.put("city", location.city);
        addrs.put("province", location.province);
        addrs.put("area", location.area);

        dataView.setItemData(addrs);

        provinceStr = location.province;
        cityStr = location.city;
        areaStr = location.area;
        String place = CustomerUtil.getPlace(provinceStr, cityStr, areaStr);
        dataView.setArea(place);
    }

    @Override
    protected void setListener() {
        super.setListener();
        // High sea counts as activated unless the stored login says "N". With no stored login, the
        // flag stays false.
        Login login = MainApplication.getInstance().getPreferces().getLogin();
        if (login != null) {
            if ("N".equals(login.getIsActivated())) {
                isHighSeaActived = false;
            } else {
                isHighSeaActived = true;
            }
        }

        // Tapping the error view shows the spinner again and repeats loadData.
        emptyView.setEmptyViewListener(new BaseEmptyView.EmptyViewListener() {

            @Override
            public void onErrorViewClick(BaseEmptyView v) {
                emptyView.showLoading();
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
        // A save is sent only when isMustItemFill confirms the required items are filled for the
        // current mode.
        if (dataView.isMustItemFill(mIsEdit)) {
            if (mIsEdit) {
                MobclickAgent.onEvent(this, "t_Preservation");
                updateCustomer();
            } else {
                createCustomer();
            }
        }
    }

    /**
     * Builds the create or update body from the form items, location, region and tags. As a side
     * effect, it copies the item values into entity and the tags into mCustomer, so the customer
     * handed back after an update reflects the edits.
     */
    private Map<String, String> getParamsField() {
        Map<String, String> paramsMap = new HashMap<String, String>();

        // System-maintained fields (follow periods, created and updated date and by) are never
        // sent or copied into entity.
        for (CustomItem item : customItems) {
            if (!"followPeriod".equals(item.getMappingName()) && !"lastFollowPeriod".equals(item.getMappingName()) && !"createdDate".equals(item.getMappingName())
                    && !"createdBy".equals(item.getMappingName()) && !"updatedDate".equals(item.getMappingName()) && !"updatedBy".equals(item.getMappingName())) {

                entity.put(item.getMappingName(), item.getValue());
                // In high-sea mode the pool item goes out under the key poolId instead of its
                // mapping name.
                if (item.getMappingName().equals("cust_pool") && mIsHighSea) {
                    paramsMap.put("poolId", item.getValue());
                } else {

                    paramsMap.put(item.getMappingName(), item.getValue());

                }
            }
        }

        // A location picked during this session replaces the stored coordinates. When editing, the
        // values are also written into entity so the returned customer carries them.
        if (addrInfo != null) {
            paramsMap.put("lat", String.valueOf(addrInfo.latitude));
            paramsMap.put("lng", String.valueOf(addrInfo.longitude));
            paramsMap.put("area", String.valueOf(addrInfo.area));
            paramsMap.put("street", String.valueOf(addrInfo.townShip));
            paramsMap.put("streetLat", addrInfo.townShipLat + "");
            paramsMap.put("streetLng", addrInfo.townShipLng + "");
            if (mIsEdit) {
                entity.put("lat", String.valueOf(addrInfo.latitude));
                entity.put("lng", String.valueOf(addrInfo.longitude));
                entity.put("area", String.valueOf(addrInfo.area));
                entity.put("street", String.valueOf(addrInfo.townShip));
                entity.put("streetLat", addrInfo.townShipLat + "");
                entity.put("streetLng", addrInfo.townShipLng + "");
            }
        } else {
            // With no new location, the coordinates and street already stored in the entity are
            // sent back unchanged.
            paramsMap.put("lat", entity.get("lat"));
            paramsMap.put("lng", entity.get("lng"));
            paramsMap.put("area", entity.get("area"));
            paramsMap.put("street", entity.get("street"));
            paramsMap.put("streetLat", entity.get("streetLat"));
            paramsMap.put("streetLng", entity.get("streetLng"));
        }

        // Province and city are sent only as a pair.
        if (StringUtils.hasLength(provinceStr) && StringUtils.hasLength(cityStr)) {
            paramsMap.put("province", provinceStr);
            paramsMap.put("city", cityStr);
        }
        // This put replaces any area set above, so the area always comes from areaStr.
        paramsMap.put("area", areaStr);

        paramsMap.put("CONSTANT_OWNERID", String.valueOf(employeeId));

        // 设置客户标签
        paramsMap.put("tagIds", getTagIds(dataView.getTags()));
        mCustomer.setTags(dataView.getTags());

        return paramsMap;
    }

    /**
     * Joins the tag ids with commas and no trailing separator. For example, tags with ids 3 and 7
     * give "3,7". A null list, like an empty one, gives "".
     */
    private String getTagIds(List<Tag> tags) {
        if (tags == null) {
            return "";
        } else {
            StringBuffer tagIds = new StringBuffer();
            for (int i = 0; i < tags.size(); i++) {
                tagIds.append(tags.get(i).getTagid());
                if (i != (tags.size() - 1)) {
                    tagIds.append(",");
                }
            }
            return tagIds.toString();
        }
    }

    private void updateCustomer() {
        Map<String, String> paramsMap = getParamsField();
        if (paramsMap != null) {
            // A customer loaded by id uses that id. A customer passed in whole uses the id stored
            // in its entity.
            paramsMap.put("id", mCustomerId == null ? entity.get("id") : mCustomerId);
            if (updateCustomerRequestResult != null) {
                updateCustomerRequestResult.cancle();
                updateCustomerRequestResult = null;
            }
            showDialog();

            int action;
            // High-sea and ordinary customers are saved through different update actions.
            if (mIsHighSea) {
                action = R.string.action_update_highSeas_customer;
            } else {
                action = R.string.action_updateCustomer;
            }

            updateCustomerRequestResult = HttpRequestProxy.getInstance().request(Customer.class, action, paramsMap, new SubRequestCallback<Customer>() {
                @Override
                public void success(Customer result) {
                    try {
                        long customerId = result.getId();
                        // The outcome is encoded in the returned id: above 0 means saved, -1 means
                        // the customer already exists, and any other value means the update
                        // failed.
                        if (customerId > 0) {
                            showToast(R.string.customer_update_success);
                            Intent intent = getIntent();
                            // The edited mCustomer goes back to the caller on the original intent.
                            // A local broadcast then tells other screens the customer info
                            // changed.
                            intent.putExtra("customer", mCustomer);
                            setResult(RESULT_OK, intent);
                            finish();
                            Bundle data = new Bundle();
                            sendBroadcastLocal("com.action.customer.info.update", data);
                        } else if (customerId == -1) {
                            showToast(R.string.customer_already_exist);
                        } else {
                            showToast(R.string.customer_update_failed);
                        }
                    } catch (Exception e) {
                        showToast(R.string.customer_update_exception);
                        logger.error(Exception.class.getSimpleName() + ": " + Utils.getStackTrace(e));
                    } finally {
                        // The progress dialog is dismissed on every success path, including when
                        // reading the result throws.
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
    }

    private void createCustomer() {
        // Cancels an earlier create still in flight before building a new request.
        if (newCustomerRequestResult != null) {
            newCustomerRequestResult.cancle();
            newCustomerRequestResult = null;
        }
        Map<String, String> paramsMap = getParamsField();
        if (paramsMap != null) {
            // 从市场活动创建客户时带上活动id
            if (isFromMarket && activityId > 0) {
                paramsMap.put("activityId", String.valueOf(activityId));
            }

            showDialog();
            int action;
            // The high-sea flag picks which create action is posted.
            if (mIsHighSea) {
                action = R.string.action_create_highSeas_customer;
            } else {
                action = R.string.action_createCustomer;
            }

            newCustomerRequestResult = HttpRequestProxy.getInstance().request(Customer.class, action, paramsMap, new SubRequestCallback<Customer>() {
                @Override
                public void success(Customer customer) {
                    try {
                        long customerId = customer.getId();
                        if (customerId > 0) {

                            // In the sign-in flow, the new customer's id and name are returned at
                            // once and the contact prompt is skipped.
                            if (isSiginAddCust) {
                                Intent intent = new Intent();
                                intent.putExtra("id", String.valueOf(customer.getId()));
                                intent.putExtra("name", customer.getName());
                                setResult(RESULT_OK, intent);
                                finish();
                                return;
                            }

                            // 允许添加联系人且非公海客户时提示添加联系人
                            if (isAddContactDialog && !mIsHighSea) {
                                addContactDialog(customer);
                            } else {
                                back(customer);
                            }
                        } else if (customerId == -1) {
                            showToast(R.string.customer_already_exist);
                        } else {
                            showToast(R.string.customer_create_failed);
                        }
                    } catch (Exception e) {
                        logger.error(Exception.class.getSimpleName() + ": " + Utils.getStackTrace(e));
                    } finally {
                        dismissDialog();
                    }
                }

                @Override
                public void responseError(int resultCode, String errorMessage) {
                    dismissDialog();
                    // 错误信息含(502)时去掉末尾后再提示
                    if (errorMessage.contains("(502)")) {
                        showToast(errorMessage.substring(0, errorMessage.length() - 4));
                    }
                    showToast(errorMessage);
                }

                @Override
                public void serverFailure(RetrofitError error) {
                    dismissDialog();
                }
            }, false);
        }
    }

    /**
     * Asks whether to add a contact for the new customer. Confirm opens the contact screen, and
     * both buttons dismiss the dialog. The dismiss listener then calls back, so the activity
     * always finishes with the new customer's result, whichever button is pressed.
     */
    private void addContactDialog(final Customer customer) {
        final ConfirmDialog confirmDialog = new ConfirmDialog(this);
        confirmDialog.setMessageText(getString(R.string.customer_tip_add_contact));
        confirmDialog.setShowConfirm(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(CustomerCreateActivity.this, CustomerContactCreateActivity.class);
                intent.putExtra("customerId", customer.getId() + "");
                intent.putExtra("customerName", customer.getName());
                // Prefilled contact values are forwarded only when the caller marked them as type
                // "Contact".
                if (name_value != null && "Contact".equals(name_value.get("type"))) {
                    entity.putAll(name_value);
                    intent.putExtra("name_value", (Serializable) name_value);
                }
                // Any prefilled map, whatever its type, turns off the opportunity prompt on the
                // contact screen.
                if (name_value != null) {
                    intent.putExtra("isAddOppoDialog", false);
                }
                startActivity(intent);
                confirmDialog.dismiss();
            }
        });
        confirmDialog.setmCancelClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
            }
        });

        confirmDialog.setDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                back(customer);
            }
        });
        confirmDialog.show();
    }

    /**
     * Downloads the full territory list and stores it through tDao. When isShowDialog is true, it
     * shows progress and opens the city picker afterwards.
     */
    private void loadTerritories(final boolean isShowDialog) {
        if (territoriesListRequestResult != null) {
            territoriesListRequestResult.cancle();
            territoriesListRequestResult = null;
        }
        // Gson's TypeToken keeps the generic Result<TerritoriesList> type at runtime so the
        // response can be parsed into it.
        Type resultType = new TypeToken<Result<TerritoriesList>>() {
        }.getType();
        if (isShowDialog) {
            showDialog();
        }
        territoriesListRequestResult = HttpRequestProxy.getInstance().request(resultType, R.string.action_get_territories, null, new SubRequestCallback<TerritoriesList>() {
            @Override
            public void success(final TerritoriesList result) {
                boolean isFinish = CustomerCreateActivity.this == null || CustomerCreateActivity.this.isFinishing();
                // Territories are stored and the picker opened only when the list is present and
                // the activity is not finishing.
                if (result != null && result.getTerritories() != null && !isFinish) {
                    tDao.addTerritories(result.getTerritories());
                    dismissDialog();
                    if (isShowDialog) {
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
     * Opens a fresh city dialog that includes the area level. Only a full area selection changes
     * state: it updates the three region ids and the area text. A province or city pick alone does
     * nothing.
     */
    private void showSelectCity() {
        dialog = CityDialog.newInstance();
        dialog.setNeedArea(true);
        dialog.setOnCitySelectListener(new CityDialog.OnCitySelected() {
            @Override
            public void onCitySelected(String provinceId, String cityId, int type) {

            }

            @Override
            public void onAreaSelected(String provinceId, String cityId, String areaId) {
                provinceStr = provinceId;
                cityStr = cityId;
                areaStr = areaId;
                String place = CustomerUtil.getPlace(provinceId, cityId, areaId);
                dataView.setArea(place);
                dialog = null;
            }
        });
        // When province and city are already known, the dialog opens preselected on the current
        // region, including the area if one is set.
        if (!TextUtils.isEmpty(provinceStr) && !TextUtils.isEmpty(cityStr)) {
            dialog.show(this, provinceStr, cityStr, areaStr);
        } else {
            dialog.show(this);
        }
    }

    /**
     * Finishes with RESULT_OK, returning the new customer's id as a string together with its name.
     */
    private void back(Customer customer) {
        Intent intent = new Intent();
        intent.putExtra("id", String.valueOf(customer.getId()));
        intent.putExtra("name", customer.getName());
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Cancels the create, update and load requests still pending before the base class tears
        // down.
        if (newCustomerRequestResult != null) {
            newCustomerRequestResult.cancle();
            newCustomerRequestResult = null;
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
     * Called by the form when a field reports a value to check for duplicates. Only non-empty
     * values are sent to the repeat-query endpoint, with the field name and value as parameters.
     * The response is observed on the main thread, and the subscription is added to
     * mCompositeSubscription, which is inherited from the base activity.
     */
    @Override
    public void onPrompt(String propertyName, String originalValue) {
        if (StringUtils.hasLength(originalValue)) {
            HashMap<String, Object> hashMap = new HashMap<>();
            hashMap.put("propertyName", propertyName);
            hashMap.put("originalValue", originalValue);
            Subscription subscribe = CustomerApiWrapper.getInstence().getQueryRepeat(hashMap)
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Object>() {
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
                        public void onNext(Object o) {
                        }
                    });
            mCompositeSubscription.add(subscribe);
        }
    }
}
