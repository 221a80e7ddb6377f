/*
 * Lists departments from the local database in an expandable list, keeping only employees who have
 * a phone or mobile number, and dials an employee when tapped. onCreate calls initData, which gets
 * both DAOs and starts loadLocalData. Its background task fills depts, drops departments with no
 * callable employees, and has onPostExecute pass depts to the adapter through setData.
 * loadDataTask is never reset, so the query runs only on the first call.
 */
package com.elvania.crm.activity.call;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.adapter.im.OrganizationAdapter;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.model.Department;
import com.elvania.crm.data.model.Employee;
import com.elvania.crm.storage.DBHelper;
import com.elvania.crm.storage.dao.DepartmentDaoImpl;
import com.elvania.crm.storage.dao.EmployeeDaoImpl;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.crm.util.call.CallUtil;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshBase;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshExpandableListView;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 部门
 */
public class CallDepartmentActivity extends CommonActivity implements ExpandableListView.OnChildClickListener {
	private Logger logger = LoggerFactory.getLogger(CallDepartmentActivity.class);
	private PullToRefreshExpandableListView expandableListView;
	/** 组织机构适配器 */
	private OrganizationAdapter adapter;
	/** 部门列表 */
	private List<Department> depts = new ArrayList<Department>();
	/** 员工表操作类 */
	private EmployeeDaoImpl empDao;
	/** 部门表操作类 */
	private DepartmentDaoImpl deptDao;
	/**
	 * Stays non-null after the first load, which stops loadLocalData from starting a second task.
	 */
	private AsyncTask<Void, Integer, Integer> loadDataTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTvLeft(0, R.mipmap.common_back);
		getTopbarTitle().setText(getResources().getString(R.string.dynamic_department));
		initData();
	}

	@Override
	protected void findView() {
		super.findView();
		expandableListView = (PullToRefreshExpandableListView) findViewById(R.id.contacts_expandable);
		// Pull gestures are off, since the data comes only from the one local load.
		expandableListView.setMode(PullToRefreshBase.Mode.DISABLED);
		expandableListView.setDefaultEmptyView();
		expandableListView.getRefreshableView().setGroupIndicator(null);
		expandableListView.setFocusable(true);
		expandableListView.getRefreshableView().setOnChildClickListener(this);
		// With these flags, image loading keeps going during a normal scroll and pauses during a
		// fling.
		expandableListView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, true));
	}

	@Override
	protected void onTvLeftClick() {
		doBack();
	}

	@Override
	public void onBackPressed() {
		doBack();
	}

	private void doBack() {
		this.finish();
	}

	@Override
	protected int getLayoutResID() {
		return R.layout.im_buddy_expandable;
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		// Picks the number through CallUtil.getEmpPhone and dials with origin type
		// CALL_COMEFROM_TYPE_2; returning false leaves the click unconsumed.
		Employee employee = adapter.getChild(groupPosition, childPosition);
		String callNumber = CallUtil.getEmpPhone(employee);
		CallUtil.dealCallPhone(this, callNumber, CallUtil.CALL_COMEFROM_TYPE_2, employee.getDisplayName());
		return false;
	}

	/**
	 * 赋值
	 */
	private void setData() {
		try {
			// The first call creates the adapter in call-department mode; later calls swap in
			// depts and refresh the list.
			if (adapter == null) {
				adapter = new OrganizationAdapter(this, depts, Common.Module.ADDRESSBOOK.getValue(), false);
				adapter.setIsCallDepartment(true);
				expandableListView.getRefreshableView().setAdapter(adapter);
			} else {
				adapter.setDepts(depts);
				adapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
			logger.error(Utils.getStackTrace(e));
		}
	}

	/**
	 * 为内容赋值
	 */
	private void initData() {
		try {
			DBHelper helper = DBHelper.getInstance();
			empDao = (EmployeeDaoImpl) helper.getDao(Employee.class);
			deptDao = (DepartmentDaoImpl) helper.getDao(Department.class);

			loadLocalData();
		} catch (Exception e) {
			logger.error(Utils.getStackTrace(e));
		}
	}

	private void loadLocalData() {
		if (loadDataTask == null) {
			loadDataTask = new AsyncTask<Void, Integer, Integer>() {
				@Override
				protected void onPreExecute() {
					expandableListView.showLoading(null);
					super.onPreExecute();
				}

				@Override
				protected Integer doInBackground(Void... params) {
					try {
						// 加载本地数据
						List<Department> localData = deptDao.getAllData();
						// depts is replaced only when the database returns rows; on a first load
						// with no rows it stays empty and the task returns null.
						if (localData != null && !localData.isEmpty()) {
							depts.clear();
							depts.addAll(localData);
						}
						if (!depts.isEmpty()) {
							// i moves forward only when a department is kept, because removing one
							// shifts the next into slot i; departments with no employees at all
							// are kept unchanged.
							for (int i = 0; i < depts.size(); ) {
								Department department = depts.get(i);
								Long deptId = department.getId();
								List<Employee> emps = empDao.getAllData(deptId);
								if (emps != null && !emps.isEmpty()) {
									List<Employee> newEmps = removeNotPhone(emps);

									if (newEmps == null || newEmps.size() <= 0) {
										depts.remove(i);
										continue;
									}
									department.setUserList(newEmps);
								}
								i++;
							}
							// 0 tells onPostExecute there is data to show, while null (no
							// departments or an exception) skips setData.
							return 0;
						}
					} catch (Exception e) {
						dismissDialog();
						logger.error(Utils.getStackTrace(e));
					}
					return null;
				}

				@Override
				protected void onPostExecute(Integer result) {
					expandableListView.showEmpty(null);
					expandableListView.onRefreshComplete();
					if (result != null) {
						setData();
					}
				}
			}.execute();
		}
	}

	/**
	 * Returns the employees that have at least one number. One with both becomes two entries: a
	 * clone with only phone and the original with only mobile. A null input gives null, and an
	 * employee whose clone fails is left out.
	 */
	private List<Employee> removeNotPhone(List<Employee> localEmps) {
		List<Employee> employees = new ArrayList<Employee>();
		if (localEmps == null) {
			employees = null;
		} else {
			String phone;
			String mobile;
			for (int i = 0; i < localEmps.size(); i++) {
				Employee employee = localEmps.get(i);
				phone = employee.getPhone();
				mobile = employee.getMobile();
				if (StringUtils.hasLength(phone) && StringUtils.hasLength(mobile)) {
					try {
						Employee newEmplyee = employee.clone();
						newEmplyee.setMobile("");
						employees.add(newEmplyee);

						employee.setPhone("");
						employee.setMobile(mobile);
						employees.add(employee);
					} catch (CloneNotSupportedException e) {
						logger.error("Error ocurred in removeNotPhone()" + Utils.getStackTrace(e));
					}
				} else if (StringUtils.hasLength(phone) || StringUtils.hasLength(mobile)) {
					employees.add(employee);
				}
			}
		}
		return employees;
	}

}
