/*
 * Shows the company's employees who have a phone number in a pull-to-refresh list, with an A–Z
 * side bar, a live name filter and tap-to-dial. onActivityCreated starts a local database load.
 * removeNotPhone rebuilds the shared employees list, and showData either creates the adapter or
 * feeds it new items. A pull from the top instead fetches the department tree from the server,
 * saves it, and rebuilds employees from the users who are not deleted. Scroll and header-scroll
 * events are passed to mHolder together with fragmentPosition, so the host can keep its header in
 * step with this tab.
 */
package com.elvania.crm.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.elvania.crm.activity.SearchActivity;
import com.elvania.crm.activity.call.BaseCallFragment;
import com.elvania.crm.activity.call.CallDepartmentActivity;
import com.elvania.crm.activity.call.CallHistoryMainActivity;
import com.elvania.crm.activity.call.DialingActivity;
import com.elvania.crm.adapter.ContactsAdapter;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.holder.SearchDataSetHolder;
import com.elvania.crm.data.model.Department;
import com.elvania.crm.data.model.Employee;
import com.elvania.crm.listener.SearchDataSetAccessible;
import com.elvania.crm.listener.pagescroll.ScrollTabHolder;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.storage.DBHelper;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.storage.dao.EmployeeDaoImpl;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.ImageUtil;
import com.elvania.crm.util.PhoneUtils;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.crm.util.call.CallUtil;
import com.elvania.crm.widget.ResizeLinearLayout;
import com.elvania.crm.widget.customer.XClearEditText;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshBase;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;
import com.elvania.crm.widget.sortlist.SideBar;
import com.elvania.crm.widget.sortlist.SuspendingHeaderListView;
import com.elvania.saas.crm.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own listener for clicks, list item taps, side-bar letters and pull-to-refresh, and
 * exposes its search data sets through searchDataSetHolder.
 */
public class CompanyContactsFragment extends BaseCallFragment implements View.OnClickListener,
		AdapterView.OnItemClickListener, SideBar.OnTouchingLetterChangedListener,
		PullToRefreshBase.OnRefreshListener<ListView>, SearchDataSetAccessible<Employee> {
	/**
	 * the employee dao;
	 */
	private EmployeeDaoImpl employeeDao = null;

	/**
	 * the employee list
	 */
	private ArrayList<Employee> employees = new ArrayList<Employee>();

	/**
	 * User input field;
	 */
	private XClearEditText xSearch;

	private Button btnCacel;
	/**
	 * Overlay that the TextWatcher shows while the search text is empty and hides once any text is
	 * typed.
	 */
	private View maskLayerView;
	/**
	 * adapter
	 */
	private ContactsAdapter adapter;

	/**
	 * 以标题显示
	 */
	private SuspendingHeaderListView pinnedHeaderListView;

	/**
	 * 部门组织架构
	 */
	private LinearLayout llDepartment;

	/**
	 * 搜索Layout
	 */
	private View llSearch;

	/**
	 * 群组显示的布局
	 */
	private LinearLayout llGroupHeader;

	/**
	 * Shows the touched letter of the side bar.
	 */
	private TextView tv_show;

	private SideBar sideBar;

	/**
	 * the header view
	 */
	private View contactsHeader;

	/**
	 * Filled by onClick just before SearchActivity opens; the SearchDataSetAccessible accessors
	 * below only delegate to it.
	 */
	private SearchDataSetHolder<Employee> searchDataSetHolder = new SearchDataSetHolder<Employee>();

	/**
	 * At most one local load runs at a time: localDateAsyncTask cancels the previous task before
	 * starting a new one, and onDestroyView cancels it and drops it.
	 */
	AsyncTask<Void, Void, Object> localDataTask;
	/**
	 * Tab index set by the host; it is sent with every scroll callback so mHolder can tell which
	 * tab scrolled.
	 */
	private int fragmentPosition;

	private int iconId;

	private AsyncTask<Void, Void, List<Department>> remoteDataTask;

	/**
	 * May be null; in that case scroll events are not forwarded and setListHeader adds no
	 * placeholder row.
	 */
	private ScrollTabHolder mHolder;

	/**
	 * Inverts the flag: shown == true makes the side bar invisible, and false makes it visible
	 * again (see setSideBarStatus).
	 */
	private ResizeLinearLayout.OnLinearLayoutResizeListener resizeListener = new ResizeLinearLayout.OnLinearLayoutResizeListener() {

		@Override
		public void onResize(boolean shown, int showState) {
			setSideBarStatus(shown);
		}
	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Depends on findView having already set pinnedHeaderListView, because the load first
		// calls showLoading on it.
		localDateAsyncTask();
	}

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

	/**
	 * find the view ids.
	 */
	@Override
	protected void findView(View contentView) {
		super.findView(contentView);
		pinnedHeaderListView = (SuspendingHeaderListView) contentView
		        .findViewById(R.id.xlv_contacts);
		// Only a pull from the top starts a refresh, which goes to onRefresh and then
		// loadRemoteData.
		pinnedHeaderListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		pinnedHeaderListView.setDefaultEmptyView();
		View susView = contentView
		        .findViewById(R.id.text_contacts_header_index);
		// The same view is passed as both the pinned section view and its label, so the current
		// section letter stays pinned above the list.
		pinnedHeaderListView.setSuspendingView(susView,
		        (TextView) susView);
		pinnedHeaderListView.setOnItemClickListener(this);

		contactsHeader = View.inflate(getActivity(),
		        R.layout.contacts_header, null);
		llGroupHeader = (LinearLayout) contactsHeader
		        .findViewById(R.id.ll_groups);
		llGroupHeader.setVisibility(View.GONE);

		pinnedHeaderListView.setSelected(true);
		pinnedHeaderListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
			        int visibleItemCount, int totalItemCount) {
				if (mHolder != null)
					mHolder.onScroll(view, firstVisibleItem, visibleItemCount,
					        totalItemCount, getFragmentPosition());

			}
		});
		pinnedHeaderListView
		        .setOnHeaderScrollListener(new PullToRefreshListView.OnHeaderScrollListener() {

			        @Override
			        public void onHeaderScroll(boolean isRefreashing,
			                boolean istop, int value) {
				        // Header scrolls are forwarded only while the list is at its top.
				        if (mHolder != null && istop)
					        mHolder.onHeaderScroll(
					                isRefreashing,
					                value,
					                getFragmentPosition());
			        }
		        });
		// Adds the placeholder before contactsHeader, so both are header rows; onItemClick
		// subtracts that header count and onTouchingLetterChanged adds it back.
		setListHeader();
		pinnedHeaderListView.getRefreshableView().addHeaderView(
		        contactsHeader);

		llSearch = contactsHeader
		        .findViewById(R.id.custom_search_pop);
		llSearch.setVisibility(View.VISIBLE);

		llDepartment =(LinearLayout) contactsHeader.findViewById(R.id.ll_department);
		tv_show = (TextView) contentView.findViewById(R.id.tv);

		sideBar = (SideBar) contentView.findViewById(R.id.sideBar);
		// While a letter is touched, the side bar writes it into tv_show.
		sideBar.setTextView(tv_show);
		sideBar.setShowHeader(true);

		maskLayerView = contentView.findViewById(R.id.mask_layer_view);
		xSearch = (XClearEditText) contentView.findViewById(R.id.xSearch);

		btnCacel = (Button) contentView.findViewById(R.id.btn_cancel);
		
		contentView.findViewById(R.id.common_header).setVisibility(View.GONE);
	}

	/**
	 * 设置事件.
	 */
	@Override
	protected void setListener() {
		super.setListener();
		pinnedHeaderListView.setOnRefreshListener(this);
		llSearch.setOnClickListener(this);
		llDepartment.setOnClickListener(this);
		maskLayerView.setOnClickListener(this);
		btnCacel.setOnClickListener(this);
		xSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
			        int count) {
				// keyString stays null for empty input, so changeList then gets null and restores
				// the full list.
				String keyString = null;
				if (StringUtils.hasLength(s)) {
					keyString = s.toString().toString();
				}

				if (StringUtils.hasLength(keyString)) {
					maskLayerView.setVisibility(View.GONE);
				} else {
					maskLayerView.setVisibility(View.VISIBLE);
				}
				changeList(keyString);

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
			        int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		sideBar.setOnTouchingLetterChangedListener(this);

	}

	private void localDateAsyncTask() {
		// Shows the loading state before the previous task is cancelled; onPostExecute replaces it
		// with the empty view or with data.
		pinnedHeaderListView.showLoading(null);
		if (localDataTask != null) {
			localDataTask.cancel(true);
		}
		localDataTask = new AsyncTask<Void, Void, Object>() {

			@SuppressWarnings("unchecked")
			@Override
			protected Object doInBackground(Void... params) {
				try {
					// The DAO lookup and the query run on the background thread. Note that the
					// employees field is also cleared and refilled here, off the UI thread.
					employeeDao = (EmployeeDaoImpl) DBHelper.getInstance()
							.getDao(Employee.class);
					employees.clear();
					List<Employee> localEmps = employeeDao
							.getAllData();
					// If the database has no rows, employees stays empty, and onPostExecute shows
					// only the empty view.
					if (localEmps != null && localEmps.size() > 0) {
						removeNotPhone(localEmps);
					}
				} catch (SQLException e) {
					// A query failure is only logged, so the list stays empty and no error is
					// shown.
					CommonFragment.logger.error(Utils.getStackTrace(e));
				}
				return null;
			}

			@Override
			protected void onPostExecute(Object o) {
				super.onPostExecute(o);
				pinnedHeaderListView.showEmpty(null);
				pinnedHeaderListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
				// showData runs only when at least one employee with a phone number survived the
				// filter.
				if (employees != null && employees.size() > 0) {
					showData(employees);
				}
			}
		}.execute();
	}

	// 只保留有电话号码的员工, 座机和手机都有时拆分为两条
	private void removeNotPhone(List<Employee> localEmps) {
		if (localEmps != null) {
			// Clears first, so the result replaces the current list instead of adding to it.
			// Example: A has phone "123" and mobile "456", B has only a mobile, C has neither. The
			// output is A(phone 123), A(mobile 456), B; C is dropped.
			employees.clear();
			for (int i = 0; i < localEmps.size(); i++) {
				Employee employee = localEmps.get(i);
				String phone = employee.getPhone();
				String mobile = employee.getMobile();
				if (StringUtils.hasLength(phone)
						&& StringUtils.hasLength(mobile)) {
					try {
						// The clone keeps only the landline because setMobile("") runs on the
						// copy. The original object is then changed in place to keep only the
						// mobile, so the caller's list objects are modified too.
						Employee newEmplyee = employee.clone();
						newEmplyee.setMobile("");
						employees.add(newEmplyee);
						employee.setPhone("");
						employee.setMobile(mobile);
						employees.add(employee);
					} catch (CloneNotSupportedException e) {
						// If cloning fails, neither entry for this employee is added.
						logger.error("Error ocurred in removeNotPhone()"
								+ Utils.getStackTrace(e));
					}
				} else if (StringUtils.hasLength(phone)
						|| StringUtils.hasLength(mobile)) {
					employees.add(employee);
				}
			}
		}
	}

	private void showData(List<Employee> employees) {
		// On the first call the adapter is built around the given list itself; later calls pass
		// new items through setItems and refresh the rows.
		if (adapter == null) {
			adapter = new ContactsAdapter(getActivity(), employees,
					Common.Module.ADDRESSBOOK.getValue(), false,false);
			pinnedHeaderListView.setAdapter(adapter);
			adapter.setIsShowPhoneNumber(true);
		} else {
			adapter.setItems(employees, Common.Module.ADDRESSBOOK.getValue());
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Gets the resource id.
	 *
	 * @return id.
	 */
	@Override
	protected int getLayoutResID() {
		return R.layout.me_contacts1;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.custom_search_pop: {
				Intent intent = new Intent(getActivity(),
						SearchActivity.class);
				intent.putExtra("module", Common.Module.ADDRESSBOOK.getValue());
				intent.putExtra("radio", false);
				// The current selection and full list are handed to the shared holder only when
				// hosted by CallHistoryMainActivity, where the search screen reads them back. The
				// selection is only taken once the adapter exists.
				if (getActivity() instanceof CallHistoryMainActivity) {
					CallHistoryMainActivity activity = (CallHistoryMainActivity) getActivity();
					CallHistoryMainActivity.setSearchIndex(2);
					searchDataSetHolder.clear();
					if (adapter != null) {
						searchDataSetHolder.setSelectedDataSet(adapter
								.getSelectedEmps());
					}
					searchDataSetHolder.setFilterDataSet(employees);
				}
				intent.putExtra("exceptme", false);
				intent.putExtra("search_type", 10003);
				intent.putExtra("isCompanyPhone", true);
				intent.putExtra("callingActivity", getActivity().getClass().getName());
				startActivityForResult(intent, 7002);
			}
				break;
			case R.id.ll_department: {
				Intent intent = new Intent(getActivity(), CallDepartmentActivity.class);
				startActivityForResult(intent, 7001);
			}
				break;
			default:
				break;
		}

	}

	/**
	 * use the input string to filter data by display name.
	 * 
	 * @param keyString
	 *            :输入的查询字符串
	 */
	private void changeList(String keyString) {
		// Does nothing until the first load has created the adapter. Matching is a
		// case-insensitive substring test on the display name: the key "an" matches "Anna" and
		// "Brian", and employees with no display name never match.
		if (adapter != null) {
			List<Employee> matchedEmployees = new ArrayList<Employee>();
			List<Employee> filterEmployees = new ArrayList<Employee>();
			matchedEmployees.clear();
			filterEmployees.clear();
			if (StringUtils.hasLength(keyString)) {
				for (Employee employee : employees) {
					String name = employee.getDisplayName();
					if (StringUtils.hasLength(name)
							&& name.toLowerCase().contains(
									keyString.toLowerCase())) {
						matchedEmployees.add(employee);
					}
				}
				filterEmployees.addAll(matchedEmployees);
			} else {
				filterEmployees.addAll(employees);
			}
			// Always passes a new list, so filtering never changes the employees field itself.
			showData(filterEmployees);
		}
	}


	/**
	 * item 点击事件
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
	        long id) {
		// The list position counts header rows (the optional placeholder and contactsHeader). With
		// two headers, a tap at position 3 maps to adapter item 1.
		position -= pinnedHeaderListView.getRefreshableView()
		        .getHeaderViewsCount();
		Employee employee = adapter.getItem(position);
		if (employee != null && employee.getId() != null) {
			// CallUtil.getEmpPhone picks the number to dial; the dialer starts only when that
			// number is non-empty.
			String callNumber = CallUtil.getEmpPhone(employee);
			Intent intent = new Intent(getActivity(), DialingActivity.class);
			intent.putExtra("calleeNbr", callNumber);
			intent.putExtra("comeFrom", CallUtil.CALL_COMEFROM_TYPE_2);
			intent.putExtra("calleeName", employee.getDisplayName());
			if (StringUtils.hasLength(callNumber)) {
				PhoneUtils.callHbyPhone(getActivity(), intent);
			}
		}
	}

	/**
	 * 增加滑动字母定位.
	 */

	@Override
	public void onTouchingLetterChanged(String s) {
		if (adapter != null) {
			// The "↑" entry scrolls to the very top, headers included.
			if ("↑".equals(s)) {
				pinnedHeaderListView.getRefreshableView()
				        .setSelection(0);
 			} else {
				// Only the first character is looked up. -1 means no section starts with that
				// letter, and the list stays where it is.
				int position = adapter.getPositionForSection(s.charAt(0));
				if (position != -1) {
					pinnedHeaderListView
					        .getRefreshableView()
					        .setSelection(
					                pinnedHeaderListView
					                        .getRefreshableView()
					                        .getHeaderViewsCount() + position);
				}
			}
		}
	}
	
	/**
	 * Visibility is the inverse of the flag: showing == true hides the side bar (INVISIBLE keeps
	 * its space), and false shows it.
	 */
	private void setSideBarStatus(boolean showing) {
		if (sideBar != null) {
			if (!showing) {
				sideBar.setVisibility(View.VISIBLE);
			} else {
				sideBar.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	@Override
    public String getTitle() {
	    return MainApplication.getInstance().getContext().getString(R.string.call_company_title);
    }

	@Override
    public int getIconId() {
		return iconId;
    }

	@Override
    public void setIconId(int iconId) {
	    this.iconId = iconId;
    }
	
	
	/**
	 * 从服务器获取数据.
	 * 更新本地数据库
	 */
	private void loadRemoteData() {
		// Only one refresh runs at a time; cancelling the old task triggers its onCancelled, which
		// also cancels its pending request.
		if (remoteDataTask != null) {
			remoteDataTask.cancel(true);
		}
		remoteDataTask = new AsyncTask<Void, Void, List<Department>>() {
			RequestResult<List<Department>> departsRequestResult;

			@SuppressWarnings("unchecked")
			@Override
			protected List<Department> doInBackground(Void... params) {
				List<Department> departments = null;
				departsRequestResult = HttpRequestProxy
				        .getInstance().request(
				                new TypeToken<com.elvania.crm.data.model.Result<List<Department>>>() {
				                }.getType(),
				                R.string.act_im_address_book_get_depart_full_info,
				                null, null, true);
				try {
					if (departsRequestResult != null
					        && departsRequestResult.getResultData() != null) {
						// Only a SUCCESS_OK result code is processed; any other code leaves
						// departments null, so onPostExecute only ends the refresh spinner.
						if (Common.HttpStatusCode.SUCCESS_OK
						        .equals(Common.HttpStatusCode.valueOf(departsRequestResult
						                .getResultCode()))) {
							// The UI works on a serialized deep copy, while the original result
							// data is written to the database.
							departments = (List<Department>) listClone(departsRequestResult
							        .getResultData());
							// 清除图片
							ImageUtil.clearCacheImageDir();

							if (departments != null && departments.size() > 0) {
								// 保存到数据库
								DataUtils
								        .saveOrganizations(
								                departsRequestResult
								                        .getResultData(), true);
							}

						}
					}
				} catch (Exception e) {
					// If an exception is thrown after the copy was made (for example while
					// saving), departments is still returned and the UI is still refreshed.
					CommonFragment.logger
					        .error(Utils.getStackTrace(e));
				}
				return departments;
			}

			@Override
			protected void onPostExecute(List<Department> departments) {
				super.onPostExecute(departments);
				if (departments != null && departments.size() > 0) {
					List<Employee> allEmps = new ArrayList<Employee>();
					for (Department department : departments) {
						List<Employee> employeeList = department.getUserList();
						if (employeeList != null && employeeList.size() > 0) {
							for (Employee employee : employeeList) {
								// Only users whose deleted flag is exactly "N" are kept; a null or
								// other value excludes them.
								if ("N".equals(
								        employee.getDeleted())) {
									allEmps.add(employee);
								}
							}
						}
					}

					if (allEmps != null && allEmps.size() > 0) {
						// removeNotPhone replaces the whole employees list, so an active text
						// filter is not applied again here.
						removeNotPhone(allEmps);
						showData(employees);
					}
				}
				// Runs whether or not the fetch succeeded, so the pull-to-refresh indicator always
				// stops.
				pinnedHeaderListView.onRefreshComplete();
			}

			@Override
			protected void onCancelled() {
				super.onCancelled();
				if (departsRequestResult != null) {
					departsRequestResult.cancle();
					departsRequestResult = null;
				}
				// Clears the field only if no newer task has replaced this one in the meantime.
				if (remoteDataTask == this) {
					remoteDataTask = null;
				}

			}
		}.execute();
	}

	// 对象拷贝
	public Object listClone(List list) throws IOException,
            ClassNotFoundException {
		// Copies the list by writing it to an in-memory object stream and reading it back. The
		// list and every element must be Serializable, or an IOException is thrown.
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(bo);
		oos.writeObject(list);
		ObjectInputStream bis = new ObjectInputStream(
		        new ByteArrayInputStream(bo.toByteArray()));
		return bis.readObject();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// remoteDataTask is not cleared here; its onCancelled clears it when it is still the
		// current task.
		if (remoteDataTask != null) {
			remoteDataTask.cancel(true);
		}
		if (localDataTask != null) {
			localDataTask.cancel(true);
			localDataTask = null;
		}
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		loadRemoteData();

	}

	@Override
    public void adjustScroll(int scrollHeight) {
		// Only a scroll height of 0 is handled; the reset to the top is posted 10 ms later.
		if (scrollHeight == 0) {
			pinnedHeaderListView.postDelayed(new Runnable() {
				@Override
				public void run() {
					pinnedHeaderListView
							.getRefreshableView().setSelection(0);
				}
			}, 10);
		}
    }

	@Override
    public void setFragmentPosition(int position) {
		fragmentPosition = position;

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
		// Reserves a blank row as tall as mHolder.getHeaderHeight() at the top of the list.
		// findView calls this method, so setScrollTabHolder must be called before findView for the
		// row to appear.
		if (mHolder != null) {
			View placeHolderView = new LinearLayout(getActivity());
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT, mHolder.getHeaderHeight());
			placeHolderView.setLayoutParams(params);

			pinnedHeaderListView.getRefreshableView().addHeaderView(
					placeHolderView);
		}

	}

	@Override
    public int getFirstVisiblePosition() {
		// The value counts header rows too, because it comes straight from the underlying
		// ListView.
		return pinnedHeaderListView.getRefreshableView()
				.getFirstVisiblePosition();
    }
}
