/*
 * Feeds an expandable list with departments as groups and their employees as children. Each time
 * the adapter is built or given new data, removeInvalidEmp strips employees flagged as deleted
 * from each department's own user list, then stores that list. Selection lives in a separate
 * selectedEmps list that child rows test with contains, while resetCheckState sets a checked flag
 * on every employee. Lookup helpers find a department or an employee by id, and setChildToFirst
 * reorders one department's employees by online status. Child rows show name, icon and online
 * state, or a phone number in call-department mode.
 */
package com.elvania.crm.adapter.im;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvania.crm.activity.dynamic.UserDynamicActivity;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.model.Department;
import com.elvania.crm.data.model.Employee;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.UserIconUtil;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@SuppressLint("NewApi")
public class OrganizationAdapter extends BaseExpandableListAdapter {

	private List<Department> depts;
	/**
	 * Always the same list instance: setSelectedEmps copies into it rather than replacing it, so a
	 * list obtained from getSelectedEmps sees later changes.
	 */
	private ArrayList<Employee> selectedEmps = new ArrayList<Employee>();
	private Resources resources = MainApplication.getInstance().getApplicationContext().getResources();
	private Activity activity;
	/**
	 * When true outside the address book module, the signed-in user's row hides its check box.
	 */
	private boolean exceptme;
	/**
	 * Compared with the address book module value to decide how the check box on child rows is
	 * shown.
	 */
	private int module;
	/**
	 * Switches child rows to show a phone number and blanks the group count text.
	 */
	private boolean isCallDepartment;

	public OrganizationAdapter(Activity activity, List<Department> depts, int module, boolean exceptme) {
		this.activity = activity;
		this.module = module;
		this.exceptme = exceptme;
		// depts is only assigned inside removeInvalidEmp, after filtering.
		removeInvalidEmp(depts);
	}

	public void setIsCallDepartment(boolean b) {
		isCallDepartment = b;
	}

	/**
	 * Mutates the caller's department lists in place; a null or empty argument is still stored as
	 * depts.
	 */
	public void removeInvalidEmp(List<Department> depts) {
		if (depts != null && depts.size() > 0) {
			for (Department d : depts) {
				List<Employee> emps = d.getUserList();
				if (emps != null) {
					// Removing through the iterator avoids a ConcurrentModificationException that
					// removing from the list during a for-each would raise.
					for (Iterator<Employee> it = emps.iterator(); it.hasNext();) {
						Employee emp = it.next();
						if (StringUtils.booleanValue(emp.getDeleted())) {
							it.remove();
						}
					}
					d.setUserList(emps);
				}
			}
		}
		this.depts = depts;
	}

	/**
	 * Sums employee counts over all departments, skipping null lists; departments with 3 and 5
	 * employees give 8.
	 */
	public int getTotalCount() {
		int totalCount = 0;
		if (depts != null && !depts.isEmpty()) {
			for (Department dept : depts) {
				List<Employee> employees = dept.getUserList();
				if (employees != null && !employees.isEmpty()) {
					totalCount += employees.size();
				}
			}
		}
		return totalCount;
	}

	public ArrayList<Employee> getSelectedEmps() {
		return selectedEmps;
	}

	/**
	 * Null or empty input just clears the current selection.
	 */
	public void setSelectedEmps(ArrayList<Employee> selectedEmps) {
		this.selectedEmps.clear();
		if (selectedEmps != null && selectedEmps.size() > 0) {
			this.selectedEmps.addAll(selectedEmps);
		}
	}

	public List<Department> getDepts() {
		return depts;
	}

	public void setDepts(List<Department> depts) {
		removeInvalidEmp(depts);
	}

	/**
	 * 设置选中状态
	 */
	public void resetCheckState(boolean checked){
		// notifyDataSetChanged is only called when there are departments to update.
		if(depts != null && !depts.isEmpty()){
			for(Department d : depts){
				List<Employee> emps = d.getUserList();
				if(emps != null && !emps.isEmpty()){
					for(Employee emp : emps){
						emp.setChecked(checked);
					}
				}
			}
			notifyDataSetChanged();
		}
	}

	/**
	 * Linear scan returning the first department whose non-null id equals deptId, or null when
	 * none matches.
	 */
	public Department getDeptById(Long deptId) {
		Department dp = null;
		if (depts != null) {
			for (Department d : depts) {
				Long deptId2 = d.getId();
				if (deptId2 != null && deptId2.equals(deptId)) {
					dp = d;
					break;
				}
			}
		}
		return dp;
	}

	/**
	 * 更具员工ID获取员工Bean
	 */
	public Employee getEmpById(Long empId, Long deptId) {
		Employee emp = null;
		if (empId != null && deptId != null) {
			Department department = getDeptById(deptId);
			if (department != null) {
				List<Employee> employees = department.getUserList();
				if (employees != null) {
					for (Employee e : employees) {
						Long empId2 = e.getId();
						if (empId2 != null && empId.longValue() == empId2.longValue()) {
							emp = e;
							break;
						}
					}
				}
			}
		}
		return emp;
	}

	/**
	 * Moves one employee within the group: to the front when online, to the end when offline. With
	 * [A, B, C], moving B online gives [B, A, C] and offline gives [A, C, B]. An id not found
	 * leaves the list unchanged.
	 */
	public void setChildToFirst(Long empId, boolean online, Department group) {
		boolean isRemove = false;
		Employee child = null;
		List<Employee> employees = group.getUserList();
		if (employees != null) {
			for (Iterator<Employee> it = employees.iterator(); it.hasNext();) {
				child = it.next();
				if (child != null && child.getId().equals(empId)) {
					it.remove();
					isRemove = true;
					break;
				}
			}
			if (isRemove) {
				if (online) {
					employees.add(0, child);
				} else {
					employees.add(employees.size(), child);
				}
			}
		}
	}

	@Override
	public Employee getChild(int groupPosition, int childPosition) {
		return this.depts.get(groupPosition).getUserList().get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are plain positions, matching hasStableIds returning false.
		return childPosition;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		List<Employee> employees = this.depts.get(groupPosition).getUserList();
		return employees != null ? employees.size() : 0;
	}

	@Override
	public Department getGroup(int groupPosition) {
		return this.depts.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return this.depts.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	@SuppressLint("InflateParams")
	public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		ExpandableListHolder holder;
		if (convertView == null) {
			// Rows are recycled: a holder is built once per inflated view and stored as its tag.
			convertView = MainApplication.getInstance().getInflater().inflate(R.layout.im_buddy_child_list_item, null);
			holder = new ExpandableListHolder();
			holder.tvName = (TextView) convertView.findViewById(R.id.emp_name);
			holder.tvPhone = (TextView) convertView.findViewById(R.id.emp_name_phone);
			holder.tvStatus = (TextView) convertView.findViewById(R.id.emp_status);
			holder.ivHeader = (ImageView) convertView.findViewById(R.id.emp_header);
			holder.ivLock = (CheckBox) convertView.findViewById(R.id.iv_lock);
			holder.llHeader = (LinearLayout) convertView.findViewById(R.id.ll_header);
			convertView.setTag(holder);
		} else {
			holder = (ExpandableListHolder) convertView.getTag();
		}
		// Group and child positions are tagged on the row, keyed by the two layout ids, so code
		// with only the view can recover them.
		convertView.setTag(R.layout.im_buddy_group_list_item, groupPosition);
		convertView.setTag(R.layout.im_buddy_child_list_item, childPosition);
		List<Employee> employees = depts.get(groupPosition).getUserList();
		if (employees != null) {
			if (employees != null && employees.size() > 0) {
				if (childPosition < employees.size()) {
					final Employee employee = employees.get(childPosition);
					if (employee != null) {
						Long empId = employee.getId();
						String empName = employee.getDisplayName();
						holder.tvName.setText(empName);
						if (employee.isOnline()) {
							holder.tvStatus.setText(resources.getString(R.string.im_status_online));
						} else {
							holder.tvStatus.setText(resources.getString(R.string.im_status_offline));
						}
						// Phone is preferred over mobile; if neither has text the field is emptied
						// so a recycled row shows no stale number.
						if (isCallDepartment) {
							holder.tvPhone.setVisibility(View.VISIBLE);
							UserIconUtil.displayUserIcon(empId, holder.ivHeader, true);
							holder.tvStatus.setText("");
							String phone = employee.getPhone();
							String mobile = employee.getMobile();
							if (StringUtils.hasLength(phone)) {
								holder.tvPhone.setText(phone);
							} else if (StringUtils.hasLength(mobile)) {
								holder.tvPhone.setText(mobile);
							} else {
								holder.tvPhone.setText("");
							}
						} else {
							UserIconUtil.displayUserIcon(empId, holder.ivHeader, true);
							holder.tvStatus.setText("");
						}

						// Checked state and background come from membership in selectedEmps and
						// are set in both branches for recycled rows.
						if (selectedEmps.contains(employee)) {
							holder.ivLock.setChecked(true);
							convertView.setBackgroundResource(R.color.common_list_selected);
						} else {
							holder.ivLock.setChecked(false);
							convertView.setBackgroundResource(R.drawable.bg_list_active);
						}

						// Outside the address book, INVISIBLE keeps the hidden check box's space
						// so rows stay aligned.
						if (module != Common.Module.ADDRESSBOOK.getValue()) {
							if (exceptme && employee.getId().equals(DataUtils.getUserId())) {
								holder.ivLock.setVisibility(View.INVISIBLE);
							} else {
								holder.ivLock.setVisibility(View.VISIBLE);
							}
						} else {
							// 选择更多联系人对象,通讯录界面
							holder.ivLock.setVisibility(View.GONE);
							// In the address book the box is hidden but mirrors the employee's own
							// checked flag.
							holder.ivLock.setChecked(employee.isChecked());
						}
					}
				}
			}
		}
		return convertView;
	}

	@Override
	@SuppressLint("InflateParams")
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		ExpandableListHolder holder;
		if (convertView == null) {
			convertView = MainApplication.getInstance().getInflater().inflate(R.layout.im_buddy_group_list_item, null);
			holder = new ExpandableListHolder();
			holder.tvName = (TextView) convertView.findViewById(R.id.group_name);
			holder.tvCount = (TextView) convertView.findViewById(R.id.online_count);
			holder.tvCount.setVisibility(View.INVISIBLE);
			convertView.setTag(holder);
		} else {
			holder = (ExpandableListHolder) convertView.getTag();
		}
		Department department = getGroup(groupPosition);
		if (department != null) {
			holder.tvName.setText(department.getDeptName());
			StringBuilder builder = new StringBuilder();
			int childrenCount = getChildrenCount(groupPosition);
			int onlines = department.getOnlines();
			builder.append(onlines);
			// The first group pairs its online count with the total across all departments minus
			// that count: 4 online of 30 overall gives "4/26". Other groups use their own size,
			// such as "4/10".
			if (groupPosition == 0) {
				int offlines = getTotalCount() - onlines;
				builder.append("/").append(offlines);
			} else {
				builder.append("/").append(childrenCount);
			}
		}
		if (isCallDepartment) {
			holder.tvCount.setText("");
		}
		// The indicator image is looked up on each call, as the holder has no field for it.
		ImageView image = (ImageView) convertView.findViewById(R.id.collapsible);
		if (isExpanded) {
			image.setBackgroundResource(R.mipmap.icon_indicator_expanded);
		} else {
			image.setBackgroundResource(R.mipmap.icon_indicator_unexpanded);
		}
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Group rows fill only tvName and tvCount; child rows fill the rest.
	 */
	private final class ExpandableListHolder {

		TextView tvName;
		TextView tvPhone;
		TextView tvStatus;
		TextView tvCount;
		ImageView ivHeader;
		LinearLayout llHeader;
		CheckBox ivLock;
	}

	/**
	 * Opens UserDynamicActivity through the adapter's activity, passing the employee's user id
	 * under "userId".
	 */
	class MyOnClickListener implements View.OnClickListener {

		private Employee employee;

		public MyOnClickListener(Employee employee) {
			this.employee = employee;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(activity, UserDynamicActivity.class);
			intent.putExtra("userId", employee.getUserId());
			activity.startActivity(intent);
		}
	}
}
