/*
 * Binds the arms panel's menu list, intensity and radius seek bars, and multi-body image from the
 * source view. unbind drops all four references so the panel no longer holds those views.
 */
package com.weltetec.xt.activity.image.panel;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.AdjustSeekBar;
import com.prilaren.album.view.SmartRecyclerView;

public class EditArmsPanel_ViewBinding implements Unbinder {
  private EditArmsPanel target;

  public EditArmsPanel_ViewBinding(EditArmsPanel target, View source) {
    this.target = target;

    // Each lookup is required: a missing id or wrong view type stops binding with an exception and
    // leaves the later fields unset.
    target.menusRv = Utils.findRequiredViewAsType(source, R.id.rv_arms_menus, "field 'menusRv'", SmartRecyclerView.class);
    target.intensitySb = Utils.findRequiredViewAsType(source, R.id.sb_arms_intensity, "field 'intensitySb'", AdjustSeekBar.class);
    target.radiusSb = Utils.findRequiredViewAsType(source, R.id.sb_arms_radius, "field 'radiusSb'", AdjustSeekBar.class);
    target.multiBodyIv = Utils.findRequiredViewAsType(source, R.id.iv_multi_body, "field 'multiBodyIv'", ImageView.class);
  }

  @Override
  public void unbind() {
    EditArmsPanel target = this.target;
    // Only the first unbind succeeds, because target is cleared right after this check.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.menusRv = null;
    target.intensitySb = null;
    target.radiusSb = null;
    target.multiBodyIv = null;
  }
}
