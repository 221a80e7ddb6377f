/*
 * Shows a paged list of contracts for an approval and returns the one the user taps to the calling
 * activity. loadData builds paging parameters with getLoadDataParamsField, cancels any request
 * still in flight and posts the contract list action. Its callback merges the returned page into
 * mDatas, skipping ids already present, then pushes mDatas to the adapter and records mCurpage and
 * totalPage for the next request. Pull-down reloads page one and pull-up asks for the next page.
 * The search button and the top-bar search icon both open ApprovalSearchNetWorkActivity, whose
 * RESULT_OK result is forwarded to this activity's caller, while tapping a row requires the
 * Contract detail privilege.
 */
package com.elvania.crm.activity.approval;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;
import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.adapter.approval.ApprovalContractListAdapter;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.holder.SearchDataSetHolder;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.approval.CombboxValue;
import com.elvania.crm.data.model.contract.ContractInfo;
import com.elvania.crm.data.model.contract.ContractListInfo;
import com.elvania.crm.data.model.customer.FilterItem;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.ListUtil;
import com.elvania.crm.util.Utils;
import com.elvania.crm.widget.empty.BaseEmptyView;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshBase;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;
import com.elvania.crm.widget.swipeLayout.SwipeLayoutAdapter;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit.RetrofitError;

/**
 * 审批 - 相关合同 -- 列表
 */
public class ApprovalContractListActivity extends CommonActivity implements
        PullToRefreshBase.OnRefreshListener2<ListView>, View.OnClickListener,
        AdapterView.OnItemClickListener, SwipeLayoutAdapter.ItemClickListener {
    Logger logger = LoggerFactory.getLogger(ApprovalContractListActivity.class);
    private ViewGroup rootView;
    private PullToRefreshListView mList;// 列表主View
    private BaseEmptyView emptyView;

    private ApprovalContractListAdapter mAdapter;
    private boolean isRadio;// 是否是单选标识
    /**
     * Last page number reported by the server; it starts at 1 and is overwritten from each
     * response that carries a result.
     */
    int mCurpage = 1;// 列表当前页
    /**
     * Total page count from the last response, passed with mCurpage to
     * ListUtil.setListCanLoadMore.
     */
    int totalPage = 1;
    /**
     * Backing list for the adapter; it accumulates pages and is cleared only when a refresh
     * succeeds.
     */
    private List<ContractInfo> mDatas = new ArrayList<ContractInfo>();
    /**
     * Sent as orderBy on every list request, with desc fixed to 1.
     */
    private String sortType = "createdDate";// 数据排序类型

    private RequestResult<ContractListInfo> contractRequestResult;
    private String selContractStatus = "3";// 选择的状态类型
    private String filtersString;

    private String title;

    private List<CombboxValue> items;
    private Common.Module module;
    private List<FilterItem> filterItems;

    private SearchDataSetHolder<ContractInfo> searchDataSetHolder = new SearchDataSetHolder<ContractInfo>();

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setTvLeft(0, R.mipmap.common_back);
        Intent intent = getIntent();
        if (null != intent) {
            this.isRadio = intent.getBooleanExtra("isRadio", false);
            title = intent.getStringExtra("label");
            items = (ArrayList<CombboxValue>) intent.getSerializableExtra("data");
            module = (Common.Module) intent.getSerializableExtra("module");
        }
        if (!TextUtils.isEmpty(title)) {
            getTopbarTitle().setText(title);
            setTvRightNextDraw(R.mipmap.common_search);
        }
        // employeeId is resolved for the contract module before the first load, because the
        // adapter, the search extras and both privilege checks read it.
        employeeId = DataUtils.getModuleEmpId(Common.ModuleName.CONTRACT);
        // The initial load requests page 1 and replaces mDatas.
        loadData(true);

    }

    @Override
    protected void findView() {
        super.findView();
        rootView = (ViewGroup) findViewById(R.id.root_view);

        mList = (PullToRefreshListView) findViewById(R.id.customer_list);
        mList.setDefaultEmptyView();

        // A transparent cache color hint stops ListView from painting a solid background behind
        // rows while scrolling.
        mList.getRefreshableView().setCacheColorHint(0);
        mAdapter = new ApprovalContractListAdapter(this, mDatas, this);
        mList.setAdapter(mAdapter);

        emptyView = (BaseEmptyView) findViewById(R.id.emptyview);
    }

    @Override
    protected void setListener() {
        super.setListener();

        // Pull gestures start disabled, so the refresh callbacks below stay idle until the list
        // mode is changed.
        mList.setMode(PullToRefreshBase.Mode.DISABLED);
        mList.setOnRefreshListener(this);
        findViewById(R.id.et_cancel).setOnClickListener(this);
        findViewById(R.id.et_search).setOnClickListener(this);
        // There are two error views: this outer one returns to its loading state before retrying,
        // while the list's own empty view just retries.
        emptyView.setEmptyViewListener(new BaseEmptyView.EmptyViewListener() {
            @Override
            public void onErrorViewClick(BaseEmptyView view) {
                emptyView.showLoading();
                loadData(true);
            }
        });

        mList.getEmptyView().setEmptyViewListener(new BaseEmptyView.EmptyViewListener() {
            @Override
            public void onErrorViewClick(BaseEmptyView view) {
                loadData(true);
            }
        });

    }

    @Override
    protected void onTvLeftClick() {
        finish();
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.approvalrelatedsearch;
    }

    /**
     * Hands datas and employeeId to the adapter after every response, successful or not.
     */
    private void notifyDataSetChanged(List<ContractInfo> datas, boolean unCheckAll) {
        mAdapter.setListData(datas);
        mAdapter.setEmployeeId(employeeId);
    }

    /**
     * 响应搜索和取消按钮事件
     * 
     * @param v
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.et_search: // 搜索
            MobclickAgent.onEvent(this, "ad_search");
            Intent intent = new Intent(this, ApprovalSearchNetWorkActivity.class);
            intent.putExtra("search_type", 30002);
            intent.putExtra("search_id", employeeId);
            intent.putExtra("filter", filtersString);
            // onActivityResult does not check request code 40004, so any RESULT_OK return closes
            // this screen with the child's data.
            startActivityForResult(intent, 40004);
            break;
        case R.id.et_cancel: // 取消
            finish();
            break;
        default:
            break;
        }
    }

    @Override
    protected void onTvRightNextClick() {
        super.onTvRightNextClick();
        MobclickAgent.onEvent(this, "adad_search");
        Intent intent = new Intent(this, ApprovalSearchNetWorkActivity.class);
        intent.putExtra("search_type", 30002);
        intent.putExtra("search_id", employeeId);
        intent.putExtra("filter", filtersString);
        startActivityForResult(intent, 40004);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards the search screen's chosen data to this activity's caller unchanged and closes,
        // so the caller receives the selection directly.
        if (resultCode == RESULT_OK) {
            setResult(resultCode, data);
            finish();
        }
    }

    /**
     * 获取加载列表数据时动态请求参数
     * 
     * @param isRefresh
     * @return
     */
    private Map<String, String> getLoadDataParamsField(boolean isRefresh) {
        // A refresh always asks for page 1, and loading more asks for mCurpage + 1, so after the
        // server reported page 2 the next request sends curpage=3. Page size is fixed at 20.
        Map<String, String> paramsMap = new HashMap<String, String>();
        if (isRefresh) {// 刷新 第一页
            paramsMap.put("curpage", String.valueOf(1));
        } else {// 加载下一页
            paramsMap.put("curpage", String.valueOf(mCurpage + 1));
        }

        paramsMap.put("orderBy", sortType);
        paramsMap.put("pageSize", "20");
        paramsMap.put("desc", "1");
        return paramsMap;
    }

    /**
     * 加载数据
     */
    private void loadData(final boolean isRefresh) {
        // The list shows its loading state on every call, including retries and load-more.
        mList.showLoading(null);

        // Cancelling the previous request keeps a stale response from merging into mDatas after a
        // newer load has started.
        if (null != contractRequestResult) {
            contractRequestResult.cancle();
            contractRequestResult = null;
        }
        Map<String, String> paramsMap = getLoadDataParamsField(isRefresh);
        contractRequestResult = HttpRequestProxy.getInstance().request(
                new TypeToken<Result<ContractListInfo>>() {
                }.getType(), R.string.action_contract_list, paramsMap,
                new SubRequestCallback<ContractListInfo>() {

                    @Override
                    public void success(ContractListInfo result) {
                        // The merge runs inside try so that a failure, such as a null result
                        // making getItems throw, is logged while the finally block still refreshes
                        // the adapter and paging state.
                        try {
                            mList.showEmpty(null);
                            mList.onRefreshComplete(true);

                            List<ContractInfo> reultDatas = result.getItems();
                            List<ContractInfo> datas = new ArrayList<ContractInfo>();
                            // Items are copied into a new list, and a null item list counts as an
                            // empty page.
                            if (null != reultDatas) {
                                List<ContractInfo> list = reultDatas;
                                for (ContractInfo info : list) {
                                    datas.add(info);
                                }
                            }
                            // 重新刷新数据清空原数据.
                            if (isRefresh) {
                                // Only a successful refresh clears mDatas; a failed one keeps the
                                // rows already shown.
                                mDatas.clear();
                            }
                            // Duplicates are dropped by id string. With ids 5 and 6 already held
                            // and a page of 6 and 7, only 7 is appended. contains is a linear
                            // scan, so each page costs roughly held rows times page rows.
                            if (null != datas && datas.size() != 0) {
                                ArrayList<String> tempKey = new ArrayList<String>();
                                for (ContractInfo info : mDatas) {
                                    tempKey.add(String.valueOf(info.getId()));
                                }
                                for (ContractInfo info : datas) {
                                    if (!tempKey.contains(String.valueOf(info.getId()))) {
                                        mDatas.add(info);
                                    }
                                }
                            } else {
                                // An empty page shows the no-data tip on a refresh and the
                                // no-more-data tip on a load-more, and mDatas is left as it was
                                // apart from a refresh's clear.
                                if (isRefresh) {
                                    showToast(R.string.common_no_data_tips);
                                } else {
                                    showToast(R.string.common_no_more_data);
                                }
                            }
                        } catch (Exception e) {
                            logger.error("Exception: " + Utils.getStackTrace(e));
                        } finally {
                            if (null != ApprovalContractListActivity.this) {
                                // 列表刷新请求成功
                                if (isRefresh) {
                                    // Both branches pass mDatas; the refresh flag only changes the
                                    // unCheckAll argument.
                                    notifyDataSetChanged(mDatas, true);
                                } else {
                                    notifyDataSetChanged(mDatas, false);
                                }
                                // Paging state moves only when a result arrived; otherwise the
                                // previous mCurpage and totalPage decide whether more can be
                                // loaded.
                                if (result != null) {
                                    mCurpage = result.getCurrentPage();
                                    totalPage = result.getTotalPages();
                                }
                                ListUtil.setListCanLoadMore(mList, totalPage, mCurpage);
                            }
                        }
                    }

                    @Override
                    public void responseError(int resultCode, String errorMessage) {
                        // 列表刷新请求失败
                        if (null != ApprovalContractListActivity.this) {
                            // On a response error the loaded rows stay in the adapter while the
                            // list shows its error view, and mCurpage is unchanged, so a later
                            // load-more asks for the same next page.
                            mList.onRefreshComplete();
                            mList.showError(null);
                            notifyDataSetChanged(mDatas, true);
                        }
                    }

                    @Override
                    public void serverFailure(RetrofitError error) {
                        // 列表刷新请求失败
                        if (null != ApprovalContractListActivity.this) {
                            // A transport failure is handled exactly like a response error,
                            // keeping the current rows and paging state.
                            mList.onRefreshComplete();
                            mList.showError(null);
                            notifyDataSetChanged(mDatas, true);
                        }

                    }
                }, true);
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Pull-down restarts from page 1 and replaces mDatas on success.
        loadData(true);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Pull-up requests page mCurpage + 1 and appends only ids not already listed.
        loadData(false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Selection requires the Contract detail privilege for employeeId; without it only a toast
        // appears and the screen stays open.
        if (DataUtils.isPrivileged("Contract", "detail", employeeId)) {
            // ListView positions count header views, so they are subtracted: with one header,
            // position 3 maps to adapter item 2.
            int selPosition = mList.getRefreshableView().getHeaderViewsCount();
            ContractInfo contractInfo = mAdapter.getItem(position - selPosition);
            if (null != contractInfo) {
                ArrayList<CombboxValue> selectedItems = new ArrayList<CombboxValue>();
                CombboxValue value = new CombboxValue();
                value.setId(contractInfo.getId());
                value.setLabel(contractInfo.getSubject());
                selectedItems.add(value);
                // The result reuses the launching intent, so its original extras go back to the
                // caller alongside a one-item data list holding the contract's id and subject.
                Intent intent = getIntent();
                intent.putExtra("data", selectedItems);
                setResult(RESULT_OK, intent);
                finish();
            }
        } else {
            Utils.showToast("没有查看详情权限");
        }
    }

    @Override
    protected void onDestroy() {
        // The in-flight request is cancelled before super.onDestroy so its callback cannot update
        // the list afterwards.
        if (null != contractRequestResult) {
            contractRequestResult.cancle();
            contractRequestResult = null;
        }
        super.onDestroy();
    }

    @Override
    public void onItemClick(View contentView, Object data, int position) {
        if (DataUtils.isPrivileged("Contract", "detail", employeeId)) {
            ContractInfo contractInfo = mAdapter.getItem(position);
            if (null != contractInfo) {
                ArrayList<CombboxValue> selectedItems = new ArrayList<CombboxValue>();
                CombboxValue value = new CombboxValue();
                value.setId(contractInfo.getId());
                value.setLabel(contractInfo.getSubject());
                selectedItems.add(value);
                Intent intent = getIntent();
                intent.putExtra("data", selectedItems);
                setResult(RESULT_OK, intent);
                finish();
            }
        } else {
            Utils.showToast("没有查看详情权限");
        }
    }

    /**
     * Long presses on rows do nothing; a selection happens only through a plain click.
     */
    @Override
    public void onItemLongClick(View contentView, Object data, int position) {

    }

}
