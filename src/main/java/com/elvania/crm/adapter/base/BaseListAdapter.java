/*
 * Subclasses name the row layout through getItemResource and fill rows in getItemView. getView
 * inflates that layout only when the list hands over no recycled row, tags the new row with its
 * ViewHolder, and reads the holder back from the tag on reuse. The list may be null throughout:
 * getCount then reports zero, getItem returns null, and addListData creates a list before
 * appending.
 */
package com.elvania.crm.adapter.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter over a list of items: a subclass names the row layout and fills a row through the
 * ViewHolder, which finds each view of the row once and keeps it.
 */
public abstract class BaseListAdapter<T> extends BaseHolderAdapter {

    protected Context mContext;
    protected List<T> listData;
    protected LayoutInflater mInflater;

    public BaseListAdapter(Context mContext, List<T> listData) {
        this.mContext = mContext;
        // The list is kept as given, null included and not copied, so the caller's later changes
        // show after the next notifyDataSetChanged.
        this.listData = listData;
        this.mInflater = LayoutInflater.from(mContext);
    }

    /** Row layout of this adapter. */
    public abstract int getItemResource();

    /** Fills one row; convertView is the row, holder finds its views. */
    public abstract View getItemView(int position, View convertView, ViewHolder holder);

    /** Replaces the items and shows them. */
    public void refreshListData(List<T> listData) {
        this.listData = listData;
        notifyDataSetChanged();
    }

    /** Replaces the items and shows them, as refreshListData does. */
    public void setListData(List<T> listData) {
        refreshListData(listData);
    }

    public List<T> getListData() {
        return listData;
    }

    /** Adds items at the end and shows them. */
    public void addListData(List<T> data) {
        if (data != null) {
            // A null list is created only once there is data to add, so adding a null list to a
            // null list leaves it null.
            if (listData == null) {
                listData = new ArrayList<T>();
            }
            listData.addAll(data);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return listData != null ? listData.size() : 0;
    }

    @Override
    public T getItem(int position) {
        // A null list or an out-of-range position yields null instead of throwing. With 3 items,
        // positions -1 and 3 both give null.
        return listData != null && position >= 0 && position < listData.size() ? listData.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // attachToRoot is false because the list attaches the row itself. The parent is passed
            // only so the layout's params resolve against it.
            convertView = mInflater.inflate(getItemResource(), parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            // Recycled rows come back from this method, so their tag is the holder set when they
            // were inflated.
            holder = (ViewHolder) convertView.getTag();
        }
        return getItemView(position, convertView, holder);
    }
}
