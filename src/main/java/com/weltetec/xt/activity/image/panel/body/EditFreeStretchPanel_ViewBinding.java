/*
 * Binds the free-stretch panel's root layout, menu list and seek bar through ButterKnife, and
 * nulls them again on unbind so the panel drops its view references.
 */
package com.weltetec.xt.activity.image.panel.body;

import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.prilaren.album.view.SmartRecyclerView;

public class EditFreeStretchPanel_ViewBinding implements Unbinder {
  private EditFreeStretchPanel target;

  public EditFreeStretchPanel_ViewBinding(EditFreeStretchPanel target, View source) {
    this.target = target;

    // Each lookup is required; a missing id or a view of another type throws during binding.
    target.clRoot = Utils.findRequiredViewAsType(source, R.id.cl_free_stretch_panel, "field 'clRoot'", ConstraintLayout.class);
    target.rvMenus = Utils.findRequiredViewAsType(source, R.id.rv_free_stretch_menus, "field 'rvMenus'", SmartRecyclerView.class);
    target.seekBar = Utils.findRequiredViewAsType(source, R.id.sb_free_stretch, "field 'seekBar'", AdjustBubbleSeekBar.class);
  }

  @Override
  public void unbind() {
    EditFreeStretchPanel target = this.target;
    // A second unbind throws, since the first call nulls the stored target before clearing the
    // fields.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.clRoot = null;
    target.rvMenus = null;
    target.seekBar = null;
  }
}
