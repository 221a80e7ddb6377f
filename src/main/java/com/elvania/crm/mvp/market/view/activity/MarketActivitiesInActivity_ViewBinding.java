/*
 * Binds the six views of the check-in screen to the package-visible fields of
 * MarketActivitiesInActivity and clears them again. The constructor fills each field from source
 * by id and expected class. unbind nulls those fields and the stored target, and a repeat unbind
 * throws.
 */
package com.elvania.crm.mvp.market.view.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.elvania.saas.crm.R;

public class MarketActivitiesInActivity_ViewBinding<T extends MarketActivitiesInActivity> implements Unbinder {
	protected T target;

	/**
	 * Marked for the UI thread because it reads the view hierarchy under source.
	 */
	@UiThread
	public MarketActivitiesInActivity_ViewBinding(T target, View source) {
		this.target = target;

		// Each lookup throws if the id is missing under source or the view found is not of the
		// given class, and the quoted field name goes into the message.
		target.mTitleTv = Utils.findRequiredViewAsType(source, R.id.market_activitie_in_title_tv, "field 'mTitleTv'",
				TextView.class);
		target.mTimeTv = Utils.findRequiredViewAsType(source, R.id.market_activitie_in_time_tv, "field 'mTimeTv'",
				TextView.class);
		target.mAddressTv = Utils.findRequiredViewAsType(source, R.id.market_activitie_in_address_tv,
				"field 'mAddressTv'", TextView.class);
		target.mEditText = Utils.findRequiredViewAsType(source, R.id.market_activities_in_tel_et, "field 'mEditText'",
				EditText.class);
		target.mMarketConfirmTv = Utils.findRequiredViewAsType(source, R.id.market_confirm_tv,
				"field 'mMarketConfirmTv'", TextView.class);
		target.mGoToSignTv = Utils.findRequiredViewAsType(source, R.id.market_activities_in_go_to_sign,
				"field 'mGoToSignTv'", TextView.class);
	}

	@Override
	@CallSuper
	public void unbind() {
		T target = this.target;
		if (target == null)
			throw new IllegalStateException("Bindings already cleared.");

		target.mTitleTv = null;
		target.mTimeTv = null;
		target.mAddressTv = null;
		target.mEditText = null;
		target.mMarketConfirmTv = null;
		target.mGoToSignTv = null;

		// After this the binder holds no reference, and the null check above turns any repeat call
		// into an IllegalStateException.
		this.target = null;
	}
}
