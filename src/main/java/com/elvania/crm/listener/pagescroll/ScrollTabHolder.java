/*
 * Callback contract a list page reports to: list scroll and header scroll events tagged with the
 * page's position, plus header height and refresh start and end.
 */
package com.elvania.crm.listener.pagescroll;

import android.widget.AbsListView;

public interface ScrollTabHolder {

	void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount, int fragmentPosition);

	void onHeaderScroll(boolean active, int verticalScroll, int fragmentPosition);

	int getHeaderHeight();

	void onRefreshing();

	void onRefreshComplete();

}
