/*
 * Binds the body-magic panel's preset list and seek bar through ButterKnife and clears them on
 * unbind.
 */
package com.weltetec.xt.activity.image.panel.body;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.prilaren.album.view.SmartRecyclerView;

public class EditBodyMagicPanel_ViewBinding implements Unbinder {
  private EditBodyMagicPanel target;

  public EditBodyMagicPanel_ViewBinding(EditBodyMagicPanel target, View source) {
    this.target = target;

    // Both views are required; a missing id or a wrong type makes the lookup throw.
    target.rvFilter = Utils.findRequiredViewAsType(source, R.id.body_magic_rv, "field 'rvFilter'", SmartRecyclerView.class);
    target.adjustSb = Utils.findRequiredViewAsType(source, R.id.sb_body_magic, "field 'adjustSb'", AdjustBubbleSeekBar.class);
  }

  @Override
  public void unbind() {
    EditBodyMagicPanel target = this.target;
    // Unbinding twice throws because the target is nulled on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rvFilter = null;
    target.adjustSb = null;
  }
}
