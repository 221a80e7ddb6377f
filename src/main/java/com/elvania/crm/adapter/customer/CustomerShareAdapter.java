/*
 * Drives an expandable list for picking several employees, with departments as groups and each
 * department's users as children. The emps list holds the current selection, matched by employee
 * id through isContains. Child taps go through handleClick and group check-box taps through
 * Group_CheckBox_Click. Both add or remove employees, sync the Employee and Department checked
 * flags, refresh the list and then update the count view in the activity's top bar. Rendering a
 * group recomputes its checked state from emps, so a department with users shows checked only when
 * every one of them is selected.
 */
package com.elvania.crm.adapter.customer;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.data.model.Department;
import com.elvania.crm.data.model.Employee;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.UserIconUtil;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.List;

public class CustomerShareAdapter extends BaseExpandableListAdapter {

    /**
     * Provides the top-bar number view that shows how many employees are selected.
     */
    private CommonActivity activity;

    private List<Department> depts;

    private List<Employee> emps;

    public CustomerShareAdapter(CommonActivity activity, List<Department> depts, List<Employee> emps) {

        // The selection gets its own list, so later adds and removes leave the caller's list
        // untouched.
        this.emps = new ArrayList<>();

        this.activity = activity;
        this.depts = depts;

        if (emps != null) {
            this.emps.addAll(emps);
        }

    }

    /**
     * Returns the live selection list, not a copy.
     */
    public List<Employee> getSelectedItems() {
        return emps;
    }

    // 根据位置获取子项数据
    @Override
    public Employee getChild(int groupPosition, int childPosition) {
        List<Employee> users = depts.get(groupPosition).getUserList();
        // A department without a user list yields no child; an index past the list's end throws.
        return users != null ? users.get(childPosition) : null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    /**
     * Replaces the groups and resets the selection to a copy of emps; no refresh is triggered
     * here.
     */
    public void setItems(List<Department> depts, List<Employee> emps) {
        this.depts = depts;
        this.emps.clear();
        if (emps != null) {
            this.emps.addAll(emps);
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            convertView = MainApplication.getInstance().getInflater().inflate(R.layout.select_organization_list_emps_item, null);
            holder = new ViewHolder();
            holder.ivIcon = (ImageView) convertView.findViewById(R.id.recevier_icon);
            holder.tvIcon = (TextView) convertView.findViewById(R.id.tv_recevier_icon);
            holder.tvName = (TextView) convertView.findViewById(R.id.recevier_name);
            holder.ivLock = (ImageView) convertView.findViewById(R.id.iv_lock);
            holder.chkChecked = (CheckBox) convertView.findViewById(R.id.recevier_check);
            convertView.setTag(holder);
        } else {
            // Reused rows carry their ViewHolder in the tag.
            holder = (ViewHolder) convertView.getTag();
        }

        List<Employee> users = depts.get(groupPosition).getUserList();
        if (users != null) {
            Employee item = users.get(childPosition);
            if (item != null) {

                Long id = item.getId();
                String empName = item.getDisplayName();

                // The avatar is only loaded when the display name has characters.
                if (StringUtils.hasLength(empName)) {
                    UserIconUtil.getUserIcon(id, empName, holder.ivIcon, holder.tvIcon);
                }

                holder.tvName.setText(empName);
                // Marking the employee checked keeps its flag in step with emps, so that the next
                // tap's toggle in handleClick unselects it.
                if (isContains(emps, item)) {
                    item.setChecked(true);
                    holder.ivLock.setVisibility(View.VISIBLE);
                    convertView.setBackgroundResource(R.color.common_list_selected);
                } else {
                    holder.ivLock.setVisibility(View.GONE);
                    convertView.setBackgroundResource(R.drawable.bg_list_active);
                }
                // A fresh listener is set on each bind so it carries the row's current positions.
                convertView.setOnClickListener(new Child_CheckBox_Click(groupPosition, childPosition));
            }
        }
        return convertView;
    }

    /**
     * 子项元素的点击事件
     * 
     * @param childPosition
     * @param groupPosition
     */
    public void handleClick(int childPosition, int groupPosition) {
        // Assumes the department has a user list, since only rows bound from one can call this.
        List<Employee> users = depts.get(groupPosition).getUserList();
        Employee item = users.get(childPosition);
        // Toggles the employee first, then marks the department checked only when every user's
        // flag is set. For example, with three users of whom two are checked, checking the third
        // makes the department checked, and unchecking any one makes it unchecked.
        item.toggle();
        int userSize = users.size();
        boolean checked = true;
        for (int j = 0; j < userSize; j++) {
            Employee item1 = users.get(j);
            if (!item1.isChecked()) {
                checked = false;
                break;
            }
        }
        depts.get(groupPosition).setChecked(checked);

        if (item.isChecked()) {
            // The id check keeps the same employee from being added twice.
            if (!isContains(emps, item)) {
                emps.add(item);
            }
        } else {
            emps.remove(item);
        }
        notifyDataSetChanged();// 刷新界面
        // The badge shows the selection size, e.g. "3" for three employees, and is hidden once the
        // selection is empty.
        if (emps.size() > 0) {
            if (this.activity.getTopbarAddNumber().getVisibility() == View.GONE) {
                this.activity.getTopbarAddNumber().setVisibility(View.VISIBLE);
            }
            this.activity.getTopbarAddNumber().setText(String.valueOf(emps.size()));
        } else {
            if (this.activity.getTopbarAddNumber().getVisibility() == View.VISIBLE) {
                this.activity.getTopbarAddNumber().setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        List<Employee> users = depts.get(groupPosition).getUserList();
        // A null user list means no children.
        return users != null ? users.size() : 0;
    }

    @Override
    public Department getGroup(int groupPosition) {
        return depts.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return depts != null ? depts.size() : 0;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        final ViewHolder holder;

        if (convertView == null) {
            convertView = MainApplication.getInstance().getInflater().inflate(R.layout.select_organization_list_depts_item, null);
            holder = new ViewHolder();
            holder.tvName = (TextView) convertView.findViewById(R.id.recevier_name);
            holder.chkChecked = (CheckBox) convertView.findViewById(R.id.recevier_check);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The check box is shown on every group row.
        holder.chkChecked.setVisibility(View.VISIBLE);
        Department item = getGroup(groupPosition);
        if (item != null) {
            List<Employee> users = item.getUserList();
            // Groups with a null or empty user list keep whatever checked flag they already had.
            if (users != null && users.size() > 0) {
                int userSize = users.size();
                boolean checked = true;
                // Stops at the first user missing from emps; e.g. two of three users selected
                // leaves the department unchecked.
                for (int j = 0; j < userSize; j++) {
                    Employee item1 = users.get(j);
                    if (!isContains(emps, item1)) {
                        checked = false;
                        break;
                    }
                }
                item.setChecked(checked);
            }

            holder.tvName.setText(item.getDeptName());
            holder.chkChecked.setChecked(item.getChecked());
            // A listener is created per bind so it holds the group's current position.
            holder.chkChecked.setOnClickListener(new Group_CheckBox_Click(groupPosition));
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
     * 设置组元素的点击事件的内部类
     * 
     */
    class Group_CheckBox_Click implements View.OnClickListener {

        private int groupPosition;

        Group_CheckBox_Click(int groupPosition) {
            this.groupPosition = groupPosition;
        }

        @Override
        public void onClick(View v) {
            Department item = depts.get(groupPosition);
            // The new department state is pushed to every user: checking adds each user not yet
            // selected, and unchecking removes each one from emps.
            item.toggle();
            List<Employee> users = item.getUserList();
            if (users != null) {
                int userSize = users.size();
                boolean checked = item.getChecked();
                for (int j = 0; j < userSize; j++) {
                    Employee item1 = users.get(j);
                    item1.setChecked(checked);
                    if (checked) {
                        if (!isContains(emps, item1)) {
                            emps.add(item1);
                        }
                    } else {
                        emps.remove(item1);
                    }
                }
            }
            notifyDataSetChanged();// 刷新界面
            // Updates the badge the same way handleClick does.
            if (emps.size() > 0) {
                if (activity.getTopbarAddNumber().getVisibility() == View.GONE) {
                    activity.getTopbarAddNumber().setVisibility(View.VISIBLE);
                }
                activity.getTopbarAddNumber().setText(String.valueOf(emps.size()));
            } else {
                if (activity.getTopbarAddNumber().getVisibility() == View.VISIBLE) {
                    activity.getTopbarAddNumber().setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * 设置子元素的点击事件的内部类
     * 
     */
    class Child_CheckBox_Click implements View.OnClickListener {

        private int groupPosition;
        private int childPosition;

        Child_CheckBox_Click(int groupPosition, int childPosition) {
            this.groupPosition = groupPosition;
            this.childPosition = childPosition;
        }

        @Override
        public void onClick(View v) {
            handleClick(childPosition, groupPosition); // 重用代码
        }

    }

    /**
     * Empties the selection and hides the badge; no refresh is triggered here.
     */
    public void clearSelected() {
        this.emps.clear();
        if (this.activity.getTopbarAddNumber().getVisibility() == View.VISIBLE) {
            this.activity.getTopbarAddNumber().setVisibility(View.GONE);
        }
    }

    private boolean isContains(List<Employee> employees, Employee emp) {
        // Null or empty lists and a null employee count as not contained.
        if (employees == null || employees.size() == 0 || emp == null) {
            return false;
        }
        for (Employee temp : employees) {
            // Matches by id value, so two Employee objects with the same id count as the same
            // person; both ids must be non-null to unbox.
            if (temp.getId().longValue() == emp.getId().longValue()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Group rows fill only tvName and chkChecked; child rows fill all five fields.
     */
    static class ViewHolder {
        ImageView ivIcon;
        TextView tvIcon;
        TextView tvName;
        ImageView ivLock;
        CheckBox chkChecked;
    }
}
