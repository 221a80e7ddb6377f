/*
 * A single search screen serves several record kinds, chosen by the integer "search_type" intent
 * extra. initData sets the title and creates one BaseSearchUtil helper for that type: customers,
 * high-seas customers, nearby customers, contacts, calls, contracts, opportunities, trails or
 * market activities. The activity does no querying itself; it forwards the search button, item
 * clicks, pull-to-refresh and empty-view retries to that helper. For the current type,
 * getActionsLocal lists the broadcast actions to receive, and onBroadcastReceive routes them to
 * the helper's doRemove or doUpdate. onActivityResult finishes two follow-up flows: picking an
 * employee for a customer operation, and transferring an opportunity.
 */
package com.elvania.crm.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.elvania.crm.activity.Trail.TrailSearchActivity;
import com.elvania.crm.activity.call.CallSearchActivity;
import com.elvania.crm.data.model.Employee;
import com.elvania.crm.data.model.opportunity.OppoInfo;
import com.elvania.crm.mvp.market.MarketActSearch;
import com.elvania.crm.mvp.market.search.MarketActTrailSearch;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.OperationListener;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.crm.util.ViewHelper;
import com.elvania.crm.util.opportunity.OppoUtil;
import com.elvania.crm.util.search.BaseSearchUtil;
import com.elvania.crm.util.search.SearchContract;
import com.elvania.crm.util.search.SearchCustomer;
import com.elvania.crm.util.search.SearchCustomerContact;
import com.elvania.crm.util.search.SearchOppo;
import com.elvania.crm.widget.customer.XClearEditText;
import com.elvania.crm.widget.empty.BaseEmptyView;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshBase;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;
import com.elvania.crm.widget.swipeLayout.SwipeLayoutAdapter;
import com.elvania.saas.crm.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SearchNetWorkActivity extends CommonActivity implements View.OnClickListener,
        SwipeLayoutAdapter.ItemClickListener, PullToRefreshBase.OnRefreshListener2<ListView>,
        AdapterView.OnItemClickListener {

    private PullToRefreshListView mList;
    private XClearEditText xSearch;
    private Button btnCacel;

    private BaseSearchUtil baseSearchUtil;
    /**
     * Stays -1 until initData reads the extra; it selects both the helper and the broadcast
     * actions in getActionsLocal.
     */
    private int searchType = -1;// 查询类型

    /**
     * Only read for trail searches (10009); when true a market-activity trail search is built
     * instead of the plain trail search.
     */
    private boolean isFromNewTrail;

    /**
     * The "type" extra, passed through to SearchContract.
     */
    private String mUnit;

    /**
     * 是否是从市场活动进入的查询界面
     */
    private boolean isFromMarket = false;

    /**
     * 市场活动ID
     */
    private String marketId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTvLeft(0, R.mipmap.common_back);
        // initData uses mList and xSearch, so it must run only after those views have been found.
        initData();
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.search_from_service;
    }

    protected void findView() {
        super.findView();
        mList = (PullToRefreshListView) findViewById(R.id.list);
        // setListener calls getEmptyView() on this list, so the default empty view has to be
        // installed here first.
        mList.setDefaultEmptyView();
        xSearch = (XClearEditText) findViewById(R.id.xSearch);
        btnCacel = (Button) findViewById(R.id.btn_cancel);
        // The layout's cancel button is relabelled and used as the search trigger, handled in
        // onClick.
        btnCacel.setText(getResources().getString(R.string.search));

        // Focuses the query field and opens the keyboard so the user can type at once.
        xSearch.requestFocus();
        ViewHelper.showKeyboard(xSearch);
    }

    protected void setListener() {
        super.setListener();
        mList.setOnRefreshListener(this);
        mList.setOnItemClickListener(this);
        btnCacel.setOnClickListener(this);
        // Tapping the error view retries through the helper's pull-up path rather than a separate
        // reload method.
        mList.getEmptyView().setEmptyViewListener(new BaseEmptyView.EmptyViewListener() {
            @Override
            public void onErrorViewClick(BaseEmptyView emptyView) {
                baseSearchUtil.onPullUpToRefresh();
            }
        });
    }

    private void initData() {
        Intent intent = getIntent();
        // A missing extra gives -1, which hits the default branch and creates no helper.
        searchType = intent.getIntExtra("search_type", -1);
        isFromMarket = intent.getBooleanExtra("is_from_market", false);
        marketId = intent.getStringExtra("marketId");

        switch (searchType) {
        case 10006:
            getTopbarTitle().setText(R.string.customer_search_title);
            // Passing employeeId as the default keeps the inherited value when the caller sends no
            // "search_id".
            employeeId = intent.getLongExtra("search_id", employeeId);
            baseSearchUtil = new SearchCustomer(SearchNetWorkActivity.this, mList, employeeId, this, searchType);

            // Customer search only gets market parameters when opened from a market activity,
            // while contract and opportunity searches always call setMarketParams with the flag.
            if (isFromMarket) {
                baseSearchUtil.setMarketParams(true, marketId, 0, null);
            }

            registerBroadcast();
            break;
        case 10005:
            getTopbarTitle().setText(R.string.highsea_customer_search_title);
            employeeId = intent.getLongExtra("search_id", employeeId);
            String poolId = intent.getStringExtra("poolId");
            baseSearchUtil = new SearchCustomer(SearchNetWorkActivity.this, mList, employeeId, this, searchType,
                    poolId);
            // An optional high-seas list is handed to the customer helper without element checks.
            Serializable serializable = intent.getSerializableExtra("highSeasData");
            if (serializable != null) {
                ((SearchCustomer) baseSearchUtil).setHighSeas((List) serializable);
            }
            registerBroadcast();
            break;
        case 100061:
            getTopbarTitle().setText(R.string.nearby_customer_search_title);
            employeeId = intent.getLongExtra("search_id", employeeId);
            // Missing coordinates default to 0 for both latitude and longitude.
            double lat = intent.getDoubleExtra("lat", 0);
            double lng = intent.getDoubleExtra("lng", 0);
            baseSearchUtil = new SearchCustomer(SearchNetWorkActivity.this, mList, employeeId, this, searchType, lat,
                    lng);
            registerBroadcast();
            break;
        case 10004:
            getTopbarTitle().setText(R.string.contacts_search);
            employeeId = intent.getLongExtra("search_id", employeeId);
            baseSearchUtil = new SearchCustomerContact(SearchNetWorkActivity.this, mList, employeeId);
            registerBroadcast();
            break;
        case 30000:
            getTopbarTitle().setText(R.string.call_search);
            // Call search registers no broadcasts, and getActionsLocal returns null for 30000.
            baseSearchUtil = new CallSearchActivity(SearchNetWorkActivity.this, mList);
            break;
        case 30002:
            getTopbarTitle().setText(R.string.contract_search);
            employeeId = intent.getLongExtra("search_id", employeeId);
            mUnit = intent.getStringExtra("type");
            baseSearchUtil = new SearchContract(SearchNetWorkActivity.this, mList, employeeId, mUnit);

            baseSearchUtil.setMarketParams(isFromMarket, marketId, 0, null);

            registerBroadcast();
            break;
        case 30001:
            getTopbarTitle().setText(R.string.oppo_search);
            employeeId = intent.getLongExtra("search_id", employeeId);
            baseSearchUtil = new SearchOppo(SearchNetWorkActivity.this, mList, employeeId);
            baseSearchUtil.setMarketParams(isFromMarket, marketId, 0, null);
            registerBroadcast();
            break;
        case 10009:
            getTopbarTitle().setText(R.string.trail_search);
            employeeId = intent.getLongExtra("search_id", employeeId);
            isFromNewTrail = intent.getBooleanExtra("isFromNewTrail", false);
            // Reads the same "marketId" key as before, so the value is unchanged.
            marketId = intent.getStringExtra("marketId");
            int currentType = intent.getIntExtra("currentType", -1);

            if (isFromNewTrail) {
                baseSearchUtil = new MarketActTrailSearch(SearchNetWorkActivity.this, mList, employeeId, marketId, currentType, getWindow());
            } else {
                baseSearchUtil = new TrailSearchActivity(SearchNetWorkActivity.this, mList, employeeId, this);
            }

            registerBroadcast();
            break;
        case 30003:
            getTopbarTitle().setText(R.string.market_act_search);
            // Market-activity search also registers no broadcasts and swaps in its own hint text.
            baseSearchUtil = new MarketActSearch(SearchNetWorkActivity.this, mList);
            xSearch.setHint(R.string.search_for_market_act_text);
            break;
        default:
            break;
        }

    }

    @Override
    public void onClick(View v) {

        String searchText = xSearch.getText().toString();

        // Whitespace-only input shows a toast, but non-blank text goes to doSearch untrimmed, e.g.
        // "  abc " is searched as "  abc ".
        if (!StringUtils.hasLength(searchText.trim())) {
            Utils.showToast(R.string.search_null);
        } else {
            baseSearchUtil.doSearch(searchText);
        }

    }

    @Override
    protected void onTvLeftClick() {
        super.onTvLeftClick();
        finish();
    }

    @Override
    protected List<String> getActionsLocal() {
        // Null is returned for call search, market-activity search and any unknown type, meaning
        // no actions are listened to.
        List<String> actions = null;
        switch (searchType) {
        case 10006:
        case 10005:
        case 100061:
            actions = new ArrayList<String>();
            actions.add("com.action.customer.info.remove");
            actions.add("com.action.customer.info.update");
            // Only high-seas (10005) and nearby (100061) searches also listen for high-seas
            // updates; plain customer search (10006) gets just the two customer actions.
            if (10005 == searchType || 100061 == searchType) {
                actions.add("com.action.highseascustomer.info.update");
            }

            break;
        case 10004:
            actions = new ArrayList<String>();
            actions.add("com.action.contact.info.remove");
            actions.add("com.action.contact.info.update");
            break;
        case 30000:
            break;
        case 30001:
            actions = new ArrayList<String>();
            actions.add("com.action.oppo.info.remove");
            actions.add("com.action.oppo.info.update");
            break;
        case 30002:
            actions = new ArrayList<String>();
            actions.add("com.action.contract.info.remove");
            actions.add("com.action.contract.info.update");
            break;

        case 10009:
            actions = new ArrayList<String>();
            actions.add("com.action.trail_info_remove");
            actions.add("com.action.trail.info.update");
            break;
        case 30003:
            break;
        }

        return actions;
    }

    @Override
    protected void onBroadcastReceive(String action, Bundle extras) {
        // Remove and update actions are told apart only by action string; the trail remove action
        // uses underscores, matching the string registered in getActionsLocal.
        if ("com.action.trail_info_remove".equals(action) || "com.action.oppo.info.remove".equals(action)
                || "com.action.customer.info.remove".equals(action) || "com.action.contact.info.remove".equals(action)
                || "com.action.contract.info.remove".equals(action)) {
            baseSearchUtil.doRemove(extras);
        } else if ("com.action.trail.info.update".equals(action) || "com.action.oppo.info.update".equals(action)
                || "com.action.customer.info.update".equals(action) || "com.action.contact.info.update".equals(action)
                || "com.action.contract.info.update".equals(action) || "com.action.highseascustomer.info.update".equals(action)) {
            baseSearchUtil.doUpdate(extras);
        }
    }

    @Override
    public void onItemClick(View itemView, Object object, int position) {
        // Swipe-adapter clicks and ListView clicks both pass only the position to the helper.
        baseSearchUtil.onItemClick(position);
    }

    /**
     * Long clicks are deliberately ignored.
     */
    @Override
    public void onItemLongClick(View itemView, Object object, int position) {

    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        baseSearchUtil.onPullDownToRefresh();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        baseSearchUtil.onPullUpToRefresh();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        baseSearchUtil.onItemClick(position);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored for every request code.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
            // Employee picker return: only the first selected employee is used, and its user id as
            // a string is passed on only when the helper is a customer search.
            case 50001:
                if (data != null) {
                    List<Employee> result = (List<Employee>) data.getSerializableExtra("employees");
                    if (result != null && result.size() > 0) {
                        Employee employee = result.get(0);
                        String strEmpId = employee.getUserId() + "";
                        if (baseSearchUtil != null && baseSearchUtil instanceof SearchCustomer) {
                            ((SearchCustomer) baseSearchUtil).dealoperation(strEmpId);
                        }
                    }
                }
                break;

            // Opportunity transfer: after the transfer request succeeds, the transferred
            // opportunity is removed from the current results.
            case 9014:
                if (data != null && data.getSerializableExtra("data") != null) {
                    final OppoInfo oppoInfo = (OppoInfo) data.getSerializableExtra("data");
                    List<Employee> eList = (List<Employee>) data.getSerializableExtra("employees");
                    if (eList != null) {
                        // employeeId is the activity's employee id, and the chosen employees are
                        // joined into one string by DataUtils.
                        OppoUtil.oppoToTransferHttp(this, oppoInfo.getId() + "", employeeId, DataUtils.employeeListToString(eList),
                                new OperationListener() {
                                    @Override
                                    public void successful() {
                                        if (baseSearchUtil instanceof SearchOppo) {
                                            ((SearchOppo) baseSearchUtil).doRemove(oppoInfo);
                                        }
                                    }
                                });
                    }
                }
                break;

            default:
                break;
            }
        }
    }

    /**
     * Defers entirely to the base class key handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }
}
