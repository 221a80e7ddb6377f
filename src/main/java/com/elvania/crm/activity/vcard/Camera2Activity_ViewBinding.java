/*
 * Wires a Camera2Activity's view fields to views found under a source view, then releases them.
 * The constructor must run before the fields are used. unbind clears each field and the stored
 * target, so a second unbind fails.
 */
package com.elvania.crm.activity.vcard;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.elvania.saas.crm.R;

public class Camera2Activity_ViewBinding<T extends Camera2Activity> implements Unbinder {
  protected T target;

  @UiThread
  public Camera2Activity_ViewBinding(T target, View source) {
    this.target = target;

    // Each lookup is by layout id and fails if the view is absent or not of the given class,
    // naming the field in the error message.
    target.mTextureView = Utils.findRequiredViewAsType(source, R.id.texture_camera_preview, "field 'mTextureView'", TextureView.class);
    target.ivCameraButton = Utils.findRequiredViewAsType(source, R.id.iv_camera_button, "field 'ivCameraButton'", ImageView.class);
    target.tvCameraHint = Utils.findRequiredViewAsType(source, R.id.tv_camera_hint, "field 'tvCameraHint'", TextView.class);
    // viewDark0 is looked up without a type check, so any View satisfies it.
    target.viewDark0 = Utils.findRequiredView(source, R.id.view_camera_dark0, "field 'viewDark0'");
    target.viewDark1 = Utils.findRequiredViewAsType(source, R.id.view_camera_dark1, "field 'viewDark1'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mTextureView = null;
    target.ivCameraButton = null;
    target.tvCameraHint = null;
    target.viewDark0 = null;
    target.viewDark1 = null;

    this.target = null;
  }
}
