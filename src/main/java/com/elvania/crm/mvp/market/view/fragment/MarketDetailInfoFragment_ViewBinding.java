/*
 * Binds MarketDetailInfoFragment's list and empty view by id from its inflated layout and clears
 * both fields on unbind.
 */
package com.elvania.crm.mvp.market.view.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.elvania.crm.widget.empty.BasicEmptyView;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;
import com.elvania.saas.crm.R;

public class MarketDetailInfoFragment_ViewBinding<T extends MarketDetailInfoFragment> implements Unbinder {

    protected T target;

    @UiThread
    public MarketDetailInfoFragment_ViewBinding(T target, View source) {
        this.target = target;
        target.mListView = Utils.findRequiredViewAsType(source, R.id.market_act_detail_info_list, "field 'mListView'", PullToRefreshListView.class);
        target.mEmptyView = Utils.findRequiredViewAsType(source, R.id.empty_view, "field 'mEmptyView'", BasicEmptyView.class);
    }

    @CallSuper
    @Override
    public void unbind() {
        // A second unbind throws, because target is set to null at the end of the first.
        T target = this.target;
        if (target == null)
            throw new IllegalStateException("Bindings already cleared.");
        target.mListView = null;
        target.mEmptyView = null;
        this.target = null;
    }
}
