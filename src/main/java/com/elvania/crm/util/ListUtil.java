/*
 * Adjusts list views. setListCanLoadMore switches a pull-to-refresh list between refresh only and
 * refresh plus load more, according to the paging state. setListViewHeightBasedOnChildren gives a
 * list a fixed height equal to its rows and dividers, so it can sit inside another scrolling view.
 */
package com.elvania.crm.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshBase;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;

/**
 * List helpers.
 */
public class ListUtil {

    private ListUtil() {
    }

    /**
     * Lets the list load a next page only while pages remain after the current one.
     */
    public static void setListCanLoadMore(PullToRefreshListView listView, int totalPages, int currentPage) {
        if (listView == null) {
            return;
        }
        // Example: page 2 of 3 allows both directions; page 3 of 3, or any page when totalPages is
        // 0, allows only the pull from the start.
        if (currentPage < totalPages) {
            listView.setMode(PullToRefreshBase.Mode.BOTH);
        } else {
            listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        }
    }

    /**
     * Makes a list inside a scrolling view as tall as all its rows.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        if (listView == null) {
            return;
        }
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        int totalHeight = 0;
        // Once the list has been laid out, its width bounds the rows; before that, the rows are
        // measured without a width limit.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth() > 0 ? listView.getWidth() : 0,
                listView.getWidth() > 0 ? View.MeasureSpec.AT_MOST : View.MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row is inflated anew, with no recycled view, so the cost grows with the number
            // of rows.
            View item = adapter.getView(i, null, listView);
            item.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            totalHeight += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        if (params == null) {
            return;
        }
        // n rows have n-1 dividers: three rows of 100 px with a 2 px divider give 304.
        params.height = totalHeight + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
        listView.setLayoutParams(params);
    }
}
