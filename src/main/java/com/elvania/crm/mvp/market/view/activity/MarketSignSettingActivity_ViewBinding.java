/*
 * Binds the empty-state layout and the swipe-menu recycler view of the sign settings screen to
 * MarketSignSettingActivity and clears them in unbind.
 */
package com.elvania.crm.mvp.market.view.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.elvania.crm.widget.swipe.SwipeMenuRecyclerView;
import com.elvania.saas.crm.R;

public class MarketSignSettingActivity_ViewBinding<T extends MarketSignSettingActivity> implements Unbinder {
	protected T target;

	@UiThread
	public MarketSignSettingActivity_ViewBinding(T target, View source) {
		this.target = target;

		target.mEmptyView = Utils
				.findRequiredViewAsType(source, R.id.market_sign_empty_view, "field 'mEmptyView'", RelativeLayout.class);
		// This field must be filled before onCreate calls initView, which configures the recycler
		// view and sets its adapter.
		target.swipeMenuRecyclerView = Utils.findRequiredViewAsType(source, R.id.market_sign_setting_detail,
				"field 'swipeMenuRecyclerView'", SwipeMenuRecyclerView.class);
	}

	@Override
	@CallSuper
	public void unbind() {
		T target = this.target;
		// A repeat unbind throws, because the first call set the target to null.
		if (target == null)
			throw new IllegalStateException("Bindings already cleared.");

		target.mEmptyView = null;
		target.swipeMenuRecyclerView = null;

		this.target = null;
	}
}
