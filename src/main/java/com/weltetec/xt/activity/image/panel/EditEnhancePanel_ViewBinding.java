/*
 * The constructor assigns the target's switchView and tvState from calls that take the source view
 * and each view id. unbind clears the target reference and both fields.
 */
package com.weltetec.xt.activity.image.panel;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;

public class EditEnhancePanel_ViewBinding implements Unbinder {
  private EditEnhancePanel target;

  public EditEnhancePanel_ViewBinding(EditEnhancePanel target, View source) {
    this.target = target;

    target.switchView = Utils.c(source, R.id.switchView, "field 'switchView'", SwitchCompat.class);
    target.tvState = Utils.c(source, R.id.tvState, "field 'tvState'", TextView.class);
  }

  @Override
  public void unbind() {
    EditEnhancePanel target = this.target;
    // target is nulled before the fields, so a second unbind reaches this check and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.switchView = null;
    target.tvState = null;
  }
}
