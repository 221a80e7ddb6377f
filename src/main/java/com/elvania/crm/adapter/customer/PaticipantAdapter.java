/*
 * Shows participant groups in an expandable list, each group a PaticipantItem holding a name and a
 * list of Employee children. A group that allows adding gets one extra child row at the end, which
 * shows the group's add label instead of an employee. Clicks on that add row or on a child's clear
 * icon are passed to the PaticipantListener together with the row's positions. The employee DAO,
 * fetched once in the constructor, supplies a missing position name when a child row is drawn.
 */
package com.elvania.crm.adapter.customer;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvania.crm.data.model.Employee;
import com.elvania.crm.data.model.customer.PaticipantItem;
import com.elvania.crm.storage.DBHelper;
import com.elvania.crm.storage.dao.EmployeeDaoImpl;
import com.elvania.saas.crm.R;

import java.sql.SQLException;
import java.util.List;

public class PaticipantAdapter extends BaseExpandableListAdapter {
    private List<PaticipantItem> items;
    private Context mContext;
    private PaticipantListener mListener;

    /**
     * Stays null if fetching the DAO throws SQLException; getChildView then skips the lookup.
     */
    private EmployeeDaoImpl mDao;

    public PaticipantAdapter(Context context) {
        mContext = context;
        try {
            mDao = (EmployeeDaoImpl) DBHelper.getInstance().getDao(Employee.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void setItems(List<PaticipantItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public List<PaticipantItem> getItems() {
        return items;
    }

    public void setListener(PaticipantListener listener) {
        this.mListener = listener;
    }

    @Override
    public int getGroupCount() {
        return null == items ? 0 : items.size();
    }

    /**
     * The count is the number of employees, plus one for the add row when isCanAdd is set: 3
     * employees in a can-add group give 4, and a null list in a can-add group gives 1, the add row
     * alone.
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        int size = 0;
        if (null != items) {
            PaticipantItem item = items.get(groupPosition);
            List<Employee> list = item.getItems();
            if (item.isCanAdd()) {
                size = null == list ? 1 : list.size() + 1;
            } else {
                size = null == list ? 0 : list.size();
            }
        }
        return size;
    }

    @Override
    public PaticipantItem getGroup(int groupPosition) {
        return null == items ? null : items.get(groupPosition);
    }

    /**
     * Returns null for the trailing add row, whose childPosition equals the list size, and for a
     * group with a null list.
     */
    @Override
    public Employee getChild(int groupPosition, int childPosition) {
        Employee item = null;
        if (null != items) {
            PaticipantItem pItem = getGroup(groupPosition);
            if (pItem != null) {
                List<Employee> list = pItem.getItems();
                if (null != list && list.size() > childPosition) {
                    item = list.get(childPosition);
                }
            }
        }
        return item;
    }

    /**
     * All group and child ids are 0, which matches hasStableIds returning false.
     */
    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Group rows store the name TextView itself as the tag instead of a holder object.
        TextView tvName = null;
        if (null == convertView) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.paticipant_group_item, null);
            tvName = (TextView) convertView.findViewById(R.id.paticipant_item_groupname);
            convertView.setTag(tvName);
        } else {
            tvName = (TextView) convertView.getTag();
        }
        PaticipantItem item = getGroup(groupPosition);
        tvName.setText(item.getName());
        return convertView;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView,
            ViewGroup parent) {
        ChildHolder holder = null;
        if (null == convertView) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.paticipant_child_item, null);
            holder = new ChildHolder();
            holder.tvName = (TextView) convertView.findViewById(R.id.paticipant_item_name);
            holder.tvPostName = (TextView) convertView.findViewById(R.id.paticipant_item_job);
            holder.tvAdd = (TextView) convertView.findViewById(R.id.paticipant_item_add);
            holder.ivClear = (ImageView) convertView.findViewById(R.id.paticipant_item_clear);
            holder.content = convertView.findViewById(R.id.paticipant_item_content);
            holder.addLayout = convertView.findViewById(R.id.paticipant_item_add_layout);
            convertView.setTag(holder);
        } else {
            holder = (ChildHolder) convertView.getTag();
        }
        PaticipantItem item = getGroup(groupPosition);
        if (item != null) {

            // On the add row the child is null, so the employee fields are not set here; that row
            // hides its employee content below.
            Employee child = getChild(groupPosition, childPosition);
            if (child != null) {
                holder.tvName.setText(child.getDisplayName());
                // When the child has no position name, the stored employee with the same id is
                // looked up and used if found; the display name was already set from the original
                // child.
                if (TextUtils.isEmpty(child.getPosName())) {
                    if (mDao != null) {
                        Employee emp = mDao.getEmployee(child.getId());
                        if (emp != null) {
                            child = emp;
                        }
                    }
                }
                if (!TextUtils.isEmpty(child.getPosName())) {
                    holder.tvPostName.setVisibility(View.VISIBLE);
                    holder.tvPostName.setText(child.getPosName());
                } else {
                    holder.tvPostName.setVisibility(View.GONE);
                }
            }

            // In a can-add group the last child is the extra add row: with 3 employees,
            // childPosition 3.
            if (isLastChild && item.isCanAdd()) {
                holder.content.setVisibility(View.GONE);
                holder.addLayout.setVisibility(View.VISIBLE);
                holder.tvAdd.setText(item.getAddName());
            } else {
                holder.content.setVisibility(View.VISIBLE);
                holder.addLayout.setVisibility(View.GONE);
            }
            // The clear icon's visibility depends only on the group's isCanAdd flag, not on which
            // child this is.
            if (item.isCanAdd()) {
                holder.ivClear.setVisibility(View.VISIBLE);
            } else {
                holder.ivClear.setVisibility(View.GONE);
            }
            // The listeners are set again on each bind because a recycled view may now stand for
            // different positions; each listener captures the positions of the current bind.
            holder.ivClear.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onRemoveClick(groupPosition, childPosition);
                    }
                }
            });
            holder.addLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onAddClcik(groupPosition);
                    }
                }
            });
        }
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    class ChildHolder {
        TextView tvName;
        TextView tvPostName;
        TextView tvAdd;
        ImageView ivClear;
        View content;
        View addLayout;
    }

    /**
     * Receives the two child-row actions: removal of a specific child, and adding to a group.
     */
    public interface PaticipantListener {
        /**
         * 删除点击事件
         * 
         * @param groupPosition
         * @param childPostion
         */
        public void onRemoveClick(int groupPosition, int childPostion);

        /**
         * 新增事件点击
         * 
         * @param groupPosition
         */
        public void onAddClcik(int groupPosition);
    }
}
