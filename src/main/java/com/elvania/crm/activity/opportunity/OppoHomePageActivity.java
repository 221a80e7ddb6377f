/*
 * Shows one sales opportunity: it reads the record id from the launching intent, fetches the
 * record with its custom fields, fills a header with name, customer, finish date, stage and follow
 * state, and hands dynamic, detail and related-info tabs to the base home page class. A successful
 * load stores the CustomerBase and its entity map, which the header, the stage picker callback,
 * returned edit results and the detail tab all read and update. A side drawer offers edit,
 * transfer, delete, task, upload, product and competitor actions, most gated by privilege checks,
 * and their results come back through onActivityResult. On leaving, the current values go out as a
 * local broadcast.
 */
package com.elvania.crm.activity.opportunity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.elvania.crm.activity.BaseHomePageActivity;
import com.elvania.crm.activity.document.DocumentUploadActivity;
import com.elvania.crm.activity.task.TaskCreateActivity;
import com.elvania.crm.adapter.customer.RightMenuListAdapter.RightMenuListItem;
import com.elvania.crm.adapter.opportunity.OppoListAdapter;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.constant.Common.HttpStatusCode;
import com.elvania.crm.data.constant.Common.Module;
import com.elvania.crm.data.constant.RequestCode;
import com.elvania.crm.data.holder.SearchDataSetHolder;
import com.elvania.crm.data.model.Employee;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.customer.saas.CustomItem;
import com.elvania.crm.data.model.customer.saas.CustomerBase;
import com.elvania.crm.data.model.opportunity.OppoInfo;
import com.elvania.crm.data.model.opportunity.OppoStageInfo;
import com.elvania.crm.fragment.DynamicFragment;
import com.elvania.crm.fragment.customer.RelatedInfoFragment;
import com.elvania.crm.fragment.opportunity.OppoDetailFragment;
import com.elvania.crm.listener.SearchDataSetAccessible;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.DateUtils;
import com.elvania.crm.util.DisplayUtil;
import com.elvania.crm.util.OperationListener;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.UserInfoUtil;
import com.elvania.crm.util.opportunity.OppoStatusOnClick;
import com.elvania.crm.util.opportunity.OppoUtil;
import com.elvania.crm.widget.SlidingTabIndicator;
import com.elvania.crm.widget.empty.BaseEmptyView;
import com.elvania.crm.widget.empty.BaseEmptyView.EmptyViewListener;
import com.elvania.saas.crm.R;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;

/**
 * Also serves as the employee selection store for the transfer flow: selections set through the
 * SearchDataSetAccessible methods are read back when the transfer result returns.
 */
@SuppressWarnings("unchecked")
public class OppoHomePageActivity extends BaseHomePageActivity implements OnClickListener, SearchDataSetAccessible<Employee> {

    /**
     * Switches between loading, error and content states for the detail request; tapping its error
     * state retries loadData.
     */
    private BaseEmptyView emptyView;
    /**
     * stageLayout opens the stage picker, and llAttentStatus toggles follow state through onClick.
     */
    View               stageLayout, llAttentStatus;

    private TextView      oppoFinishDateTv, stageStatusTv, tvName, attentStatusTv, mOppoNameTv;
    private ImageView     attentionImg;
    private List<Fragment>      fragments                = new ArrayList<Fragment>();
    private DynamicFragment     mDynamicFragment;
    private OppoDetailFragment  mDetailFragment;
    private RelatedInfoFragment relatedInfFragmentS;
    private CustomerBase      mCustomerBase;
    /**
     * Field map of the loaded record. It is replaced on each successful load or edit result and
     * edited in place by the stage callback and the participant-count result.
     */
    private Map<String, String> entity;
    private String              mOppoId;
    private String              mName;
    /**
     * Stage options taken from the record's "stageId" custom item. They are filled once and then
     * reused to turn stage ids into labels.
     */
    private List<Map<String, Object>> stageMap     = null;

    /**
     * Pending detail request, kept so a reload or onDestroy can cancel it.
     */
    private RequestResult<CustomerBase> loadDynamicRequestResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base class runs its own setup first, so the top bar is configured after
        // super.onCreate.
        super.onCreate(savedInstanceState);
        setTvLeft(0, R.mipmap.common_back);
        setTvRightNextDraw(R.mipmap.catalog);
        getTopbarTitle().setText(R.string.oppo_main);
        mOppoId = getIntent().getStringExtra("id");
        // Without an id there is nothing to load, so the activity closes at once.
        if (!StringUtils.hasLength(mOppoId)) {
            finish();
        } else {
            loadData();
        }
    }

    /**
     * Pending follow/unfollow request, cancelled before a new one starts and in onDestroy.
     */
    private RequestResult<Object> attentRequestResult;

    /**
     * Follow state as sent by the server: "1" shows the cancel-follow label, any other value shows
     * the follow label. It stays "1" when the record has no "attention" field.
     */
    private String attentType = "1";

    private void loadData() {
        // Cancels a request that is still running, so only the newest response updates the screen.
        // This matters when the error view's retry calls loadData again.
        if (loadDynamicRequestResult != null) {
            loadDynamicRequestResult.cancle();
            loadDynamicRequestResult = null;
        }
        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("id", mOppoId);
        paramsMap.put("CONSTANT_OWNERID", employeeId + "");
        loadDynamicRequestResult = HttpRequestProxy.getInstance().request(CustomerBase.class, R.string.action_oppo_detailView, paramsMap,
                new SubRequestCallback<CustomerBase>() {
                    @Override
                    public void success(CustomerBase customerBase) {
                        emptyView.showContent();
                        mCustomerBase = customerBase;
                        // Stores the unit in a static field of UserInfoUtil, so other screens see
                        // the unit of the last opportunity loaded here.
                        UserInfoUtil.unit = customerBase.getUnit();
                        entity = mCustomerBase.getEntity();
                        showDetail();
                    }

                    @Override
                    public void responseError(int resultCode, String errorMessage) {
                        emptyView.showError();
                        // For these two status codes the error view is shown and the activity also
                        // closes. Other error codes leave the error view up for a retry.
                        if (resultCode == HttpStatusCode.LOGIN_USER_NOT_FOUND.getValue() || resultCode == HttpStatusCode.CLIENT_ERROR_FORBIDDEN.getValue()) {
                            finish();
                        }
                    }

                    @Override
                    public void serverFailure(RetrofitError error) {
                        emptyView.showError();
                    }
                }, true);
    }

    /**
     * 初始化头部信息视图控件
     *
     */
    private void initDataView() {
        // Returns early when no record is loaded yet. This covers onActivityResult arriving before
        // loadData succeeds.
        if (mCustomerBase == null || mCustomerBase.getEntity() == null) {
            return;
        }
        mName = entity.get("name");
        tvName.setText(mName);
        setOppoName(entity.get("custName"));
        oppoFinishDateTv.setText(entity.get("finishDate"));
        setStageName(entity.get("stageId"));

        // The server's "attention" value overrides the current follow state only when the key is
        // present. Otherwise the previous attentType is kept.
        if (entity.containsKey("attention")) {
            attentType = entity.get("attention");
        }
        changeAttentionTv(attentType);
        // A fresh stage listener is attached on each header refresh. Its callback changes entity
        // and pushes it to the detail tab, so mDetailFragment must already exist, which
        // getFragments ensures.
        stageLayout.setOnClickListener(new OppoStatusOnClick(this, stageStatusTv, mOppoId, employeeId, new OppoListAdapter.OnSelectStageListener() {
            @Override
            public void onComplete(OppoStageInfo info) {
                MobclickAgent.onEvent(OppoHomePageActivity.this, "ab_Demand_determination");
                if (info != null && StringUtils.hasLength(info.getLoseReason())) {
                    // "oppoWinId" in the lose-reason slot marks a win: any old lose reason is
                    // dropped and the shown finish date becomes the current time. The entity's
                    // finishDate is updated only if that key already exists.
                    if ("oppoWinId".equals(info.getLoseReason())) {
                        if (entity.containsKey("loseReason")) {
                            entity.remove("loseReason");
                        }
                        oppoFinishDateTv.setText(DateUtils.getTime());
                        if (entity.containsKey("finishDate")) {
                            entity.put("finishDate", DateUtils.getTime());
                        }
                    } else {
                        entity.put("loseReason", info.getLoseReason());
                    }
                } else {
                    if (entity.containsKey("loseReason")) {
                        entity.remove("loseReason");
                    }
                }
                if (info != null) {
                    // The win rate is stored with a percent sign. For example, a rate of 60
                    // becomes "60%".
                    entity.put("winRate", info.getWinRate() + "%");
                }
                mCustomerBase.setEntity(entity);
                mDetailFragment.setData(mCustomerBase);
            }
        }));
    }

    /**
     * Finds the stage whose id matches stageId and shows its "lable" value. The loop does not stop
     * at the first match, so if ids repeat, the last matching label is shown.
     */
    private void setStageName(String stageId) {
        setStageMap();
        if (stageMap != null) {
            for (Map<String, Object> map : stageMap) {
                // Option ids may come back as decimal numbers. Going through BigDecimal to a long
                // turns 3.0 into "3", so it compares equal to a stageId string of "3".
                BigDecimal decimal = new BigDecimal(String.valueOf(map.get("id")));
                String valuesId = String.valueOf(decimal.longValue());
                if (stageId.equals(valuesId)) {
                    stageStatusTv.setText(String.valueOf(map.get("lable")));
                }
            }
        }
    }

    private void setStageMap() {
        // Runs only while stageMap is null, so the stage options come from the first record that
        // had them. Later reloads keep that list.
        if (stageMap == null && mCustomerBase != null && mCustomerBase.getItems() != null) {
            List<CustomItem> customItemList = mCustomerBase.getItems();
            CustomItem stageItem = null;
            for (CustomItem item : customItemList) {
                // If several items map to "stageId", the last one wins, both for the options and
                // for the item removed below.
                if ("stageId".equals(item.getMappingName())) {
                    stageMap = item.getValues();
                    stageItem = item;
                }
            }
            if (stageItem != null) {
                // Removes the stage item from the record's item list, so anything reading
                // mCustomerBase.getItems() afterwards no longer finds the stage field.
                customItemList.remove(stageItem);
            }
        }
    }

    private void showDetail() {
        initDataView();
        showContent();
    }

    @Override
    protected List<Fragment> getFragments() {
        int id = 0;
        mDynamicFragment = new DynamicFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("id", Long.valueOf(mOppoId));
        bundle.putString("name", mName);
        bundle.putInt("mDynamicType", 25);
        bundle.putInt("mGroupTypeId", Common.ItemTypeEnum.Opportunity.getValue());
        bundle.putLong("employeeId", employeeId);
        mDynamicFragment.setArguments(bundle);
        mDynamicFragment.setScrollTabHolder(this);
        mDynamicFragment.setFragmentPosition(id);
        fragments.add(mDynamicFragment);

        // The detail tab gets the loaded record directly. Later changes reach it through setData
        // rather than by rebuilding the tab.
        mDetailFragment = OppoDetailFragment.newInstance(employeeId, mCustomerBase, mOppoId, Common.ItemTypeEnum.Opportunity.getValue());
        mDetailFragment.setScrollTabHolder(this);
        mDetailFragment.setFragmentPosition(++id);
        fragments.add(mDetailFragment);

        relatedInfFragmentS = RelatedInfoFragment.newInstance(employeeId, mOppoId, mName, Common.Module.opportunity);
        relatedInfFragmentS.setScrollTabHolder(this);
        relatedInfFragmentS.setFragmentPosition(++id);
        relatedInfFragmentS.setUnit(mCustomerBase.getUnit());
        fragments.add(relatedInfFragmentS);

        return fragments;
    }

    @Override
    protected String[] getTitles() {
        // Titles line up by index with the fragments from getFragments. Adding or reordering a tab
        // means changing both methods together.
        List<String> titles = new ArrayList<String>();
        Resources res = getResources();
        titles.add(res.getString(R.string.menu_dynamic));
        titles.add("资料");
        titles.add("相关信息");
        return titles.toArray(new String[] {});
    }

    @Override
    protected View findHeadView() {
        return findViewById(R.id.header);
    }

    @Override
    protected SlidingTabIndicator findTabIndicator() {
        return (SlidingTabIndicator) findViewById(R.id.indicator);
    }

    @Override
    protected ViewPager findViewPager() {
        return (ViewPager) findViewById(R.id.viewpager);
    }

    @Override
    protected DrawerLayout findDrawerLayout() {
        return (DrawerLayout) findViewById(R.id.drawer_layout);
    }

    @Override
    protected View findRightMenu() {
        return findViewById(R.id.right_menu);
    }

    @Override
    protected ListView findRightMenuListTop() {
        return (ListView) findViewById(R.id.right_menu_list1);
    }

    @Override
    protected ListView findRightMenuListBottom() {
        return (ListView) findViewById(R.id.right_menu_list2);
    }

    @Override
    protected List<RightMenuListItem> getMenuItemsTop() {
        List<RightMenuListItem> menuItemsTop = new ArrayList<RightMenuListItem>();
        
        if (DataUtils.isPrivileged("Opportunity", "update", DataUtils.getUserId())) {
            menuItemsTop.add(new RightMenuListItem(getResources().getString(R.string.customer_detail_edit), R.mipmap.rightmenu_cust_edit, 40005));
        }
        if (DataUtils.isPrivileged("Opportunity", "transfer", DataUtils.getUserId())) {
            menuItemsTop.add(new RightMenuListItem(getResources().getString(R.string.oppo_translate), R.mipmap.rightmenu_oppo_translate, 40013));
        }
        if (DataUtils.isPrivileged("Opportunity", "delete", DataUtils.getUserId())) {
            menuItemsTop.add(new RightMenuListItem(getResources().getString(R.string.oppo_del), R.mipmap.rightmenu_oppo_del, -1));
        }
        return menuItemsTop;
    }

    @Override
    protected List<RightMenuListItem> getMenuItemsBottom() {
        // Adding a task is always offered. The other bottom items depend on privilege checks.
        List<RightMenuListItem> menuItemsBottom = new ArrayList<RightMenuListItem>();
        menuItemsBottom
                .add(new RightMenuListItem(getResources().getString(R.string.trail_add_task), R.mipmap.rightmenu_cust_addtask, 40012));
        if (DataUtils.isPrivileged("Competitor", "add", DataUtils.getUserId())) {
            menuItemsBottom
                    .add(new RightMenuListItem(getResources().getString(R.string.upload_file), R.mipmap.rightmenu_oppo_upload, 9003));
        }
        if (DataUtils.isPrivileged("Product", "add", DataUtils.getUserId())) {
            menuItemsBottom
                    .add(new RightMenuListItem(getResources().getString(R.string.add_product), R.mipmap.rightmenu_oppo_add_product, 9004));
        }
        if (DataUtils.isPrivileged("Competitor", "add", DataUtils.getUserId())) {
            menuItemsBottom.add(new RightMenuListItem(getResources().getString(R.string.add_competitors), R.mipmap.rightmenu_oppo_add_competitors,
                    9005));
        }
        return menuItemsBottom;
    }

    @Override
    protected void onMenuItemClick(RightMenuListItem item, AdapterView<?> parent, long id) {
        // OppoInfo is built up front because both transfer and delete need it. Long.valueOf throws
        // if mOppoId is not numeric.
        OppoInfo oppoInfo = new OppoInfo(Long.valueOf(mOppoId));
        switch (parent.getId()) {
            case R.id.right_menu_list1:
                switch (item.getType()) {
                    case 40013:
                        MobclickAgent.onEvent(this, "ab_transfer");
                        // Transfer only starts a selection flow here. The actual transfer request
                        // is sent later, in onActivityResult under RequestCode.OPPO_TRANSFER.
                        OppoUtil.transferOppo(OppoHomePageActivity.this, oppoInfo, employeeId);

                        break;
                    case 40005:
                        MobclickAgent.onEvent(this, "ab_edit");
                        OppoUtil.editOppo(this, true, mOppoId, employeeId);
                        break;
                    case -1:
                        MobclickAgent.onEvent(this, "ab_delete");
                        OppoUtil.delDialog(oppoInfo, this, employeeId, new OperationListener() {
                            @Override
                            public void successful() {
                                // A successful delete closes this page, since the record no longer
                                // exists.
                                finish();
                            }
                        });
                        break;
                }
                break;
            case R.id.right_menu_list2:
                switch (item.getType()) {
                    case 40012:
                        MobclickAgent.onEvent(this, "ab_Add_task");
                        addTasks();
                        break;
                    case 9005:
                        MobclickAgent.onEvent(this, "ab_Add_a_competitor");
                        Intent competitors = new Intent(this, OppoSelectCompetitorActivity.class);
                        competitors.putExtra("id", Long.valueOf(mOppoId));
                        startActivity(competitors);
                        break;
                    case 9003:
                        MobclickAgent.onEvent(this, "ab_Upload_files");
                        Intent i = new Intent(this, DocumentUploadActivity.class);
                        i.putExtra("itemid", Long.valueOf(mOppoId));
                        // Upload is passed a parent id of 0 along with the opportunity id and the
                        // module name.
                        i.putExtra("pid", Long.valueOf(0));
                        i.putExtra("module", Module.opportunity.getName());
                        startActivity(i);
                        break;
                    case 9004:
                        MobclickAgent.onEvent(this, "ab_Add_product");
                        OppoUtil.toAddProduct(this, Long.valueOf(mOppoId));
                        break;
                }
                break;
        }
    }

    @Override
    protected void changPage(int poistion) {
        String mobileId = "";
        switch (poistion) {
            case 0:
                mobileId = "ab_dynamic";
                break;
            case 1:
                mobileId = "ab_data";
                break;
            default:
                break;
        }
        if (StringUtils.hasLength(mobileId)) {
            MobclickAgent.onEvent(this, mobileId);
        }
    }

    /**
     * Holds the filtered and selected employee lists for whichever screen uses this activity
     * through SearchDataSetAccessible.
     */
    private SearchDataSetHolder<Employee> searchDataSetHolder = new SearchDataSetHolder<Employee>();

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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results are handled. The drawer is closed first so the updated page is
        // visible.
        if (resultCode == Activity.RESULT_OK) {
            closeDrawerLayout();
            switch (requestCode) {
                case 9030:// 编辑成功
                    if (data != null) {
                        CustomerBase c = (CustomerBase) data.getSerializableExtra("customer");
                        if (c != null) {

                            // The edited record's entity replaces the current one, and updatedDate
                            // is stamped with the current date. The header is then rebuilt and the
                            // detail tab refreshed.
                            entity = c.getEntity();
                            entity.put("updatedDate", DateUtils.getCurrentDate());
                            mCustomerBase.setEntity(entity);
                            initDataView();
                            if (mDetailFragment != null) {
                                mDetailFragment.setData(mCustomerBase);
                            }
                        }
                    }
                    break;
                case RequestCode.OPPO_TRANSFER:// 转移成功

                    // Uses the employees stored through setSelectedDataSet. If no selection was
                    // stored, no transfer request is made.
                    List<Employee> eList = searchDataSetHolder.getSelectedDataSet();
                    if (eList != null) {
                        // Selected employees are joined into one string for the request. On
                        // success this page closes.
                        OppoUtil.oppoToTransferHttp(OppoHomePageActivity.this, mOppoId, employeeId, DataUtils.employeeListToString(eList), new OperationListener() {
                            @Override
                            public void successful() {
                                finish();
                            }
                        });
                    }
                    break;
                case 40008:
                    if (data != null) {

                        if (entity != null) {
                            // Counts missing from the result intent default to 0 and are stored as
                            // strings, e.g. 3 becomes "3".
                            entity.put("participantsNum", data.getIntExtra("chargeNum", 0) + "");
                            entity.put("personNum", data.getIntExtra("personNum", 0) + "");
                            if (mDetailFragment != null) {
                                mDetailFragment.setData(mCustomerBase);
                            }
                        }
                    }
                    break;

            }

        }
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.oppo_home_page_activity;
    }

    @Override
    protected void findView() {
        super.findView();
        emptyView = (BaseEmptyView) findViewById(R.id.cust_empty);
        tvName = (TextView) findViewById(R.id.oppo_homepage_name);
        stageStatusTv = (TextView) findViewById(R.id.oppo_homepage_stage_tv);
        stageLayout = findViewById(R.id.ll_oppo_homepage_stage);
        llAttentStatus = findViewById(R.id.ll_oppo_homepage_attent);
        attentStatusTv = (TextView) findViewById(R.id.oppo_homepage_attent_tv);
        attentionImg = (ImageView) findViewById(R.id.oppo_homepage_attent_img);
        mOppoNameTv = (TextView) findViewById(R.id.oppo_homepage_content);
        oppoFinishDateTv = (TextView) findViewById(R.id.oppo_homepage_date);
        TextView status = (TextView) findViewById(R.id.right_common_status);
        DisplayUtil.translucentStatus(this, status);
    }

    private void setOppoName(String oppoName) {
        // Customer names longer than seven characters are cut to their first seven plus "...". For
        // example, a 10-character name is shown as 7 characters followed by the ellipsis.
        if (StringUtils.hasLength(oppoName) && oppoName.length() > 7) {
            oppoName = oppoName.substring(0, 7) + "...";
            mOppoNameTv.setText(oppoName);
        }
        mOppoNameTv.setText(oppoName);
    }

    @Override
    protected void setListener() {
        super.setListener();
        llAttentStatus.setOnClickListener(this);
        // Retrying from the error view shows the loading state and then reissues the detail
        // request.
        emptyView.setEmptyViewListener(new EmptyViewListener() {

            @Override
            public void onErrorViewClick(BaseEmptyView view) {
                emptyView.showLoading();
                loadData();
            }
        });
    }

    @Override
    protected void onTvLeftClick() {
        // The update broadcast is sent before the page closes, so listeners get the latest header
        // values.
        setReultBack();
        super.finish();
    }

    @Override
    protected void onTvRightNextClick() {
        showDrawerLayout();
    }

    @Override
    public void onRefreshComplete() {

    }

    @Override
    public void onRefreshing() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_oppo_homepage_attent:
                MobclickAgent.onEvent(this, "ab_follow");
                changeAttentionType();
                break;
        }
    }

    /**
     * The task screen receives the record id, name and module. It is started for a result with the
     * same type number as its menu item.
     */
    private void addTasks() {
        Intent intent = new Intent(this, TaskCreateActivity.class);
        intent.putExtra("itemid", Long.valueOf(mOppoId));
        intent.putExtra("itemName", mName);
        intent.putExtra("module", "Opportunity");
        startActivityForResult(intent, 40012);
    }

    /**
     * Sends the follow request with the given type. On success attentType becomes the opposite:
     * sent "0" gives "1", and anything else gives "0". The progress dialog is dismissed on
     * success, error and failure alike.
     */
    private void attentionHttp(final String type) {
        if (attentRequestResult != null) {
            attentRequestResult.cancle();
            attentRequestResult = null;
        }
        showDialog();
        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("id", mOppoId);
        paramsMap.put("type", type);
        paramsMap.put("CONSTANT_OWNERID", String.valueOf(employeeId));
        // The response body is not read. Only success or failure decides the new state.
        attentRequestResult = HttpRequestProxy.getInstance().request((Type) Result.class, R.string.action_oppo_attention, paramsMap, new SubRequestCallback<Object>() {

            @Override
            public void success(Object response) {
                try {
                    if ("0".equals(type)) {
                        attentType = "1";
                    } else {
                        attentType = "0";
                    }
                    changeAttentionTv(attentType);
                } catch (Exception e) {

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

    /**
     * Sends the current state as the request type. So a followed record ("1") becomes "0" and
     * shows the follow label, while "0" becomes "1".
     */
    private void changeAttentionType() {
        if ("1".equals(attentType)) {
            attentionHttp("1");
        } else {
            attentionHttp("0");
        }
    }

    @SuppressLint("NewApi")
    private void changeAttentionTv(String type) {
        if ("1".equals(type)) {
            attentStatusTv.setText(getString(R.string.cancel_attention));
            attentionImg.setImageResource(R.mipmap.oppo_icon_attention);
        } else {
            attentStatusTv.setText(getString(R.string.attention));
            attentionImg.setImageResource(R.mipmap.oppo_icon_cancel_attention);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back key event sends the update broadcast, which keeps a held key from
        // repeating it. Default back handling then goes on.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            setReultBack();
        }
        return super.onKeyDown(keyCode, event);
    }

    private void setReultBack() {
        // Collects the values the page may have changed: name, customer, sales amount, the stage
        // label as currently shown and the finish date. They are put into the launching intent's
        // "data" extra and broadcast locally. Nothing is sent if the record never loaded.
        OppoInfo oppoInfo = new OppoInfo(Long.valueOf(mOppoId));
        if (entity != null) {
            Intent intent = getIntent();
            oppoInfo.setName(entity.get("name"));

            oppoInfo.setCustName(entity.get("custName"));

            oppoInfo.setSalesAmount(entity.get("salesAmount"));

            oppoInfo.setStageName(stageStatusTv.getText().toString());

            if (entity.get("finishDate") != null) {
                oppoInfo.setFinishDate(entity.get("finishDate"));
            }
            intent.putExtra("data", oppoInfo);
            Bundle data = new Bundle();
            data.putSerializable("data", oppoInfo);
            sendBroadcastLocal("com.action.oppo.info.update", data);
        }

    }

    @Override
    protected void onDestroy() {
        // Cancels any pending detail or follow request when the page is torn down.
        super.onDestroy();
        if (loadDynamicRequestResult != null) {
            loadDynamicRequestResult.cancle();
            loadDynamicRequestResult = null;
        }
        if (attentRequestResult != null) {
            attentRequestResult.cancle();
            attentRequestResult = null;
        }
    }
}
