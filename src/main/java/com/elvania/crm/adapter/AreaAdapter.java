/*
 * Shows phone area codes, one row each with the region name and its code, in a row layout chosen
 * by the caller and reused when the list recycles it.
 */
package com.elvania.crm.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elvania.crm.data.model.PhoneAreaCode;
import com.elvania.saas.crm.R;

import java.util.List;

/**
 * Phone area codes to choose from, in the row layout the caller names (a TextView area_item_name
 * for the region and a TextView area_item_code for its code).
 */
public class AreaAdapter extends BaseAdapter {

    private final List<PhoneAreaCode> items;
    private final int layoutId;

    public AreaAdapter(List<PhoneAreaCode> items, int layoutId) {
        this.items = items;
        this.layoutId = layoutId;
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return items != null ? items.size() : 0;
    }

    @Override
    public PhoneAreaCode getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflating against the parent without attaching keeps the layout's own params and
            // leaves it to the list to add the row.
            convertView = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        }
        // Both TextViews are looked up on every call because no holder is kept.
        PhoneAreaCode code = getItem(position);
        ((TextView) convertView.findViewById(R.id.area_item_name)).setText(code.getName());
        ((TextView) convertView.findViewById(R.id.area_item_code)).setText(code.getCode());
        return convertView;
    }
}
