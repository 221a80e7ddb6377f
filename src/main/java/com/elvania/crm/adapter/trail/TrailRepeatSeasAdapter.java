/*
 * Renders a read-only list of TrailConflictInfo rows, each showing the field name, its content,
 * the customer name and the owner in four text views, with no selection or click handling.
 */
package com.elvania.crm.adapter.trail;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.elvania.crm.adapter.base.BaseListAdapter;
import com.elvania.crm.data.model.trail.TrailConflictInfo;
import com.elvania.saas.crm.R;

import java.util.List;

public class TrailRepeatSeasAdapter extends BaseListAdapter {

    public TrailRepeatSeasAdapter(Context mContext, List listData) {
        super(mContext, listData);
    }

    @Override
    public int getItemResource() {
        return R.layout.trail_repeat_seas_item;
    }

    @Override
    public View getItemView(int position, View convertView, ViewHolder holder) {
        
        TextView mFieldNameTv = (TextView)holder.getView(R.id.trail_repeat_seas_item_fieldName);
        TextView mContentTv = (TextView)holder.getView(R.id.trail_repeat_seas_item_content);
        TextView mCustomerNameTv = (TextView)holder.getView(R.id.trail_repeat_seas_item_customerName);
        TextView mOwnerTv = (TextView)holder.getView(R.id.trail_repeat_seas_item_owner);
        
         // Each item is cast and read without a null check, so the list must hold only non-null
         // TrailConflictInfo entries.
         TrailConflictInfo conflictInfo    =(TrailConflictInfo)getItem(position);
         mFieldNameTv.setText(conflictInfo.getFieldName());
         mContentTv.setText(conflictInfo.getContent());
         mCustomerNameTv.setText(conflictInfo.getCustomerName());
         mOwnerTv.setText(conflictInfo.getOwner());

        return convertView;
    }

}
