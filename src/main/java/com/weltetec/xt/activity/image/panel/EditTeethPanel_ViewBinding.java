/*
 * Wires an EditTeethPanel to its views. The constructor looks up four ids under source and stores
 * each cast view in the matching panel field, and unbind nulls those fields and releases its link
 * to the panel.
 */
package com.weltetec.xt.activity.image.panel;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.AdjustSeekBar;
import com.prilaren.album.view.SmartRecyclerView;

public class EditTeethPanel_ViewBinding implements Unbinder {
  private EditTeethPanel target;

  public EditTeethPanel_ViewBinding(EditTeethPanel target, View source) {
    this.target = target;

    // findRequiredViewAsType throws with the quoted field name if the id is absent under source or
    // the view is of another type, so a layout mismatch surfaces at bind time.
    target.rvMenus = Utils.findRequiredViewAsType(source, R.id.rv_teeth_menus, "field 'rvMenus'", SmartRecyclerView.class);
    target.sbFunction = Utils.findRequiredViewAsType(source, R.id.sb_teeth_function, "field 'sbFunction'", AdjustSeekBar.class);
    target.sbDegree = Utils.findRequiredViewAsType(source, R.id.sb_teeth_degree, "field 'sbDegree'", AdjustSeekBar.class);
    target.ivFunction = Utils.findRequiredViewAsType(source, R.id.iv_teeth_function, "field 'ivFunction'", ImageView.class);
  }

  @Override
  public void unbind() {
    EditTeethPanel target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Because target is cleared before the fields are nulled, calling unbind twice throws at the
    // check above instead of running again.
    this.target = null;

    target.rvMenus = null;
    target.sbFunction = null;
    target.sbDegree = null;
    target.ivFunction = null;
  }
}
