/*
 * Binds the enhance activity's layout views to its fields by id and routes taps on the Pro, trial,
 * save and back views to the matching click methods through debouncing listeners. The constructor
 * fills the target's fields and keeps its own references to the four clickable views so that
 * unbind can clear both later. Unbind nulls every bound field and removes each listener, and a
 * second call throws because the target has already been cleared.
 */
package com.weltetec.xt.activity.enhance.image;

import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.ProView;
import com.weltetec.xt.view.XConstraintLayout;
import com.weltetec.xt.view.manual.TransformView;

public class ImageEnhanceActivity_ViewBinding implements Unbinder {
    private ImageEnhanceActivity target;

    private View viewPro;
    private View viewProTrial;
    private View viewSave;
    private View viewBack;

    public ImageEnhanceActivity_ViewBinding(ImageEnhanceActivity target, View source) {
        this.target = target;

        target.rootView = Utils.findRequiredViewAsType(source, R.id.cl_root, "field 'rootView'", XConstraintLayout.class);
        target.surfaceLayout = Utils.findRequiredViewAsType(source, R.id.fl_video_layout, "field 'surfaceLayout'", FrameLayout.class);
        target.renderSv = Utils.findRequiredViewAsType(source, R.id.sv_render, "field 'renderSv'", SurfaceView.class);
        target.transformView = Utils.findRequiredViewAsType(source, R.id.view_transform, "field 'transformView'", TransformView.class);
        target.surfaceMaskView = Utils.findRequiredView(source, R.id.view_surface_mask, "field 'surfaceMaskView'");
        // The Pro view is looked up as a plain View for the listener and then cast to ProView for
        // the field, with the cast named in any failure message.
        View viewPro = Utils.findRequiredView(source, R.id.view_pro, "field 'proView' and method 'clickPro'");
        target.proView = Utils.castView(viewPro, R.id.view_pro, "field 'proView'", ProView.class);
        this.viewPro = viewPro;
        viewPro.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.clickPro();
            }
        });
        View viewProTrial = Utils.findRequiredView(source, R.id.view_pro_trial, "field 'proTrialView' and method 'clickProTrial'");
        target.proTrialView = viewProTrial;
        this.viewProTrial = viewProTrial;
        viewProTrial.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.clickProTrial();
            }
        });
        // Save and back are bound only for their clicks; they get no field on the activity.
        View viewSave = Utils.findRequiredView(source, R.id.iv_save, "method 'clickSave'");
        this.viewSave = viewSave;
        viewSave.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.clickSave();
            }
        });
        View viewBack = Utils.findRequiredView(source, com.weltetec.moledetect.R.id.iv_back, "method 'clickBack'");
        this.viewBack = viewBack;
        viewBack.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.clickBack();
            }
        });
    }

    @Override
    public void unbind() {
        ImageEnhanceActivity target = this.target;
        // A null target means unbind has already run, so repeat calls fail fast rather than
        // clearing views twice.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.rootView = null;
        target.surfaceLayout = null;
        target.renderSv = null;
        target.transformView = null;
        target.surfaceMaskView = null;
        target.proView = null;
        target.proTrialView = null;

        this.viewPro.setOnClickListener(null);
        this.viewPro = null;
        this.viewProTrial.setOnClickListener(null);
        this.viewProTrial = null;
        this.viewSave.setOnClickListener(null);
        this.viewSave = null;
        this.viewBack.setOnClickListener(null);
        this.viewBack = null;
    }
}
