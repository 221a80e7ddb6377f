/*
 * Connects TwoRowActivity's two EditText fields to the views with the start and end filter ids
 * when constructed. unbind later clears them, and a second unbind throws IllegalStateException.
 */
package com.elvania.crm.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.elvania.saas.crm.R;

public class TwoRowActivity_ViewBinding<T extends TwoRowActivity> implements Unbinder {
  protected T target;

  @UiThread
  public TwoRowActivity_ViewBinding(T target, View source) {
    this.target = target;

    // Throws if either view id is missing from the source view or has a different type.
    target.mStartEt = Utils.findRequiredViewAsType(source, R.id.filter_two_row_start_et, "field 'mStartEt'", EditText.class);
    target.mEndEt = Utils.findRequiredViewAsType(source, R.id.filter_two_row_end_et, "field 'mEndEt'", EditText.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // target is nulled at the end of unbind, so this check detects a repeated call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mStartEt = null;
    target.mEndEt = null;

    this.target = null;
  }
}
