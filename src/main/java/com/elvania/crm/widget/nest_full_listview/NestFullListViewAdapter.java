/*
 * Holds the row layout id and the item list for a NestFullListView, and turns a row position into
 * its item before calling the subclass's onBind.
 */
package com.elvania.crm.widget.nest_full_listview;

import java.util.List;

/**
 * Rows for a NestFullListView: one row layout, a list of items and onBind to fill a row.
 */
public abstract class NestFullListViewAdapter<T> {

    private final int mItemLayoutId;
    private List<T> mDatas;

    public NestFullListViewAdapter(int mItemLayoutId, List<T> mDatas) {
        this.mItemLayoutId = mItemLayoutId;
        this.mDatas = mDatas;
    }

    /** Fills the row at pos with its item. */
    public abstract void onBind(int pos, T t, NestFullViewHolder holder);

    public int getItemLayoutId() {
        return mItemLayoutId;
    }

    public List<T> getDatas() {
        return mDatas;
    }

    public void setDatas(List<T> datas) {
        // Only swaps the list; the view shows the new items once its updateUI is called.
        this.mDatas = datas;
    }

    /** Binds the row at pos (called by NestFullListView). */
    public void onBind(int pos, NestFullViewHolder holder) {
        // pos must be below the list size, which updateUI ensures by looping only up to that size.
        onBind(pos, mDatas.get(pos), holder);
    }
}
