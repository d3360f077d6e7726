/*
 * Wires a RelightPresetPanel to views found under a source view. Five required views are looked up
 * and cast into the panel's fields. Three clickable views get debounced listeners that call the
 * panel's switch, back and done handlers. Those three views are kept in fields so that unbind can
 * detach their listeners; unbind then clears every field it set and throws if called a second
 * time.
 */
package com.weltetec.xt.activity.video.panel;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;

public class RelightPresetPanel_ViewBinding implements Unbinder {
  /**
   * Panel being bound; unbind sets it to null, which also marks that the bindings were cleared.
   */
  private RelightPresetPanel target;

  /**
   * Kept only so unbind can remove its listener; the same view is also stored in the panel's
   * ivSwitch field.
   */
  private View switchPanelView;

  private View backButton;

  private View doneButton;

  public RelightPresetPanel_ViewBinding(RelightPresetPanel target, View source) {
    this.target = target;

    // Each lookup throws if the id is absent under source or the view has another class; the
    // quoted text names the field in that error.
    target.mRvPreset = Utils.findRequiredViewAsType(source, R.id.rv_relight_preset, "field 'mRvPreset'", RecyclerView.class);
    target.mRlEdit = Utils.findRequiredViewAsType(source, R.id.rl_relight_preset_edit, "field 'mRlEdit'", RelativeLayout.class);
    target.mLlContainer = Utils.findRequiredViewAsType(source, R.id.ll_relight_edit_container, "field 'mLlContainer'", LinearLayout.class);
    target.mSvEdit = Utils.findRequiredViewAsType(source, R.id.sv_relight_preset_edit, "field 'mSvEdit'", ScrollView.class);
    target.mTvNonAdjustTip = Utils.findRequiredViewAsType(source, R.id.tv_relight_nonadjustable, "field 'mTvNonAdjustTip'", TextView.class);
    View view;
    // Fetched untyped first because this view is both the ivSwitch field and a click source;
    // castView then checks its type.
    view = Utils.findRequiredView(source, R.id.iv_relight_panel_switch, "field 'ivSwitch' and method 'onSwitchPanel'");
    target.ivSwitch = Utils.castView(view, R.id.iv_relight_panel_switch, "field 'ivSwitch'", ImageView.class);
    switchPanelView = view;
    // DebouncingOnClickListener drops repeat clicks that arrive in quick succession, so one burst
    // of taps calls onSwitchPanel once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSwitchPanel();
      }
    });
    // Back and done have no panel field; the binding holds them only to unregister their listeners
    // later.
    view = Utils.findRequiredView(source, R.id.iv_relight_preset_back, "method 'clickEditBack'");
    backButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickEditBack();
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_relight_preset_done, "method 'clickEditDone'");
    doneButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickEditDone();
      }
    });
  }

  @Override
  public void unbind() {
    RelightPresetPanel target = this.target;
    if (target == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    // Clearing target before anything else makes a repeated unbind fail the null check instead of
    // touching the views again.
    this.target = null;

    target.mRvPreset = null;
    target.mRlEdit = null;
    target.mLlContainer = null;
    target.mSvEdit = null;
    target.mTvNonAdjustTip = null;
    target.ivSwitch = null;

    // Removing the listeners stops these views from holding the anonymous listeners, which
    // reference the panel.
    switchPanelView.setOnClickListener(null);
    switchPanelView = null;
    backButton.setOnClickListener(null);
    backButton = null;
    doneButton.setOnClickListener(null);
    doneButton = null;
  }
}
