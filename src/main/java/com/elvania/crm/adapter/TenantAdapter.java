/*
 * Lists the companies a login may enter, one row each with the company name, using a single
 * TextView built in code and reused when the list recycles it.
 */
package com.elvania.crm.adapter;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elvania.crm.data.model.Tenant;

import java.util.List;

/**
 * The companies (tenants) a login may enter, one row each with the company's name.
 */
public class TenantAdapter extends BaseAdapter {

    private final List<Tenant> tenants;

    public TenantAdapter(List<Tenant> tenants) {
        this.tenants = tenants;
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return tenants != null ? tenants.size() : 0;
    }

    @Override
    public Tenant getItem(int position) {
        return tenants.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView tv = (TextView) convertView;
        // Rows from this adapter are always TextViews, so a recycled view can be reused by
        // casting.
        if (tv == null) {
            tv = new TextView(parent.getContext());
            // 16 dp converted to whole pixels with the parent's display metrics.
            int pad = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                    parent.getResources().getDisplayMetrics()));
            tv.setPadding(pad, pad, pad, pad);
            tv.setGravity(Gravity.CENTER_VERTICAL);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            tv.setTextColor(0xff333333);
            tv.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        Tenant tenant = getItem(position);
        // The company name shown is the tenant's servicesname value.
        tv.setText(tenant.getServicesname());
        return tv;
    }
}
