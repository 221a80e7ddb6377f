/*
 * Binds the ten clickable rows of MarketDetailRelativeFragment by id from its inflated layout, and
 * sets every one of those fields back to null on unbind.
 */
package com.elvania.crm.mvp.market.view.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.elvania.saas.crm.R;

public class MarketDetailRelativeFragment_ViewBinding<T extends MarketDetailRelativeFragment> implements Unbinder {

    protected T target;

    @UiThread
    public MarketDetailRelativeFragment_ViewBinding(T target, View source) {
        this.target = target;

        target.mTaskLayout = Utils.findRequiredViewAsType(source, R.id.market_act_detail_relative_task_layout, "field 'mTaskLayout'", RelativeLayout.class);
        target.mDayLayout = Utils.findRequiredViewAsType(source, R.id.market_act_detail_relative_day_layout, "field 'mDayLayout'", RelativeLayout.class);
        target.mDocumentLayout = Utils.findRequiredViewAsType(source, R.id.market_act_detail_relative_document_layout, "field 'mDocumentLayout'", RelativeLayout.class);
        target.mTrailLayout = Utils.findRequiredViewAsType(source, R.id.market_act_detail_trail_layout, "field 'mTrailLayout'", RelativeLayout.class);
        target.mCustomerLayout = Utils.findRequiredViewAsType(source, R.id.market_act_detail_customer_layout, "field 'mCustomerLayout'", RelativeLayout.class);
        target.mOppoLayout = Utils.findRequiredViewAsType(source, R.id.market_act_detail_oppo_layout, "field 'mOppoLayout'", RelativeLayout.class);
        target.mContractLayout = Utils.findRequiredViewAsType(source, R.id.market_act_detail_contract_layout, "field 'mContractLayout'", RelativeLayout.class);
        target.mStatisticLayout = Utils.findRequiredViewAsType(source, R.id.market_act_detail_statistic_layout, "field 'mStatisticLayout'", RelativeLayout.class);
        target.mMemberLayout = Utils.findRequiredViewAsType(source, R.id.market_act_detail_member_layout, "field 'mMemberLayout'", RelativeLayout.class);
        // The sign-up row is bound even when it is not shown, because setNeedApply changes its
        // visibility later.
        target.mSignLayout = Utils.findRequiredViewAsType(source, R.id.market_act_detail_sign_layout, "field 'mSignLayout'", RelativeLayout.class);
    }

    @CallSuper
    @Override
    public void unbind() {
        // A second unbind throws, because target is set to null at the end of the first.
        T target = this.target;
        if (target == null)
            throw new IllegalStateException("Bindings already cleared.");

        // After this point the fragment's row fields are null, so setNeedApply or other view
        // access would fail until the views are bound again.
        target.mTaskLayout = null;
        target.mDayLayout = null;
        target.mDocumentLayout = null;
        target.mTrailLayout = null;
        target.mCustomerLayout = null;
        target.mOppoLayout = null;
        target.mContractLayout = null;
        target.mStatisticLayout = null;
        target.mMemberLayout = null;
        target.mSignLayout = null;

        // Dropping the reference lets the fragment be released and marks this binding as already
        // cleared.
        this.target = null;
    }
}
