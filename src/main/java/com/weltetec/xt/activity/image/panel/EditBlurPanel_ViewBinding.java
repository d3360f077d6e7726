/*
 * Butter Knife view binding for EditBlurPanel. The constructor looks up three seek bars, the shape
 * list and three labels in the source view and assigns them to the panel's fields. unbind clears
 * those fields again. Each lookup is a required one, so a missing or wrongly typed view fails as
 * soon as the binding is built, and the error message carries the quoted field description.
 */
package com.weltetec.xt.activity.image.panel;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.prilaren.album.view.SmartRecyclerView;

public class EditBlurPanel_ViewBinding implements Unbinder {
  /**
   * Kept only so that unbind can reach the panel. It is set to null on the first unbind, and that
   * null marks the binding as cleared.
   */
  private EditBlurPanel target;
  
  public EditBlurPanel_ViewBinding(EditBlurPanel target, View source) {
    this.target = target;
    target.blurSb = Utils.findRequiredViewAsType(source, R.id.sb_blur_intensity, "field 'blurSb'", AdjustBubbleSeekBar.class);
    target.featheredSb = Utils.findRequiredViewAsType(source, R.id.sb_blur_feathered, "field 'featheredSb'", AdjustBubbleSeekBar.class);
    target.manualSb = Utils.findRequiredViewAsType(source, R.id.sb_blur_manual, "field 'manualSb'", AdjustBubbleSeekBar.class);
    target.shapesRv = Utils.findRequiredViewAsType(source, R.id.rv_blur_shapes, "field 'shapesRv'", SmartRecyclerView.class);
    target.tvBlur = Utils.findRequiredViewAsType(source, R.id.tvBlurIntensity, "field 'tvBlur'", TextView.class);
    target.tvFeather = Utils.findRequiredViewAsType(source, R.id.tvBlurFeather, "field 'tvFeather'", TextView.class);
    target.tvManual = Utils.findRequiredViewAsType(source, R.id.tvBlurBrush, "field 'tvManual'", TextView.class);
  }
  
  @Override
  public void unbind() {
    EditBlurPanel editBlurPanel = this.target;
    // A second call finds target already null and ends at the exception below, so each binding
    // must be unbound exactly once.
    if (editBlurPanel != null) {
      this.target = null;
      editBlurPanel.blurSb = null;
      editBlurPanel.featheredSb = null;
      editBlurPanel.manualSb = null;
      editBlurPanel.shapesRv = null;
      editBlurPanel.tvBlur = null;
      editBlurPanel.tvFeather = null;
      editBlurPanel.tvManual = null;
      return;
    } 
    throw new IllegalStateException("Bindings already cleared.");
  }
}
