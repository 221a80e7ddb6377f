/*
 * Searches contracts by subject for an approval form and hands the chosen one back to the calling
 * activity. doSearch stores the keyword, clears the adapter and calls loadData(true); pull-down
 * calls loadData(true) and pull-up calls loadData(false). loadData cancels any pending request and
 * asks the server for one page, filtered on subject and sorted by createdDate descending. The
 * callback replaces or extends contractInfoList, and showData pushes that list to the adapter,
 * which is created lazily. Tapping an item puts a one-element CombboxValue list under "data" in
 * the activity's intent, sets RESULT_OK and finishes the activity.
 */
package com.elvania.crm.util.approval;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.gson.reflect.TypeToken;
import com.elvania.crm.adapter.approval.ApprovalContractListAdapter;
import com.elvania.crm.data.model.Filters;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.approval.CombboxValue;
import com.elvania.crm.data.model.contract.ContractInfo;
import com.elvania.crm.data.model.contract.ContractListInfo;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.util.ListUtil;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.crm.util.filter.FilterUtil;
import com.elvania.crm.util.search.BaseSearchUtil;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;
import com.elvania.crm.widget.swipeLayout.SwipeLayoutAdapter;
import com.elvania.saas.crm.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit.RetrofitError;

/**
 * 审批联想搜索合同
 */
public class AprovalSearchContract extends BaseSearchUtil implements SwipeLayoutAdapter.ItemClickListener<ContractInfo> {
	/**
	 * Reused across requests; it is cleared before each request, so it only ever carries the
	 * single subject filter.
	 */
	private List<Filters> filtersList = new ArrayList<Filters>();
	private ApprovalContractListAdapter adapter;// 数据Adapter
	private List<ContractInfo> contractInfoList;// 合同列表
	private PullToRefreshListView xlvContacts;// 合同列表
	private String keyString;// 关键字

	/**
	 * Page number reported by the last successful response, not a local counter; load-more asks
	 * for this value plus one.
	 */
	private int mCurrentPage;
	private final int REQUEST_CODE_DETIALS = 0;
	private Context mContext;

	/**
	 * Handle to the most recent request, kept so the next loadData can cancel it before issuing
	 * another.
	 */
	private RequestResult<ContractListInfo> listContractsRequestResult;
	private Long employeeId;

	private Logger logger;

	public AprovalSearchContract(Context mContext, PullToRefreshListView xlvContract,Long employeeId) {
		this.mContext = mContext;
		this.xlvContacts = xlvContract;
		this.employeeId = employeeId;
		// The logger is named after the concrete class of the context passed in.
		logger = LoggerFactory.getLogger(mContext.getClass());
	}

	/****
	 * 上拉加载更多
	 */
	@Override
	public void onPullUpToRefresh() {
		super.onPullUpToRefresh();
		loadData(false);
	}

	/****
	 * 下拉向下刷新
	 */
	@Override
	public void onPullDownToRefresh() {
		super.onPullDownToRefresh();
		loadData(true);
	}

	/**
	 * 搜索
	 * 
	 * @param searchContent
	 */
	@Override
	public void doSearch(String searchContent) {
		keyString = searchContent;
		if (adapter != null) {
			adapter.setListData(null);
		}
		loadData(true);
	}

	/**
	 * 条目点击
	 */
	@Override
	public void onItemClick(int position) {
		super.onItemClick(position);
	}

	/**
	 * 加载数据
	 * 
	 * @param isFresh
	 *            true刷新,false加载更多
	 */
	@SuppressWarnings("serial")
	public void loadData(final boolean isFresh) {
		// With no keyword, no request is sent and the list already held is redisplayed; before any
		// successful search that list is still null.
		if (!StringUtils.hasLength(keyString)) {
			showData(contractInfoList);
		} else {

			if (listContractsRequestResult != null) {
				listContractsRequestResult.cancle();
				listContractsRequestResult = null;
			}
			xlvContacts.showLoading(null);

			Map<String, String> paramsMap = new HashMap<String, String>();
			paramsMap.put("employeeId", String.valueOf(employeeId));
			paramsMap.put("CONSTANT_OWNERID", String.valueOf(employeeId));

			// Refresh always restarts at page 1; for example, with mCurrentPage at 2, load-more
			// sends curpage "3".
			if (isFresh) {
				paramsMap.put("curpage", String.valueOf(1));
			} else {
				paramsMap.put("curpage", String.valueOf(mCurrentPage + 1));
			}

			// 添加合同主题过滤条件,
			Filters filterItem = new Filters();
			filterItem.setFilter("subject");
			filterItem.setType("text");
			filterItem.setValues(keyString);
			filtersList.clear();
			filtersList.add(filterItem);
			String strFilters = FilterUtil.toJson(filtersList);
			// The filters parameter is only sent when serialization yields a non-empty string.
			if (StringUtils.hasLength(strFilters)) {
				paramsMap.put("filters", strFilters);
			}
			paramsMap.put("orderBy", "createdDate");
			paramsMap.put("desc", "1");
			listContractsRequestResult = HttpRequestProxy.getInstance().request(
					new TypeToken<Result<ContractListInfo>>() {
					}.getType(), R.string.action_contract_list, paramsMap,
					new SubRequestCallback<ContractListInfo>() {

						@Override
						public void success(ContractListInfo contractListInfo) {
							xlvContacts.onRefreshComplete(true);
							// A null response or null items leaves the list and the page counter
							// untouched; only the refresh indicator is stopped.
							if (contractListInfo != null && contractListInfo.getItems() != null) {

								mCurrentPage = contractListInfo.getCurrentPage();
								ListUtil.setListCanLoadMore(xlvContacts, contractListInfo.getTotalPages(), mCurrentPage);
								xlvContacts.showEmpty(null);

								// Refresh replaces the whole list with this page's items.
								if (isFresh) {
									contractInfoList = contractListInfo.getItems();
									showData(contractInfoList);

									if (contractInfoList == null) {
										Utils.showToast(R.string.common_no_data_tips);
									}
								} else {
									List<ContractInfo> contractInfosListMore = contractListInfo.getItems();
									if (contractInfosListMore != null && contractInfosListMore.size() > 0) {
										if (contractInfoList == null) {
											contractInfoList = new ArrayList<ContractInfo>();
										}
										// Duplicates are dropped by id: if the list holds ids 1,
										// 2, 3 and the page brings 3, 4, only 4 is appended. The
										// id list is scanned linearly for each incoming item.
										ArrayList<Long> tempKey = new ArrayList<Long>();
										for (ContractInfo contractInfoList : contractInfoList) {
											tempKey.add(contractInfoList.getId());
										}
										for (ContractInfo info : contractInfosListMore) {
											if (!tempKey.contains(info.getId())) {
												contractInfoList.add(info);
											}
										}
										showData(contractInfoList);
									} else {
										// An empty next page changes nothing and only shows a
										// toast.
										Utils.showToast(R.string.common_no_more_data);
									}
								}
							}
						}

						@Override
						public void responseError(int errorCode, String msg) {
							// Both failure paths end the refresh, switch the list view to its
							// error state and show the same toast.
							xlvContacts.onRefreshComplete();
							xlvContacts.showError(null);
							Utils.showToast(R.string.common_load_fail);
						}

						@Override
						public void serverFailure(final RetrofitError error) {
							xlvContacts.onRefreshComplete();
							xlvContacts.showError(null);
							Utils.showToast(R.string.common_load_fail);
						}
					}, true);
		}
	}

	/**
	 * 数据处理
	 * 
	 * @param contractInfoList
	 */
	private void showData(List<ContractInfo> contractInfoList) {
		// On the first call the adapter is built with this object as its click listener; later
		// calls only swap the data and the highlighted keyword.
		if (adapter == null) {
			adapter = new ApprovalContractListAdapter(mContext, contractInfoList, this);
			adapter.setEmployeeId(employeeId);
			adapter.setSearch(keyString);
			xlvContacts.setAdapter(adapter);
		} else {
			adapter.setSearch(keyString);
			adapter.setListData(contractInfoList);
		}
	}

	@Override
	public void onItemLongClick(View item, ContractInfo object, int position) {
	}

	/*
	 * 删除操作
	 */
	@Override
	public void doRemove(Bundle bundle) {
		super.doRemove(bundle);
		Serializable serializable = bundle.getSerializable("data");
		// The item is removed only when the bundle carries a "data" value and the adapter already
		// exists.
		if (serializable != null && adapter != null) {
			adapter.removeItem((ContractInfo)serializable);
		}
	}

	/*
	 * 修改操作
	 */
	@Override
	public void doUpdate(Bundle bundle) {
		super.doUpdate(bundle);
		Serializable serializable = bundle.getSerializable("data");
		if (serializable == null || adapter == null)
			return;
		ContractInfo contractInfo = (ContractInfo) serializable;
		adapter.updateContractStatus(contractInfo);

	}

	@Override
	public void onItemClick(View item, ContractInfo contractInfo, int position) {
		if (contractInfo != null) {
			ArrayList<CombboxValue> selectedItems = new ArrayList<CombboxValue>();
			CombboxValue combboxValue = new CombboxValue();
			combboxValue.setId(contractInfo.getId());
			combboxValue.setLabel(contractInfo.getSubject());
			selectedItems.add(combboxValue);
			// Reuses the activity's launching intent as the result intent; the casts require
			// mContext to be an Activity, or a ClassCastException is thrown.
			Intent intent = ((Activity) mContext).getIntent();
			intent.putExtra("data", selectedItems);
			((Activity) mContext).setResult(Activity.RESULT_OK, intent);
			((Activity) mContext).finish();
		}
	}
}
