/*
 * Shows a paged, pull-to-refresh list of callable contacts fetched from the server, and opens a
 * dialing screen for a tapped row. Every load goes through loadContactRemoteData. A refresh asks
 * for page 1 and a pull-up asks for the page after curContactPage. The background task splits a
 * record with several numbers into one row per number, and the UI thread then merges those rows
 * into contactList and passes them to the adapter. Starting a load cancels the task still running,
 * and scroll and header-pull events go to the ScrollTabHolder together with this fragment's
 * position.
 */
package com.elvania.crm.activity.call;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.gson.reflect.TypeToken;
import com.elvania.crm.activity.SearchNetWorkActivity;
import com.elvania.crm.adapter.call.CallContactAdapter;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.model.call.CallContact;
import com.elvania.crm.data.model.call.CallContactPage;
import com.elvania.crm.listener.pagescroll.IScrollList;
import com.elvania.crm.listener.pagescroll.ScrollTabHolder;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.util.ListUtil;
import com.elvania.crm.util.PhoneUtils;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.widget.empty.BaseEmptyView;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshBase;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CallContactFragment extends BaseCallFragment implements ViewPager.OnPageChangeListener,
		PullToRefreshBase.OnRefreshListener2<ListView>, AdapterView.OnItemClickListener, IScrollList {
	private PullToRefreshListView contactListView;

	/**
	 * The load task started last; each load replaces it, and onCancelled clears it only while it
	 * is still the current one.
	 */
	private AsyncTask<Void, Void, Integer> remoteContactDataTask;
	/**
	 * Open HTTP request of the running task; it is cancelled and dropped before a new request is
	 * made, and again when its task is cancelled.
	 */
	private RequestResult<CallContactPage> remoteContactDataRequestResult;

	private CallContactAdapter callContactAdapter;

	/**
	 * The adapter is given a copy of this list. After a load, a refresh clears it and a next-page
	 * load appends to it, both on the UI thread.
	 */
	private List<CallContact> contactList = new ArrayList<CallContact>();
	private CallContactPage callContactPage;

	/**
	 * Page number the server last reported; a pull-up asks for the next one, so after page 3 the
	 * request carries curpage 4.
	 */
	private int curContactPage = 1;
	/**
	 * Total page count from the last successful response, used with curContactPage to decide
	 * whether pull-up loading stays on.
	 */
	private int totalPage;

	private Context mContext;

	private View searchLlayout;
	
	/**
	 * Tab index handed to the holder with each scroll event so it can tell which list moved.
	 */
	private int fragmentPosition;
	private ScrollTabHolder mHolder;

	private int iconId;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		init();
	}

	@Override
	protected int getLayoutResID() {
		return R.layout.call_contact_list;
	}

	@Override
	protected void findView(View contentView) {
		super.findView(contentView);

		contactListView = (PullToRefreshListView) contentView.findViewById(R.id.xlv_call_contact);
		contactListView.setDefaultEmptyView();
		contactListView.getRefreshableView().setCacheColorHint(0);
		// BOTH turns on pull-down, which goes to onPullDownToRefresh for page 1, and pull-up,
		// which goes to onPullUpToRefresh for the next page.
		contactListView.setMode(PullToRefreshBase.Mode.BOTH);
		contactListView.setOnRefreshListener(this);
		contactListView.setOnItemClickListener(this);

		contactListView.getEmptyView().setEmptyViewListener(new BaseEmptyView.EmptyViewListener() {
			@Override
			public void onErrorViewClick(BaseEmptyView emptyView) {
				// Tapping the error view retries with a full refresh, not a next-page load.
				loadContactRemoteData(true);
			}
		});

		contactListView.setSelected(true);
		contactListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {

				// Scroll events are ignored until setScrollTabHolder has supplied a holder.
				if (mHolder != null) {
					mHolder.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount,
							getFragmentPosition());
				}
			}
		});
		contactListView.setOnHeaderScrollListener(new PullToRefreshListView.OnHeaderScrollListener() {
			@Override
			public void onHeaderScroll(boolean isRefreashing, boolean istop, int value) {
				// Header pulls are passed on only while the list is at its top.
				if (mHolder != null && istop) {
					mHolder.onHeaderScroll(isRefreashing, value, getFragmentPosition());
				}
			}
		});
		// The placeholder header is added before the search row, so when a holder is set the
		// search row sits under it; onItemClick subtracts both.
		setListHeader();
		
		searchLlayout = View.inflate(getActivity(), R.layout.custom_search_pop, null);
		searchLlayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(mContext, SearchNetWorkActivity.class);
				// Opens the network search screen with a fixed search_type extra.
				intent.putExtra("search_type", 30000);
				startActivity(intent);
			}
		});
		contactListView.getRefreshableView().addHeaderView(searchLlayout);
	}

	private void init() {
		try {
			mContext = getActivity();
			loadContactRemoteData(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setContactData() {
		// The first call creates the adapter and attaches it to the list; later calls hand over
		// the updated list through setItems.
		if (callContactAdapter == null) {
			callContactAdapter = new CallContactAdapter(contactList, R.layout.call_contact_item);
			contactListView.setAdapter(callContactAdapter);
		} else {
			callContactAdapter.setItems(contactList);
		}
	}

	private void loadContactRemoteData(final boolean isRefresh) {
		if (remoteContactDataTask != null) {
			// The old task's onCancelled compares itself with remoteContactDataTask, so it leaves
			// alone the fields the new task now owns.
			remoteContactDataTask.cancel(true);
		}
		remoteContactDataTask = new AsyncTask<Void, Void, Integer>() {
			// Rows are collected per task off the UI thread and reach contactList only in
			// onPostExecute.
			private final List<CallContact> loadedRows = new ArrayList<CallContact>();

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				contactListView.showLoading(null);
			}

			@Override
			protected Integer doInBackground(Void... params) {
				if (remoteContactDataRequestResult != null) {
					remoteContactDataRequestResult.cancle();
					remoteContactDataRequestResult = null;
				}

				Map<String, String> paramsMap = new HashMap<String, String>();
				paramsMap
						.put("curpage", String.valueOf(isRefresh ? 1 : (curContactPage + 1)));
				paramsMap.put("pageSize", String.valueOf(20));

				remoteContactDataRequestResult = HttpRequestProxy
						.getInstance().request(
								new TypeToken<com.elvania.crm.data.model.Result<CallContactPage>>() {
								}.getType(), R.string.action_call_find_mail_list, paramsMap, null,
								true);

				try {
					if (remoteContactDataRequestResult != null) {
						int code = remoteContactDataRequestResult.getResultCode();
						// Only a success status is parsed; any other code falls through to return
						// -1.
						if (Common.HttpStatusCode.SUCCESS_OK.equals(Common.HttpStatusCode.valueOf(code))) {
							callContactPage = remoteContactDataRequestResult.getResultData();
							curContactPage = callContactPage.getCurrentPage();
							totalPage = callContactPage.getTotalPages();

							if (callContactPage != null) {
								List<CallContact> callContactList = callContactPage.getItems();
								if (callContactList != null && callContactList.size() > 0) {
									for (CallContact callContact : callContactList) {
										// For "contact" rows the company phone is shown as the
										// name: compTel moves into custName and is cleared, so the
										// split below never gives it a row of its own.
										if ("contact"
												.contentEquals(StringUtils.hasLength(callContact.getFlag()) ? callContact.getFlag() : "")
												&& StringUtils.hasLength(callContact.getCompTel())) {
											callContact.setCustName(callContact.getCompTel());
											callContact.setCompTel(null);
										}
										loadedRows.add(callContact);

										// 有多个号码时，每个号码拆成单独的一条
										if (StringUtils.hasLength(callContact.getPhone())) {
											if (StringUtils.hasLength(callContact.getTel())) {
												CallContact cloneCallContact = callContact.clone();
												cloneCallContact.setPhone(null);
												cloneCallContact.setCompTel(null);
												loadedRows.add(cloneCallContact);

												callContact.setTel(null);
											}

											if (StringUtils.hasLength(callContact.getCompTel())) {
												CallContact cloneCallContact = callContact.clone();
												cloneCallContact.setTel(null);
												cloneCallContact.setPhone(null);
												loadedRows.add(cloneCallContact);

												callContact.setCompTel(null);
											}
										} else if (StringUtils.hasLength(callContact.getTel())
												&& StringUtils.hasLength(callContact.getCompTel())) {
											CallContact cloneCallContact = callContact.clone();
											cloneCallContact.setTel(null);
											cloneCallContact.setPhone(null);
											loadedRows.add(cloneCallContact);

											callContact.setCompTel(null);
										}
									}
								}
								// Returns the server's item count rather than the expanded row
								// count; 0 means an empty page and -1 means failure or an
								// exception.
								return callContactList != null ? callContactList.size() : 0;
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return -1;
			}

			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);
				// The refresh indicator is ended and the empty view is shown whatever the result.
				contactListView.onRefreshComplete(true);
				contactListView.showEmpty(null);
				// The loaded rows are applied here on the UI thread after a successful response.
				// The list is cleared only then, so a failed refresh keeps the rows already shown.
				if (result >= 0) {
					if (isRefresh) {
						contactList.clear();
					}
					contactList.addAll(loadedRows);
					setContactData();
				}
				// Runs even after a failure, using the page values from the last successful
				// response.
				ListUtil.setListCanLoadMore(contactListView, totalPage, curContactPage);
			}

			@Override
			protected void onCancelled() {
				super.onCancelled();
				// Cleanup only happens while this task is still the current one, so a replaced
				// task does not cancel its successor's request.
				if (remoteContactDataTask == this) {
					if (remoteContactDataRequestResult != null) {
						remoteContactDataRequestResult.cancle();
						remoteContactDataRequestResult = null;
					}
					remoteContactDataTask = null;
				}
			}
		};
		remoteContactDataTask.execute();
	}

	@Override
	public String getTitle() {
		return MainApplication.getInstance().getContext()
				.getString(R.string.call_history_contact_title);
	}

	@Override
	public int getIconId() {
		return iconId;
	}

	@Override
	public void setIconId(int iconId) {
		this.iconId = iconId;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Header views shift list positions; with the placeholder and search headers, a tap at
		// position 2 maps to row 0.
		int reslposition = position - contactListView.getRefreshableView().getHeaderViewsCount();
		if (reslposition >= 0 && reslposition < callContactAdapter.getCount()) {
			CallContact data = callContactAdapter.getItem(reslposition);
			if (data != null) {
				String callNumber;
				
				// Split rows normally carry one number, and the order compTel, phone, tel picks
				// whichever one is set.
				if (StringUtils.hasLength(data.getCompTel())) {
					callNumber = data.getCompTel();
				} else if (StringUtils.hasLength(data.getPhone())) {
					callNumber = data.getPhone();
				} else {
					callNumber = data.getTel();
				}

				Intent intent = new Intent((FragmentActivity) mContext, DialingActivity.class);
				// For leads the identity extra is 0 when compTel is dialed, 1 for phone or tel,
				// and -1 otherwise, for example when the row has no number.
				if ("leads".equals(data.getFlag())) { 
					intent.putExtra("leadId", String.valueOf(data.getId()));
					intent.putExtra("leadName", data.getCustName());
					if (callNumber != null && callNumber.contentEquals(StringUtils.hasLength(data.getCompTel()) ? data.getCompTel() : "")) {
						intent.putExtra("identity", 0);
					} else if ((StringUtils.hasLength(data.getPhone()) && callNumber.contentEquals(data.getPhone()))
							|| (StringUtils.hasLength(data.getTel()) && callNumber.contentEquals(data.getTel()))) {
						intent.putExtra("identity", 1);
					} else {
						intent.putExtra("identity", -1);
					}
				} else if ("contact".equals(data.getFlag())) {
					// Contact rows send both the customer and the linker ids and names; any other
					// flag sends only the customer.
					intent.putExtra("customerId", String.valueOf(data.getCustId()));
					intent.putExtra("customerName", data.getCustName());
					intent.putExtra("linkerId", String.valueOf(data.getId()));
					intent.putExtra("linkerName", data.getName());
				} else { 
					intent.putExtra("customerId", String.valueOf(data.getCustId()));
					intent.putExtra("customerName", data.getCustName());
				}
				intent.putExtra("calleeNbr", callNumber);
				// PhoneUtils.callHbyPhone places the call using the prepared intent.
				PhoneUtils.callHbyPhone((FragmentActivity) mContext, intent);
			}
		}
	}

	@Override
	protected void onBroadcastReceive(String action, Bundle data) {
		super.onBroadcastReceive(action, data);
		if (StringUtils.hasLength(action)) {
			switch (action) {
			// A contact added elsewhere triggers a full reload from page 1.
			case "com.elvania.crm.ACTION_ADD_CONTACT":
				loadContactRemoteData(true);
				break;
			default:
				break;
			}
		}
	}

	@Override
	protected List<String> getActionsLocal() {
		List<String> actions = new ArrayList<String>();
		// This is the only local broadcast action this fragment subscribes to.
		actions.add("com.elvania.crm.ACTION_ADD_CONTACT");
		return actions;
	}

	@Override
	public void adjustScroll(int scrollHeight) {
		// When the shared header is fully shown, the list jumps back to its first item 10 ms
		// later, posted so that it runs after pending layout.
		if (scrollHeight == 0) {
			contactListView.postDelayed(new Runnable() {
				@Override
				public void run() {
					contactListView.getRefreshableView().setSelection(0);
				}
			}, 10);
		}
	}

	@Override
	public void setFragmentPosition(int position) {
		this.fragmentPosition = position;
	}

	@Override
	public int getFragmentPosition() {
		return fragmentPosition;
	}

	@Override
	public void setScrollTabHolder(ScrollTabHolder scrollTabHolder) {
		mHolder = scrollTabHolder;
	}
	
	@Override
	public void setListHeader() {
		// The placeholder matches the holder's header height so that rows start below the shared
		// header; nothing is added while there is no holder.
		if (mHolder != null) {
			View placeHolderView = new LinearLayout(getActivity());
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, mHolder.getHeaderHeight());
			placeHolderView.setLayoutParams(params);
			contactListView.getRefreshableView().addHeaderView(placeHolderView);
		}
	}
	
	@Override
	public int getFirstVisiblePosition() {
		return contactListView.getRefreshableView().getFirstVisiblePosition();
	}
	
	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		loadContactRemoteData(true);
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		// Pull-up appends the next page instead of replacing the list.
		loadContactRemoteData(false);
	}

	@Override
	public void onDestroy() {
		if (remoteContactDataTask != null) {
			// A cancelled AsyncTask calls onCancelled instead of onPostExecute, so no result
			// reaches the list after destroy.
			remoteContactDataTask.cancel(true);
		}
		super.onDestroy();
	}
}
