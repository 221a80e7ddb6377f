/*
 * Supplies the ExpandableListView that the pull-to-refresh base wraps, using a list subclass that
 * ties its adapter and empty view back to the outer layout. Adapters set on the list get the outer
 * showingRows observer, so rows that arrive bring the list back from the state panel. Its empty
 * view is routed through the outer setEmptyView, which then reaches the platform method through
 * setEmptyViewInternal.
 */
package com.elvania.crm.widget.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.database.DataSetObserver;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.elvania.crm.widget.pulltorefresh.library.internal.EmptyViewMethodAccessor;

/**
 * Pull to refresh around an ExpandableListView; its adapter is set on getRefreshableView().
 */
public class PullToRefreshExpandableListView extends PullToRefreshAdapterViewBase<ExpandableListView> {

    public PullToRefreshExpandableListView(Context context) {
        super(context);
    }

    public PullToRefreshExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PullToRefreshExpandableListView(Context context, Mode mode) {
        super(context, mode);
    }

    public PullToRefreshExpandableListView(Context context, Mode mode, AnimationStyle style) {
        super(context, mode, style);
    }

    @Override
    protected ExpandableListView createRefreshableView(Context context, AttributeSet attrs) {
        ExpandableListView lv = new InternalExpandableListView(context, attrs);
        lv.setId(android.R.id.list);
        return lv;
    }

    /**
     * Not static, because it needs the outer instance for showingRows and setEmptyView.
     */
    class InternalExpandableListView extends ExpandableListView implements EmptyViewMethodAccessor {

        public InternalExpandableListView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        /** As for a plain list, rows that arrive bring the list back in sight from the empty panel. */
        @Override
        public void setAdapter(ExpandableListAdapter adapter) {
            super.setAdapter(adapter);
            // Built after super.setAdapter, so its immediate check counts the new adapter's rows
            // through the outer getDataCount.
            DataSetObserver rows = showingRows();
            if (adapter != null) {
                adapter.registerDataSetObserver(rows);
            }
        }

        @Override
        public void setEmptyView(View emptyView) {
            // Goes through the outer method so the view is recorded there. That method calls
            // setEmptyViewInternal, which reaches the platform method without looping back.
            PullToRefreshExpandableListView.this.setEmptyView(emptyView);
        }

        @Override
        public void setEmptyViewInternal(View emptyView) {
            super.setEmptyView(emptyView);
        }
    }
}
