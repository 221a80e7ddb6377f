/*
 * Attaches the payment form view and the empty-state view to a MarketActSignPaymentActivity by
 * resource id, and unbind nulls both fields before clearing the target.
 */
package com.elvania.crm.mvp.market.view.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.elvania.crm.widget.customer.CustomDataView;
import com.elvania.crm.widget.empty.BasicEmptyView;
import com.elvania.saas.crm.R;

public class MarketActSignPaymentActivity_ViewBinding<T extends MarketActSignPaymentActivity> implements Unbinder {
  protected T target;

  @UiThread
  public MarketActSignPaymentActivity_ViewBinding(T target, View source) {
    this.target = target;

    // Throws an exception naming the field if the id is absent or the view has another class.
    target.mEmptyView = Utils.findRequiredViewAsType(source, R.id.emptyView, "field 'mEmptyView'", BasicEmptyView.class);
    target.mCustomDataView = Utils.findRequiredViewAsType(source, R.id.market_sign_payment_view, "field 'mCustomDataView'", CustomDataView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind throws, because the first call left the target null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mEmptyView = null;
    target.mCustomDataView = null;

    this.target = null;
  }
}
