/*
 * Binds a CameraActivity's preview frame, camera button image, hint text and two dark views from a
 * source view, and clears them again on unbind. It matches the Camera2Activity binding except that
 * the preview is a FrameLayout rather than a TextureView.
 */
package com.elvania.crm.activity.vcard;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.elvania.saas.crm.R;

public class CameraActivity_ViewBinding<T extends CameraActivity> implements Unbinder {
  protected T target;

  @UiThread
  public CameraActivity_ViewBinding(T target, View source) {
    this.target = target;

    // Each lookup fails if the id is missing from the layout or the view is of another class, and
    // the quoted field name goes into that error.
    target.flCameraPreview = Utils.findRequiredViewAsType(source, R.id.fl_camera_preview, "field 'flCameraPreview'", FrameLayout.class);
    target.ivCameraButton = Utils.findRequiredViewAsType(source, R.id.iv_camera_button, "field 'ivCameraButton'", ImageView.class);
    target.tvCameraHint = Utils.findRequiredViewAsType(source, R.id.tv_camera_hint, "field 'tvCameraHint'", TextView.class);
    target.viewDark0 = Utils.findRequiredView(source, R.id.view_camera_dark0, "field 'viewDark0'");
    target.viewDark1 = Utils.findRequiredViewAsType(source, R.id.view_camera_dark1, "field 'viewDark1'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A null target means the bindings were already cleared, so repeat calls fail loudly instead
    // of doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.flCameraPreview = null;
    target.ivCameraButton = null;
    target.tvCameraHint = null;
    target.viewDark0 = null;
    target.viewDark1 = null;

    this.target = null;
  }
}
