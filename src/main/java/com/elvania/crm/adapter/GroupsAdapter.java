/*
 * Lists the user's group chats, one row per Team showing its name followed by its member count in
 * brackets. Each row is a single TextView built in code, not inflated, and is reused when the list
 * recycles it.
 */
package com.elvania.crm.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.netease.nimlib.sdk.team.model.Team;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's group chats, one row each with the group's name and member count.
 */
public class GroupsAdapter extends BaseAdapter {

    private final Context context;
    private List<Team> items;

    public GroupsAdapter(Context context, List<Team> items) {
        this.context = context;
        // A null list counts as empty.
        this.items = items != null ? items : new ArrayList<Team>();
    }

    public List<Team> getItems() {
        return items;
    }

    public void setItems(List<Team> items) {
        this.items = items != null ? items : new ArrayList<Team>();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Team getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows from this adapter are always TextViews, so a recycled view can be cast.
        TextView tv = (TextView) convertView;
        if (tv == null) {
            tv = new TextView(context);
            // 14 dp converted to whole pixels, for example 28 px at a display density of 2.
            int pad = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14,
                    context.getResources().getDisplayMetrics()));
            tv.setPadding(pad, pad, pad, pad);
            tv.setGravity(Gravity.CENTER_VERTICAL);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            tv.setTextColor(0xff333333);
            // AbsListView.LayoutParams is the type a list row needs; the row fills the width and
            // wraps its text height.
            tv.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        Team team = getItem(position);
        // For example, a group named Sales with 12 members shows "Sales (12)".
        tv.setText(team.getName() + " (" + team.getMemberCount() + ")");
        return tv;
    }
}
