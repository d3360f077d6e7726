/*
 * Connects an EditShrinkPanel to its layout. The constructor sets the panel's menu list and adjust
 * seek bar from the source view, and unbind sets both back to null.
 */
package com.weltetec.xt.activity.video.panel.xt;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.prilaren.album.view.SmartRecyclerView;

public class EditShrinkPanel_ViewBinding implements Unbinder {
  private EditShrinkPanel target;

  public EditShrinkPanel_ViewBinding(EditShrinkPanel target, View source) {
    this.target = target;

    target.menusRv = Utils.c(source, R.id.rv_shrink_menus, "field 'menusRv'", SmartRecyclerView.class);
    target.adjustSb = Utils.c(source, R.id.sb_shrink, "field 'adjustSb'", AdjustBubbleSeekBar.class);
  }

  @Override
  public void unbind() {
    EditShrinkPanel target = this.target;
    // A second unbind throws, since the first one has already nulled target.
    if (target == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    this.target = null;

    target.menusRv = null;
    target.adjustSb = null;
  }
}
