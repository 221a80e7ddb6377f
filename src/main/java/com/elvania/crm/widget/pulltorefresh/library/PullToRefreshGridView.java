/*
 * Wraps a GridView in the pull-to-refresh behaviour of PullToRefreshAdapterViewBase. The base asks
 * createRefreshableView for the inner grid, and this file builds it as an InternalGridView. That
 * inner grid hands empty-view requests back to the wrapper.
 */
package com.elvania.crm.widget.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

import com.elvania.crm.widget.pulltorefresh.library.internal.EmptyViewMethodAccessor;

/**
 * Pull to refresh around a GridView; the grid's columns, spacing and other attributes come from
 * the layout attributes given to this view.
 */
public class PullToRefreshGridView extends PullToRefreshAdapterViewBase<GridView> {

    public PullToRefreshGridView(Context context) {
        super(context);
    }

    public PullToRefreshGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PullToRefreshGridView(Context context, Mode mode) {
        super(context, mode);
    }

    public PullToRefreshGridView(Context context, Mode mode, AnimationStyle style) {
        super(context, mode, style);
    }

    @Override
    protected GridView createRefreshableView(Context context, AttributeSet attrs) {
        // The inner grid gets the platform list id, so lookups by android.R.id.list find it.
        GridView gv = new InternalGridView(context, attrs);
        gv.setId(android.R.id.list);
        return gv;
    }

    /**
     * Inner, not static, so setEmptyView can reach the enclosing wrapper. A direct call on the
     * grid goes to the wrapper, which can still reach GridView's own implementation through
     * setEmptyViewInternal without looping back here.
     */
    class InternalGridView extends GridView implements EmptyViewMethodAccessor {

        public InternalGridView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public void setEmptyView(View emptyView) {
            PullToRefreshGridView.this.setEmptyView(emptyView);
        }

        @Override
        public void setEmptyViewInternal(View emptyView) {
            super.setEmptyView(emptyView);
        }
    }
}
