/*
 * Builds the CRM tab's grid of shortcut entries, keeping only those the current user is privileged
 * to use, and opens the matching screen when one is tapped. onActivityCreated sets the title and
 * calls setDatas, which has initData build the PopModel list and showData create or refresh the
 * shared adapter. onItemClick maps the tapped row's type back to an activity. A guide overlay can
 * be revealed with showGuide and is hidden by the close button in onClick, which then hands
 * control back to the hosting MainPagerIndicatorActivity.
 */
package com.elvania.crm.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.umeng.analytics.MobclickAgent;
import com.elvania.crm.activity.Count.CountListActivity;
import com.elvania.crm.activity.MainPagerIndicatorActivity;
import com.elvania.crm.activity.Trail.TrailListActivity;
import com.elvania.crm.activity.contract.ContractListActivity;
import com.elvania.crm.activity.customer.ContactListActivity;
import com.elvania.crm.activity.customer.CustomerCheckingActivity;
import com.elvania.crm.activity.customer.CustomerListActivity;
import com.elvania.crm.activity.customer.HighSeasCustomerListActivity;
import com.elvania.crm.activity.customer.NearByCustomerActivity;
import com.elvania.crm.activity.mail.MailListActivity;
import com.elvania.crm.activity.opportunity.OppoListActivity;
import com.elvania.crm.adapter.PopWindowsAdapter;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.model.Login;
import com.elvania.crm.data.model.PopModel;
import com.elvania.crm.mvp.market.view.activity.MarketActiveListActivity;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.List;

public class CrmFragment extends CommonFragment implements AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * Created on the first showData call and reused afterwards, so later rebuilds only swap its
     * items.
     */
    public PopWindowsAdapter adapter;

    private PullToRefreshListView gvCrm;

    /**
     * These values are keys stored in each PopModel's type and matched in onItemClick, so they
     * must stay distinct; the on-screen order comes from the order of insertion in initData, not
     * from these numbers.
     */
    public static final int TYPE_MAIL = 0;
    public static final int TYPE_CUSTOMER = 1;
    public static final int TYPE_CONTACT = 2;
    public static final int TYPE_HIGHSEA = 3;
    public static final int TYPE_NEARBY = 4;
    public static final int TYPE_TRAIL = 5;
    public static final int TYPE_COUNT = 6;
    public static final int TYPE_OPPO = 7;  //销售机会
    public static final int TYPE_CUSTOMER_CHECKING = 8; //客户查重
    public static final int TYPE_CONTRACT = 9; // 合同管理
    public static final int TYPE_MARKET_ACT = 10; // 营销活动
    private ImageView guideMarketView;
    private ImageView closeBtn;

    @Override
    protected void findView(View contentView) {
        super.findView(contentView);
        gvCrm = (PullToRefreshListView) contentView.findViewById(R.id.gv_crm);
        guideMarketView = (ImageView) contentView.findViewById(R.id.guide_create_market);
        closeBtn = (ImageView) contentView.findViewById(R.id.guide_close_btn);
        // Sets the empty view and its message so the list has something to show when initData
        // yields no entries, for example when the user holds none of the checked privileges.
        gvCrm.setDefaultEmptyView();
        gvCrm.showEmpty(getString(R.string.crm_empty_msg));
    }

    @Override
    protected void setListener() {
        super.setListener();
        gvCrm.setOnItemClickListener(this);
        // Only the close button gets a click handler; the guide image itself does nothing when
        // tapped.
        closeBtn.setOnClickListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getTopbarTitle().setText(R.string.crm);
        setDatas();
    }

    /**
     * The null checks let this be called before findView has looked up the guide views, in which
     * case it does nothing.
     */
    public void showGuide() {
        if (guideMarketView != null) {
            guideMarketView.setVisibility(View.VISIBLE);
        }
        if (closeBtn != null) {
            closeBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Can be called again to rebuild the entries; showData then refreshes the existing adapter
     * rather than attaching a new one.
     */
    public void setDatas() {
        List<PopModel> items = initData();
        showData(items);
    }

    /**
     * Each check passes a module name, an action and the per-module user id from preferences to
     * DataUtils.isPrivileged. Entries are appended in this order, which becomes the display order:
     * market activity, leads, customer, contact, customer checking, opportunity, contract, high
     * seas, nearby, statistics.
     */
    public List<PopModel> initData() {
        List<PopModel> items = new ArrayList<PopModel>();

        // Computed first because it controls two entries, the customer list and customer duplicate
        // checking.
        boolean hasCustomerRghts = DataUtils.isPrivileged("Customer", "query",
                MainApplication.getInstance().getPreferces().getModelUserId(Common.ModuleName.CUSTOMER));

        // 营销活动
        boolean isMarketActPrivilege = DataUtils.isPrivileged("MarketActivity", "query",
                MainApplication.getInstance().getPreferces().getModelUserId(Common.ModuleName.MARKET_ACT));

        if (isMarketActPrivilege) {
            items.add(new PopModel(TYPE_MARKET_ACT, getResources().getString(R.string.market_act_name), R.mipmap.shortcut_market_act));
        }

        boolean hasClueRights = DataUtils.isPrivileged("Leads", "query",
                MainApplication.getInstance().getPreferces().getModelUserId(Common.ModuleName.LEADS));

        if (hasClueRights) { // if has clue menu
            items.add(new PopModel(TYPE_TRAIL, getResources().getString(R.string.menu_trail), R.mipmap.shortcut_trail));
        }
        if (hasCustomerRghts) { // if has customer menu
            logger.debug("initData: has customer right, show menu");
            items.add(new PopModel(TYPE_CUSTOMER, getResources().getString(R.string.menu_customer), R.mipmap.shortcut_customer));
        }

        boolean hasContactAll = DataUtils.isPrivileged("Contact", "query",
                MainApplication.getInstance().getPreferces().getModelUserId(Common.ModuleName.CONTACT));
        // if has contact menu
        if (hasContactAll) {
            items.add(new PopModel(TYPE_CONTACT, getResources().getString(R.string.menu_contacts), R.mipmap.shortcut_contact));
        }

        //客户查重
        if (hasCustomerRghts) { // if has customer menu
            items.add(new PopModel(TYPE_CUSTOMER_CHECKING, getResources().getString(R.string.customer_checking), R.mipmap.shortcut_customer_query));
        }


        boolean isOppoRights = DataUtils.isPrivileged("Opportunity", "query",
                MainApplication.getInstance().getPreferces().getModelUserId(Common.ModuleName.OPPORTUNITY));

        if (isOppoRights) {
            items.add(new PopModel(TYPE_OPPO, getResources().getString(R.string.oppo_name), R.mipmap.shortcut_opportunity));
        }

        // 合同管理
        boolean isContractRights = DataUtils.isPrivileged("Contract", "query",
                MainApplication.getInstance().getPreferces().getModelUserId(Common.ModuleName.CONTRACT));
        if (isContractRights) {
            items.add(new PopModel(TYPE_CONTRACT, getResources().getString(R.string.contract_name), R.mipmap.shortcut_contracts));
        }


        // if has highseas menu
        boolean hadHighSeasRights = DataUtils.isPrivileged("CustomerPool", "query",
                MainApplication.getInstance().getPreferces().getModelUserId(Common.ModuleName.CUSTOMER_POOL));
        // The high seas entry needs both the pool privilege and a stored login. A null login hides
        // it; an isActivated value of exactly "N" hides it; any other value, null included, shows
        // it.
        if (hadHighSeasRights) {
            Login loginOrm = MainApplication.getInstance().getPreferces().getLogin();
            if (loginOrm != null
                    && !"N".equals(loginOrm.getIsActivated())) {
                items.add(new PopModel(TYPE_HIGHSEA, getResources().getString(R.string.highSeas_customer), R.mipmap.shortcut_highsea));
            }
        }

        // Unlike the other checks, this one asks for the "near" action instead of "query".
        boolean hasNearBy = DataUtils.isPrivileged("CustomerNear", "near",
                MainApplication.getInstance().getPreferces().getModelUserId(Common.ModuleName.CUSTOMER_NEAR));
        if (hasNearBy) { // if has nearby menu
            items.add(new PopModel(TYPE_NEARBY, getResources().getString(R.string.nearby_customer), R.mipmap.shortcut_nearbycustomer));
        }
        // 统计和分析功能
        boolean hasCountDynamic = DataUtils.isPrivileged("Analysis", "dynamic",
                MainApplication.getInstance().getPreferces().getModelUserId(Common.ModuleName.ANALYSIS));
        boolean hasCountAchievement = DataUtils.isPrivileged("Analysis", "achievement",
                MainApplication.getInstance().getPreferces().getModelUserId(Common.ModuleName.ANALYSIS));
        boolean hasCountAttendance = DataUtils.isPrivileged("Analysis", "attendance",
                MainApplication.getInstance().getPreferces().getModelUserId(Common.ModuleName.ANALYSIS));
        boolean hasCountCustomer = DataUtils.isPrivileged("Analysis", "customer",
                MainApplication.getInstance().getPreferces().getModelUserId(Common.ModuleName.ANALYSIS));
        boolean hasCountWorkreport = DataUtils.isPrivileged("Analysis", "workreport",
                MainApplication.getInstance().getPreferces().getModelUserId(Common.ModuleName.ANALYSIS));
        // A single entry stands for all five analysis actions, so holding any one of them is
        // enough; a user granted only "attendance" still gets the statistics shortcut.
        if (hasCountDynamic || hasCountAchievement || hasCountAttendance || hasCountCustomer || hasCountWorkreport) { // if has count menu
            items.add(new PopModel(TYPE_COUNT, getResources().getString(R.string.menu_count), R.mipmap.shortcut_count));
        }
        return items;
    }

    /**
     * The first call creates the adapter and attaches it to the list; later calls replace its
     * items and notify it, so the list keeps the same adapter instance.
     */
    private void showData(List<PopModel> items) {
        if (adapter == null) {
            adapter = new PopWindowsAdapter(items, R.layout.crm_item);
            gvCrm.setAdapter(adapter);
        } else {
            adapter.setItems(items);
            adapter.notifyDataSetChanged();
        }
    }


    @Override
    protected int getLayoutResID() {
        return R.layout.crm;
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position reported by the pull-to-refresh list counts the header views of its inner
        // ListView, so they are subtracted before indexing the adapter. With one header, tapping
        // the first entry gives position 1 and realPosition 0.
        int realPosition = position - gvCrm.getRefreshableView().getHeaderViewsCount();
        PopModel model = adapter.getItem(realPosition);
        // Every entry except market activity and mail logs a MobclickAgent event before its
        // activity starts; a type with no matching case does nothing.
        switch (model.getType()) {
            case TYPE_MAIL:
                startActivity(new Intent(getActivity(), MailListActivity.class));
                break;
            case TYPE_CUSTOMER:
                MobclickAgent.onEvent(getActivity(), "k_Customer");
                startActivity(new Intent(getActivity(), CustomerListActivity.class));
                break;
            case TYPE_CONTACT:
                MobclickAgent.onEvent(getActivity(), "k_Contacts");
                startActivity(new Intent(getActivity(), ContactListActivity.class));
                break;
            case TYPE_HIGHSEA:
                MobclickAgent.onEvent(getActivity(), "k_High_seas_customer");
                startActivity(new Intent(getActivity(), HighSeasCustomerListActivity.class));
                break;
            case TYPE_TRAIL:
                MobclickAgent.onEvent(getActivity(), "k_Clue");
                startActivity(new Intent(getActivity(), TrailListActivity.class));
                break;
            case TYPE_NEARBY:
                MobclickAgent.onEvent(getActivity(), "k_Nearby_customers");
                startActivity(new Intent(getActivity(), NearByCustomerActivity.class));
                break;

            // 统计和分析功能

            case TYPE_COUNT:
                MobclickAgent.onEvent(getActivity(), "k_statistical_analysis");
                startActivity(new Intent(getActivity(), CountListActivity.class));
                break;
            case TYPE_OPPO:
                MobclickAgent.onEvent(getActivity(), "k_Business_opportunity");
                startActivity(new Intent(getActivity(), OppoListActivity.class));
                break;
            case TYPE_CUSTOMER_CHECKING:
                MobclickAgent.onEvent(getActivity(), "k_Customer_inquiry");
                startActivity(new Intent(getActivity(), CustomerCheckingActivity.class));
                break;
            case TYPE_CONTRACT: // 合同管理
                MobclickAgent.onEvent(getActivity(), "k_contract");
                startActivity(new Intent(getActivity(), ContractListActivity.class));
                break;
            case TYPE_MARKET_ACT:
                startActivity(new Intent(getActivity(), MarketActiveListActivity.class));
                break;
        }
    }

    @Override
    public String getTitle() {
        String title = super.getTitle();
        // Falls back to the crm string when the base class supplies a null or empty title.
        if (!StringUtils.hasLength(title)) {
            title = MainApplication.getInstance().getString(R.string.crm);
        }
        return title;
    }

    @Override
    public int getIconId() {
        int iconId = super.getIconId();
        // A non-positive id from the base class counts as no icon, so the tab uses the CRM
        // selector drawable instead.
        if (iconId <= 0) {
            iconId = R.drawable.tab_crm_selector;
        }
        return iconId;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Hides both guide views together, mirroring showGuide, and then asks the host to show
            // its indicator and shortcut.
            case R.id.guide_close_btn:
                guideMarketView.setVisibility(View.GONE);
                closeBtn.setVisibility(View.GONE);
                // Assumes the host is a MainPagerIndicatorActivity; the null check covers the
                // fragment not being attached to an activity.
                MainPagerIndicatorActivity activity = (MainPagerIndicatorActivity) getActivity();
                if (activity != null) {
                    activity.showIndicatorAndShortCut();
                }
                break;
        }
    }
}
