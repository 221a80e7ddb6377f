/*
 * Shows customer contacts for an approval flow in a pull-to-refresh list, loaded page by page from
 * the server, and opens a network search screen from the top bar or the search layout. On start,
 * onActivityCreated reads the fragment arguments, opens the contact DAO and calls loadData for
 * page one. loadData cancels any request still running, builds the paging parameters and merges
 * each returned page into custContactsList by id; showData then pushes that list into the adapter.
 * currentPage, totalPages, custContactsList and the pending request handle are shared by the load,
 * callback and teardown code. loadData uses xlvContacts, so findView must have run before any load
 * starts.
 */
package com.elvania.crm.fragment.approval;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.umeng.analytics.MobclickAgent;
import com.elvania.crm.activity.approval.ApprovalSearchNetWorkActivity;
import com.elvania.crm.adapter.approval.ApprovalContactsAdapter;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.model.PageList;
import com.elvania.crm.data.model.customer.CustomerContact;
import com.elvania.crm.data.model.customer.FilterItem;
import com.elvania.crm.fragment.CommonFragment;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.storage.DBHelper;
import com.elvania.crm.storage.dao.customer.CustomerContactDaoImpl;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.ListUtil;
import com.elvania.crm.util.Utils;
import com.elvania.crm.widget.empty.BaseEmptyView;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshBase;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;
import com.elvania.saas.crm.R;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit.RetrofitError;

public class ApprovalContactFragment extends CommonFragment implements PullToRefreshBase.OnRefreshListener2<ListView>,
		View.OnClickListener {

	private final Logger logger = LoggerFactory.getLogger(ApprovalContactFragment.class);

	private PullToRefreshListView xlvContacts;
	private ApprovalContactsAdapter contactsAdapter;

	/**
	 * Taken from the server's page info on each successful load; the next pull-up asks for
	 * currentPage + 1, and ListUtil compares both values to decide whether loading more is still
	 * allowed.
	 */
	private int currentPage;
	private int totalPages;
	private ViewGroup rootView;

	private View searchFromService;
	/**
	 * 这里是布局搜索的根layout
	 */
	private LinearLayout llSearch;

	private List<FilterItem> filterItems;

	private String module;

	/**
	 * Stays null if getDao throws SQLException, and is only read by LoadLocalData.
	 */
	private CustomerContactDaoImpl custContactsDao;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTvLeft(0, R.mipmap.common_back);
		// The argument keys read here must match the ones the launching screen puts into the
		// bundle; a missing key just leaves its field null or zero.
		Bundle bundle = getArguments();
		if (bundle != null) {
			module = bundle.getString("module");
			itemId = bundle.getString("itemId");
			itemName = bundle.getString("itemName");
			employeeId = bundle.getLong("employeeId");
			title = bundle.getString("label");
			if (bundle.getSerializable("data") != null) {
				filterItems = (List<FilterItem>) bundle.getSerializable("data");
			}
			if (!TextUtils.isEmpty(title)) {
				getTopbarTitle().setText(title);
				// The search icon is only added when a non-empty label argument is given.
				setTvRightNextDraw(R.mipmap.common_search);// 设置顶部有搜索效果
			}
		}
		// Runs after the bundle is read, so this module id for contacts replaces any "employeeId"
		// argument and is the value getEmpId returns.
		employeeId = DataUtils.getModuleEmpId(Common.ModuleName.CONTACT);
		try {
			DBHelper helper = DBHelper.getInstance();
			custContactsDao = (CustomerContactDaoImpl) helper.getDao(CustomerContact.class);
		} catch (SQLException e) {
			logger.error("SQLException:" + Utils.getStackTrace(e));
		}
		// The first load is a page-one refresh with no progress dialog, only the list's own
		// loading view.
		loadData(true, false);
	}

	@Override
	protected void findView(View rootView) {
		super.findView(rootView);
		this.rootView = (ViewGroup) rootView.findViewById(R.id.root_view);

		xlvContacts = (PullToRefreshListView) rootView.findViewById(R.id.xlv_contacts);
		xlvContacts.getRefreshableView().setCacheColorHint(Color.TRANSPARENT);
		xlvContacts.setDefaultEmptyView();
		searchFromService = rootView.findViewById(R.id.search_from_service);

		llSearch = (LinearLayout) rootView.findViewById(R.id.ll_search);
		rootView.findViewById(R.id.et_cancel).setOnClickListener(this);
		rootView.findViewById(R.id.et_search).setOnClickListener(this);
	}

	@Override
	protected void setListener() {
		super.setListener();
		xlvContacts.setOnRefreshListener(this);
		xlvContacts.setOnScrollListener(new PauseOnScrollListener(
				ImageLoader.getInstance(), true, true));
		// Tapping the error empty view retries from page one.
		xlvContacts.getEmptyView().setEmptyViewListener(new BaseEmptyView.EmptyViewListener() {

			@Override
			public void onErrorViewClick(BaseEmptyView emptyView) {
				loadData(true, false);
			}
		});
		searchFromService.setOnClickListener(this);
		llSearch.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.et_search:// 显示搜索
				MobclickAgent.onEvent(getActivity(), "u_search");
				Intent intent = new Intent(getActivity(), ApprovalSearchNetWorkActivity.class);
				// Search type 10004 and request code 40004 identify a contact search; the rows
				// already shown are passed along as an ArrayList extra.
				intent.putExtra("search_type", 10004);
				intent.putExtra("search_id", getEmpId());
				intent.putExtra("search_old_data", (ArrayList<CustomerContact>) custContactsList);
				startActivityForResult(intent, 40004);
				break;
			case R.id.et_cancel:
				getActivity().finish();
				break;

			default:
				break;
		}
	}

	@Override
	protected void onTvRightNextClick() {
		super.onTvRightNextClick();
		MobclickAgent.onEvent(getActivity(), "uu_search");
		Intent intent = new Intent(getActivity(), ApprovalSearchNetWorkActivity.class);
		intent.putExtra("search_type", 10004);
		intent.putExtra("search_id", getEmpId());

		intent.putExtra("search_old_data", (ArrayList<CustomerContact>) custContactsList);
		startActivityForResult(intent, 40004);
	}

	@Override
	protected void onTvLeftClick() {
		getActivity().finish();
	}

	@Override
	protected int getLayoutResID() {
		return R.layout.approval_contacts;
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
		loadData(true, false);
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
		loadData(false, false);
	}

	final int TYPE_ALL = 0;
	int mType = TYPE_ALL;
	private RequestResult<PageList<CustomerContact>> listContactsRequestResult;

	/**
	 * Builds the shared query, for example pagesize=20, orderBy=createdDate, desc=1, plus time
	 * only when it is not empty; loadData adds curpage afterwards.
	 */
	private Map<String, String> getParams() {
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("pagesize", String.valueOf(20L));
		paramsMap.put("orderBy", sortType);
		if (!TextUtils.isEmpty(time)) {
			paramsMap.put("time", time);
		}
		paramsMap.put("desc", "1");

		return paramsMap;
	}

	private String itemId;
	private String itemName;
	private String title;
	private List<CustomerContact> custContactsList = new ArrayList<CustomerContact>();
	private String sortType = "createdDate";

	/**
	 * refresh true requests page one and replaces the list, false appends the next page;
	 * isLocalFirst only decides whether the blocking progress dialog is shown.
	 */
	public void loadData(final boolean refresh, final boolean isLocalFirst) {
		// Cancelling the previous request keeps an older response from being merged after a newer
		// load has started.
		if (null != listContactsRequestResult) {
			listContactsRequestResult.cancle();
			listContactsRequestResult = null;
		}

		xlvContacts.showLoading(null);
		if (isLocalFirst) {
			showDialog();
		}

		Map<String, String> paramsMap = getParams();
		int action = R.string.action_contact_listView;
		if (refresh) {
			paramsMap.put("curpage", String.valueOf(1));
		} else {
			// With currentPage 2 this asks for curpage 3.
			paramsMap.put("curpage", String.valueOf(currentPage + 1));
		}

		listContactsRequestResult = HttpRequestProxy.getInstance().request(
				new TypeToken<com.elvania.crm.data.model.Result<PageList<CustomerContact>>>() {
				}.getType(), action, paramsMap,
				new SubRequestCallback<PageList<CustomerContact>>() {
					@Override
					public void success(PageList<CustomerContact> t) {
						try {
							currentPage = t.getCurrentPage();
							totalPages = t.getTotalPages();
							List<CustomerContact> resultData = t.getItems();

							// The list is only cleared once a refresh succeeds, so a failed
							// refresh keeps the rows already on screen.
							if (refresh) {
								custContactsList.clear();
							}
							if (null != resultData && resultData.size() > 0) {
								// Ids already in the list are collected first; if the list holds
								// ids 1 and 2 and the page returns 2 and 3, only contact 3 is
								// appended. Each contains check scans the whole key list.
								ArrayList<Long> tempKey = new ArrayList<Long>();
								for (CustomerContact contacts : custContactsList) {
									tempKey.add(contacts.getId());
								}
								for (CustomerContact contacts : resultData) {
									if (!tempKey.contains(contacts.getId())) {
										custContactsList.add(contacts);
									}
								}

							}
						} catch (Exception e) {
							logger.error(Utils.getStackTrace(e));

						} finally {
							// The finally block resets the dialog, refresh state and load-more
							// flag even when reading the page throws; showData is skipped once the
							// fragment is detached, because the adapter needs the activity.
							dismissDialog();
							xlvContacts.onRefreshComplete(true);
							ListUtil.setListCanLoadMore(xlvContacts, totalPages, currentPage);
							xlvContacts.showEmpty(null);

							if (null != getActivity()) {
								showData(custContactsList);
							}
						}
					}

					@Override
					public void responseError(int code, String msg) {
						dismissDialog();
						xlvContacts.onRefreshComplete();
						xlvContacts.showError(null);

						// On failure an empty list is only shown when nothing is loaded yet;
						// existing rows stay visible under the error state.
						if (custContactsList == null || custContactsList.size() == 0) {
							showData(new ArrayList<CustomerContact>());
						}
					}

					@Override
					public void serverFailure(RetrofitError error) {
						dismissDialog();
						xlvContacts.onRefreshComplete();
						xlvContacts.showError(null);

						if (custContactsList == null || custContactsList.size() == 0) {
							showData(new ArrayList<CustomerContact>());
						}
					}
				}, true);
	}

	private String time = "";

	/**
	 * The first call creates the adapter around the given list object; later calls hand the list
	 * to the existing adapter and ask it to redraw.
	 */
	private void showData(List<CustomerContact> contactList) {
		if (contactsAdapter == null) {
			contactsAdapter = new ApprovalContactsAdapter(getActivity(), this, contactList,
					getEmpId(), module);
			xlvContacts.setAdapter(contactsAdapter);
		} else {
			contactsAdapter.setContactList(contactList, getEmpId());
			contactsAdapter.notifyDataSetChanged();
		}
		dismissDialog();
	}

	/**
	 * Reads the contacts cached for the employee off the main thread; a non-empty result is shown
	 * as the loaded pages, otherwise a network refresh with the progress dialog runs instead.
	 */
	class LoadLocalData extends AsyncTask<String, String, List<CustomerContact>> {
		@Override
		protected List<CustomerContact> doInBackground(String... params) {
			List<CustomerContact> dbList = custContactsDao.getDataByUserId(getEmpId());
			return dbList;
		}

		@Override
		protected void onPostExecute(List<CustomerContact> result) {
			if (result != null && result.size() > 0) {
				custContactsList = result;
				currentPage = getLocalPageCount(result);
				// Setting totalPages one past currentPage keeps pull-up enabled, so the next
				// server page can still be requested after the cached rows.
				totalPages = currentPage + 1;
				showData(result);
			} else {
				loadData(true, true);
			}
		}
	}

	private Long getEmpId() {
		return employeeId;
	}

	@Override
	public void onDestroy() {
		if (null != listContactsRequestResult) {
			listContactsRequestResult.cancle();
			listContactsRequestResult = null;
		}
		super.onDestroy();
	}
}
