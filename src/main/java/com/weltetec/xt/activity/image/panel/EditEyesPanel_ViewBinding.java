/*
 * Assigns the seven view fields of EditEyesPanel from calls that take the source view and an id.
 * They are the auto menu list and seek bar, the manual ConstraintLayout with its menu list, the
 * adjust and paint seek bars, and the multi-face ImageView. unbind clears the target reference
 * first, then all seven fields.
 */
package com.weltetec.xt.activity.image.panel;

import android.view.View;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.AdjustSeekBar;
import com.prilaren.album.view.SmartRecyclerView;

public class EditEyesPanel_ViewBinding implements Unbinder {
  private EditEyesPanel target;

  public EditEyesPanel_ViewBinding(EditEyesPanel target, View source) {
    this.target = target;

    target.autoMenusRv = Utils.c(source, R.id.rv_eyes_auto_menus, "field 'autoMenusRv'", SmartRecyclerView.class);
    target.autoAdjustSb = Utils.c(source, R.id.sb_auto_eyes, "field 'autoAdjustSb'", AdjustSeekBar.class);
    target.manualPanel = Utils.c(source, R.id.cl_eyes_manual, "field 'manualPanel'", ConstraintLayout.class);
    target.manualMenusRv = Utils.c(source, R.id.rv_eyes_manual_menus, "field 'manualMenusRv'", SmartRecyclerView.class);
    target.manualAdjustSb = Utils.c(source, R.id.sb_eyes_manual, "field 'manualAdjustSb'", AdjustSeekBar.class);
    target.paintAdjustSb = Utils.c(source, R.id.sb_eyes_manual_paint, "field 'paintAdjustSb'", AdjustSeekBar.class);
    target.multiFaceIv = Utils.c(source, R.id.iv_multi_face, "field 'multiFaceIv'", ImageView.class);
  }

  @Override
  public void unbind() {
    EditEyesPanel target = this.target;
    // Because target is cleared before any field, a second unbind throws here rather than running
    // again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Fields are nulled in the same order they were assigned; any new binding in the constructor
    // needs a matching line here so unbind leaves no view referenced.
    target.autoMenusRv = null;
    target.autoAdjustSb = null;
    target.manualPanel = null;
    target.manualMenusRv = null;
    target.manualAdjustSb = null;
    target.paintAdjustSb = null;
    target.multiFaceIv = null;
  }
}
