/*
 * Fills the settings panel's three view fields by looking each id up under the source view and
 * checking its type, and clears them again in unbind. The target is dropped when unbinding, so
 * each binder can be unbound only once.
 */
package com.weltetec.xt.activity.camera.panel;

import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;
import com.prilaren.album.view.SmartRecyclerView;

public class CameraSettingPanel_ViewBinding implements Unbinder {
  private CameraSettingPanel target;

  public CameraSettingPanel_ViewBinding(CameraSettingPanel target, View source) {
    this.target = target;

    target.rvMenus = Utils.findRequiredViewAsType(source, R.id.rv_setting_menus, "field 'rvMenus'", SmartRecyclerView.class);
    target.switchView = Utils.findRequiredViewAsType(source, R.id.switchView, "field 'switchView'", SwitchCompat.class);
    target.switchStableView = Utils.findRequiredViewAsType(source, R.id.switchStableView, "field 'switchStableView'", SwitchCompat.class);
  }

  @Override
  public void unbind() {
    CameraSettingPanel target = this.target;
    // A second unbind finds target already null and throws, rather than silently clearing fields
    // again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rvMenus = null;
    target.switchView = null;
    target.switchStableView = null;
  }
}
