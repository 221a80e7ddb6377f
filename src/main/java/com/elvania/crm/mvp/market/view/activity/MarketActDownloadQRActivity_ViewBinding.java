/*
 * Binds the four @BindView fields of MarketActDownloadQRActivity to views found by id in the
 * source view. findRequiredViewAsType throws when a view is missing or has another type, and the
 * quoted field name is used in that message. unbind sets those fields to null and drops the
 * target, so a second unbind fails the null check and throws IllegalStateException.
 */
package com.elvania.crm.mvp.market.view.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.elvania.crm.widget.empty.BasicEmptyView;
import com.elvania.saas.crm.R;

public class MarketActDownloadQRActivity_ViewBinding<T extends MarketActDownloadQRActivity> implements Unbinder {
    protected T target;

    @UiThread
    public MarketActDownloadQRActivity_ViewBinding(T target, View source) {
        this.target = target;

        target.mQRCodeIV = Utils.findRequiredViewAsType(source, R.id.market_act_download_iv, "field 'mQRCodeIV'", ImageView.class);
        target.mSaveLocalTv = Utils.findRequiredViewAsType(source, R.id.market_confirm_tv, "field 'mSaveLocalTv'", TextView.class);
        target.mDownload_tv = Utils.findRequiredViewAsType(source, R.id.market_act_download_tv, "field 'mDownload_tv'", TextView.class);
        target.mEmptyView = Utils.findRequiredViewAsType(source, R.id.empty_view, "field 'mEmptyView'", BasicEmptyView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        T target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.mQRCodeIV = null;
        target.mSaveLocalTv = null;
        target.mDownload_tv = null;
        target.mEmptyView = null;

        this.target = null;
    }
}
