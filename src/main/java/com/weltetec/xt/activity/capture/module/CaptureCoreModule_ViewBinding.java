/*
 * Connects CaptureCoreModule's view fields to views in the given root. The constructor looks each
 * one up by resource id and fails if a view is missing or of the wrong type, and unbind clears the
 * fields again.
 */
package com.weltetec.xt.activity.capture.module;

import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.XConstraintLayout;

public class CaptureCoreModule_ViewBinding implements Unbinder {
    private CaptureCoreModule target;

    public CaptureCoreModule_ViewBinding(CaptureCoreModule target, View source) {
        this.target = target;

        // Each lookup throws when the id is absent, so the layout must contain all five views.
        target.rootView = Utils.findRequiredViewAsType(source, R.id.cl_root, "field 'rootView'", XConstraintLayout.class);
        target.bottomBar = Utils.findRequiredViewAsType(source, R.id.cl_bottom_bar, "field 'bottomBar'", ConstraintLayout.class);
        target.videoSv = Utils.findRequiredViewAsType(source, R.id.sv_video, "field 'videoSv'", SurfaceView.class);
        target.videoLayout = Utils.findRequiredViewAsType(source, R.id.fl_video_panel, "field 'videoLayout'", FrameLayout.class);
        target.videoMaskView = Utils.findRequiredView(source, R.id.view_surface_mask, "field 'videoMaskView'");
    }

    @Override
    public void unbind() {
        CaptureCoreModule target = this.target;
        if (target == null) {
            // A second unbind call ends here, because the first call set target to null.
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.rootView = null;
        target.bottomBar = null;
        target.videoSv = null;
        target.videoLayout = null;
        target.videoMaskView = null;
    }
}
