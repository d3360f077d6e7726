/*
 * Binds the ratio panel's menu RecyclerView: the constructor finds the required view by id and
 * casts it, and unbind clears both references, throwing if it is called a second time.
 */
package com.weltetec.xt.activity.camera.panel;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;
import com.prilaren.album.view.SmartRecyclerView;

public class CameraRatioPanel_ViewBinding implements Unbinder {
  private CameraRatioPanel target;

  public CameraRatioPanel_ViewBinding(CameraRatioPanel target, View source) {
    this.target = target;

    target.rvRatioMenus = Utils.findRequiredViewAsType(source, R.id.rv_ratio_menus, "field 'rvRatioMenus'", SmartRecyclerView.class);
  }

  @Override
  public void unbind() {
    CameraRatioPanel target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rvRatioMenus = null;
  }
}
