/*
 * Adds list-aware behaviour on top of the pull-to-refresh layout. It decides when the wrapped
 * AbsListView rests at its first or last row, so that a pull may start, and it turns the list's
 * scroll callbacks into down, up and top events. The constructors register this object as the
 * list's scroll listener, so a caller's listener given through setOnScrollListener is called from
 * here after the direction check. New adapters get an observer that brings the list back from the
 * optional state panel once rows exist. The show methods consult getDataCount, so a loading, empty
 * or error panel replaces the list only when it has no rows.
 */
package com.elvania.crm.widget.pulltorefresh.library;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;

import com.elvania.crm.widget.empty.BaseEmptyView;
import com.elvania.crm.widget.empty.BasicEmptyView;
import com.elvania.crm.widget.pulltorefresh.library.internal.EmptyViewMethodAccessor;

/**
 * Pull to refresh around an AbsListView. It also owns the list's state panel: after
 * setDefaultEmptyView the list sits inside a BasicEmptyView, and showLoading/showEmpty/showError
 * show that panel while the list holds no rows (with rows, the rows stay in sight).
 */
public abstract class PullToRefreshAdapterViewBase<T extends AbsListView> extends PullToRefreshBase<T>
        implements OnScrollListener {

    /** Told about the finger's direction on the list: scrolled on down, or pulled down. */
    public interface DragListener {
        void onScrollDown();

        void onPullDown();
    }

    /** Told about the list's scroll: down, up, or back to its top. */
    public interface IScrollListener {
        void onScrollDown();

        void onScrollUp();

        void onScrollTop();
    }

    private OnScrollListener mOnScrollListener;
    private BaseEmptyView mEmptyView;
    private View mPlainEmptyView;
    private DragListener mDragListener;
    private IScrollListener mIScrollListener;
    /**
     * -1 until the first onScroll, which only records the position. From then on, each call
     * compares against the previous first row and its top offset.
     */
    private int mLastFirstVisibleItem = -1;
    private int mLastTop;

    public PullToRefreshAdapterViewBase(Context context) {
        super(context);
        mRefreshableView.setOnScrollListener(this);
    }

    public PullToRefreshAdapterViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRefreshableView.setOnScrollListener(this);
    }

    public PullToRefreshAdapterViewBase(Context context, Mode mode) {
        super(context, mode);
        mRefreshableView.setOnScrollListener(this);
    }

    public PullToRefreshAdapterViewBase(Context context, Mode mode, AnimationStyle animStyle) {
        super(context, mode, animStyle);
        mRefreshableView.setOnScrollListener(this);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Pixel top of the first visible child. It grows more negative as content moves up, and is
        // 0 when no child is laid out.
        int top = view.getChildCount() > 0 ? view.getChildAt(0).getTop() : 0;
        if (mLastFirstVisibleItem >= 0) {
            // Example: the first row stays 3 and its top goes from -10 to -25, so down is true. A
            // change of first-row index decides the direction without looking at the offset.
            boolean down = firstVisibleItem > mLastFirstVisibleItem
                    || (firstVisibleItem == mLastFirstVisibleItem && top < mLastTop);
            boolean up = firstVisibleItem < mLastFirstVisibleItem
                    || (firstVisibleItem == mLastFirstVisibleItem && top > mLastTop);
            if (down) {
                if (mDragListener != null) {
                    mDragListener.onScrollDown();
                }
                if (mIScrollListener != null) {
                    mIScrollListener.onScrollDown();
                }
            } else if (up && mIScrollListener != null) {
                mIScrollListener.onScrollUp();
            }
            // Top is reported only on a movement that ends with row 0 first and its top not above
            // the list's edge, not on every callback while resting there.
            if ((down || up) && firstVisibleItem == 0 && top >= 0 && mIScrollListener != null) {
                mIScrollListener.onScrollTop();
            }
        }
        // Stored after the checks so the next call compares with this one.
        mLastFirstVisibleItem = firstVisibleItem;
        mLastTop = top;
        if (mOnScrollListener != null) {
            mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (mOnScrollListener != null) {
            mOnScrollListener.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    protected void onHeaderScrol(boolean isTop, int scrollY) {
        super.onHeaderScrol(isTop, scrollY);
        // A negative offset means the header is in sight. This runs on every header move through
        // setHeaderScroll, including animated ones, not only on finger drags.
        if (scrollY < 0 && mDragListener != null) {
            mDragListener.onPullDown();
        }
    }

    public void setAdapter(ListAdapter adapter) {
        ((AdapterView<ListAdapter>) mRefreshableView).setAdapter(adapter);
        // Built after the adapter is set, so its immediate check counts the new adapter's rows.
        DataSetObserver rows = showingRows();
        if (adapter != null) {
            adapter.registerDataSetObserver(rows);
        }
    }

    /**
     * Rows that arrive bring the list back in sight from the empty panel: an observer for the
     * list's new adapter that shows them, told at once of the rows it has.
     */
    protected DataSetObserver showingRows() {
        DataSetObserver observer = new DataSetObserver() {
            @Override
            public void onChanged() {
                // A count of zero leaves the panel as it is; only the show methods bring a panel
                // up.
                if (getDataCount() > 0) {
                    showContent();
                }
            }
        };
        // Run once now so that an adapter which already holds rows hides the panel without waiting
        // for a change.
        observer.onChanged();
        return observer;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mRefreshableView.setOnItemClickListener(listener);
    }

    public final void setOnScrollListener(OnScrollListener listener) {
        mOnScrollListener = listener;
    }

    public void setDragListener(DragListener listener) {
        mDragListener = listener;
    }

    public void setIScrollListener(IScrollListener listener) {
        mIScrollListener = listener;
    }

    /** Shows the given view instead of the list while the list has no rows. */
    public final void setEmptyView(View newEmptyView) {
        mPlainEmptyView = newEmptyView;
        // The internal list forwards its own setEmptyView back here, so calling that would loop.
        // The accessor reaches the platform method directly.
        if (mRefreshableView instanceof EmptyViewMethodAccessor) {
            ((EmptyViewMethodAccessor) mRefreshableView).setEmptyViewInternal(newEmptyView);
        } else {
            mRefreshableView.setEmptyView(newEmptyView);
        }
    }

    /** Wraps the list in the default loading / empty / error panel. */
    public void setDefaultEmptyView() {
        // Only the first call builds the panel; later calls keep the existing one and its current
        // state.
        if (mEmptyView == null) {
            BasicEmptyView emptyView = new BasicEmptyView(getContext());
            emptyView.addView(mRefreshableView);
            mEmptyView = emptyView;
        }
    }

    public BaseEmptyView getEmptyView() {
        return mEmptyView;
    }

    /** Number of the adapter's own rows, headers and footers left out. */
    protected int getDataCount() {
        Adapter adapter = mRefreshableView.getAdapter();
        if (adapter == null) {
            return 0;
        }
        // Example: a ListView with one header and an empty wrapped adapter reports a count of 1,
        // but 0 is returned here, so the empty panel can still show.
        if (adapter instanceof HeaderViewListAdapter) {
            ListAdapter wrapped = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
            return wrapped == null ? 0 : wrapped.getCount();
        }
        return adapter.getCount();
    }

    public void showContent() {
        if (mEmptyView != null) {
            mEmptyView.showContent();
        }
    }

    public void showLoading() {
        showLoading(null);
    }

    public void showLoading(String text) {
        // Without setDefaultEmptyView these show calls do nothing. With rows present they show the
        // rows instead of covering them.
        if (mEmptyView != null) {
            if (getDataCount() > 0) {
                mEmptyView.showContent();
            } else {
                mEmptyView.showLoading(text);
            }
        }
    }

    public void showEmpty() {
        showEmpty(null);
    }

    public void showEmpty(String msg) {
        if (mEmptyView != null) {
            if (getDataCount() > 0) {
                mEmptyView.showContent();
            } else {
                mEmptyView.showEmpty(msg);
            }
        }
    }

    public void showError() {
        showError(null);
    }

    public void showError(String errorMsg) {
        if (mEmptyView != null) {
            if (getDataCount() > 0) {
                mEmptyView.showContent();
            } else {
                mEmptyView.showError(errorMsg);
            }
        }
    }

    @Override
    protected boolean isReadyForPullStart() {
        // No adapter or no rows counts as being at the top, so a pull can start on an empty list.
        if (mRefreshableView.getAdapter() == null || mRefreshableView.getAdapter().isEmpty()) {
            return true;
        }
        if (mRefreshableView.getFirstVisiblePosition() == 0) {
            View first = mRefreshableView.getChildAt(0);
            if (first != null) {
                // Ready only when row 0 is the first row on screen and its top has not slid above
                // the top padding.
                return mRefreshableView.getFirstVisiblePosition() == 0
                        && first.getTop() >= mRefreshableView.getPaddingTop();
            }
        }
        return false;
    }

    @Override
    protected boolean isReadyForPullEnd() {
        Adapter adapter = mRefreshableView.getAdapter();
        if (adapter == null || adapter.isEmpty()) {
            return true;
        }
        final int lastItemPosition = adapter.getCount() - 1;
        final int lastVisiblePosition = mRefreshableView.getLastVisiblePosition();
        // Example with 20 rows: the last item is 19. If row 18 is the last visible, this block is
        // entered but returns false. Only row 19 with its bottom inside the bottom padding returns
        // true.
        if (lastVisiblePosition >= lastItemPosition - 1) {
            final int childIndex = lastVisiblePosition - mRefreshableView.getFirstVisiblePosition();
            final View lastVisibleChild = mRefreshableView.getChildAt(childIndex);
            if (lastVisibleChild != null) {
                return lastVisiblePosition == lastItemPosition
                        && lastVisibleChild.getBottom() <= mRefreshableView.getHeight() - mRefreshableView.getPaddingBottom();
            }
        }
        return false;
    }
}
