/*
 * Renders a NestFullListViewAdapter as plain child views of a vertical LinearLayout, with no
 * recycling or scrolling of its own. updateUI keeps one NestFullViewHolder per child, in the same
 * order. On each call it grows or trims both to the item count and binds every row.
 */
package com.elvania.crm.widget.nest_full_listview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A list that is a plain vertical LinearLayout, one child per item, for nesting lists inside
 * lists and scroll views; updateUI rebinds every row.
 */
public class NestFullListView extends LinearLayout {

    private final LayoutInflater mInflater;
    /**
     * Holder i belongs to child i; updateUI keeps both lists the same length.
     */
    private final List<NestFullViewHolder> mVHCahces = new ArrayList<NestFullViewHolder>();
    private NestFullListViewAdapter mAdapter;

    public NestFullListView(Context context) {
        this(context, null);
    }

    public NestFullListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mInflater = LayoutInflater.from(context);
        setOrientation(VERTICAL);
    }

    public void setAdapter(NestFullListViewAdapter adapter) {
        mAdapter = adapter;
        updateUI();
    }

    public NestFullListViewAdapter getAdapter() {
        return mAdapter;
    }

    /** Makes one row per item (reusing the rows already made) and binds them all. */
    public void updateUI() {
        if (mAdapter == null) {
            return;
        }
        List<?> datas = mAdapter.getDatas();
        int count = datas != null ? datas.size() : 0;
        // No adapter data clears every row and every holder.
        if (count == 0) {
            removeAllViews();
            mVHCahces.clear();
            return;
        }
        // Extra rows are dropped from the end, so five rows for three items removes the last two
        // along with their holders.
        while (getChildCount() > count) {
            removeViewAt(getChildCount() - 1);
            mVHCahces.remove(mVHCahces.size() - 1);
        }
        for (int i = 0; i < count; i++) {
            NestFullViewHolder holder;
            if (i < mVHCahces.size()) {
                holder = mVHCahces.get(i);
            } else {
                // Inflated with this as parent but not attached, so the row gets LinearLayout
                // params from its layout; it is then added at the end.
                View row = mInflater.inflate(mAdapter.getItemLayoutId(), this, false);
                holder = new NestFullViewHolder(getContext(), row);
                mVHCahces.add(holder);
                addView(row);
            }
            // Every row is rebound, whether reused or new.
            mAdapter.onBind(i, holder);
        }
    }
}
