/*
 * Binds the result screen's back text, number text and back image to MarketSignResultActivity
 * fields and releases them in unbind. Each lookup goes by id in source and checks the view's
 * class. unbind clears the three fields and the target, and throws if they were already cleared.
 */
package com.elvania.crm.mvp.market.view.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.elvania.saas.crm.R;

public class MarketSignResultActivity_ViewBinding<T extends MarketSignResultActivity> implements Unbinder {
	protected T target;

	@UiThread
	public MarketSignResultActivity_ViewBinding(T target, View source) {
		this.target = target;

		target.mTopBackTv = Utils.findRequiredViewAsType(source, R.id.top_back_tv, "field 'mTopBackTv'", TextView.class);
		target.mNumTv = Utils.findRequiredViewAsType(source, R.id.market_sign_result_num_tv, "field 'mNumTv'",
				TextView.class);
		// The back_tv id is bound as an ImageView, matching the field's declared type.
		target.mBackTv = Utils.findRequiredViewAsType(source, R.id.back_tv, "field 'mBackTv'", ImageView.class);
	}

	@Override
	@CallSuper
	public void unbind() {
		T target = this.target;
		// Null here means unbind already ran once.
		if (target == null)
			throw new IllegalStateException("Bindings already cleared.");

		target.mTopBackTv = null;
		target.mNumTv = null;
		target.mBackTv = null;

		this.target = null;
	}
}
