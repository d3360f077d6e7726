/*
 * Binds EditEffectPanel's two lists, its "none" image, the adjust panel and the adjust container
 * to views found by id in the root. Clicks on the "none" view go to target.callSelectNone through
 * ButterKnife's DebouncingOnClickListener, which drops a click that closely follows another.
 * unbind nulls every bound field, detaches that click listener and throws if called a second time.
 */
package com.weltetec.xt.activity.image.panel;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;
import com.prilaren.album.view.SmartRecyclerView;

public class EditEffectPanel_ViewBinding implements Unbinder {
  private EditEffectPanel target;

  /**
   * Kept so unbind can remove the click listener; otherwise the view would still hold a listener
   * that references the panel.
   */
  private View noneView;

  public EditEffectPanel_ViewBinding(final EditEffectPanel target, View source) {
    this.target = target;

    target.effectsRv = Utils.findRequiredViewAsType(source, R.id.rv_effect, "field 'effectsRv'", SmartRecyclerView.class);
    target.groupsRv = Utils.findRequiredViewAsType(source, R.id.rv_effect_groups, "field 'groupsRv'", SmartRecyclerView.class);
    View view;
    // The view is looked up once and cast separately, so the same View object gets the click
    // listener and is stored in noneView.
    view = Utils.findRequiredView(source, R.id.iv_effect_none, "field 'noneIv' and method 'callSelectNone'");
    target.noneIv = Utils.castView(view, R.id.iv_effect_none, "field 'noneIv'", ImageView.class);
    noneView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.callSelectNone();
      }
    });
    target.adjustPanel = Utils.findRequiredViewAsType(source, R.id.cl_effect_adjust, "field 'adjustPanel'", ConstraintLayout.class);
    target.llAdjustContainer = Utils.findRequiredViewAsType(source, R.id.ll_adjust_container, "field 'llAdjustContainer'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    EditEffectPanel target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.effectsRv = null;
    target.groupsRv = null;
    target.noneIv = null;
    target.adjustPanel = null;
    target.llAdjustContainer = null;

    noneView.setOnClickListener(null);
    noneView = null;
  }
}
