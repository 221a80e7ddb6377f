/*
 * Attaches the sign-entry screen's fifteen views to a MarketActSignEntryActivity and detaches them
 * again. The constructor finds each view by resource id under the root view and assigns it to the
 * target's package-visible field of the same name. unbind sets every one of those fields back to
 * null and then clears the target, so construction must come first and unbind may run only once.
 */
package com.elvania.crm.mvp.market.view.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.elvania.crm.widget.customer.CustomDataView;
import com.elvania.crm.widget.empty.BasicEmptyView;
import com.elvania.saas.crm.R;

public class MarketActSignEntryActivity_ViewBinding<T extends MarketActSignEntryActivity> implements Unbinder {
  /**
   * Non-null from construction until unbind; null marks the bindings as cleared.
   */
  protected T target;

  @UiThread
  public MarketActSignEntryActivity_ViewBinding(T target, View source) {
    this.target = target;

    // A missing id or a view of another class makes the lookup throw an exception that names the
    // field. The class given here must match the field's declared type in the activity.
    target.mMarketSignTopTipTv = Utils.findRequiredViewAsType(source, R.id.market_sign_top_tip, "field 'mMarketSignTopTipTv'", TextView.class);
    target.mMarketHappyFaceRootView = Utils.findRequiredViewAsType(source, R.id.market_happy_face_root_view, "field 'mMarketHappyFaceRootView'", LinearLayout.class);
    target.mCustomDataView = Utils.findRequiredViewAsType(source, R.id.market_sign_entry_view, "field 'mCustomDataView'", CustomDataView.class);
    target.mMarketSignBottomTipTv = Utils.findRequiredViewAsType(source, R.id.market_sign_bottom_tip, "field 'mMarketSignBottomTipTv'", TextView.class);
    target.mMarketGoSignTv = Utils.findRequiredViewAsType(source, R.id.market_go_sign_tv, "field 'mMarketGoSignTv'", TextView.class);
    target.mMarketGoSignLayout = Utils.findRequiredViewAsType(source, R.id.market_go_sign_layout, "field 'mMarketGoSignLayout'", RelativeLayout.class);
    target.mMarketConfirmTv = Utils.findRequiredViewAsType(source, R.id.market_confirm_tv, "field 'mMarketConfirmTv'", TextView.class);
    target.mMarketConfirmLayout = Utils.findRequiredViewAsType(source, R.id.market_confirm_layout, "field 'mMarketConfirmLayout'", LinearLayout.class);
    target.mEmptyView = Utils.findRequiredViewAsType(source, R.id.emptyView, "field 'mEmptyView'", BasicEmptyView.class);
    target.mMarketSignNumberChargesTv = Utils.findRequiredViewAsType(source, R.id.market_sign_number_charges_tv, "field 'mMarketSignNumberChargesTv'", TextView.class);
    target.mMarketNumberReduceTv = Utils.findRequiredViewAsType(source, R.id.market_sign_number_reduce_tv, "field 'mMarketNumberReduceTv'", TextView.class);
    target.mMarketSignNumberTv = Utils.findRequiredViewAsType(source, R.id.market_sign_number_tv, "field 'mMarketSignNumberTv'", TextView.class);
    target.mMarketSignTotalTv = Utils.findRequiredViewAsType(source, R.id.market_sign_total_tv, "field 'mMarketSignTotalTv'", TextView.class);
    target.mMarketNumberAddTv = Utils.findRequiredViewAsType(source, R.id.market_sign_number_add_tv, "field 'mMarketNumberAddTv'", TextView.class);
    target.mMarketSignNumberChargesRootView = Utils.findRequiredViewAsType(source, R.id.market_sign_number_charges_root_view, "field 'mMarketSignNumberChargesRootView'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A repeated unbind throws here, because the target was cleared by the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    // Nulling the fields means code in the activity that touches a view after unbind gets a
    // NullPointerException.
    target.mMarketSignTopTipTv = null;
    target.mMarketHappyFaceRootView = null;
    target.mCustomDataView = null;
    target.mMarketSignBottomTipTv = null;
    target.mMarketGoSignTv = null;
    target.mMarketGoSignLayout = null;
    target.mMarketConfirmTv = null;
    target.mMarketConfirmLayout = null;
    target.mEmptyView = null;
    target.mMarketSignNumberChargesTv = null;
    target.mMarketNumberReduceTv = null;
    target.mMarketSignNumberTv = null;
    target.mMarketSignTotalTv = null;
    target.mMarketNumberAddTv = null;
    target.mMarketSignNumberChargesRootView = null;

    // Cleared after the fields so the guard above sees any later call.
    this.target = null;
  }
}
