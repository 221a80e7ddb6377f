/*
 * Runs a paged contract search against the server and shows the results in a pull-to-refresh list.
 * doSearch stores the keyword and loads page 1; pull-up loads the next page and merges it into
 * contractInfoList, skipping ids that are already present. Each request cancels any pending one
 * and sends the keyword as a single subject text filter. When setMarketParams has turned on market
 * mode, requests switch to the market contract action. Taps open the contract home page, and
 * remove or update bundles are applied directly to the adapter.
 */
package com.elvania.crm.util.search;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.google.gson.reflect.TypeToken;
import com.elvania.crm.activity.contract.ContractHomePageActivity;
import com.elvania.crm.adapter.contract.ContractListAdapter;
import com.elvania.crm.data.model.Filters;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.contract.ContractInfo;
import com.elvania.crm.data.model.contract.ContractListInfo;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.ListUtil;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.crm.util.filter.FilterUtil;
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

public class SearchContract extends BaseSearchUtil implements SwipeLayoutAdapter.ItemClickListener<ContractInfo> {

	private Context mContext;

	private ContractListAdapter adapter;

	private PullToRefreshListView xlvContacts;

	private Long employeeId;

	/**
	 * Page number reported by the last successful response. The next pull-up requests this page
	 * plus one.
	 */
	private int mCurrentPage;

	/**
	 * Handle to the request still in flight, kept so that the next load can cancel it first.
	 */
	private RequestResult<ContractListInfo> listContractsRequestResult;

	/**
	 * Contracts loaded for the current keyword, in server order. A fresh load replaces this list
	 * and a load-more extends it.
	 */
	private List<ContractInfo> contractInfoList;

	private final int REQUEST_CODE_DETIALS = 0;

	private Logger logger;

	private String keyString;

	private String unit;

	/**
	 * Reused for every request: it is cleared and refilled with the single keyword filter before
	 * being serialized.
	 */
	private List<Filters> filtersList = new ArrayList<Filters>();

	private boolean isFromMarket = false;

	/**
	 * Market activity id. Requests switch to the market action only when this value is above zero.
	 */
	private Long activityId = 0l;

	public SearchContract(Context mContext, PullToRefreshListView xlvContacts, Long employeeId, String unit) {
		this.mContext = mContext;
		this.xlvContacts = xlvContacts;
		this.employeeId = employeeId;
		this.unit = unit;
		logger = LoggerFactory.getLogger(mContext.getClass());
	}

	@Override
	public void onPullUpToRefresh() {
		super.onPullUpToRefresh();
		loadData(false);
	}

	@Override
	public void onPullDownToRefresh() {
		super.onPullDownToRefresh();
		loadData(true);
	}

	@Override
	public void doSearch(String searchContent) {
		keyString = searchContent;
		// Empties the visible rows right away, before page 1 is requested.
		if (adapter != null) {
			adapter.setListData(null);
		}
		loadData(true);
	}

	@Override
	public void onItemClick(int position) {
		super.onItemClick(position);
		if (contractInfoList != null && xlvContacts != null) {
			// Raw list positions count header views, so the header count is subtracted. With one
			// header, position 3 maps to index 2.
			int index = position - xlvContacts.getRefreshableView().getHeaderViewsCount();
			if (index >= 0 && index < contractInfoList.size()) {
				ContractInfo contractInfo = contractInfoList.get(index);
				if (contractInfo != null) {
					Intent intent = new Intent(mContext, ContractHomePageActivity.class);
					// The id is sent as a string, and the result comes back under
					// REQUEST_CODE_DETIALS.
					intent.putExtra("id", String.valueOf(contractInfo.getId()));
					((Activity) mContext).startActivityForResult(intent, REQUEST_CODE_DETIALS);
				}
			}
		}
	}

	public void loadData(final boolean isFresh) {
		// 如果没有内容，不加载
		if (!StringUtils.hasLength(keyString)) {
			showData(contractInfoList);
			return;
		} else {
			// Cancels the previous request so that a late response cannot overwrite newer results.
			if (listContractsRequestResult != null) {
				listContractsRequestResult.cancle();
				listContractsRequestResult = null;
			}
			xlvContacts.showLoading(null);
			Map<String, String> paramsMap = new HashMap<String, String>();
			paramsMap.put("employeeId", String.valueOf(employeeId));
			paramsMap.put("CONSTANT_OWNERID", String.valueOf(employeeId));
			int pageIndex = 0;
			// A fresh load always asks for page 1. A load-more asks for the page after
			// mCurrentPage, for example page 3 when page 2 was the last one loaded.
			if (isFresh) {
				pageIndex = 1;
				paramsMap.put("curpage", String.valueOf(pageIndex));
			} else {
				pageIndex = mCurrentPage + 1;
				paramsMap.put("curpage", String.valueOf(pageIndex));
			}

			Filters filterItem = new Filters();
			filterItem.setFilter("subject");
			filterItem.setType("text");
			filterItem.setValues(keyString);
			if (filtersList != null) {
				filtersList.clear();
			}
			filtersList.add(filterItem);
			String strFilters = FilterUtil.toJson(filtersList);

			if (StringUtils.hasLength(strFilters)) {
				paramsMap.put("filters", strFilters);
			}
			// The default action is replaced by the market contract action, with an activityId
			// parameter, only when market mode is on and the id is positive.
			int action = R.string.action_contract_list;
			if(isFromMarket && activityId > 0L){
				paramsMap.put("activityId", String.valueOf(activityId));
				action = R.string.action_market_contract_list;
			}
			listContractsRequestResult = HttpRequestProxy.getInstance().request(
					new TypeToken<Result<ContractListInfo>>() {
					}.getType(), action, paramsMap,
					new SubRequestCallback<ContractListInfo>() {

						// Both failure paths stop the refresh indicator, show the error state and
						// toast a load failure. The held list is left untouched.
						@Override
						public void responseError(int resultCode, String errorMessage) {
							xlvContacts.onRefreshComplete();
							xlvContacts.showError(null);
							Utils.showToast(R.string.common_load_fail);
						}

						@Override
						public void serverFailure(RetrofitError error) {
							xlvContacts.onRefreshComplete();
							xlvContacts.showError(null);
							Utils.showToast(R.string.common_load_fail);
						}

						@Override
						public void success(ContractListInfo result) {
							xlvContacts.onRefreshComplete(true);
							// A response with no items only ends the refresh; paging state and
							// list data change only when items are present.
							if (result != null && result.getItems() != null) {

								mCurrentPage = result.getCurrentPage();

								// Enables or disables pull-up by comparing the total page count
								// with the current page.
								ListUtil.setListCanLoadMore(xlvContacts, result.getTotalPages(), mCurrentPage);

								xlvContacts.showEmpty(null);
								if (isFresh) {
									contractInfoList = result.getItems();
									showData(contractInfoList);
									if (contractInfoList == null) {
										Utils.showToast(R.string.common_no_data_tips);
									}
								} else {
									List<ContractInfo> contractInfosListMore = result.getItems();
									if (contractInfosListMore != null && contractInfosListMore.size() > 0) {
										if (contractInfoList == null) {
											contractInfoList = new ArrayList<ContractInfo>();
										}
										// Collects the ids already held so that a page overlapping
										// the previous one adds no duplicates. For example, held
										// ids 5 and 7 plus a page of 7 and 9 appends only 9.
										ArrayList<Long> tempKey = new ArrayList<Long>();
										for (ContractInfo contractInfo : contractInfoList) {
											tempKey.add(contractInfo.getId());
										}
										for (ContractInfo contractInfo : contractInfosListMore) {
											if (!tempKey.contains(contractInfo.getId())) {
												contractInfoList.add(contractInfo);
											}
										}
										showData(contractInfoList);
									} else {
										Utils.showToast(R.string.common_no_more_data);
									}
								}
							}

						}
					}, true);
		}
	}

	/**
	 * 显示
	 * 
	 * @param contractInfoList
	 */
	private void showData(List<ContractInfo> contractInfoList) {
		// The first call creates the adapter and attaches it to the list; later calls only swap
		// its data.
		if (adapter == null) {
			adapter = new ContractListAdapter(mContext, contractInfoList, this, employeeId);
			adapter.setUnit(unit);
			adapter.setEmployeeId(employeeId);
			xlvContacts.setAdapter(adapter);
		} else {
			adapter.setListData(contractInfoList);
		}
	}

	@Override
	public void onItemClick(View contentView, ContractInfo data, int position) {
		// The detail screen opens only when the employee has the Contract detail privilege;
		// otherwise a toast is shown.
		if (DataUtils.isPrivileged("Contract", "detail", employeeId)) {
			if (data != null) {
				Intent intent = new Intent(mContext, ContractHomePageActivity.class);
				intent.putExtra("id", String.valueOf(data.getId()));
				// Unlike the position-based click, this starts the activity without waiting for a
				// result.
				mContext.startActivity(intent);
			}
		} else {
			Utils.showToast("没有查看详情权限");
		}
	}

	@Override
	public void onItemLongClick(View contentView, ContractInfo data, int position) {
	}

	@Override
	public void doRemove(Bundle datas) {
		super.doRemove(datas);
		// The bundle's data entry is cast to ContractInfo, so any other Serializable type throws
		// ClassCastException.
		Serializable obj = datas.getSerializable("data");

		if (obj != null && adapter != null) {
			adapter.removeItem((ContractInfo) obj);
		}
	}
	
	@Override
	public void doUpdate(Bundle datas) {
		super.doUpdate(datas);
		Serializable obj = datas.getSerializable("data");

		if (obj != null && adapter != null) {
			ContractInfo info = ((ContractInfo) obj);
			// The updated contract goes straight to the adapter, and no server reload is made.
			adapter.updateContractStatus(info);
		}
	}
	
	@Override
	public void setMarketParams(boolean isFromMarket, String marketActId, int currentType, Window window) {
		this.isFromMarket = isFromMarket;
		// An empty id keeps the previous activityId. A non-numeric id makes Long.valueOf throw
		// NumberFormatException.
		if(StringUtils.hasLength(marketActId)){
			activityId = Long.valueOf(marketActId);
		}
	}
}
