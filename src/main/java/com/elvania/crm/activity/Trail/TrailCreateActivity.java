/*
 * Shows a form for creating a new trail record or editing an existing one, and submits it to the
 * server. onCreate reads the launch extras (edit flag and id, scanned vCard, market-activity id,
 * visitor type), then loadData fetches the form definition as a CustomerBase and setData builds a
 * CustomDataView from its items. Area, tag and location pickers write back into the shared region
 * strings, addrInfo and the view, partly through onActivityResult. On save, getParamsField merges
 * the form values, location and region into a parameter map that createTrail or updateTrail posts.
 * The entity map is shared by all of these steps, and its contents depend on the mode.
 */
package com.elvania.crm.activity.Trail;

import a_vcard.android.syncml.pim.vcard.VCardException;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ScrollView;

import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;
import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.activity.customer.CustomerLocationActivity;
import com.elvania.crm.activity.tag.TagActivity;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.model.PointInfo;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.approval.Territories;
import com.elvania.crm.data.model.approval.TerritoriesList;
import com.elvania.crm.data.model.customer.saas.CustomItem;
import com.elvania.crm.data.model.customer.saas.CustomerBase;
import com.elvania.crm.data.model.task.Tag;
import com.elvania.crm.data.model.trail.TrailInfo;
import com.elvania.crm.listener.PromptChangeListener;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.retrofit2.apiwrapper.TrailApiWrapper;
import com.elvania.crm.storage.DBHelper;
import com.elvania.crm.storage.dao.approval.TerritoriesDaoImpl;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.crm.util.VCardUtil;
import com.elvania.crm.util.customer.CustomerUtil;
import com.elvania.crm.widget.approval.CityDialog;
import com.elvania.crm.widget.customer.CustomDataView;
import com.elvania.crm.widget.empty.BaseEmptyView;
import com.elvania.saas.crm.R;

import java.io.Serializable;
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

public class TrailCreateActivity extends CommonActivity implements PromptChangeListener {
    Logger logger = LoggerFactory.getLogger(TrailCreateActivity.class);

    /**
     * Id of the record being edited. It is set from the "mCustomerId" extra only in edit mode, and
     * it is sent as "id" when loading the form and when updating.
     */
    private String mTrailId;

    /**
     * Field values keyed by mapping name. In create mode setData replaces it with an empty map
     * attached to mCustomer, and in edit mode it holds the server's values. getParamsField writes
     * every submitted item value back into it.
     */
    private Map<String, String> entity;
    boolean mIsEdit;
    /**
     * Local territory cache used by the area picker. It stays null if the DAO lookup throws.
     */
    private TerritoriesDaoImpl tDao;

    private BaseEmptyView emptyView;
    private CustomDataView dataView;
    /**
     * City picker that is currently open. It is reset to null once an area has been chosen.
     */
    CityDialog dialog = null;
    /**
     * Form items taken from mCustomer in setData, after the owner and region fields are removed.
     * getParamsField iterates this list.
     */
    private List<CustomItem> customItems;
    private CustomerBase mCustomer;
    private ScrollView scrollView;

    private String marketActId;
    private String currentType;
    private boolean isVcard;
    private boolean isFromMarketAct;

    Intent intent;

    /**
     * The province, city and area in these three fields are the region that will be submitted.
     * setData seeds them from entity, and both setAddress and the city picker overwrite them.
     */
    private String provinceStr;
    private String cityStr;
    private String areaStr;
    private boolean isShowReason;
    private View closeReasonView;

    /**
     * Sets up the back button and the territory DAO, then handles the scan path. When
     * "isAddByScan" is set, either the passed "vcard" text is decoded or the scanner is started
     * with request code 40007, whose result returns through onActivityResult. After that it reads
     * the remaining extras, picks the create or edit title, and starts the form load.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTvLeft(0, R.mipmap.common_back);

        DBHelper helper = DBHelper.getInstance();
        try {
            tDao = (TerritoriesDaoImpl) helper.getDao(Territories.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        intent = getIntent();
        if (intent != null && intent.getExtras() != null) {
            if (intent.getExtras().getBoolean("isAddByScan", false)) {
                String vcard = intent.getStringExtra("vcard");
                if (StringUtils.hasLength(vcard)) {
                    try {
                        // A null decode result or a VCardException finishes the activity. The
                        // decoded map is replaced later in create mode, because setData swaps in a
                        // fresh map.
                        entity = VCardUtil.decodeVCardToCustomer(vcard);
                        if (entity == null) {
                            finish();
                        }
                    } catch (VCardException e) {
                        logger.error(Utils.getStackTrace(e));
                        finish();
                    }
                } else if (!VCardUtil.forwardToScan(this, 40007, false, "")) {
                    finish();
                    return;
                }
            }
        }

        // The intent is used without a null check here, unlike the block above.
        // A scanned card arrives flagged "isAddByScan" (as for contacts); "isVcard" is kept too.
        isVcard = intent.getBooleanExtra("isVcard", false) || intent.getBooleanExtra("isAddByScan", false);
        marketActId = intent.getStringExtra(MARKET_ACT_ID);
        currentType = intent.getStringExtra("type");
        isFromMarketAct = intent.getBooleanExtra("isFromMarketAct", false);

        Bundle data = intent.getExtras();
        // Edit mode is chosen only when the bundle's "isEdit" flag is true. Any other launch,
        // including one with no extras, becomes create mode.
        if (data != null && data.getBoolean("isEdit")) {
            mIsEdit = true;
            mTrailId = data.getString("mCustomerId");
            getTopbarTitle().setText(R.string.trail_datail_update);
        } else {
            // The save button is also set again in setData once the form has loaded, so edit mode
            // gets it too.
            setTvRightNextText(R.string.common_save);
            getTopbarTitle().setText(R.string.trail_new);
        }
        loadData();
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.customer_creat;
    }

    /**
     * Handle for the form-load request. It is cancelled before a new load starts and again in
     * onDestroy, so that a stale response cannot fill the form.
     */
    private RequestResult<CustomerBase> loadTrailRequestResult;

    /**
     * Builds the load parameters. For example, editing id "12" as employee 5 gives {id: "12",
     * CONSTANT_OWNERID: "5"}, and coming from a market activity also adds source = "activity".
     * Creating without a market activity gives an empty map.
     */
    private Map<String, String> getLoadDataParamsField() {
        Map<String, String> paramsMap = new HashMap<String, String>();

        if (mTrailId != null) {
            paramsMap.put("id", mTrailId);
            paramsMap.put("CONSTANT_OWNERID", String.valueOf(employeeId));
        }

        if (isFromMarketAct) {
            paramsMap.put("source", "activity");
        }

        return paramsMap;
    }

    /**
     * Chooses the server action from the id and the source. An id without a market-activity source
     * loads the record's detail. Every other case, with or without an id, loads the create view.
     */
    private void loadData() {
        showDialog();
        if (loadTrailRequestResult != null) {
            loadTrailRequestResult.cancle();
            loadTrailRequestResult = null;
        }
        int action;
        if (StringUtils.hasLength(mTrailId)) {
            if (isFromMarketAct)
                action = R.string.action_trail_createView;
            else
                action = R.string.action_trail_detail;
        } else {// 创建
            action = R.string.action_trail_createView;
        }
        loadTrailRequestResult =
                HttpRequestProxy.getInstance().request(CustomerBase.class, action, getLoadDataParamsField(), new SubRequestCallback<CustomerBase>() {
                    @Override
                    public void success(CustomerBase customer) {
                        dismissDialog();
                        // Content is shown only after setData has finished. An exception before
                        // that point is logged and the error view appears, and tapping it reloads
                        // the form. An exception during the later vCard step leaves the form
                        // visible.
                        boolean formReady = false;
                        try {
                            // Marks the close-reason item as required before the form is built
                            // from the items.
                            handleCloseReasonIsMust(customer);
                            if (customer != null) {
                                mCustomer = customer;
                                setData();
                                formReady = true;

                                // Applies the scanned vCard again at this point, because setData
                                // has just replaced entity with an empty map in create mode.
                                // initScanData pushes the decoded values straight into the form
                                // fields. The local map here shadows the entity field.
                                if (intent != null && intent.getExtras() != null) {
                                    if (intent.getExtras().getBoolean("isAddByScan", false)) {
                                        String vcard = intent.getStringExtra("vcard");
                                        if (StringUtils.hasLength(vcard)) {
                                            Map<String, String> entity = VCardUtil.decodeVCardToCustomer(vcard);
                                            initScanData(entity);
                                        }
                                    }
                                }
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

                    // Both failure callbacks show the error view, and tapping that view runs
                    // loadData again.
                    @Override
                    public void responseError(int resultCode, String errorMessage) {
                        dismissDialog();
                        emptyView.showError();
                    }

                    @Override
                    public void serverFailure(RetrofitError error) {
                        dismissDialog();
                        emptyView.showError();
                    }
                }, true);
    }

    /**
     * Sets must = true on every item whose mapping name is "closeReason", leaving all other items
     * unchanged.
     */
    private void handleCloseReasonIsMust(CustomerBase data) {
        for (int i = 0; i < data.getItems().size(); i++) {
            if ("closeReason".equals(data.getItems().get(i).getMappingName())) {
                data.getItems().get(i).setMust(true);
            }
        }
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
     * Builds the form from mCustomer and attaches the area, tag and location handlers. It is
     * called only after a successful load, so mCustomer is non-null here.
     */
    private void setData() {
        setTvRightNextText(R.string.common_save);

        customItems = mCustomer.getItems();

        if (!mIsEdit) {
            entity = new HashMap<String, String>();
            mCustomer.setEntity(entity);
        } else {
            entity = mCustomer.getEntity();
        }

        // Removes items while walking the list by index. The i-- keeps the loop from skipping the
        // element that shifts into the freed slot. For example, with [name, ownerId, city],
        // removing ownerId at i = 1 moves city to index 1, and i-- followed by i++ checks index 1
        // again.
        for (int i = 0; i < customItems.size(); i++) {
            CustomItem customItem = customItems.get(i);// 负责人和省、市、区不在表单中编辑

            if ("ownerId".equals(customItem.getMappingName())
                    || "province".equals(customItem.getMappingName()) || "city".equals(customItem.getMappingName()) || "county".equals(customItem.getMappingName())) {
                customItems.remove(customItem);
                i--;
            }
        }
        // The picker needs territory data. If the local cache is empty it is fetched first, and
        // loadTerritories(true) opens the picker once the data is stored.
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
        // The form is built with mode 1 for create and mode 2 for edit.
        int type = 1;
        if (mIsEdit) {
            type = 2;
        }

        dataView.setModule(Common.Module.TRAIL.getValue());
        dataView.addFromItem(mCustomer.getItems(), mCustomer.getEntity(), this, type);
        // Opens the tag picker with the current tags and request code 40014. The chosen tags come
        // back in onActivityResult. The analytics event is logged only while editing.
        dataView.setTags(mCustomer.getTags(), new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mIsEdit) {
                    MobclickAgent.onEvent(TrailCreateActivity.this, "o_Label");
                }
                Intent intent = new Intent(TrailCreateActivity.this, TagActivity.class);
                intent.putExtra("module", Common.Module.TRAIL);
                if (dataView.getTags() != null) {
                    intent.putExtra("tags", (Serializable) dataView.getTags());
                }
                startActivityForResult(intent, 40014);
            }
        });

        // Region text appears only when both province and city are present. The area part may be
        // empty.
        provinceStr = entity.get("province");
        cityStr = entity.get("city");
        areaStr = entity.get("county");

        if (StringUtils.hasLength(provinceStr) && StringUtils.hasLength(cityStr)) {

            String place = CustomerUtil.getPlace(provinceStr, cityStr, areaStr);
            dataView.setArea(place);
        }

        // Opens the location picker with request code 40010. Its result is applied through
        // setAddress.
        dataView.setLocationView("address", R.mipmap.icon_location, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mIsEdit) {
                    MobclickAgent.onEvent(TrailCreateActivity.this, "o_region");
                }
                Intent i = new Intent(TrailCreateActivity.this, CustomerLocationActivity.class);
                startActivityForResult(i, 40010);
            }
        });

        // 字段相异性验证
        dataView.setPromptChangeListener(TrailCreateActivity.this);
    }

    /**
     * Last location picked on the map. When it is set, getParamsField sends its coordinates and
     * street instead of the values stored in entity.
     */
    private PointInfo addrInfo;

    /**
     * Applies a picked location to the form and to the region fields. The address text is the
     * location's address followed directly by its name, so "X Road" and "Tower" become "X
     * RoadTower". The new province, city and area then replace any region chosen earlier in the
     * picker.
     */
    private void setAddress(PointInfo location) {
        addrInfo = location;
        Map<String, String> addrs = new HashMap<String, String>();
        String address = location.address + location.name;

        provinceStr = location.province;
        cityStr = location.city;
        areaStr = location.area;

        addrs.put("address", address);
        addrs.put("country", location.country);
        addrs.put("province", provinceStr);
        addrs.put("city", cityStr);
        addrs.put("county", areaStr);

        dataView.setItemData(addrs);

        String place = CustomerUtil.getPlace(provinceStr, cityStr, areaStr);
        dataView.setArea(place);
    }

    @Override
    protected void setListener() {
        super.setListener();
        // Tapping the error view shows the loading state and runs the form load again.
        emptyView.setEmptyViewListener(new BaseEmptyView.EmptyViewListener() {

            @Override
            public void onErrorViewClick(BaseEmptyView view) {
                emptyView.showLoading();
                loadData();
            }
        });

    }

    @Override
    protected void onTvLeftClick() {
        finish();
    }

    /**
     * Nothing is sent unless the form reports that its required items are filled. Edit mode
     * updates the record and create mode creates a new one.
     */
    @Override
    protected void onTvRightNextClick() {

        if (dataView.isMustItemFill(mIsEdit)) {
            if (mIsEdit) {
                updateTrail();
                MobclickAgent.onEvent(this, "o_Preservation");
            } else {
                createTrail();
            }
        }
    }

    /**
     * Builds the parameters for create and update. Audit and distribution fields are skipped, and
     * every other item value is copied into both entity and the map. The region fields, the
     * current employee as owner, tag ids and the source markers are added after the loop.
     */
    private Map<String, String> getParamsField() {
        Map<String, String> paramsMap = new HashMap<String, String>();

        for (CustomItem item : customItems) {
            if ("createdDate".equals(item.getMappingName()) //
                    || "createdBy".equals(item.getMappingName()) //
                    || "updatedDate".equals(item.getMappingName()) //
                    || "updatedBy".equals(item.getMappingName()) //
                    || "followPeriod".equals(item.getMappingName())//
                    || "distributeDate".equals(item.getMappingName())//
                    || "distributeStatus".equals(item.getMappingName())) {
                continue;
            }
            entity.put(item.getMappingName(), item.getValue());
            // In create mode the pool item is sent under "poolId" instead of its own mapping name.
            if (item.getMappingName().equals("cust_pool") && !mIsEdit) {
                paramsMap.put("poolId", item.getValue());
            } else {
                paramsMap.put(item.getMappingName(), item.getValue());
            }
            // Gender is sent as a code. An empty value becomes "" and the loop moves on to the
            // next item. A value equal to the fixed string maps to "0", and any other value maps
            // to "1".
            if ("gender".equals(item.getMappingName())) {
                if (!StringUtils.hasLength(item.getValue())) {
                    paramsMap.put(item.getMappingName(), "");
                    continue;
                }
                paramsMap.put(item.getMappingName(), "\u7537".equals(item.getValue()) ? "0" : "1");
            }
        }
        // A newly picked location supplies lat, lng, county and street, and only edit mode copies
        // them into entity. Without a pick, the values stored in entity are sent as they are.
        if (addrInfo != null) {
            paramsMap.put("lat", String.valueOf(addrInfo.latitude));
            paramsMap.put("lng", String.valueOf(addrInfo.longitude));
            paramsMap.put("county", String.valueOf(addrInfo.area));
            paramsMap.put("street", String.valueOf(addrInfo.townShip));
            if (mIsEdit) {
                entity.put("lat", String.valueOf(addrInfo.latitude));
                entity.put("lng", String.valueOf(addrInfo.longitude));
                entity.put("county", String.valueOf(addrInfo.area));
                entity.put("street", String.valueOf(addrInfo.townShip));
            }
        } else {
            paramsMap.put("lat", entity.get("lat"));
            paramsMap.put("lng", entity.get("lng"));
            paramsMap.put("county", entity.get("county"));
            paramsMap.put("street", entity.get("street"));
        }

        // 是否修改过省，市，区
        if (StringUtils.hasLength(provinceStr) && StringUtils.hasLength(cityStr)) {
            paramsMap.put("province", provinceStr);
            paramsMap.put("city", cityStr);

        }
        paramsMap.put("county", areaStr);
        if (StringUtils.hasLength(areaStr)) {
            mCustomer.getEntity().put("county", areaStr);
        }
        // The owner is always the current employee and is sent under both keys. This matches the
        // ownerId item that setData removes from the form.
        paramsMap.put("CONSTANT_OWNERID", String.valueOf(employeeId));
        paramsMap.put("ownerId", String.valueOf(employeeId + ""));
        paramsMap.put("tagIds", getTagIds(dataView.getTags()));
        mCustomer.setTags(dataView.getTags());
        // Scanned records are marked with from = "scan", along with the optional market-activity
        // id and visitor type.
        if (isVcard) {
            paramsMap.put("from", "scan");
        }

        if (!TextUtils.isEmpty(marketActId)) {
            paramsMap.put("activityId", marketActId + "");
        }

        if (!TextUtils.isEmpty(currentType)) {
            paramsMap.put("visitorType", currentType);
        }

        return paramsMap;
    }

    /**
     * Joins the tag ids with commas and no trailing separator, so tags with ids 3, 7 and 9 give
     * "3,7,9". A null list or an empty list gives "".
     */
    private String getTagIds(List<Tag> tags) {
        String s = "";
        if (tags == null) {
            s = "";
        } else {
            StringBuffer tagIds = new StringBuffer();
            for (int i = 0; i < tags.size(); i++) {
                tagIds.append(tags.get(i).getTagid());
                if (i != tags.size() - 1) {
                    tagIds.append(",");
                }
            }
            s = tagIds.toString();
        }
        return s;
    }

    private RequestResult<TrailInfo> updateCustomerRequestResult;

    /**
     * Sends the edited values. The id comes from mTrailId when it is present, or from the entity's
     * own "id" otherwise. Any earlier update still in flight is cancelled before the new one
     * starts.
     */
    private void updateTrail() {
        Map<String, String> paramsMap = getParamsField();
        if (paramsMap != null) {
            paramsMap.put("id", mTrailId == null ? entity.get("id") : mTrailId);
            if (updateCustomerRequestResult != null) {
                updateCustomerRequestResult.cancle();
                updateCustomerRequestResult = null;
            }
            showDialog();
            updateCustomerRequestResult = HttpRequestProxy.getInstance().request(TrailInfo.class, R.string.action_update_trail, paramsMap,
                    new SubRequestCallback<TrailInfo>() {
                        @Override
                        public void success(final TrailInfo trailInfo) {
                            try {
                                showToast(R.string.trail_edit_success);
                                Bundle data = new Bundle();
                                data.putSerializable("key_trail", trailInfo);
                                Intent intent = new Intent();
                                intent.setAction("com.action.trail.info.update");
                                intent.putExtras(data);
                                intent.putExtra("data", trailInfo);

                                String deptName = dataView.getItemTextViewName("deptName");
                                if (StringUtils.hasLength(deptName)) {
                                    mCustomer.getEntity().put("deptName", deptName);
                                }
                                intent.putExtra("CustomerBase", mCustomer);
                                LocalBroadcastManager.getInstance(TrailCreateActivity.this.getApplicationContext()).sendBroadcast(intent);
                                setResult(RESULT_OK, intent);
                                finish();
                            } catch (Exception e) {
                                showToast(R.string.trail_edit_fail);
                                logger.error("Exception: " + Utils.getStackTrace(e));
                            } finally {
                                dismissDialog();
                            }
                        }

                        // On either failure only the progress dialog is dismissed, so the form
                        // stays open and the user can save again.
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

    private RequestResult<TrailInfo> newCustomerRequestResult;

    /**
     * Creates a new record. When a market-activity id was passed, the market-activity add action
     * is used instead of the plain create action.
     */
    private void createTrail() {
        if (newCustomerRequestResult != null) {
            newCustomerRequestResult.cancle();
            newCustomerRequestResult = null;
        }
        Map<String, String> paramsMap = getParamsField();
        if (paramsMap != null) {
            int action;
            if (!TextUtils.isEmpty(marketActId)) {
                action = R.string.action_market_act_add_trail;
            } else {
                action = R.string.action_create_trail;
            }
            showDialog();
            // Returns the new id and company name to the caller. A record created from a scan also
            // sends a local broadcast with the removal action and an empty bundle.
            newCustomerRequestResult = HttpRequestProxy.getInstance().request(TrailInfo.class, action, paramsMap, new SubRequestCallback<TrailInfo>() {
                @Override
                public void success(TrailInfo trailInfo) {
                    try {
                        showToast(R.string.trail_tip_create_success);
                        Intent intent = new Intent();
                        intent.putExtra("id", trailInfo.getId() + "");
                        intent.putExtra("name", trailInfo.getCompName());
                        setResult(RESULT_OK, intent);
                        if (isVcard) {
                            sendBroadcastLocal("com.action.trail_info_remove", new Bundle());
                        }
                        finish();
                    } catch (Exception e) {
                        logger.error("Exception: " + Utils.getStackTrace(e));
                    } finally {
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

    private RequestResult<TerritoriesList> territoriesListRequestResult;

    /**
     * Fetches the territory list and stores it in the local DAO. When isShowDialog is true, the
     * progress dialog is shown and the picker opens after the data is stored. Any earlier
     * territory request is cancelled first.
     */
    private void loadTerritories(final boolean isShowDialog) {
        if (territoriesListRequestResult != null) {
            territoriesListRequestResult.cancle();
            territoriesListRequestResult = null;
        }
        if (isShowDialog) {
            showDialog();
        }
        territoriesListRequestResult = HttpRequestProxy.getInstance().request(new TypeToken<Result<TerritoriesList>>() {
        }.getType(), R.string.action_get_territories, null, new SubRequestCallback<TerritoriesList>() {

            @Override
            public void success(TerritoriesList result) {
                if (result != null && result.getTerritories() != null) {
                    // Data is stored and the picker shown only while the activity is not
                    // finishing.
                    if (TrailCreateActivity.this != null && !TrailCreateActivity.this.isFinishing()) {
                        tDao.addTerritories(result.getTerritories());
                        dismissDialog();
                        if (isShowDialog) {
                            showSelectCity();
                        }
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
     * Opens the province/city/area picker. It starts at the current region when both province and
     * city are known, and with no preselection otherwise.
     */
    private void showSelectCity() {

        dialog = CityDialog.newInstance();
        dialog.setNeedArea(true);
        dialog.setOnCitySelectListener(new CityDialog.OnCitySelected() {

            @Override
            public void onCitySelected(String province, String city, int provinceID) {

            }

            // The chosen region replaces the current one. It is submitted by getParamsField and
            // overrides a county that came from a picked location.
            @Override
            public void onAreaSelected(String province, String city, String area) {
                provinceStr = province;
                cityStr = city;
                areaStr = area;
                String place = CustomerUtil.getPlace(province, city, area);
                dataView.setArea(place);
                dialog = null;
            }
        });
        if (!TextUtils.isEmpty(provinceStr) && !TextUtils.isEmpty(cityStr)) {
            dialog.show(this, provinceStr, cityStr, areaStr);
        } else {
            dialog.show(this);
        }
    }

    /**
     * Copies the vCard's customerName into compName and cust_addr into address, so the values
     * reach the form fields with those mapping names. It then pushes the whole map into the form.
     * A null map leaves the form unchanged.
     */
    private void initScanData(Map<String, String> entity) {
        if (entity != null) {
            String custName = entity.get("customerName");
            if (StringUtils.hasLength(custName)) {
                entity.put("compName", custName);
            }

            String address = entity.get("cust_addr");
            if (StringUtils.hasLength(address)) {
                entity.put("address", address);
            }

            dataView.setItemData(entity);
        }
    }

    /**
     * The first switch handles the scan result whatever the result code is. Success decodes the
     * card into the form. Cancellation or failure shows the scanner's error message, when there is
     * one, and finishes. The second switch runs only for RESULT_OK and applies tag and location
     * picks.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 40007:
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        Utils.showToast(R.string.contacts_add_contacts_scan_success);
                        String vcard = data.getStringExtra("result_vcf");
                        try {
                            entity = VCardUtil.decodeVCardToCustomer(vcard);
                            if (entity == null) {
                                finish();
                            } else {
                                initScanData(entity);
                            }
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
            default:
                break;
        }
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case 40014: {
                // The tag picker returns its selection as a serialized list under "tags", which
                // replaces the tags shown in the form.
                @SuppressWarnings("unchecked")
                List<Tag> tags = (ArrayList<Tag>) data.getSerializableExtra("tags");
                dataView.setTags(tags, null);
                break;
            }
            case 40010: {
                if (data != null) {
                    // A returned location is applied only if the "location" extra is present.
                    PointInfo info = (PointInfo) data.getSerializableExtra("location");
                    if (info != null) {
                        setAddress(info);
                    }
                }
                break;
            }
        }

    }

    @Override
    protected void onDestroy() {
        if (newCustomerRequestResult != null) {
            newCustomerRequestResult.cancle();
            newCustomerRequestResult = null;
        }
        if (updateCustomerRequestResult != null) {
            updateCustomerRequestResult.cancle();
            updateCustomerRequestResult = null;
        }
        if (loadTrailRequestResult != null) {
            loadTrailRequestResult.cancle();
            loadTrailRequestResult = null;
        }
        super.onDestroy();
    }

    /**
     * Extra key under which callers pass the market-activity id. A non-empty id switches create to
     * the market-activity action and adds "activityId" to the parameters.
     */
    public static final String MARKET_ACT_ID = "marketActId";

    // 字段相异验证
    @Override
    public void onPrompt(String propertyName, String originalValue) {

        // Called by the form view with a field's name and value. For a non-empty value it starts a
        // duplicate query with propertyName and originalValue, observed on the main thread. The
        // subscription is added to the activity's composite subscription.
        if (StringUtils.hasLength(originalValue)) {
            HashMap<String, Object> hashMap = new HashMap<>();
            hashMap.put("propertyName", propertyName);
            hashMap.put("originalValue", originalValue);

            Subscription subscribe = TrailApiWrapper.getInstence().getQueryRepeat(hashMap).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<Object>() {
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
