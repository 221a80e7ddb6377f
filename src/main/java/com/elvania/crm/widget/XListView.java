/*
 * Reports scroll direction to an IScrollListener by comparing, on each onScroll, the first visible
 * position and the top of the first child against the previous call. Every scroll event is still
 * passed on to a listener set the usual way.
 */
package com.elvania.crm.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshAdapterViewBase;

/**
 * ListView that tells an IScrollListener whether the user scrolls down, up, or back to the top.
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {

    /** The same calls as the pull-to-refresh lists' scroll listener, so one screen serves both. */
    public interface IScrollListener extends PullToRefreshAdapterViewBase.IScrollListener {
    }

    private PullToRefreshAdapterViewBase.IScrollListener mIScrollListener;
    private OnScrollListener mOnScrollListener;
    /**
     * -1 until the first onScroll, which only records a position, so no direction is reported for
     * that call.
     */
    private int mLastFirst = -1;
    private int mLastTop;

    public XListView(Context context) {
        super(context);
        // The list is its own scroll listener, registered through super so the override below
        // cannot replace it.
        super.setOnScrollListener(this);
    }

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnScrollListener(this);
    }

    public void setIScrollListener(PullToRefreshAdapterViewBase.IScrollListener listener) {
        mIScrollListener = listener;
    }

    /**
     * Keeps an outside listener for chaining instead of replacing this view's own.
     */
    @Override
    public void setOnScrollListener(OnScrollListener l) {
        mOnScrollListener = l;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (mOnScrollListener != null) {
            mOnScrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        View first = getChildAt(0);
        // An empty list has no first child and counts as top 0.
        int top = first != null ? first.getTop() : 0;
        if (mIScrollListener != null && mLastFirst >= 0) {
            // The same first item with a smaller top means the content moved up, for example from
            // top −20 to −50, and that is reported as scrolling down.
            if (firstVisibleItem > mLastFirst || (firstVisibleItem == mLastFirst && top < mLastTop)) {
                mIScrollListener.onScrollDown();
            } else if (firstVisibleItem < mLastFirst || (firstVisibleItem == mLastFirst && top > mLastTop)) {
                mIScrollListener.onScrollUp();
                // Top is reported only during an upward scroll that brings item 0 down to the top
                // padding or below.
                if (firstVisibleItem == 0 && top >= getPaddingTop()) {
                    mIScrollListener.onScrollTop();
                }
            }
        }
        mLastFirst = firstVisibleItem;
        mLastTop = top;
        if (mOnScrollListener != null) {
            mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }
}
