package com.elvania.crm.widget.pulltorefresh.library.internal;

import android.view.View;

/**
 * Simple Interface which abstracts the call to setEmptyView.
 * This is so we may call it on different AdapterView classes.
 */
public interface EmptyViewMethodAccessor {

	/**
	 * Public entry point that list views route through so an empty view can be set the same way on
	 * different AdapterView subclasses.
	 */
	public void setEmptyView(View emptyView);

	/**
	 * Passes the view straight to the underlying AdapterView, bypassing any wrapping done by
	 * setEmptyView.
	 */
	public void setEmptyViewInternal(View emptyView);

}
