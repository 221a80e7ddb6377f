/*
 * Runs a paged customer search for several kinds of list, chosen by type: ordinary, nearby (which
 * adds lat and lng) and high-seas (which adds a pool id and a name filter). Market mode switches
 * requests to a market customer action. doSearch stores the text and loads page 1; pull-up loads
 * the next page and appends only customers whose ids are not yet in mSearchCustomers. Every
 * response, success or failure, ends in notifyDataSetChanged, which builds the adapter around
 * mSearchCustomers on first use and pushes that list again afterwards. Updates and removals rerun
 * the current search instead of editing rows.
 */
package com.elvania.crm.util.search;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Window;

import com.google.gson.reflect.TypeToken;
import com.elvania.crm.activity.SearchActivity;
import com.elvania.crm.activity.customer.CustomerHomePageActivity2;
import com.elvania.crm.data.constant.RequestCode;
import com.elvania.crm.adapter.customer.CustomerListAdapter;
import com.elvania.crm.data.model.Filters;
import com.elvania.crm.data.model.PageList;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.customer.saas.Customer;
import com.elvania.crm.data.model.customer.saas.HighSea;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.ListUtil;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.crm.util.customer.HighSeasCusomerOperation;
import com.elvania.crm.util.filter.FilterUtil;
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
 * 客户搜索类
 * 
 */
public class SearchCustomer extends BaseSearchUtil {
	private Context mContext;
	private PullToRefreshListView mList;

	private CustomerListAdapter mAdapter;

	/**
	 * Paging state taken from the last successful response. Both values default to 1 until a
	 * response arrives.
	 */
	int mCurrentPage = 1, mTotalPage = 1;

	/**
	 * Given to the adapter when it is built. It is cleared on refresh and appended to on
	 * load-more, but never replaced.
	 */
	private List<Customer> mSearchCustomers = new ArrayList<Customer>();
	/**
	 * Position of the last customer opened from this list.
	 */
	private int mCurrentPosition = -1;

	protected Long employeeId;

	private RequestResult<PageList<Customer>> remoteDataRequestResult;

	private String searchContent;

	private boolean isFromMarket = false;

	private Long activityId = 0l;

	/**
	 * Row click listener handed to the adapter when it is built.
	 */
	private SwipeLayoutAdapter.ItemClickListener listener;

	/**
	 * 调用方法的类型：
	 * 公海客户：10005
	 * 附近客户：100061
	 */
	private int type;

	Logger logger;

	/**
	 * Coordinates, sent only for the nearby customer type.
	 */
	private double lat, lng;
	
	/**
	 * Pool id, sent only for the high-seas type.
	 */
	private String poolId;

	/**
	 * Created only for the high-seas type or, by the coordinate constructor, for the nearby type.
	 * It is null otherwise, and then dealoperation and setHighSeas do nothing with it.
	 */
	private HighSeasCusomerOperation highSeasCusomerOperation;
	
	public SearchCustomer(Context context, PullToRefreshListView listView, Long employeeId, SwipeLayoutAdapter.ItemClickListener listener, int type) {
		this.mContext = context;
		this.mList = listView;
		this.employeeId = employeeId;
		this.listener = listener;
		this.type = type;
		logger = LoggerFactory.getLogger(context.getClass());
		// For this type the context must be a FragmentActivity, or the cast throws
		// ClassCastException.
		if(type == SearchActivity.SEARCH_TYPE_SEAS_CUSTOMER){
			highSeasCusomerOperation = new HighSeasCusomerOperation((FragmentActivity)context, employeeId);
		}
	}
	
	public SearchCustomer(Context context, PullToRefreshListView listView, Long employeeId, SwipeLayoutAdapter.ItemClickListener listener, int type,
			double lat, double lng) {
		this(context, listView, employeeId, listener, type);
		this.lat = lat;
		this.lng = lng;
		if(type == SearchActivity.SEARCH_TYPE_NEARBY_CUSTOMER){
			highSeasCusomerOperation = new HighSeasCusomerOperation((FragmentActivity)context, employeeId);
		}
	}
	
	/**
	 * Used for the high-seas list, where poolId is sent with every request.
	 */
	public SearchCustomer(Context context, PullToRefreshListView listView, Long employeeId, SwipeLayoutAdapter.ItemClickListener listener, int type,String poolId) {
		this(context, listView, employeeId, listener, type);
		this.poolId = poolId;
	}

	/**
	 * The customers the last searches found, in list order.
	 */
	protected List<Customer> getSearchCustomers() {
		return mSearchCustomers;
	}

	@Override
	public void onPullDownToRefresh() {
		loadData(true);
	}

	@Override
	public void onPullUpToRefresh() {
		loadData(false);
	}
	
	@Override
	public void onItemClick(int position) {
		// Positions outside the loaded list are ignored; the position is used directly as the list
		// index.
		if (position >= 0 && position < mSearchCustomers.size()) {
			Customer item = mSearchCustomers.get(position);
			toCustomerPreviewActivity(item, position);
		}
	}
	
	@Override
	public void doSearch(String searchContent) {
		this.searchContent = searchContent;
		if (mAdapter != null) {
			// Empties the visible rows before page 1 is requested.
			mAdapter.setItems(null);
		}
		loadData(true);
	}

	/**
	 * 加载执行查询
	 * 
	 * @param isRefresh
	 */
	private void loadData(final boolean isRefresh) {
		// 如果没有内容，不加载
		if (TextUtils.isEmpty(searchContent)) {
			// With no search text, no request is made and the list is just redrawn from the
			// customers already held.
			notifyDataSetChanged();
		} else {
			if (remoteDataRequestResult != null) {
				remoteDataRequestResult.cancle();
				remoteDataRequestResult = null;
			}
			mList.showLoading(null);

			// Nearby and high-seas types have their own actions. Market mode with a positive
			// activity id overrides any of them.
			Map<String, String> params = getLoadDataParamsField(isRefresh);
			int action = R.string.action_getCustomers;
			if (type == SearchActivity.SEARCH_TYPE_NEARBY_CUSTOMER) {
				action = R.string.action_getNearByCustomers;
			} else if (type == SearchActivity.SEARCH_TYPE_SEAS_CUSTOMER) {
				action = R.string.action_highSeas_customers;
			}
			if(isFromMarket && activityId > 0l){
				params.put("activityId", String.valueOf(activityId));
				action = R.string.action_market_customer_list;
			}
			remoteDataRequestResult = HttpRequestProxy.getInstance().request(new TypeToken<Result<PageList<Customer>>>() {
			}.getType(), action, params, new SubRequestCallback<PageList<Customer>>() {
				// On failure the loaded customers and paging state are kept, but the list is still
				// redrawn so that the adapter exists.
				@Override
				public void serverFailure(RetrofitError error) {
					mList.onRefreshComplete();
					mList.showError(null);
					notifyDataSetChanged();
				}

				@Override
				public void responseError(int resultCode, String errorMessage) {
					mList.onRefreshComplete();
					mList.showError(null);
					notifyDataSetChanged();
				}

				@Override
				public void success(PageList<Customer> result) {
					// The finally block always runs the list bookkeeping, even when processing the
					// items fails; a null result keeps the old page counters there.
					try{
						List<Customer> customersOriginal = result.getItems();
					
						// The page is copied element by element. A null item list becomes an empty
						// one, which leads to a no-data or no-more-data toast.
						List<Customer> customers = new ArrayList<Customer>();
						if (customersOriginal != null) {
							for (Customer customer : customersOriginal) {
								customers.add(customer);
							}
						}
						// On a pull-down refresh, the held list is cleared only once the response
						// has arrived.
						if (isRefresh) {
							mSearchCustomers.clear();
						}
						if (customers == null || customers.size() == 0) {
							if (isRefresh) {
								Utils.showToast(R.string.common_no_data_tips);
							} else {
								Utils.showToast(R.string.common_no_more_data);
							}
						} else {
							// Ids are compared as strings, so a page overlapping the held list
							// adds only customers not seen before. For example, held ids 1 and 2
							// plus a page of 2 and 3 appends just 3. A customer with a null id
							// throws here, and the catch logs it.
							ArrayList<String> tempKey = new ArrayList<String>();
							for (Customer custCustomer : mSearchCustomers) {
								tempKey.add(custCustomer.getId().toString());
							}
							for (Customer custCustomer : customers) {
								if (!tempKey.contains(custCustomer.getId().toString())) {
									mSearchCustomers.add(custCustomer);
								}
							}
						}
					}catch(Exception e){
						logger.error("Exception: " + Utils.getStackTrace(e));
					}finally{
						mList.onRefreshComplete(true);
						mList.showEmpty(null);

						if (result != null) {
							mCurrentPage = result.getCurrentPage();
							mTotalPage = result.getTotalPages();
						}

						// Pull-up is allowed or stopped by comparing the total page count with the
						// current page.
						ListUtil.setListCanLoadMore(mList, mTotalPage, mCurrentPage);

						notifyDataSetChanged();
					}
				}
			}, true);
		}
	}

	private Map<String, String> getLoadDataParamsField(boolean isRefresh) {
		Map<String, String> paramsMap = new HashMap<String, String>();
		// Page 1 is requested on refresh or while nothing is loaded. Otherwise the next page is
		// requested, for example page 3 after page 2.
		if (isRefresh || mSearchCustomers == null || mSearchCustomers.size() == 0) {
			paramsMap.put("curpage", String.valueOf(1));
		} else {
			paramsMap.put("curpage", String.valueOf(mCurrentPage + 1));
		}
		if (!TextUtils.isEmpty(searchContent)) {
			// High-seas searches send the text as a JSON name filter; every other type sends it as
			// a plain name parameter.
			if(type == SearchActivity.SEARCH_TYPE_SEAS_CUSTOMER){
				List<Filters> filterList = new ArrayList<Filters>();
				Filters filterItem = new Filters();
				filterItem.setFilter("name");
				filterItem.setType("text");
				filterItem.setValues(searchContent);
				filterList.add(filterItem);
				String filterStr = FilterUtil.toJson(filterList);
				paramsMap.put("filters", filterStr);
			}else{
				paramsMap.put("name", searchContent);
			}
		}
		paramsMap.put("CONSTANT_OWNERID", String.valueOf(employeeId));
		// A filter string set through setFilters is written under the same filters key, so it
		// replaces the high-seas name filter written above.
		if(StringUtils.hasLength(filters)){
			paramsMap.put("filters", filters);
		}
		switch (type) {
		case SearchActivity.SEARCH_TYPE_NEARBY_CUSTOMER:
			paramsMap.put("lat", String.valueOf(lat));
			paramsMap.put("lng", String.valueOf(lng));
			break;
		case SearchActivity.SEARCH_TYPE_SEAS_CUSTOMER:
			paramsMap.put("poolId", poolId);
			break;
		default:
			break;
		}
		return paramsMap;
	}
	
	private void notifyDataSetChanged() {
		if (mAdapter == null) {
			// The adapter is built once around mSearchCustomers, and its list type follows the
			// search type. Market mode sets list type 4 last, so market mode takes precedence.
			mAdapter = new CustomerListAdapter((FragmentActivity) mContext, mSearchCustomers, listener, employeeId);
			switch (type) {
			case SearchActivity.SEARCH_TYPE_SEAS_CUSTOMER:
				mAdapter.setHighSeasCusomerOperation(highSeasCusomerOperation);
				mAdapter.setListType(3);
				break;
			case SearchActivity.SEARCH_TYPE_NEARBY_CUSTOMER:
				mAdapter.setHighSeasCusomerOperation(highSeasCusomerOperation);
				mAdapter.setListType(1);
				break;
			default:
				break;
			}
			if(isFromMarket){
				mAdapter.setListType(4);
				mAdapter.setActivityId(activityId);
			}

			mList.setAdapter(mAdapter);
		} else {
			// Later calls hand the same list back to the adapter, which also restores the items
			// after doSearch has set them to null.
			mAdapter.setItems(mSearchCustomers);
			mAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * 跳转到客户预览页面
	 * 
	 * @param customer
	 * @param position
	 */
	public void toCustomerPreviewActivity(Customer customer, int position) {
		// The position is recorded before opening the customer page.
		mCurrentPosition = position;
		Intent intent = new Intent(mContext, CustomerHomePageActivity2.class);
		intent.putExtra("custId", String.valueOf(customer.getId()));
		intent.putExtra("custName", String.valueOf(customer.getName()));
		// A customer with no owner is opened as a high-seas customer.
		if (customer.getOwnerId() == null) {
			intent.putExtra("isHighSea", true);
		}
		// In market mode the market flag and the activity id are passed along as extras.
		if(isFromMarket){
			intent.putExtra("is_from_market", true);
			intent.putExtra("marketId", activityId);
		}
		((Activity) mContext).startActivityForResult(intent, RequestCode.CUSTOMER_HOMEPAGE);
	}
	
	@Override
	public void doUpdate(Bundle datas) {
		// The bundle is not read; instead the whole current search reloads from page 1.
		super.doUpdate(datas);
		doSearch(searchContent);
	}
	
	@Override
	public void doRemove(Bundle datas) {
		super.doRemove(datas);
		// As in doUpdate, the list reloads rather than removing a single row.
		doSearch(searchContent);
	}
	
	public void dealoperation(String allocateUserId) {
		// Assignment requires the CustomerPool assignment privilege. With it, the chosen user id
		// is stored and the operation is run on the customers picked for allocation.
		if(DataUtils.isPrivileged("CustomerPool", "assignment", employeeId)){
			if(highSeasCusomerOperation != null){
				highSeasCusomerOperation.setAllocateUserId(allocateUserId);
				highSeasCusomerOperation.operation(3,
						highSeasCusomerOperation.getAllocateCustomers());
			}
		}else{
			Utils.showNoPrivilegesTips();
		}
	}
	
	public void setHighSeas(List<HighSea> mHighSeas) {
		// Ignored when no high-seas operation was created for this type.
		if(highSeasCusomerOperation != null){
			highSeasCusomerOperation.setmHighSeas(mHighSeas);
		}
	}
	
	@Override
	public void setMarketParams(boolean isFromNewTrail, String marketActId, int currentType, Window window) {
		isFromMarket = isFromNewTrail;
		// An empty id keeps the previous activityId. A non-numeric id makes Long.valueOf throw
		// NumberFormatException.
		if(StringUtils.hasLength(marketActId)){
			activityId = Long.valueOf(marketActId);
		}
	}
}
