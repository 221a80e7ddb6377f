/*
 * Pull-to-refresh list that keeps a floating section header over the rows. setSuspendingView
 * registers the header view and its TextView and hides it. onScroll shows the header once the
 * first visible row is past the list's header views, and sets its text from the adapter's
 * getSuspendingText. onHeaderScrol hides it while the top is scrolled to a negative offset.
 * setAdapter expects an adapter that also implements PinnedHeaderAdapter.
 */
package com.elvania.crm.widget.sortlist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshBase;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;

/**
 * 可滑动，悬浮表头listview
 */
public class SuspendingHeaderListView extends PullToRefreshListView {

    private View suspendingView;

    /**
     * Last first-visible position seen; null until the first onScroll call.
     */
    private Integer firstVisiableItem;

    private TextView tvSuspending;

    private PinnedHeaderAdapter mAdapter;

    public SuspendingHeaderListView(Context context) {
        super(context);
    }

    public SuspendingHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SuspendingHeaderListView(Context context, PullToRefreshBase.Mode mode) {
        super(context, mode);

    }

    public SuspendingHeaderListView(Context context, PullToRefreshBase.Mode mode, PullToRefreshBase.AnimationStyle style) {
        super(context, mode, style);
    }

    @Override
    protected void onHeaderScrol(boolean isTop, int scrollY) {
        super.onHeaderScrol(isTop, scrollY);

        if (isTop) {
            if (suspendingView != null) {
                // At the top, a negative scroll hides the floating header; otherwise it comes back
                // only when data rows, not header views, are first.
                if (scrollY < 0) {
                    suspendingView.setVisibility(View.GONE);
                } else {
                    if (getRefreshableView().getFirstVisiblePosition() >= getRefreshableView().getHeaderViewsCount()) {
                        suspendingView.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    public void setSuspendingView(View suspendingView, TextView tvSuspending) {
        this.suspendingView = suspendingView;
        this.tvSuspending = tvSuspending;

        this.suspendingView.setVisibility(View.GONE);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);

        // An adapter that does not implement PinnedHeaderAdapter throws ClassCastException here.
        mAdapter = (PinnedHeaderAdapter) adapter;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        // The first event only records the position, so nothing changes until the position moves.
        // The comparison below unboxes the Integer, so it is numeric.
        if (firstVisiableItem == null) {
            firstVisiableItem = firstVisibleItem;
        }
        if (firstVisiableItem != firstVisibleItem) {
            firstVisiableItem = firstVisibleItem;

            if (firstVisibleItem < getRefreshableView().getHeaderViewsCount()) {
                if (suspendingView != null) {
                    suspendingView.setVisibility(View.GONE);
                }
            } else {
                if (suspendingView != null) {
                    suspendingView.setVisibility(View.VISIBLE);
                }
                if (mAdapter != null && tvSuspending != null) {
                    // Positions are made relative to the data; with one header view and first
                    // visible row 5, the adapter receives 4.
                    String text = mAdapter.getSuspendingText(firstVisibleItem - getRefreshableView().getHeaderViewsCount());
                    tvSuspending.setText(text);
                }
            }
        }
    }

    public interface PinnedHeaderAdapter {

        /**
         * 获取悬浮的字符
         * @param firstVisibleItem
         */
        public String getSuspendingText(int firstVisibleItem);

    }

}
