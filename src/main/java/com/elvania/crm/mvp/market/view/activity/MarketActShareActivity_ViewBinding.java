/*
 * Attaches the share screen's eleven views to a MarketActShareActivity and detaches them again.
 * The constructor looks up each view by resource id under the given root view and stores it in the
 * matching field of the target. unbind nulls those same fields and then drops the target, so the
 * two calls must run once each, in that order.
 */
package com.elvania.crm.mvp.market.view.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.elvania.crm.widget.empty.BasicEmptyView;
import com.elvania.saas.crm.R;

public class MarketActShareActivity_ViewBinding<T extends MarketActShareActivity> implements Unbinder {
  /**
   * Set only between construction and unbind; a null value here means the bindings are already
   * cleared.
   */
  protected T target;

  @UiThread
  public MarketActShareActivity_ViewBinding(T target, View source) {
    this.target = target;

    // Each lookup throws an exception naming the field if the id is missing from the layout or the
    // view is not of the stated class, so a layout mismatch shows up at bind time.
    target.mEditUrl = Utils.findRequiredViewAsType(source, R.id.market_act_share_et, "field 'mEditUrl'", EditText.class);
    target.mPasteTv = Utils.findRequiredViewAsType(source, R.id.market_act_share_paste_Tv, "field 'mPasteTv'", TextView.class);
    target.mGenerateActBtn = Utils.findRequiredViewAsType(source, R.id.market_act_share_btn, "field 'mGenerateActBtn'", Button.class);
    target.mRQIv = Utils.findRequiredViewAsType(source, R.id.market_act_share_qr_iv, "field 'mRQIv'", ImageView.class);
    target.mShareURLTv = Utils.findRequiredViewAsType(source, R.id.market_act_share_url_tv, "field 'mShareURLTv'", TextView.class);
    target.mSaveQRbtn = Utils.findRequiredViewAsType(source, R.id.market_act_share_save_qr_btn, "field 'mSaveQRbtn'", Button.class);
    target.mShareLinkBtn = Utils.findRequiredViewAsType(source, R.id.market_act_share_link_btn, "field 'mShareLinkBtn'", Button.class);
    target.mReGenerateQRTv = Utils.findRequiredViewAsType(source, R.id.market_act_share_re_generate_tv, "field 'mReGenerateQRTv'", TextView.class);
    target.mGenerateLayout = Utils.findRequiredViewAsType(source, R.id.market_act_share_generate_layout, "field 'mGenerateLayout'", RelativeLayout.class);
    target.mShowListLayout = Utils.findRequiredViewAsType(source, R.id.market_act_share_qr_layout, "field 'mShowListLayout'", RelativeLayout.class);
    target.mEmptyView = Utils.findRequiredViewAsType(source, R.id.market_act_share_empty_view, "field 'mEmptyView'", BasicEmptyView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second call finds the target already null and throws instead of doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mEditUrl = null;
    target.mPasteTv = null;
    target.mGenerateActBtn = null;
    target.mRQIv = null;
    target.mShareURLTv = null;
    target.mSaveQRbtn = null;
    target.mShareLinkBtn = null;
    target.mReGenerateQRTv = null;
    target.mGenerateLayout = null;
    target.mShowListLayout = null;
    target.mEmptyView = null;

    // Cleared after the fields, so the check above catches any later call.
    this.target = null;
  }
}
