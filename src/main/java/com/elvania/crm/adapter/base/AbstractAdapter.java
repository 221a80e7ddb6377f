/*
 * Base for list adapters whose item list is never null. Both constructors and setItems replace a
 * null list with an empty ArrayList, so getCount and getItem can read the list without checks.
 * Subclasses supply only getView. setItems and addItems call notifyDataSetChanged after every
 * change, so the attached view redraws at once.
 */
package com.elvania.crm.adapter.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter over a list of items; subclasses write getView.
 */
public abstract class AbstractAdapter<T> extends BaseAdapter {

    protected Context mContext;
    protected LayoutInflater mInflater;
    protected List<T> items;

    public AbstractAdapter(Context context) {
        this(context, null);
    }

    public AbstractAdapter(Context context, List<T> listData) {
        this.mContext = context;
        this.mInflater = LayoutInflater.from(context);
        // The given list is kept by reference, not copied, so addItems appends into the caller's
        // own list. A null list is replaced by a new empty ArrayList.
        this.items = listData != null ? listData : new ArrayList<T>();
    }

    public List<T> getItems() {
        return items;
    }

    /** Replaces the items (null empties the list) and shows them. */
    public void setItems(List<T> items) {
        this.items = items != null ? items : new ArrayList<T>();
        notifyDataSetChanged();
    }

    public void addItems(List<T> more) {
        if (more != null) {
            // The list is not checked for duplicates, so the same items can be added twice. An
            // empty list still triggers a redraw.
            items.addAll(more);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        // Unlike getCount, this has no guard, so a position outside 0..size-1 throws from
        // List.get.
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so it belongs to a slot in the list and not to a
        // particular item.
        return position;
    }
}
