/*
 * Binds the fragment's four view fields to views found by id in the inflated layout, and clears
 * those fields again on unbind. Each lookup also checks the view's type and names the field in the
 * error when the view is missing or of the wrong type.
 */
package com.elvania.crm.fragment.approval;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.GridLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.elvania.crm.widget.nest_full_listview.NestFullListView;
import com.elvania.saas.crm.R;

public class ApprovalStateFragment_ViewBinding<T extends ApprovalStateFragment> implements Unbinder {
  protected T target;

  @UiThread
  public ApprovalStateFragment_ViewBinding(T target, View source) {
    this.target = target;

    target.nestFullListView = Utils.findRequiredViewAsType(source, R.id.approval_layout_state_nest_scrollview_first_node, "field 'nestFullListView'", NestFullListView.class);
    target.tvAttns = Utils.findRequiredViewAsType(source, R.id.approvl_state_value_attn, "field 'tvAttns'", TextView.class);
    target.tvCcs = Utils.findRequiredViewAsType(source, R.id.approvl_state_value_cc, "field 'tvCcs'", TextView.class);
    target.glStateBottom = Utils.findRequiredViewAsType(source, R.id.gl_state_bottom, "field 'glStateBottom'", GridLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // unbind nulls target at the end, so a second call throws here instead of clearing the fields
    // twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.nestFullListView = null;
    target.tvAttns = null;
    target.tvCcs = null;
    target.glStateBottom = null;

    this.target = null;
  }
}
