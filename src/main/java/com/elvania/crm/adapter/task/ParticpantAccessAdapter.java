/*
 * Shows a list of employees, each with an avatar, a display name and whether that employee has
 * read an item, from a list passed in at construction. Rows reuse a ViewHolder stored in the
 * view's tag. Avatars load asynchronously through UserIconUtil, and each bitmap is placed on the
 * icon of the holder captured when the row was bound.
 */
package com.elvania.crm.adapter.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.elvania.crm.data.model.Employee;
import com.elvania.crm.util.UserIconUtil;
import com.elvania.crm.widget.RoundCircleImageView;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.List;

public class ParticpantAccessAdapter extends BaseAdapter {

    private List<Employee> items = new ArrayList<Employee>();
    private Context mContext;

    public ParticpantAccessAdapter(List<Employee> emps, Context context) {
        // The given list replaces the default empty list and is kept by reference; null is
        // accepted and gives a count of zero.
        items = emps;
        mContext = context;
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public Employee getItem(int position) {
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
            convertView = View.inflate(mContext, R.layout.task_particpanr_access_item, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Employee employee = items.get(position);
        // The loading callback runs later, so it needs an effectively final reference to the
        // holder.
        final ViewHolder finalHolder = holder;
        UserIconUtil.loadUserIcon(employee.getId(), new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                finalHolder.icon.setImageBitmap(loadedImage);
            }
        });
        holder.name.setText(employee.getDisplayName());
        String _isRead = employee.getIsRead();
        // Only "Y" shows the read text and color; "N", null and any other value all show the
        // not-read style.
        if ("N".equals(_isRead)) {
            holder.access.setTextColor(mContext.getResources().getColor(R.color.swipe_action_2));
            holder.access.setText(mContext.getString(R.string.work_report_status_item_notread3));
        } else if ("Y".equals(_isRead)) {
            holder.access.setTextColor(mContext.getResources().getColor(R.color.swipe_action_4));
            holder.access.setText(mContext.getString(R.string.work_report_status_item_hadread2));
        } else {
            holder.access.setTextColor(mContext.getResources().getColor(R.color.swipe_action_2));
            holder.access.setText(mContext.getString(R.string.work_report_status_item_notread3));
        }
        return convertView;
    }

    /**
     * Caches the avatar, name and read-status views so that each bind avoids repeated findViewById
     * lookups.
     */
    class ViewHolder {

        RoundCircleImageView icon;
        TextView name;
        TextView access;

        @SuppressWarnings("deprecation")
        public ViewHolder(View convertView) {
            icon = (RoundCircleImageView) convertView.findViewById(R.id.iv_icon);
            name = (TextView) convertView.findViewById(R.id.tv_name);
            access = (TextView) convertView.findViewById(R.id.task_particpanr_iv);
        }
    }
}
