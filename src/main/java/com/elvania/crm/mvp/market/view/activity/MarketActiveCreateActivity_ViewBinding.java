/*
 * Binds the views of the marketing-activity create screen onto a MarketActiveCreateActivity and
 * clears them again. The constructor looks up five views by ID: the empty view, the custom data
 * form, two save-action text views and their parent layout. unbind() nulls the same five fields
 * and then the target, so a second call throws.
 */
package com.elvania.crm.mvp.market.view.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.elvania.crm.widget.customer.CustomDataView;
import com.elvania.crm.widget.empty.EmptyView;
import com.elvania.saas.crm.R;

public class MarketActiveCreateActivity_ViewBinding<T extends MarketActiveCreateActivity> implements Unbinder {
    /**
     * Non-null only between construction and the first unbind.
     */
    protected T target;

    @UiThread
    public MarketActiveCreateActivity_ViewBinding(T target, View source) {
        this.target = target;

        // A missing ID or a view of another class fails at once with an IllegalStateException that
        // quotes the field name.
        target.mEmptyView = Utils.findRequiredViewAsType(source, R.id.market_act_empty_view, "field 'mEmptyView'", EmptyView.class);
        target.mCustomDataView = Utils.findRequiredViewAsType(source, R.id.marketact_create_detail, "field 'mCustomDataView'", CustomDataView.class);
        target.mDraftTv = Utils.findRequiredViewAsType(source, R.id.tv_create_draft_save, "field 'mDraftTv'", TextView.class);
        target.mApprovalTv = Utils.findRequiredViewAsType(source, R.id.tv_create_approval_save_submit, "field 'mApprovalTv'", TextView.class);
        target.mBtnParentLL = Utils.findRequiredViewAsType(source, R.id.contract_save_parent_view, "field 'mBtnParentLL'", LinearLayout.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        T target = this.target;
        // Rejects repeated unbinding rather than silently doing nothing.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.mEmptyView = null;
        target.mCustomDataView = null;
        target.mDraftTv = null;
        target.mApprovalTv = null;
        target.mBtnParentLL = null;

        // Cleared after the fields so this binder no longer holds the activity.
        this.target = null;
    }
}
