/*
 * Binds RelightManualPanel's menu list, two scroll panels and seven seek bars by id, and sends
 * clicks on the back icon to clickRelightManualBack through a debouncing listener. unbind nulls
 * every field, detaches the click listener and clears the target; a second call throws
 * IllegalStateException.
 */
package com.weltetec.xt.activity.video.panel;

import android.view.View;
import android.widget.ScrollView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.AdjustSeekBar2;
import com.weltetec.xt.view.LightSaturationSeekBar;
import com.weltetec.xt.view.RelightColorSeekBar;
import com.prilaren.album.view.SmartRecyclerView;

public class RelightManualPanel_ViewBinding implements Unbinder {
  private RelightManualPanel target;

  /**
   * Kept so that unbind can remove the click listener set on it.
   */
  private View backButtonView;

  /**
   * target is final so the anonymous click listener can refer to it.
   */
  public RelightManualPanel_ViewBinding(final RelightManualPanel target, View source) {
    this.target = target;

    target.menusRv = Utils.findRequiredViewAsType(source, R.id.rv_relight_manual_menus, "field 'menusRv'", SmartRecyclerView.class);
    target.faceAdjustPanel = Utils.findRequiredViewAsType(source, R.id.sv_relight_face_adjust_panel, "field 'faceAdjustPanel'", ScrollView.class);
    target.atmosphereAdjustPanel = Utils.findRequiredViewAsType(source, R.id.sv_relight_atmosphere_adjust_panel, "field 'atmosphereAdjustPanel'", ScrollView.class);
    target.faceMixSeekBar = Utils.findRequiredViewAsType(source, R.id.sb_relight_face_mix, "field 'faceMixSeekBar'", AdjustSeekBar2.class);
    target.faceLightnessSeekBar = Utils.findRequiredViewAsType(source, R.id.sb_relight_face_lightness, "field 'faceLightnessSeekBar'", AdjustSeekBar2.class);
    target.faceVibranceSeekBar = Utils.findRequiredViewAsType(source, R.id.sb_relight_face_vibrance, "field 'faceVibranceSeekBar'", AdjustSeekBar2.class);
    target.faceSoftnessSeekBar = Utils.findRequiredViewAsType(source, R.id.sb_relight_face_softness, "field 'faceSoftnessSeekBar'", AdjustSeekBar2.class);
    target.atColorSeekBar = Utils.findRequiredViewAsType(source, R.id.sb_relight_atmosphere_color, "field 'atColorSeekBar'", RelightColorSeekBar.class);
    target.atLightnessSeekBar = Utils.findRequiredViewAsType(source, R.id.sb_relight_atmosphere_lightness, "field 'atLightnessSeekBar'", AdjustSeekBar2.class);
    target.atSaturationSeekBar = Utils.findRequiredViewAsType(source, R.id.sb_relight_atmosphere_saturation, "field 'atSaturationSeekBar'", LightSaturationSeekBar.class);
    View view;
    // The method name in the description string appears only in the error thrown when the id is
    // absent.
    view = Utils.findRequiredView(source, R.id.iv_relight_manual_back, "method 'clickRelightManualBack'");
    backButtonView = view;
    // DebouncingOnClickListener drops clicks that arrive right after one it has handled, so a
    // quick double tap runs clickRelightManualBack once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickRelightManualBack();
      }
    });
  }

  @Override
  public void unbind() {
    RelightManualPanel target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.menusRv = null;
    target.faceAdjustPanel = null;
    target.atmosphereAdjustPanel = null;
    target.faceMixSeekBar = null;
    target.faceLightnessSeekBar = null;
    target.faceVibranceSeekBar = null;
    target.faceSoftnessSeekBar = null;
    target.atColorSeekBar = null;
    target.atLightnessSeekBar = null;
    target.atSaturationSeekBar = null;

    // Detaching the listener keeps the back view from calling into the panel after unbind.
    backButtonView.setOnClickListener(null);
    backButtonView = null;
  }
}
