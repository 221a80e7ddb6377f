/*
 * Wraps a ListView in the pull-to-refresh behaviour of PullToRefreshAdapterViewBase, which builds
 * the inner list through createRefreshableView. Each time the base reports a header scroll through
 * onHeaderScrol, this class passes it on to up to two observers: an OnHeaderScrollListener, which
 * also gets the current refreshing state, and a UserDynamicActivity.ScrollHeaderView, which gets
 * only the offset. Either observer may be left unset.
 */
package com.elvania.crm.widget.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import com.elvania.crm.activity.dynamic.UserDynamicActivity;
import com.elvania.crm.widget.pulltorefresh.library.internal.EmptyViewMethodAccessor;

/**
 * Pull to refresh around a ListView. Screens with a shared header above the list follow the pull
 * through setOnHeaderScrollListener.
 */
public class PullToRefreshListView extends PullToRefreshAdapterViewBase<ListView> {

    /** Told how far the header is pulled (negative while it shows) and whether the list is at its top. */
    public interface OnHeaderScrollListener {
        void onHeaderScroll(boolean isRefreshing, boolean isTop, int scrollY);
    }

    /**
     * Both observers are optional and independent: null means no callback, and when both are set
     * both are called.
     */
    private OnHeaderScrollListener mOnHeaderScrollListener;
    private UserDynamicActivity.ScrollHeaderView mScrollHeaderView;

    public PullToRefreshListView(Context context) {
        super(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PullToRefreshListView(Context context, Mode mode) {
        super(context, mode);
    }

    public PullToRefreshListView(Context context, Mode mode, AnimationStyle style) {
        super(context, mode, style);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        ListView lv = new InternalListView(context, attrs);
        // The inner list gets the platform list id, so lookups by android.R.id.list find it.
        lv.setId(android.R.id.list);
        return lv;
    }

    public void setOnHeaderScrollListener(OnHeaderScrollListener listener) {
        mOnHeaderScrollListener = listener;
    }

    /** The profile screen's bar follows the pull through this. */
    public void setScrollHeaderListener(UserDynamicActivity.ScrollHeaderView scrollHeaderView) {
        mScrollHeaderView = scrollHeaderView;
    }

    /**
     * Keeps the base behaviour by calling super first, then forwards the event. isRefreshing() is
     * read at the moment of each event, so a listener sees the state as it stands during that
     * scroll step.
     */
    @Override
    protected void onHeaderScrol(boolean isTop, int scrollY) {
        super.onHeaderScrol(isTop, scrollY);
        if (mOnHeaderScrollListener != null) {
            mOnHeaderScrollListener.onHeaderScroll(isRefreshing(), isTop, scrollY);
        }
        if (mScrollHeaderView != null) {
            mScrollHeaderView.OnScrollHeaderListener(scrollY);
        }
    }

    /**
     * As with the grid, setEmptyView on the inner list is sent to the wrapper, and
     * setEmptyViewInternal is the way back to ListView's own empty-view handling.
     */
    class InternalListView extends ListView implements EmptyViewMethodAccessor {

        public InternalListView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public void setEmptyView(View emptyView) {
            PullToRefreshListView.this.setEmptyView(emptyView);
        }

        @Override
        public void setEmptyViewInternal(View emptyView) {
            super.setEmptyView(emptyView);
        }
    }
}
