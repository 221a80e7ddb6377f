/*
 * Binds the market active list screen's views to the fields of a MarketActiveListActivity and
 * releases them again. The constructor finds each view by id under the given source view, checks
 * it against the field's type and stores it on the target. unbind nulls the same fields and drops
 * the target, so it must come after the constructor and may run only once.
 */
package com.elvania.crm.mvp.market.view.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.elvania.crm.widget.customer.XClearEditText;
import com.elvania.crm.widget.empty.EmptyView;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;
import com.elvania.saas.crm.R;

public class MarketActiveListActivity_ViewBinding<T extends MarketActiveListActivity> implements Unbinder {
	protected T target;

	@UiThread
	public MarketActiveListActivity_ViewBinding(T target, View source) {
		this.target = target;

		// Utils.findRequiredViewAsType throws if the id is absent under source or the view has a
		// different class. Its message names the field quoted here, so a layout missing any of
		// these ids stops binding at that field.
		target.mListView = Utils.findRequiredViewAsType(source, R.id.market_list_listview, "field 'mListView'",
				PullToRefreshListView.class);
		target.mEmptyView = Utils.findRequiredViewAsType(source, R.id.market_emptyview, "field 'mEmptyView'",
				EmptyView.class);
		target.mSearch = Utils.findRequiredViewAsType(source, R.id.et_search, "field 'mSearch'", TextView.class);
		target.mFilterBtn = Utils.findRequiredViewAsType(source, R.id.search_filter_layout, "field 'mFilterBtn'",
				ImageView.class);
		target.mSortLayout = Utils.findRequiredViewAsType(source, R.id.sort_header, "field 'mSortLayout'",
				LinearLayout.class);
		target.mCreateTimeTv = Utils.findRequiredViewAsType(source, R.id.sort_header_update, "field 'mCreateTimeTv'",
				TextView.class);
		target.mUpdateTimeTv = Utils.findRequiredViewAsType(source, R.id.sort_header_create, "field 'mUpdateTimeTv'",
				TextView.class);
		target.mSearchLayout = Utils.findRequiredViewAsType(source, R.id.market_ll_search, "field 'mSearchLayout'",
				LinearLayout.class);
		target.mSearchRealLayout = Utils.findRequiredViewAsType(source, R.id.market_real_search,
				"field 'mSearchRealLayout'", LinearLayout.class);
		target.mSearchBtn = Utils.findRequiredViewAsType(source, R.id.btn_cancel, "field 'mSearchBtn'", Button.class);
		target.mSearchEditText = Utils.findRequiredViewAsType(source, R.id.xSearch, "field 'mSearchEditText'",
				XClearEditText.class);
	}

	@Override
	@CallSuper
	public void unbind() {
		T target = this.target;
		// A null target means unbind already ran, so a second call throws instead of quietly doing
		// nothing.
		if (target == null)
			throw new IllegalStateException("Bindings already cleared.");

		target.mListView = null;
		target.mEmptyView = null;
		target.mSearch = null;
		target.mFilterBtn = null;
		target.mSortLayout = null;
		target.mCreateTimeTv = null;
		target.mUpdateTimeTv = null;
		target.mSearchLayout = null;
		target.mSearchRealLayout = null;
		target.mSearchBtn = null;
		target.mSearchEditText = null;

		// Dropping the reference lets the activity be collected even if this binder object is
		// still held somewhere.
		this.target = null;
	}
}
