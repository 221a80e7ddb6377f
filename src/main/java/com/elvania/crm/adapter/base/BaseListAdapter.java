package com.elvania.crm.adapter.base;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter over a list of items: a subclass names the row layout and fills a row through the
 * ViewHolder, which finds each view of the row once and keeps it.
 */
public abstract class BaseListAdapter<T> extends BaseAdapter {

    protected Context mContext;
    protected List<T> listData;
    protected LayoutInflater mInflater;

    public BaseListAdapter(Context mContext, List<T> listData) {
        this.mContext = mContext;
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

    public List<T> getListData() {
        return listData;
    }

    /** Adds items at the end and shows them. */
    public void addListData(List<T> data) {
        if (data != null) {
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
    public Object getItem(int position) {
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
            convertView = mInflater.inflate(getItemResource(), parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        return getItemView(position, convertView, holder);
    }

    /** Finds the views of one row by id, once each. */
    public class ViewHolder {
        private final SparseArray<View> views = new SparseArray<View>();
        private final View convertView;

        public ViewHolder(View convertView) {
            this.convertView = convertView;
        }

        @SuppressWarnings("unchecked")
        public <V extends View> V getView(int resId) {
            View v = views.get(resId);
            if (v == null) {
                v = convertView.findViewById(resId);
                views.put(resId, v);
            }
            return (V) v;
        }

        public View getConvertView() {
            return convertView;
        }
    }
}
