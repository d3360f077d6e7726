/*
 * Binds EditDetailPanel's menu list and two sliders to the views with matching ids in the given
 * root, failing when a view is missing or has the wrong type. unbind nulls those fields and clears
 * its own target first, so a second unbind throws instead of running again.
 */
package com.weltetec.xt.activity.image.panel;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.AdjustSeekBar;
import com.prilaren.album.view.SmartRecyclerView;

public class EditDetailPanel_ViewBinding implements Unbinder {
  private EditDetailPanel target;

  public EditDetailPanel_ViewBinding(EditDetailPanel target, View source) {
    this.target = target;

    target.menusRv = Utils.findRequiredViewAsType(source, R.id.rv_detail_menus, "field 'menusRv'", SmartRecyclerView.class);
    target.paintSb = Utils.findRequiredViewAsType(source, R.id.sb_detail_paint, "field 'paintSb'", AdjustSeekBar.class);
    target.intensitySb = Utils.findRequiredViewAsType(source, R.id.sb_detail_intensity, "field 'intensitySb'", AdjustSeekBar.class);
  }

  @Override
  public void unbind() {
    EditDetailPanel target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.menusRv = null;
    target.paintSb = null;
    target.intensitySb = null;
  }
}
