/*
 * Binds and clears the single empty-view field of MarketActSignUpEditActivity.
 */
package com.elvania.crm.mvp.market.view.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.elvania.crm.widget.empty.BasicEmptyView;
import com.elvania.saas.crm.R;

public class MarketActSignUpEditActivity_ViewBinding<T extends MarketActSignUpEditActivity> implements Unbinder {
    protected T target;

    @UiThread
    public MarketActSignUpEditActivity_ViewBinding(T target, View source) {
        this.target = target;

        // Throws an IllegalStateException that names the field if the ID is missing or is not a
        // BasicEmptyView.
        target.mEmptyView = Utils.findRequiredViewAsType(source, R.id.market_sign_emptyview, "field 'mEmptyView'", BasicEmptyView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        T target = this.target;
        // Guards against a second unbind, since target is nulled once the field is cleared.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.mEmptyView = null;

        this.target = null;
    }
}
