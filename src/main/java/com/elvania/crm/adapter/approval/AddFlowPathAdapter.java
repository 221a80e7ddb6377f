/*
 * Holds the steps of an approval flow being edited. Each step is shown with its label, numbered
 * from 1, and the chosen role or user name, or a prompt while none is chosen. Adding and deleting
 * steps changes the list that getList returns and redraws the rows at once.
 */
package com.elvania.crm.adapter.approval;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elvania.crm.data.model.approval.RoleAndUser;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The steps of a custom approval flow being edited: one row per step, showing the chosen role or
 * user, or a prompt while the step has none.
 */
public class AddFlowPathAdapter extends BaseAdapter {
    private Context           mContext;
    private List<RoleAndUser> items;

    public AddFlowPathAdapter(Context context) {
        this(context, null);
    }

    /**
     * A null list starts with no steps.
     */
    public AddFlowPathAdapter(Context context, List<RoleAndUser> items) {
        this.mContext = context;
        this.items = items != null ? items : new ArrayList<RoleAndUser>();
    }

    public List<RoleAndUser> getList() {
        return items;
    }

    /**
     * Appends an empty step; the user picks its role or user by tapping it.
     */
    public void addFlowPathItem() {
        // The new step has no name, so it shows the prompt until one is chosen.
        items.add(new RoleAndUser());
        notifyDataSetChanged();
    }

    public void deleteFlowPathItem(int index) {
        // An index outside the list is ignored and nothing redraws.
        if (index >= 0 && index < items.size()) {
            items.remove(index);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public RoleAndUser getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.approval_flowpath_step_item,
                    parent, false);
            holder = new ViewHolder();
            holder.tvStep = (TextView) convertView.findViewById(R.id.flowpath_step_index);
            holder.tvName = (TextView) convertView.findViewById(R.id.flowpath_step_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        RoleAndUser item = getItem(position);
        // Positions count from 0, so position 0 is labelled as step 1.
        holder.tvStep.setText("第" + (position + 1) + "步");
        // A role shows its name; a user shows userName and falls back to name when userName is
        // empty.
        String name = item.isRole ? item.name : (TextUtils.isEmpty(item.userName) ? item.name : item.userName);
        // With no name at all the row shows the prompt text instead.
        holder.tvName.setText(TextUtils.isEmpty(name) ? "请选择审批人" : name);
        return convertView;
    }

    class ViewHolder {
        TextView tvStep;
        TextView tvName;
    }
}
