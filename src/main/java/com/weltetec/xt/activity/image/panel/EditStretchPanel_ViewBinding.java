/*
 * Wires an EditStretchPanel to its three views, a menu list, an AdjustSeekBar and an ImageView, by
 * id under source. unbind nulls them again, so the panel holds no views afterwards.
 */
package com.weltetec.xt.activity.image.panel;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.AdjustSeekBar;
import com.prilaren.album.view.SmartRecyclerView;

public class EditStretchPanel_ViewBinding implements Unbinder {
  private EditStretchPanel target;

  public EditStretchPanel_ViewBinding(EditStretchPanel target, View source) {
    this.target = target;

    // Each lookup throws with the quoted field name if the id is missing under source or the view
    // has a different type.
    target.menusRv = Utils.findRequiredViewAsType(source, R.id.rv_stretch_menus, "field 'menusRv'", SmartRecyclerView.class);
    target.adjustSb = Utils.findRequiredViewAsType(source, R.id.sb_stretch, "field 'adjustSb'", AdjustSeekBar.class);
    target.multiBodyIv = Utils.findRequiredViewAsType(source, R.id.iv_multi_body, "field 'multiBodyIv'", ImageView.class);
  }

  @Override
  public void unbind() {
    EditStretchPanel target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // With target already cleared, a repeated unbind throws at the check above before any field is
    // touched.
    this.target = null;

    target.menusRv = null;
    target.adjustSb = null;
    target.multiBodyIv = null;
  }
}
