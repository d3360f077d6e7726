/*
 * Binds VideoEnhanceActivity's annotated view fields and click methods to views found under a
 * source view. The constructor looks up each required view by id and casts it to the field's type.
 * For the pro, trial, save and back views it also attaches ButterKnife debouncing listeners that
 * call the matching activity methods. The four clickable views are kept here so unbind can detach
 * their listeners after clearing the target's fields.
 */
package com.weltetec.xt.activity.enhance.video;

import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.ProView;
import com.weltetec.xt.view.XConstraintLayout;
import com.weltetec.xt.view.manual.TransformView;

public class VideoEnhanceActivity_ViewBinding implements Unbinder {
    private VideoEnhanceActivity target;

    private View viewSave;
    private View viewProTrial;
    private View viewPro;
    private View viewBack;

    public VideoEnhanceActivity_ViewBinding(VideoEnhanceActivity target, View source) {
        this.target = target;

        View view;
        // The required lookups fail with a message naming the field or method when the id is not
        // found under source.
        target.rootView = Utils.findRequiredViewAsType(source, R.id.cl_root, "field 'rootView'", XConstraintLayout.class);
        target.topBar = Utils.findRequiredViewAsType(source, com.prilaren.album.R.id.cl_top_bar, "field 'topBar'", ConstraintLayout.class);
        target.bottomBar = Utils.findRequiredViewAsType(source, R.id.cl_bottom_bar, "field 'bottomBar'", ConstraintLayout.class);
        target.videoSv = Utils.findRequiredViewAsType(source, R.id.sv_video, "field 'videoSv'", SurfaceView.class);
        target.videoLayout = Utils.findRequiredViewAsType(source, R.id.fl_video_panel, "field 'videoLayout'", FrameLayout.class);
        target.videoMaskView = Utils.findRequiredView(source, R.id.view_surface_mask, "field 'videoMaskView'");
        target.playIv = Utils.findRequiredViewAsType(source, R.id.iv_play, "field 'playIv'", ImageView.class);
        target.transformView = Utils.findRequiredViewAsType(source, R.id.view_transform, "field 'transformView'", TransformView.class);
        // One lookup serves both the click listener and the proView field, which gets the view
        // cast to ProView.
        view = Utils.findRequiredView(source, R.id.view_pro, "field 'proView' and method 'clickPro'");
        target.proView = Utils.castView(view, R.id.view_pro, "field 'proView'", ProView.class);
        viewPro = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.clickPro();
            }
        });
        view = Utils.findRequiredView(source, R.id.view_pro_trial, "field 'proTrialView' and method 'clickProTrial'");
        // proTrialView stays a plain View, so no cast is needed.
        target.proTrialView = view;
        viewProTrial = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.clickProTrial();
            }
        });
        // Save and back have no field, only a click handler.
        view = Utils.findRequiredView(source, R.id.iv_save, "method 'clickSave'");
        viewSave = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view){ target.clickSave(); }
        });
        view = Utils.findRequiredView(source, com.weltetec.moledetect.R.id.iv_back, "method 'clickBack'");
        viewBack = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.clickBack();
            }
        });
    }

    @Override
    public void unbind() {
        VideoEnhanceActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // target is cleared first, so a second unbind throws instead of running again.
        this.target = null;

        target.rootView = null;
        target.topBar = null;
        target.bottomBar = null;
        target.videoSv = null;
        target.videoLayout = null;
        target.videoMaskView = null;
        target.playIv = null;
        target.transformView = null;
        target.proView = null;
        target.proTrialView = null;
        // Listeners are detached so the views no longer call into the activity.
        viewPro.setOnClickListener(null);
        viewPro = null;
        viewProTrial.setOnClickListener(null);
        viewProTrial = null;
        viewSave.setOnClickListener(null);
        viewSave = null;
        viewBack.setOnClickListener(null);
        viewBack = null;
    }
}
