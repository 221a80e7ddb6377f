/*
 * Shows each PopChild's name in a one-text row. Rows are reused by storing the TextView itself as
 * the row's tag, in place of a holder object. The list is held by reference and may be null, which
 * counts as no rows.
 */
package com.elvania.crm.adapter.dynamic;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elvania.crm.data.model.PopChild;
import com.elvania.saas.crm.R;

import java.util.List;

/**
 * Rows of the dynamic group menu: the departments or groups whose dynamics can be shown.
 */
public class DynamicGroupMenuAdapter extends BaseAdapter {
    private List<PopChild> items;

    public DynamicGroupMenuAdapter(List<PopChild> items) {
        this.items = items;
    }

    /**
     * Does not call notifyDataSetChanged; the caller refreshes after swapping the list.
     */
    public void setItems(List<PopChild> items) {
        // The list is swapped by reference, so the same list object returned by getItems is the
        // one rendered.
        this.items = items;
    }

    public List<PopChild> getItems() {
        return items;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public PopChild getItem(int position) {
        // A null list gives null, but a position outside a non-null list still throws from
        // List.get.
        return items == null ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView tvName;
        if (convertView == null) {
            // The inflater comes from the parent's context because this adapter keeps no context
            // of its own.
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.dynamic_group_menu_item, parent, false);
            tvName = (TextView) convertView.findViewById(R.id.tv_group_menu_name);
            convertView.setTag(tvName);
        } else {
            // Every row this method makes carries its TextView as the tag, so the cast holds for
            // recycled rows.
            tvName = (TextView) convertView.getTag();
        }
        PopChild child = getItem(position);
        // A missing child or name shows empty text, so a recycled row never keeps the previous
        // name.
        tvName.setText(child == null || child.getName() == null ? "" : child.getName());
        return convertView;
    }
}
