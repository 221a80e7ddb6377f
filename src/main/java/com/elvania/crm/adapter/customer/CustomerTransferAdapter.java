/*
 * Drives an expandable list for picking a single employee, with departments as groups and their
 * users as children. selectedItem holds the chosen Employee. Child taps go through handleClick,
 * which sets, clears or moves that selection, keeps the Employee checked flags in step and
 * refreshes the list. Group rows only show the department name, with their check box hidden. The
 * selected row is found by object identity, so the highlight depends on the same Employee instance
 * being shown.
 */
package com.elvania.crm.adapter.customer;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvania.crm.data.model.Department;
import com.elvania.crm.data.model.Employee;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.UserIconUtil;
import com.elvania.saas.crm.R;

import java.util.List;

public class CustomerTransferAdapter extends BaseExpandableListAdapter {

    private List<Department> depts;

    /**
     * The chosen employee or null; its checked flag is true while it is held here.
     */
    private Employee selectedItem;

    public Employee getSelectedItem() {
        return selectedItem;
    }

    /**
     * The list is kept as given, not copied.
     */
    public CustomerTransferAdapter(List<Department> depts) {

        this.depts = depts;
    }

    // 根据位置获取子项数据
    @Override
    public Employee getChild(int groupPosition, int childPosition) {
        List<Employee> users = depts.get(groupPosition).getUserList();
        // A department without a user list yields no child.
        return users != null ? users.get(childPosition) : null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    public void setItems(List<Department> depts) {
        // Swaps the groups only; selectedItem and its checked flag are kept, and no refresh is
        // triggered here.
        this.depts = depts;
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
                // Compares by reference, so an equal employee object taken from a new list does
                // not count as selected.
                if (selectedItem != null && selectedItem == item) {
                    holder.ivLock.setVisibility(View.VISIBLE);
                    convertView.setBackgroundResource(R.color.common_list_selected);
                } else {
                    holder.ivLock.setVisibility(View.GONE);
                    convertView.setBackgroundResource(R.drawable.bg_list_active);
                }
                // A fresh listener per bind holds the row's current positions.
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

        // There are three cases. With nothing selected, the item is picked. Tapping the selected
        // item deselects it. Tapping another item unchecks the old one and picks the new one; e.g.
        // selecting A and then tapping B leaves only B checked.
        if (selectedItem == null) {
            selectedItem = item;
            selectedItem.setChecked(true);
        } else if (item == selectedItem) {
            selectedItem.setChecked(false);
            selectedItem = null;
        } else {
            selectedItem.setChecked(false);
            selectedItem = item;
            selectedItem.setChecked(true);
        }
        notifyDataSetChanged();// 刷新界面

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

        Department item = getGroup(groupPosition);
        if (item != null) {
            holder.tvName.setText(item.getDeptName());
        }
        // Hidden on every group row, since only employees can be picked here.
        holder.chkChecked.setVisibility(View.GONE);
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
     * Unchecks and drops the selection if there is one; no refresh is triggered here.
     */
    public void clearSelected() {
        if (selectedItem != null) {
            selectedItem.setChecked(false);
            selectedItem = null;
        }
    }

    /**
     * Group rows fill only tvName and chkChecked.
     */
    static class ViewHolder {
        ImageView ivIcon;
        TextView tvIcon;
        TextView tvName;
        ImageView ivLock;
        CheckBox chkChecked;
    }
}
