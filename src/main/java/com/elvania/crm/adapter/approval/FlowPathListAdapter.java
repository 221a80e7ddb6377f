/*
 * Lists approval Flow entries, each row showing the flow name, the approver chain, the agent and
 * the copied users. The chain and the copied names are built by ApprovalUtils, which is passed '>'
 * for both. setItems replaces the list and redraws; before that, the count is 0. Rows reuse views
 * through a ViewHolder kept in the view's tag.
 */
package com.elvania.crm.adapter.approval;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elvania.crm.data.model.approval.Flow;
import com.elvania.crm.util.approval.ApprovalUtils;
import com.elvania.saas.crm.R;

import java.util.List;

public class FlowPathListAdapter extends BaseAdapter {
    private Context      mContext;
    private List<Flow> items;

    public FlowPathListAdapter(Context context){
        mContext = context;
    }

    public void setItems(List<Flow> items)  {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Flow getItem(int position) {
        return items == null ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the flow's own id, and 0 when no list is set.
        return items == null ? 0 : items.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            // Inflated only when no recycled view is offered; the four text views are looked up
            // once and kept in the tag.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.approval_flowpath_item_layout, null);
            holder = new ViewHolder();
            holder.tvName = (TextView) convertView.findViewById(R.id.approvl_item_flowpath_name);
            holder.tvPath = (TextView) convertView.findViewById(R.id.approvl_item_flowpath_value_path);
            holder.tvAttn = (TextView) convertView.findViewById(R.id.approvl_item_flowpath_value_attn);
            holder.tvCc = (TextView) convertView.findViewById(R.id.approvl_item_flowpath_value_cc);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Flow item = items.get(position);
        holder.tvName.setText(item.getName());
        holder.tvPath.setText(ApprovalUtils.getApproverNames(item.getAprvTemplateFlowItems(),'>'));
        // An absent agent shows as empty text rather than keeping a recycled row's value.
        holder.tvAttn.setText(item.getAgenter() != null ? item.getAgenter().getDisplayName() : "");
        // The copied-users line hides when its list is null or empty, but its text is still set on
        // every bind.
        holder.tvCc.setVisibility(item.getCcUsers() == null || item.getCcUsers().size() <= 0 ? View.GONE : View.VISIBLE);
        holder.tvCc.setText(ApprovalUtils.contactNames(item.getCcUsers(),'>'));

        return convertView;
    }

    class ViewHolder {
        public TextView tvName;
        public TextView tvPath;
        public TextView tvAttn;
        public TextView tvCc;
    }
}
