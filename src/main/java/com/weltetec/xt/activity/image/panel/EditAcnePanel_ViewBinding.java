/*
 * Binds EditAcnePanel's acneGradeView from the inflated source view with ButterKnife and clears it
 * on unbind, which may run only once.
 */
package com.weltetec.xt.activity.image.panel;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.MultiGradeView;

public class EditAcnePanel_ViewBinding implements Unbinder {
  private EditAcnePanel target;

  public EditAcnePanel_ViewBinding(EditAcnePanel target, View source) {
    this.target = target;

    target.acneGradeView = Utils.findRequiredViewAsType(source, R.id.acneGradeView, "field 'acneGradeView'", MultiGradeView.class);
  }

  @Override
  public void unbind() {
    EditAcnePanel target = this.target;
    // The first unbind nulls target, so any later call throws instead of clearing again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.acneGradeView = null;
  }
}
