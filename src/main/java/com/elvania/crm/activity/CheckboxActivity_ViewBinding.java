/*
 * Connects the four view fields of a CheckboxActivity to the views in its layout, and clears them
 * again. The constructor looks each view up by id and type, and findRequiredViewAsType throws if
 * one is missing or of the wrong type. unbind nulls the fields and the target.
 */
package com.elvania.crm.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.elvania.saas.crm.R;

public class CheckboxActivity_ViewBinding<T extends CheckboxActivity> implements Unbinder {
  protected T target;

  @UiThread
  public CheckboxActivity_ViewBinding(T target, View source) {
    this.target = target;

    target.mList = Utils.findRequiredViewAsType(source, R.id.common_checkbox_list, "field 'mList'", RecyclerView.class);
    target.mTopTitle = Utils.findRequiredViewAsType(source, R.id.topbar_title, "field 'mTopTitle'", TextView.class);
    target.mAllSelectTv = Utils.findRequiredViewAsType(source, R.id.count_filter_reset, "field 'mAllSelectTv'", TextView.class);
    target.mConfirmTv = Utils.findRequiredViewAsType(source, R.id.count_filter_sure, "field 'mConfirmTv'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind call throws, since target is already null by then.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mList = null;
    target.mTopTitle = null;
    target.mAllSelectTv = null;
    target.mConfirmTv = null;

    this.target = null;
  }
}
