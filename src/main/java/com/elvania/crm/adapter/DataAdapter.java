/*
 * Template for list adapters. getView builds a new row through getLayout, looks up the listed ids
 * once into a DataViewHolder kept as the row's tag, and then calls renderData for every new or
 * recycled row. items is never null, because each null passed in is replaced by an empty list.
 */
package com.elvania.crm.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter over a list of items: a subclass gives the row layout (getLayout), the ids of the views
 * it fills (getFindViewByIDs) and fills a row (renderData); the views are found once per row.
 */
public abstract class DataAdapter<T> extends BaseAdapter {

    protected Context context;
    protected List<T> items;
    protected LayoutInflater inflater;

    public DataAdapter(Context context, List<T> items) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        // Replacing null with an empty list lets getCount, addItems and clearItems work without
        // checks.
        this.items = items != null ? items : new ArrayList<T>();
    }

    /** Ids of the row's views that renderData looks up. */
    public abstract int[] getFindViewByIDs();

    /** Builds a new row view. */
    public abstract View getLayout(int position, DataViewHolder vh);

    /** Fills a row with the item at position. */
    public abstract void renderData(int position, DataViewHolder vh, View convertView);

    protected View getResourceView(int layoutId) {
        // Inflating without a parent means the layout params on the XML root are not applied.
        return inflater.inflate(layoutId, null);
    }

    public T getItemT(int position) {
        // Out-of-range positions give null, for example position 5 with 3 items, so renderData
        // must check for null.
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    public List<T> getItems() {
        return items;
    }

    public void setItems(List<T> items) {
        // The list given is kept, not copied, so later edits to it by the caller show in the
        // adapter.
        this.items = items != null ? items : new ArrayList<T>();
    }

    public void addItems(List<T> more) {
        if (more != null) {
            items.addAll(more);
        }
    }

    /** Same as clearItems. */
    public void clear() {
        clearItems();
    }

    public void clearItems() {
        items.clear();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getItemT(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DataViewHolder vh;
        // A recycled view whose tag is not a DataViewHolder gets a fresh row instead of a failing
        // cast.
        if (convertView == null || !(convertView.getTag() instanceof DataViewHolder)) {
            vh = new DataViewHolder();
            convertView = getLayout(position, vh);
            vh.setViews(convertView, getFindViewByIDs());
            convertView.setTag(vh);
        } else {
            vh = (DataViewHolder) convertView.getTag();
        }
        renderData(position, vh, convertView);
        return convertView;
    }
}
