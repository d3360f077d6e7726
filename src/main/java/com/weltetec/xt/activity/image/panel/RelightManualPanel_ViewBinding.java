/*
 * Wires the manual relight panel to its layout. The constructor copies nineteen views from one
 * root view into the panel's fields: a menu list, four adjust sub-panels for face, eyes,
 * atmosphere and background, and the seek bars, sticker list, colour list and image inside them.
 * unbind nulls those same fields. It clears its own reference first, so it succeeds only once per
 * binding.
 */
package com.weltetec.xt.activity.image.panel;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.AdjustSeekBar;
import com.weltetec.xt.view.LightSaturationSeekBar;
import com.weltetec.xt.view.RelightColorSeekBar;
import com.prilaren.album.view.SmartRecyclerView;

public class RelightManualPanel_ViewBinding implements Unbinder {
    /**
     * Holds the panel from construction until unbind; null means the bindings have been released.
     */
    private RelightManualPanel target;

    public RelightManualPanel_ViewBinding(RelightManualPanel target, View source) {
        this.target = target;

        // A missing id or a view of an unexpected class makes ButterKnife throw
        // IllegalStateException quoting the field text, so the layout must contain every view
        // listed here.
        target.menusRv = Utils.findRequiredViewAsType(source, R.id.rv_relight_manual_menus, "field 'menusRv'", SmartRecyclerView.class);
        // The container classes differ: the eyes panel is cast to LinearLayout, while face,
        // atmosphere and background are cast to ScrollView. A tag change in the layout needs the
        // class here and the panel's field type changed together.
        target.faceAdjustPanel = Utils.findRequiredViewAsType(source, R.id.sv_relight_face_adjust_panel, "field 'faceAdjustPanel'", ScrollView.class);
        target.eyesAdjustPanel = Utils.findRequiredViewAsType(source, R.id.ll_relight_eyes_adjust_panel, "field 'eyesAdjustPanel'", LinearLayout.class);
        target.atmosphereAdjustPanel = Utils.findRequiredViewAsType(source, R.id.sv_relight_atmosphere_adjust_panel, "field 'atmosphereAdjustPanel'", ScrollView.class);
        target.backgroundAdjustPanel = Utils.findRequiredViewAsType(source, R.id.sv_relight_background_adjust_panel, "field 'backgroundAdjustPanel'", ScrollView.class);
        target.faceMixSeekBar = Utils.findRequiredViewAsType(source, R.id.sb_relight_face_mix, "field 'faceMixSeekBar'", AdjustSeekBar.class);
        target.faceLightnessSeekBar = Utils.findRequiredViewAsType(source, R.id.sb_relight_face_lightness, "field 'faceLightnessSeekBar'", AdjustSeekBar.class);
        target.faceVibranceSeekBar = Utils.findRequiredViewAsType(source, R.id.sb_relight_face_vibrance, "field 'faceVibranceSeekBar'", AdjustSeekBar.class);
        target.faceSoftnessSeekBar = Utils.findRequiredViewAsType(source, R.id.sb_relight_face_softness, "field 'faceSoftnessSeekBar'", AdjustSeekBar.class);
        target.eyesMixSeekBar = Utils.findRequiredViewAsType(source, R.id.sb_relight_eyes_mix, "field 'eyesMixSeekBar'", AdjustSeekBar.class);
        target.eyeStickersRv = Utils.findRequiredViewAsType(source, R.id.rv_relight_eyes_stickers, "field 'eyeStickersRv'", SmartRecyclerView.class);
        target.bgColorsRv = Utils.findRequiredViewAsType(source, R.id.rv_relight_background_colors, "field 'bgColorsRv'", SmartRecyclerView.class);
        // The two colour bars use RelightColorSeekBar and atmosphere saturation uses
        // LightSaturationSeekBar; the rest use AdjustSeekBar. The class passed must match the
        // layout's view or binding fails.
        target.bgColorSeekBar = Utils.findRequiredViewAsType(source, R.id.sb_relight_background_color, "field 'bgColorSeekBar'", RelightColorSeekBar.class);
        target.bgMixSeekBar = Utils.findRequiredViewAsType(source, R.id.sb_relight_background_mix, "field 'bgMixSeekBar'", AdjustSeekBar.class);
        target.atColorSeekBar = Utils.findRequiredViewAsType(source, R.id.sb_relight_atmosphere_color, "field 'atColorSeekBar'", RelightColorSeekBar.class);
        target.atLightnessSeekBar = Utils.findRequiredViewAsType(source, R.id.sb_relight_atmosphere_lightness, "field 'atLightnessSeekBar'", AdjustSeekBar.class);
        target.atSoftnessSeekBar = Utils.findRequiredViewAsType(source, R.id.sb_relight_atmosphere_softness, "field 'atSoftnessSeekBar'", AdjustSeekBar.class);
        target.atSaturationSeekBar = Utils.findRequiredViewAsType(source, R.id.sb_relight_atmosphere_saturation, "field 'atSaturationSeekBar'", LightSaturationSeekBar.class);
        target.multiFaceIv = Utils.findRequiredViewAsType(source, R.id.iv_multi_face, "field 'multiFaceIv'", ImageView.class);
    }

    @Override
    public void unbind() {
        // Read into a local so the stored reference can be cleared before the panel's fields are
        // reset.
        RelightManualPanel target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        // Every field assigned in the constructor is nulled here, so the panel does not keep views
        // from a layout that is being discarded; a field added above needs a matching line here.
        target.menusRv = null;
        target.faceAdjustPanel = null;
        target.eyesAdjustPanel = null;
        target.atmosphereAdjustPanel = null;
        target.backgroundAdjustPanel = null;
        target.faceMixSeekBar = null;
        target.faceLightnessSeekBar = null;
        target.faceVibranceSeekBar = null;
        target.faceSoftnessSeekBar = null;
        target.eyesMixSeekBar = null;
        target.eyeStickersRv = null;
        target.bgColorsRv = null;
        target.bgColorSeekBar = null;
        target.bgMixSeekBar = null;
        target.atColorSeekBar = null;
        target.atLightnessSeekBar = null;
        target.atSoftnessSeekBar = null;
        target.atSaturationSeekBar = null;
        target.multiFaceIv = null;
    }
}
