/*
 * Shows a paged, server-sorted list of customers and lets the user pick one, returning it to the
 * caller as a one-item list of id/label pairs. onCreate reads the launch extras and the module's
 * employee id, then loadData requests page 1. Pull-down reloads page 1, and pull-up asks for the
 * page after mCurpage. The success callback merges the page into mDatas, the same list the adapter
 * was built with, then rebinds the adapter and updates the page counters. Picks made in the search
 * screen come back through onActivityResult and are forwarded to the caller unchanged.
 */
package com.elvania.crm.activity.approval;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;
import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.adapter.approval.ApprovalCustomerListAdapter;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.model.Login;
import com.elvania.crm.data.model.PageList;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.approval.CombboxValue;
import com.elvania.crm.data.model.customer.saas.Customer;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.ListUtil;
import com.elvania.crm.util.Utils;
import com.elvania.crm.widget.empty.BaseEmptyView;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshBase;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;
import com.elvania.crm.widget.swipeLayout.SwipeLayoutAdapter;
import com.elvania.saas.crm.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit.RetrofitError;

/**
 * 客户列表
 */
public class ApprovalCustomerListActivity extends CommonActivity implements
        PullToRefreshBase.OnRefreshListener2<ListView>, View.OnClickListener, SwipeLayoutAdapter.ItemClickListener<Customer> {
    public static final int REQUEST_ADD_SCAN = 2;
    Logger logger = LoggerFactory.getLogger(ApprovalCustomerListActivity.class);

    private ViewGroup rootView;
    private BaseEmptyView emptyView;

    final int TYPE_ALL = 0;

    private PullToRefreshListView mList;
    private ApprovalCustomerListAdapter mAdapter;

    int mType = TYPE_ALL;
    /**
     * Holds the last page number the server reported. A load-more request asks for this value plus
     * one.
     */
    int mCurpage = 1;                          //当前页数
    int totalPage = 1;                         //总页数
    /**
     * Holds the handle of the latest request so that a new load or onDestroy can cancel it.
     */
    private RequestResult<PageList<Customer>> customersRequestResult;

    private ImageView imgCenter;
    private boolean isHighSeaActived;
    /**
     * The adapter receives this same list instance in findView. Loads add to it or clear it in
     * place, and row positions from the adapter index into it.
     */
    private List<Customer> mDatas = new ArrayList<>();
    /**
     * Sent as orderBy on every request, together with desc "1".
     */
    private String sortType = "createdDate";
    private Common.Module module;
    private boolean isRadio;//是否是单选
    private String title;//部分页面需要显示标题
    private List<CombboxValue> items;

    private static final int MSG_LOAD_LOACAL_DATA_SUCCESS = 1;
    private static final int MSG_LOAD_LOACAL_DATA_FAILED = 3;

    private boolean isNeedToRefresh;//是否需要重新刷新数据
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LOAD_LOACAL_DATA_SUCCESS:
                    dismissDialog();
                    notifyDataSetChanged(mDatas, true);
                    break;
                case MSG_LOAD_LOACAL_DATA_FAILED:
                    loadData(true, false);
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTvLeft(0, R.mipmap.common_back);
        Intent i = getIntent();
        if (i != null) {
            isRadio = i.getBooleanExtra("isRadio", false);
            title = i.getStringExtra("label");
            items = (ArrayList<CombboxValue>) i.getSerializableExtra("data");
            module = (Common.Module) i.getSerializableExtra("module");
        }
        // A non-empty "label" extra sets the title and also shows the right-hand search icon.
        // Without it, only the et_search view opens search.
        if (!TextUtils.isEmpty(title)) {
            getTopbarTitle().setText(title);
            setTvRightNextDraw(R.mipmap.common_search);
        }

        // This must be set before loadData, because the success callback calls
        // employeeId.longValue() to stamp each new customer. Both search intents also pass it as
        // search_id.
        employeeId = DataUtils.getModuleEmpId(Common.ModuleName.CUSTOMER);
        loadData(true, false);
        setListener();
    }

    @Override
    protected void findView() {
        super.findView();
        Login login = MainApplication.getInstance().getPreferces().getLogin();
        if (login != null) {
            if ("N".equals(login.getIsActivated())) {
                isHighSeaActived = false;
            } else {
                isHighSeaActived = true;
            }
        }

        rootView = (ViewGroup) findViewById(R.id.root_view);
        mList = (PullToRefreshListView) findViewById(R.id.customer_list);
        mList.setDefaultEmptyView();
        mList.getRefreshableView().setCacheColorHint(0);
        // Passing mDatas makes the adapter and this activity share one list, so later loads change
        // the rows directly.
        mAdapter = new ApprovalCustomerListAdapter(this, mDatas, this,employeeId);
        mList.setAdapter(mAdapter);
        emptyView = (BaseEmptyView) findViewById(R.id.emptyview);
        imgCenter = getBtnCenter();
        imgCenter.setImageResource(R.mipmap.customer_filter_down_new);
    }

    @Override
    protected void setListener() {
        super.setListener();
        // Pulling starts disabled. After each successful load, the page counters are handed to
        // ListUtil.setListCanLoadMore together with the list.
        mList.setMode(PullToRefreshBase.Mode.DISABLED);
        mList.setOnRefreshListener(this);
        findViewById(R.id.et_cancel).setOnClickListener(this);
        findViewById(R.id.et_search).setOnClickListener(this);
        emptyView.setEmptyViewListener(new BaseEmptyView.EmptyViewListener() {
            @Override
            public void onErrorViewClick(BaseEmptyView emptyView) {//status为error的时候调用
                ApprovalCustomerListActivity.this.emptyView.showLoading();
            }
        });
        // Tapping retry on the list's own empty view reloads page 1, the same path as pull-down.
        mList.getEmptyView().setEmptyViewListener(new BaseEmptyView.EmptyViewListener() {
            @Override
            public void onErrorViewClick(BaseEmptyView emptyView) {//status为error的时候调用
                loadData(true, false);
            }
        });
    }

    /**
     * Any OK result is forwarded to this screen's caller with its data, whatever the request code,
     * and this screen closes. A choice made in the search screen therefore acts like a choice made
     * here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            setResult(resultCode, data);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onTvLeftClick() {
        onBackPressed();
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.approvalrelatedsearch;
    }

    /**
     * Clearing the checks is only requested on a refresh, so that selections from a replaced list
     * do not carry over to the new rows. A load-more keeps them.
     */
    private void notifyDataSetChanged(List<Customer> datas, boolean unCheckAll) {
        mList.showEmpty(null);
        if (unCheckAll) {
            mAdapter.unCheckAllItems();
        }
        mAdapter.setItems(datas);
    }

    /**
     * The et_search view and the top-right icon start the same search screen with the same extras
     * and request code. Only their analytics event names differ.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.et_search://搜索
                MobclickAgent.onEvent(this, "q_search");
                Intent intent = new Intent(this, ApprovalSearchNetWorkActivity.class);
                intent.putExtra("search_type", 10006);
                intent.putExtra("search_id", employeeId);
                startActivityForResult(intent, 40004);
                break;
            case R.id.et_cancel:
                finish();
                break;
        }
    }

    @Override
    protected void onTvRightNextClick() {
        super.onTvRightNextClick();
        MobclickAgent.onEvent(this, "qq_search");
        Intent intent = new Intent(this, ApprovalSearchNetWorkActivity.class);
        intent.putExtra("search_type", 10006);
        intent.putExtra("search_id", employeeId);
        startActivityForResult(intent, 40004);
    }

    /**
     * For example, a refresh sends curpage "1". A load-more after the server reported page 2 sends
     * curpage "3". selectType "0" is added only while mType equals TYPE_ALL.
     */
    private Map<String, String> getLoadDataParamsField(boolean isRefresh) {
        Map<String, String> paramsMap = new HashMap<>();
        // 判断是否下拉刷新
        if (isRefresh) {
            // 下拉刷新的时候是第一页
            paramsMap.put("curpage", String.valueOf(1));
        } else {
            // 获得当前的页数
            paramsMap.put("curpage", String.valueOf(mCurpage + 1));
        }
        // 判断当前的数据类型
        if (mType == TYPE_ALL) {
            // 加载所有数据
            paramsMap.put("selectType", "0");
        }
        // 设置排序
        paramsMap.put("orderBy", sortType);
        paramsMap.put("desc", "1");
        return paramsMap;
    }

    /**
     * isRefresh chooses between replacing the list with page 1 and appending the next page. Every
     * call in this class passes false for showProgress, so only the list's loading state appears.
     */
    private void loadData(final boolean isRefresh, boolean showProgress) {
        mList.showLoading(null);
        if (showProgress) {
            showDialog();
        }
        // 取消请求
        if (customersRequestResult != null) {
            // Any earlier request is cancelled and dropped, so that only the newest one is tracked
            // and onDestroy can cancel it.
            customersRequestResult.cancle();
            customersRequestResult = null;
        }

        Map<String, String> paramsMap = getLoadDataParamsField(isRefresh);
        // The TypeToken keeps the full generic type so that the response body can be parsed as
        // Result<PageList<Customer>>. The callback receives the unwrapped PageList.
        Type type = new TypeToken<Result<PageList<Customer>>>() {
        }.getType();
        // 请求服务器
        customersRequestResult = HttpRequestProxy.getInstance().request(type, R.string.action_getCustomers, paramsMap, new SubRequestCallback<PageList<Customer>>() {
            @Override
            public void success(PageList<Customer> result) {
                try {
                    mList.onRefreshComplete(true);
                    List<Customer> reultDatas = result.getItems();
                    // A refresh empties the list and clears checks before the new page is merged.
                    // If the page then comes back empty, the list stays empty and the "no data"
                    // toast is shown.
                    if (isRefresh) {
                        mAdapter.unCheckAllItems();
                        mDatas.clear();
                    }
                    if (reultDatas == null || reultDatas.size() == 0) {
                        if (isRefresh) {
                            showToast(R.string.common_no_data_tips);
                        } else {
                            showToast(R.string.common_no_more_data);
                        }
                    } else {
                        for (Customer custCustomer : reultDatas) {
                            // Customers already present, as judged by equals, are skipped, so a
                            // page that overlaps earlier rows adds no duplicates. Each added
                            // customer is stamped with the employee id.
                            if (!mDatas.contains(custCustomer)) {
                                custCustomer.setUserId(employeeId.longValue());
                                mDatas.add(custCustomer);
                            }
                        }
                    }
                } catch (Exception e) {
                    // A failure while merging, such as a null result reaching getItems, is only
                    // logged. The finally block still rebinds the adapter and dismisses the
                    // dialog.
                    logger.error("Exception: " + Utils.getStackTrace(e));
                } finally {
                    if (ApprovalCustomerListActivity.this != null) {
                        dismissDialog();
                        if (isRefresh) {
                            notifyDataSetChanged(mDatas, true);
                        } else {
                            notifyDataSetChanged(mDatas, false);
                        }
                        if (result != null) {
                            // The counters take the server's values. For example, currentPage 2
                            // with totalPages 5 lets the next pull-up ask for page 3. A null
                            // result leaves the previous counters in place.
                            mCurpage = result.getCurrentPage();
                            totalPage = result.getTotalPages();
                        }
                        ListUtil.setListCanLoadMore(mList, totalPage, mCurpage);
                    }
                }
            }

            @Override
            public void responseError(int resultCode, String errorMessage) {
                if (ApprovalCustomerListActivity.this == null) {
                    return;
                }
                mList.onRefreshComplete();
                mList.showError(null);
                dismissDialog();
            }

            @Override
            public void serverFailure(RetrofitError error) {
                if (ApprovalCustomerListActivity.this == null) {
                    return;
                }
                mList.onRefreshComplete();
                mList.showError(null);
                dismissDialog();
            }
        },true);
    }

    /**
     * Without the Customer "detail" privilege, a tap does nothing.
     */
    @Override
    public void onItemClick(View contentView, Customer data, int position) {
        if (DataUtils.isPrivileged("Customer", "detail", DataUtils.getUserId())) {
            if (position >= 0 && position < mDatas.size()) {
                // If the adapter reports that it handled the tap itself, no selection is returned.
                if (mAdapter.onItemClick(position)) {
                    return;
                }
                Customer item = mDatas.get(position);
                ArrayList<CombboxValue> selectedItems = new ArrayList<CombboxValue>();
                CombboxValue value = new CombboxValue();
                value.setId(item.getId());
                value.setLabel(item.getName());
                selectedItems.add(value);
                // The launching intent is reused, so the caller's own extras come back along with
                // the "data" list, which holds the single picked id and name.
                Intent intent = getIntent();
                intent.putExtra("data", selectedItems);
                setResult(RESULT_OK, intent);
                finish();
            }

        }
    }

    /**
     * Long presses are ignored.
     */
    @Override
    public void onItemLongClick(View contentView, Customer data, int position) {

    }

    /**
     * Pull-down replaces the list with page 1.
     */
    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        loadData(true, false);
    }

    /**
     * Pull-up appends the page after mCurpage.
     */
    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        loadData(false, false);
    }

    @Override
    protected void onDestroy() {
        // The outstanding request is cancelled before teardown, so that it is not left tied to
        // this destroyed screen.
        if (customersRequestResult != null) {
            customersRequestResult.cancle();
            customersRequestResult = null;
        }
        super.onDestroy();
    }
}
