/*
 * Shows menu entries with an icon, a title and an unread badge, in a row layout chosen by the
 * caller. Each of the three views is optional, because the layout may leave any of them out.
 */
package com.elvania.crm.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvania.crm.data.model.PopModel;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Menu entries (icon, title and unread count) in the row layout the caller names; the layout
 * holds an ImageView iv_icon, a TextView tv_title and a TextView tv_count.
 */
public class PopWindowsAdapter extends BaseAdapter {

    private List<PopModel> items;
    private final int layoutId;

    public PopWindowsAdapter(List<PopModel> items, int layoutId) {
        // A null list counts as empty.
        this.items = items != null ? items : new ArrayList<PopModel>();
        this.layoutId = layoutId;
    }

    public void setItems(List<PopModel> items) {
        this.items = items != null ? items : new ArrayList<PopModel>();
    }

    public List<PopModel> getItems() {
        return items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public PopModel getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        }
        PopModel model = items.get(position);
        ImageView icon = (ImageView) convertView.findViewById(R.id.iv_icon);
        TextView title = (TextView) convertView.findViewById(R.id.tv_title);
        TextView count = (TextView) convertView.findViewById(R.id.tv_count);
        if (icon != null) {
            // An icon resource of 0 hides the icon; the visibility is set both ways so a recycled
            // row does not keep the old state.
            if (model.iconRes != 0) {
                icon.setImageResource(model.iconRes);
                icon.setVisibility(View.VISIBLE);
            } else {
                icon.setVisibility(View.GONE);
            }
        }
        if (title != null) {
            // titleRes is used as a string resource id.
            title.setText(model.titleRes);
        }
        if (count != null) {
            int unread = model.getUnreadCount();
            // Example: 150 unread shows "99+", 7 shows "7", and 0 hides the badge.
            count.setText(unread > 99 ? "99+" : String.valueOf(unread));
            count.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
        }
        return convertView;
    }
}
