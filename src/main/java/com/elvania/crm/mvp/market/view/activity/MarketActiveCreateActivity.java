/*
 * Creates, edits or submits changes to a marketing activity: the presenter loads a dynamic form,
 * this activity renders it through a CustomDataView, and it saves the form back through the
 * presenter. onCreate reads the mode from the intent, builds the view and requests data. setData
 * stores the returned items and entity map, and every later save, picker result and show/hide rule
 * reads or edits them in place. The owner, sign-up form, location and approval-process pickers all
 * return through onActivityResult, keyed by request code. View callbacks such as summitApproval
 * and jumpToContractApprove take a saved activity into approval, and the chosen process comes back
 * under request code 910.
 */
package com.elvania.crm.mvp.market.view.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.activity.ContactsActivity;
import com.elvania.crm.activity.contract.ContractApprovalActivity;
import com.elvania.crm.activity.customer.CustomerLocationActivity;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.constant.RequestCode;
import com.elvania.crm.data.holder.SearchDataSetHolder;
import com.elvania.crm.data.model.Employee;
import com.elvania.crm.data.model.PointInfo;
import com.elvania.crm.data.model.approval.DocumentDetail;
import com.elvania.crm.data.model.customer.saas.CustomItem;
import com.elvania.crm.data.model.customer.saas.CustomerBase;
import com.elvania.crm.listener.DataItemHelpClickListener;
import com.elvania.crm.listener.DataItemInfoListener;
import com.elvania.crm.listener.DataItemSelectChangeListener;
import com.elvania.crm.listener.DataViewOnClickListener;
import com.elvania.crm.listener.SearchDataSetAccessible;
import com.elvania.crm.listener.SignSettingOnClickListener;
import com.elvania.crm.mvp.market.bean.MarketActStateEnum;
import com.elvania.crm.mvp.market.callback.AreaSelectListener;
import com.elvania.crm.mvp.market.presenter.MarketActCreatePresenter;
import com.elvania.crm.mvp.market.utils.CommUtils;
import com.elvania.crm.mvp.market.view.IMarketActCreateView;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.UserInfoUtil;
import com.elvania.crm.util.Utils;
import com.elvania.crm.util.customer.CustomerUtil;
import com.elvania.crm.widget.customer.ChangeTextOrLineColorListener;
import com.elvania.crm.widget.customer.ConfirmDialog;
import com.elvania.crm.widget.customer.CustomDataView;
import com.elvania.crm.widget.empty.BaseEmptyView;
import com.elvania.crm.widget.empty.EmptyView;
import com.elvania.saas.crm.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 新建市场活动 1,编辑市场活动 2 通过市场活动id
 */
public class MarketActiveCreateActivity extends CommonActivity implements IMarketActCreateView, SearchDataSetAccessible<Employee>{

    public static String IS_SUBMIT = "isSubmit";

    /**
     * 市场活动的状态
     */
    public static final String MARKET_ACT_STATE = "marketActState";

    /**
     * Raw state value from the MARKET_ACT_STATE extra. handleIsSummitApproval compares it with the
     * MarketActStateEnum values to decide whether to offer approval after a save.
     */
    private String currentMarketState;

    public static final String MARKET_ID = "market_id";

    /**
     * 新建市场活动
     */
    public static final int CREATE_MARKET_ACTIVE = 0;

    /**
     * 编辑市场活动
     */
    public static final int EDIT_MARKET_ACTIVE = 1;

    public static final String FROM_DETAIL_DATA = "from_detail_data";

    public static final String JUMP_TAG = "from_market_active_tag";

    /**
     * Mode returned by the presenter's reading of the intent. initView treats 1 as new and 2 as
     * edit, and the must-fill check and the owner picker gate also depend on whether it is 1.
     */
    private int currentType;

    @BindView(R.id.marketact_create_detail)
    CustomDataView mCustomDataView;

    @BindView(R.id.market_act_empty_view)
    EmptyView mEmptyView;

    @BindView(R.id.tv_create_draft_save)
    TextView mDraftTv;

    @BindView(R.id.tv_create_approval_save_submit)
    TextView mApprovalTv;

    /**
     * Form items from the last setData call. Saves, validations and the owner pick result change
     * these objects in place, so the list stays null until data has loaded.
     */
    private List<CustomItem> mItems;

    private CommUtils mCommUtils;

    /**
     * Region parts sent with every save. setData fills them from the entity, and the area picker
     * or a chosen location overwrites them later.
     */
    private String provinceStr, cityStr, areaStr;

    /**
     * Raw field map from the server. It supplies id, ownerId and applyForm, and applyForm is
     * rewritten here after the sign-up settings screen returns.
     */
    private Map<String, String> entity;

    private String market_id;

    private PointInfo addrInfo;

    private MarketActCreatePresenter marketActCreatePresenter;

    private TextView mOverTimeTv;

    private View mLine;

    /**
     * Approval flag as last reported through setIsNeedApproval. It is passed to the data view in
     * setData and to saveData.
     */
    private boolean isSubmit;// 是否提交审批

    private boolean isNeedApproval;// 是否需要审批

    // 数据修改页面
    public static final String IS_ACT_MODIFY = "is_act_modify";

    /**
     * Id of the saved activity, reported through summitApproval. It is submitted when a process
     * choice arrives under 910 and no document is being edited.
     */
    private long activityId;

    /**
     * Existing approval document received through setDocumentData. When present, a process choice
     * submits a modification of it, and it is also passed to the approval screen.
     */
    private DocumentDetail documentDetailAsEdit;

    private boolean isActModify = false; // 是否是变更页面

    @BindView(R.id.contract_save_parent_view)
    LinearLayout mBtnParentLL;

    /**
     * Order matters here: handleIntent needs the presenter, initView needs currentType and
     * isActModify from the intent, and handleReq needs market_id. The approval check with false
     * runs before any of these.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ButterKnife.bind(this);
        marketActCreatePresenter = new MarketActCreatePresenter(this);
        marketActCreatePresenter.addCompositeSubscription(mCompositeSubscription);
        marketActCreatePresenter.checkIsSubmitApproval(false);
        handleIntent(getIntent());
        initData();
        initView();
        handleReq();
    }

    private void initData() {
        mCommUtils = new CommUtils();
    }

    private void handleReq() {
        requestData(market_id);
    }

    /**
     * Title and buttons follow the mode. Change mode and edit mode hide the bottom draft/submit
     * bar, and only change mode labels the top-right action as submit to approval instead of save.
     */
    private void initView() {
        setTvLeft(0, R.mipmap.common_back);
        getTopbarTitle().setVisibility(View.VISIBLE);
        if (isActModify) {
            getTopbarTitle().setText("市场活动变更");
            mBtnParentLL.setVisibility(View.GONE);
        } else if (currentType == 1) { //新建市场活动
            getTopbarTitle().setText("新建活动");
        } else if (currentType == 2){ //编辑市场活动
            getTopbarTitle().setText("编辑活动");
            mBtnParentLL.setVisibility(View.GONE);
        }
        if (isActModify) {
            setTvRightNextText(R.string.contract_operation_submit_to_approval);
        } else {
            setTvRightNextText(R.string.common_save);
        }
        mEmptyView.setEmptyViewListener(emptyViewListener);
        mCustomDataView.setOnDataViewClickListener(dataViewOnClickListener);
        mCustomDataView.setChangeTextOrLineColorListener(changeTextOrLineColorListener);


        mCustomDataView.setDataItemInfoListener(dataItemInfoListener);
        mCustomDataView.setDataItemSelectChangeListener(dataItemSelectChangeListener);
        mCustomDataView.setDataItemHelpClickListener(dataItemHelpClickListener);

        mCustomDataView.setAreaOnClickListener(areaOnClickListener);
        mCustomDataView.setSignListener(signSettingOnClickListener);

        mDraftTv.setOnClickListener(draftOnClickListener);
        mApprovalTv.setOnClickListener(approvalOnClickListener);
    }


    /**
     * Saves with type 0, the same call the top-right action makes outside change mode.
     */
    View.OnClickListener draftOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SaveByDraftOrApproval(0);
        }
    };

    /**
     * Repeats the presenter's approval check, this time with true; onCreate made the same check
     * with false.
     */
    View.OnClickListener approvalOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CheckIsSubmitApproval();
        }
    };

    View.OnClickListener areaOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mCommUtils.getAreaInfo(MarketActiveCreateActivity.this, areaSelectListener);
        }
    };

    /**
     * Stores the chosen region parts for the next save and shows the combined place text on the
     * area row.
     */
    AreaSelectListener areaSelectListener = new AreaSelectListener() {
        @Override
        public void area(String place, String province, String city, String area) {
            provinceStr = province;
            cityStr = city;
            areaStr = area;
            mCustomDataView.setArea(place);
        }
    };

    /**
     * Opens sign-up settings with the selected and unselected lists. The result, handled under
     * MARKET_SIGN_SETTING, becomes the applyForm id list.
     */
    SignSettingOnClickListener signSettingOnClickListener = new SignSettingOnClickListener() {
        @Override
        public void toSignSettingActivity(List<CustomItem> marketSignSettingInfoList, List<CustomItem> unMarketSignSettingInfoList, boolean isEdit) {
            Intent intent = new Intent(MarketActiveCreateActivity.this, MarketSignSettingActivity.class);
            intent.putExtra(MarketSignSettingActivity.SIGN_SELECT_LIST, (Serializable) marketSignSettingInfoList);
            intent.putExtra(MarketSignSettingActivity.SIGN_UNSELECT_LIST, (Serializable) unMarketSignSettingInfoList);
            intent.putExtra(MarketSignSettingActivity.SIGN_IS_EDIT, isEdit);
            startActivityForResult(intent,RequestCode.MARKET_SIGN_SETTING);
        }
    };

    /**
     * The two checks run independently, and any other mapping name shows no dialog.
     */
    DataItemHelpClickListener dataItemHelpClickListener = new DataItemHelpClickListener() {
        @Override
        public void onClickHelpImg(String mappingName) {
            if ("benefitsEndDate".equals(mappingName)) {
                showHelpDialog("活动相关数据管理和统计的截止时间");
            }
            if ("operateEffectiveDay".equals(mappingName)) {
                showHelpDialog("超过操作期限后,无法查看线索、客户数据详情和分配、转移这些数据");
            }
        }
    };

    public void showHelpDialog(String msg) {
        final ConfirmDialog mConfirmDialog = new ConfirmDialog(this);
        mConfirmDialog.setContentView(R.layout.confirm_dialog_update_package_exit);
        mConfirmDialog.setMessageText(msg);
        mConfirmDialog.show();
    }

    /**
     * Last known values of the needApply and needCharge items. They are compared with 是 and 否 to
     * decide which child fields show.
     */
    private String currentApplyState;// 当前报名表单状态
    private String currentIsChargeState;// 当前报名是否收费状态

    /**
     * Reacts when the user changes a select item. needApply toggles the sign-up children, and the
     * charge children along with them. needCharge toggles only the charge children and records its
     * new value, so a later sign-up reveal knows whether to show them.
     */
    DataItemSelectChangeListener dataItemSelectChangeListener = new DataItemSelectChangeListener() {
        @Override
        public void changed(CustomItem customItem, String textValue) {
            // 是否报名
            if ("needApply".equals(customItem.getMappingName())) {
                if ("是".equals(textValue)) {
                    showView(true);
                } else if ("否".equals(textValue)) {
                    hiddenView(true);
                }
            }
            // 是否收费
            if ("needCharge".equals(customItem.getMappingName())) {
                currentIsChargeState = textValue;
                if ("是".equals(textValue)) {
                    showView(false);
                } else if ("否".equals(textValue)) {
                    hiddenView(false);
                }
            }
        }
    };

    private HashMap<String, String> mParams = new HashMap<>();
    private HashSet<View> mApplyViews = new HashSet<>();
    private HashSet<View> mIsChargeViews = new HashSet<>();
    /**
     * -1 means the parent item has not been reported yet, so children can be grouped only after
     * their parent's id is known.
     */
    private long mApplyId = -1;
    private long mIsChargeId = -1;

    /**
     * Called once per rendered item. It tags the view with its item so that show/hide can later
     * flip the item's required flag. A child is grouped only if its parent was reported first:
     * needApply with id 5 sets mApplyId to 5, and a later item with parentId 5 joins mApplyViews.
     */
    DataItemInfoListener dataItemInfoListener = new DataItemInfoListener() {
        @Override
        public void itemInfo(View view, CustomItem item, String itemName, String itemValue) {
            view.setTag(item);
            // 是否报名
            if (item != null && "needApply".equals(item.getMappingName())) {
                mApplyId = item.getId();
                currentApplyState = itemValue;
            }
            // 报名表单
            if (item != null && "applyForm".equals(item.getMappingName())) {
                // applyForm points mApplyId at its own parent, so applyForm itself and later
                // siblings under that parent are grouped with the sign-up fields.
                mApplyId = item.getParentId();
            }
            // 地址信息 查询位置
            if (item != null && "address".equals(item.getMappingName())) {
                // Adds a location icon to the address row. The picked place returns under request
                // code 40010 and setAddress writes it into the form.
                mCustomDataView.setLocationView("address", R.mipmap.icon_location, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(MarketActiveCreateActivity.this, CustomerLocationActivity.class);
                        startActivityForResult(i, 40010);
                    }
                });
            }
            // 是否收费
            if (item != null && "needCharge".equals(item.getMappingName())) {
                mIsChargeId = item.getId();
                currentIsChargeState = itemValue;
            }
            // The -1 guard stops items whose parentId is -1 from matching while no sign-up parent
            // has been seen.
            if (item != null && mApplyId == item.getParentId() && mApplyId != -1) {
                mApplyViews.add(view);
            }
            if (item != null && mIsChargeId != -1 && mIsChargeId == item.getParentId()) {
                mIsChargeViews.add(view);
            }

            //handle是否报名第一次显示与隐藏
            handleFirstShowAndHiddenForApply(view, item, itemName, itemValue);
        }

    };

    /**
     * Hiding sign-up also hides the charge fields, because charging sits under sign-up. Hiding
     * charge leaves the sign-up fields as they are.
     */
    private void hiddenView(boolean isApply) {
        if (isApply) {
            hiddenCirculate(mApplyViews);
            hiddenCirculate(mIsChargeViews);
        } else {
            hiddenCirculate(mIsChargeViews);
        }
    }

    /**
     * Revealing sign-up shows the charge fields only when needCharge is currently 是. This way,
     * turning sign-up back on does not expose charge fields that are switched off.
     */
    private void showView(boolean isApply) {
        if (isApply) {
            // 是否报名
            displayCirculate(mApplyViews);
            // 是否收费
            if ("是".equals(currentIsChargeState)) {
                displayCirculate(mIsChargeViews);
            }
        } else {
            // 是否收费
            displayCirculate(mIsChargeViews);
        }
    }

    /**
     * Shows each view and marks its tagged item as required. The cast relies on itemInfo having
     * tagged every view added to these sets.
     */
    private void displayCirculate(Set<View> views) {
        Iterator<View> iterator = views.iterator();
        while (iterator.hasNext()) {
            View view = iterator.next();
            CustomItem item = (CustomItem) view.getTag();
            view.setVisibility(View.VISIBLE);
            item.setMust(true);
        }
    }
    /**
     * Counterpart of displayCirculate: hides each view and clears its item's required flag.
     */
    private void hiddenCirculate(Set<View> views) {
        Iterator<View> iterator = views.iterator();
        while (iterator.hasNext()) {
            View view = iterator.next();
            view.setVisibility(View.GONE);
            ((CustomItem) view.getTag()).setMust(false);
        }
    }

    /**
     * Works from the stored states rather than the passed item, so it reapplies visibility to both
     * whole groups. A null or unrecognised apply state changes nothing.
     */
    private void handleFirstShowAndHiddenForApply(View view, CustomItem item, String itemName, String itemValue){
        if ("是".equals(currentApplyState)) {
            displayCirculate(mApplyViews);
            if ("是".equals(currentIsChargeState)) {
                displayCirculate(mIsChargeViews);
            } else if ("否".equals(currentIsChargeState)) {
                hiddenCirculate(mIsChargeViews);
            }
        } else if ("否".equals(currentApplyState)) {
            hiddenCirculate(mApplyViews);
            hiddenCirculate(mIsChargeViews);
        }
    }

    /**
     * Remembers the end-time row's divider and the state row's value view so overTime can recolour
     * them later. Here the divider turns red only if the end-time row was reported before an
     * overdue value.
     */
    ChangeTextOrLineColorListener changeTextOrLineColorListener = new ChangeTextOrLineColorListener() {
        @Override
        public void setTextColorAndLineColor(View line, TextView labelName, TextView labelValue) {
            if ("结束时间".equals(labelName.getText())) {
                mLine = line;
            }
            if ("活动状态".equals(labelName.getText())) {
                mOverTimeTv = labelValue;
            }
            if ("已超时".equals(labelValue.getText())) {
                labelValue.setTextColor(getResources().getColor(R.color.red));
                if (mLine != null) {
                    mLine.setBackgroundColor(getResources().getColor(R.color.red));
                }
            }
        }
    };

    /**
     * CONTACT opens the owner picker only in new mode (type 1), and CUSTOMER opens sign-up
     * settings. Both are gated by the same transfer privilege check on MarketActivity.
     */
    DataViewOnClickListener dataViewOnClickListener = new DataViewOnClickListener() {
        @Override
        public void onSearchBusiness(Common.Module module, String parentId, String parentName) {
            if (module.getValue() == Common.Module.CONTACT.getValue() && currentType == 1) {
                if (DataUtils.isPrivileged("MarketActivity", "transfer", employeeId)) {
                    toContactsActivity();
                } else {
                    Utils.showToast("没有更换负责人权限");
                }
            } else if (module.getValue() == Common.Module.CUSTOMER.getValue()) {
                if (DataUtils.isPrivileged("MarketActivity", "transfer", employeeId)) {
                    toSignUpActivity();
                } else {
                    Utils.showToast("没有报名表单设置权限");
                }
            }
        }
    };

    /**
     * 选择活动负责人
     */
    private SearchDataSetHolder<Employee> searchDataSetHolder = new SearchDataSetHolder<>();

    /**
     * When the entity has an owner, clears the holder and sets its filter to that owner: the last
     * pick if there is one, otherwise the entity's ownerId. A non-numeric ownerId makes
     * Long.valueOf throw.
     */
    private void toContactsActivity() {
        Intent intent = new Intent(this, ContactsActivity.class);
        if (entity != null && entity.get("ownerId") != null) {
            ArrayList<Employee> filterEmps = new ArrayList<>();
            Employee employee = new Employee();
            if (searchDataSetHolder.getSelectedDataSet() != null && searchDataSetHolder.getSelectedDataSet().size() != 0) {
                employee.setId(searchDataSetHolder.getSelectedDataSet().get(0).getId());
            } else {
                employee.setId(Long.valueOf(entity.get("ownerId")));
            }
            filterEmps.add(employee);
            searchDataSetHolder.clear();
            searchDataSetHolder.setFilterDataSet(filterEmps);
        }
        intent.putExtra("module", Common.Module.CUSTOMER.getValue());
        intent.putExtra("radio", true);
        startActivityForResult(intent, 40001);
    }

    /**
     * Opens sign-up settings without any lists. Its result shares MARKET_SIGN_SETTING with the
     * sign-setting listener.
     */
    private void toSignUpActivity() {
        Intent intent = new Intent(this, MarketSignSettingActivity.class);
        startActivityForResult(intent,RequestCode.MARKET_SIGN_SETTING);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Owner pick: only the first selected employee is used, and both the ownerId and deptName
        // items are updated in the item list and on screen.
        if (requestCode == 40001 && data != null) {
            List<Employee> eList = searchDataSetHolder.getSelectedDataSet();
            if (eList != null && eList.size() != 0) {
                for (int x = 0; x < mItems.size(); x++) {
                    if ("ownerId".equals(mItems.get(x).getMappingName())) {
                        CustomItem customItem = mItems.get(x);
                        customItem.setValue("" + eList.get(0).getDisplayName());
                        customItem.setId(eList.get(0).getUserId());
                        mCustomDataView.setItemData("ownerId", eList.get(0).getDisplayName());
                    }

                    if ("deptName".equals(mItems.get(x).getMappingName())) {
                        CustomItem customItem = mItems.get(x);
                        customItem.setValue("" + eList.get(0).getDisplayName());
                        customItem.setId(eList.get(0).getDeptId());
                        mCustomDataView.setItemData("deptName", eList.get(0).getDeptName());
                    }
                }
            }
        }

        // The switch runs after the owner block, so 40001 falls through to default here.
        switch (requestCode) {
            case 910:
                // Process choice from the approval screen. A missing processId (default -1) does
                // nothing, and notifyExecuted "1" is sent as true. An existing document is
                // modified; otherwise the saved activityId is submitted.
                if(data != null){
                    Long processId = data.getLongExtra("processId", -1L);
                    String notifyExecuted = data.getStringExtra("notifyExecuted");
                    String cc = data.getStringExtra("cc");
                    if (processId != -1) {
                        showDialog();
                        if(documentDetailAsEdit != null){
                            marketActCreatePresenter.submitModifyContractApproveDocument(documentDetailAsEdit.getId(), processId, cc, "1".equals(notifyExecuted), employeeId);
                        } else {
                            marketActCreatePresenter.submitContractApproveDocument(activityId, processId, cc, "1".equals(notifyExecuted), employeeId);
                        }
                    }
                }
                break;
            case RequestCode.MARKET_SIGN_SETTING :
                if(data != null){
                try {
                    // Joins the selected ids with commas and trims the trailing one: ids 3 and 7
                    // build "3,7," and end as "3,7". An empty list stores an empty string. A
                    // missing list or entity throws, the exception is caught, and applyForm stays
                    // unchanged.
                    List<CustomItem> mlist = (List<CustomItem>) data.getSerializableExtra(MarketSignSettingActivity.SIGN_SELECT_LIST);
                    String applyForm = "";
                    for (CustomItem item : mlist){
                        applyForm += item.getId()+",";
                    }
                    if (applyForm.length() > 0 && applyForm.contains(",")){
                        applyForm = applyForm.substring(0, applyForm.length() - 1);
                    }
                    entity.put("applyForm", applyForm);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                }
                break;
            case 40010:
                if (data != null) {
                    PointInfo info = (PointInfo) data.getSerializableExtra("location");
                    if (info != null) {
                        setAddress(info);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * The address text is the location's address followed by its name. The region parts go both
     * into the form fields and into the fields used on save, and the area row shows the combined
     * place.
     */
    private void setAddress(PointInfo location) {
        addrInfo = location;
        Map<String, String> addrs = new HashMap<>();
        String address = location.address + location.name;
        provinceStr = location.province;
        cityStr = location.city;
        areaStr = location.area;
        addrs.put("address", address);
        addrs.put("country", location.country);
        addrs.put("province", provinceStr);
        addrs.put("city", cityStr);
        addrs.put("county", areaStr);
        mCustomDataView.setItemData(addrs);

        String place = CustomerUtil.getPlace(provinceStr, cityStr, areaStr);
        mCustomDataView.setArea(place);
    }

    /**
     * In change mode the id must parse as a long. A null or non-numeric id is caught, so no
     * request is sent and the loading view stays on screen.
     */
    private void requestData(String id) {
        mEmptyView.showLoading();
        if (isActModify){
            try {
                marketActCreatePresenter.requestModifyData(Long.valueOf(id));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        } else {
            marketActCreatePresenter.requestData(id);
        }
    }

    /**
     * Missing extras leave the state null and the change flag false.
     */
    private void handleIntent(Intent intent) {
        market_id = intent.getStringExtra(MARKET_ID);
        currentType = marketActCreatePresenter.handleIntent(intent);

        currentMarketState = intent.getStringExtra(MARKET_ACT_STATE);

        isActModify = intent.getBooleanExtra(IS_ACT_MODIFY, false);
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.market_act_create_layout;
    }

    /**
     * Retrying from the error view repeats the initial load with the same id.
     */
    BaseEmptyView.EmptyViewListener emptyViewListener = new BaseEmptyView.EmptyViewListener() {
        @Override
        public void onErrorViewClick(BaseEmptyView view) {
            requestData(market_id);
        }
    };

    /**
     * Stores the items and entity for later saves and renders them, passing isSubmit as it stands
     * at this moment. It hides the state row in change mode and seeds the region fields from the
     * entity's province, city and county.
     */
    @Override
    public void setData(CustomerBase data) {
        mItems = data.getItems();
        entity = data.getEntity();
        mEmptyView.showContent();
        mCustomDataView.setUnit(UserInfoUtil.unit);
        mCustomDataView.setIsSubmit(isSubmit);

        mCustomDataView.setFromItems(data.getFromItems());
        mCustomDataView.addFromItem(mItems, data.getEntity(), this, currentType);

        if(isActModify){
            mCustomDataView.hideView("state");
        }
        provinceStr = entity.get("province");
        cityStr = entity.get("city");
        areaStr = entity.get("county");
    }

    @Override
    public void dissmissDialog() {
        dismissDialog();
    }

    /**
     * Top-right action: change mode submits a modification, and every other mode saves with type
     * 0.
     */
    @Override
    protected void onTvRightNextClick() {
        super.onTvRightNextClick();
        isClickSave = true;
        if (isActModify){
            ModifyMarketAct();
        } else {
            SaveByDraftOrApproval(0);
        }
    }

    /**
     * Checks required items first (type 1 counts as new), then start/end time, then formats. Only
     * after all three pass does it send a modification with the entity id and applyForm. The wait
     * dialog is shown before the two presenter checks run.
     */
    private void ModifyMarketAct(){
        if(mCustomDataView.isMustItemFill(currentType != 1)){
            showDialog();
            if (!marketActCreatePresenter.checkStartTimeAndEndTime(mItems)) {
                return ;
            }
            if (!marketActCreatePresenter.checkFormat(mItems)) {
                return;
            }
            marketActCreatePresenter.saveModifyData(mItems, entity.get("id"), provinceStr, cityStr, areaStr , true, entity.get("applyForm"), 0);
        }

    }


    /**
     * Runs the same checks as ModifyMarketAct, then saves through the presenter, sending the type,
     * approval flag, mode and applyForm along with the items.
     */
    @Override
    public void SaveByDraftOrApproval(int type) {
        if(mCustomDataView.isMustItemFill(currentType != 1)){
            showDialog();
            if (!marketActCreatePresenter.checkStartTimeAndEndTime(mItems)) {
                return ;
            }
            if (!marketActCreatePresenter.checkFormat(mItems)) {
                return;
            }
            marketActCreatePresenter.saveData(type,mCustomDataView, mItems, entity.get("id"), provinceStr, cityStr, areaStr, isSubmit, currentType, entity.get("applyForm"));
        }
    }

    private void CheckIsSubmitApproval() {
        marketActCreatePresenter.checkIsSubmitApproval(true);
    }

    /**
     * 是否需要审批
     *
     * @param activityActId
     */
    private void handleIsSummitApproval(final long activityActId) {
        // 状态是计划中、活动中、已结束、已终止或新建时才提交审批
        if (MarketActStateEnum.PLANNED.getValue().equals(currentMarketState) || MarketActStateEnum.ONGOING.getValue().equals(currentMarketState)
				|| MarketActStateEnum.END.getValue().equals(currentMarketState)
				|| MarketActStateEnum.TERMINATION.getValue().equals(currentMarketState)
				|| currentType == 1) {
            // A matching state, or new mode, offers approval. Confirm loads the document info for
            // the saved activity, and cancel closes the page with result 1. Any other state just
            // closes the page.
            final ConfirmDialog confirmDialog = new ConfirmDialog(this);
            confirmDialog.setMessageText("保存成功,是否提交审批？");
            confirmDialog.setShowConfirm(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    confirmDialog.dismiss();
                    marketActCreatePresenter.loadEditDocumentInfos(activityActId);
                }
            });
            confirmDialog.setmCancelClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    finishCurrentPage();
                }
            });
            // Change mode has already chosen to submit, so it loads the document info directly and
            // the dialog is never shown.
            if(isActModify) { //数据变更，不用两次询问
                marketActCreatePresenter.loadEditDocumentInfos(activityActId);
            } else {
                confirmDialog.show();
            }
        } else {
            finishCurrentPage();
        }
    }

    private boolean isClickSave = false;
    /**
     * Back sets RESULT_CANCELED first, so leaving through the confirm dialog reports a cancel,
     * unlike finishCurrentPage.
     */
    @Override
    protected void onTvLeftClick() {
        super.onTvLeftClick();
        setResult(RESULT_CANCELED);
        showConfirmDialog();

    }

    private void showConfirmDialog() {
        final ConfirmDialog confirmDialog = new ConfirmDialog(this);
        confirmDialog.setCenter(true);
        confirmDialog.setMessageText("确定退出？");
        confirmDialog.setmCancelClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
            }
        });
        confirmDialog.setShowConfirm(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        confirmDialog.show();
    }

    /**
     * Uses the views captured by changeTextOrLineColorListener. Until those rows have rendered,
     * the references are null and nothing changes.
     */
    @Override
    public void overTime() {
        if (mOverTimeTv != null) {
            mOverTimeTv.setText("已超时");
            mOverTimeTv.setTextColor(getResources().getColor(R.color.red));
        }
        if (mLine != null) {
            mLine.setBackgroundColor(getResources().getColor(R.color.red));
        }
    }

    @Override
    public void showErrorMessage(String errorMessage) {
        Utils.showToast(errorMessage);
    }

    @Override
    public void showErrorMessage(int errorMessage) {
        Utils.showToast(errorMessage);
    }

    @Override
    public void setDocumentData(DocumentDetail data) {
        documentDetailAsEdit = data;
    }

    @Override
    public void loading() {
        mEmptyView.showLoading();
    }

    @Override
    public void loadNotData() {
        mEmptyView.showEmpty();
    }

    /**
     * Also dismisses the wait dialog before showing the error view, whose retry reloads the data.
     */
    @Override
    public void loadError() {
        dissmissDialog();
        mEmptyView.showError();
    }

    @Override
    public void loadContent() {
    }

    @Override
    public Context getContext() {
        return this;
    }

    /**
     * These accessors expose searchDataSetHolder through SearchDataSetAccessible, and they are
     * where the owner pick is stored.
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


    @Override
    public void showToastMsg(int resId) {
        showToast(resId);
    }

    /**
     * Keeps the id for the 910 result before deciding whether to offer approval.
     */
    @Override
    public void summitApproval(long activityId) {
        this.activityId = activityId;
        handleIsSummitApproval(activityId);
    }

    /**
     * Result code 1 equals Activity.RESULT_FIRST_USER, so callers can tell it apart from the
     * cancel code set on back.
     */
    @Override
    public void finishCurrentPage() {
        setResult(1);
        finish();
    }

    /**
     * Opens the approval screen with a fixed id and the contract item type, attaching the document
     * being edited if there is one. The chosen process returns under 910.
     */
    @Override
    public void jumpToContractApprove() {
        Intent intent = new Intent(MarketActiveCreateActivity.this, ContractApprovalActivity.class);
        intent.putExtra("id", 100001L);
        intent.putExtra("type", Common.ItemTypeEnum.Contract.getValue());
        intent.putExtra("hasRight", true);
        if(documentDetailAsEdit != null){
            intent.putExtra("intent_approval_document_detail", documentDetailAsEdit);
        }
        startActivityForResult(intent, 910);
    }

    /**
     * isSubmit is updated in every mode, but only new mode changes the buttons. When approval is
     * needed, the top-right text is cleared (resource 0) and the draft/submit bar shows; otherwise
     * the top-right save shows and the bar hides.
     */
    @Override
    public void setIsNeedApproval(boolean needAproval) {
        isSubmit = needAproval;
        if(currentType == 1) {
            setTvRightNextText(needAproval ? 0 : R.string.common_save);
            mBtnParentLL.setVisibility(needAproval ? View.VISIBLE : View.GONE);
        }
    }
}
