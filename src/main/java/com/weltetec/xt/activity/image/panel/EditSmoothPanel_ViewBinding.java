/*
 * Wires an EditSmoothPanel to its views. The constructor finds each of four ids under source and
 * stores the cast view in the matching panel field, and unbind nulls those fields and drops its
 * own link to the panel.
 */
package com.weltetec.xt.activity.image.panel;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.AdjustSeekBar;
import com.prilaren.album.view.SmartRecyclerView;

public class EditSmoothPanel_ViewBinding implements Unbinder {
  private EditSmoothPanel target;

  public EditSmoothPanel_ViewBinding(EditSmoothPanel target, View source) {
    this.target = target;

    // findRequiredViewAsType throws, naming the quoted field, when the id is missing under source
    // or the view has another type, so a layout mismatch fails here.
    target.rvMenus = Utils.findRequiredViewAsType(source, R.id.rv_smooth_menus, "field 'rvMenus'", SmartRecyclerView.class);
    target.sbFunction = Utils.findRequiredViewAsType(source, R.id.sb_smooth_function, "field 'sbFunction'", AdjustSeekBar.class);
    target.sbDegree = Utils.findRequiredViewAsType(source, R.id.sb_smooth_degree, "field 'sbDegree'", AdjustSeekBar.class);
    target.ivFunction = Utils.findRequiredViewAsType(source, R.id.iv_smooth_function, "field 'ivFunction'", ImageView.class);
  }

  @Override
  public void unbind() {
    EditSmoothPanel target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target before the fields means a second unbind hits the check above and throws
    // instead of repeating.
    this.target = null;

    target.rvMenus = null;
    target.sbFunction = null;
    target.sbDegree = null;
    target.ivFunction = null;
  }
}
