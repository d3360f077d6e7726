/*
 * Connects the activity's view fields and click handlers to its layout: the constructor finds each
 * view by id, checks and casts its type, and stores it in the activity. It gives the back, save,
 * capture and stitch views debounced listeners that call the matching click method. unbind
 * reverses this by nulling every field and removing those four listeners. After it, the binding is
 * spent.
 */
package com.weltetec.xt.activity.capture;

import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.XConstraintLayout;
import com.weltetec.xt.view.manual.TransformView;
import com.prilaren.album.view.SmartRecyclerView;

public class VideoCaptureActivity_ViewBinding implements Unbinder {
    private VideoCaptureActivity target;

    /**
     * References kept only so unbind can detach the four click listeners.
     */
    private View backView;
    private View saveView;
    private View captureView;
    private View stitchView;
    public VideoCaptureActivity_ViewBinding(VideoCaptureActivity target, View source) {
        this.target = target;

        View view;
        // Each required lookup fails at once when the id is absent or the view is of another type,
        // so a layout mismatch shows up at bind time.
        target.rootView = Utils.findRequiredViewAsType(source, R.id.cl_root, "field 'rootView'", XConstraintLayout.class);
        target.topBar = Utils.findRequiredViewAsType(source, R.id.cl_top_bar, "field 'topBar'", ConstraintLayout.class);
        target.bottomBar = Utils.findRequiredViewAsType(source, R.id.cl_bottom_bar, "field 'bottomBar'", ConstraintLayout.class);
        target.videoSv = Utils.findRequiredViewAsType(source, R.id.sv_video, "field 'videoSv'", SurfaceView.class);
        target.videoLayout = Utils.findRequiredViewAsType(source, R.id.fl_video_panel, "field 'videoLayout'", FrameLayout.class);
        target.videoMaskView = Utils.findRequiredView(source, R.id.view_surface_mask, "field 'videoMaskView'");
        target.transformView = Utils.findRequiredViewAsType(source, R.id.view_transform, "field 'transformView'", TransformView.class);

        view = Utils.findRequiredView(source, R.id.iv_back, "field 'backIv' and method 'clickBack'");
        target.backIv = Utils.castView(view, R.id.iv_back, "field 'backIv'", ImageView.class);
        backView = view;
        // The debounced listener adds its own repeat-click guard on top of the activity's 800 ms
        // throttle.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.clickBack();
            }
        });

        view = Utils.findRequiredView(source, R.id.iv_save, "field 'saveIv' and method 'clickSave'");
        target.saveIv = Utils.castView(view, R.id.iv_save, "field 'saveIv'", ImageView.class);
        saveView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.clickSave();
            }
        });

        view = Utils.findRequiredView(source, R.id.cl_capture, "field 'captureCl' and method 'clickCapture'");
        target.captureCl = Utils.castView(view, R.id.cl_capture, "field 'captureCl'", ConstraintLayout.class);
        captureView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.clickCapture();
            }
        });

        target.screenshotCl = Utils.findRequiredViewAsType(source, R.id.cl_screenshot, "field 'screenshotCl'", ConstraintLayout.class);
        target.stitchIv = Utils.findRequiredViewAsType(source, R.id.iv_stitch, "field 'stitchIv'", ImageView.class);
        target.stitchMask = Utils.findRequiredView(source, R.id.view_stitch_mask, "field 'stitchMask'");

        view = Utils.findRequiredView(source, R.id.rl_stitch, "field 'stitchRl' and method 'clickSwitch'");
        target.stitchRl = Utils.castView(view, R.id.rl_stitch, "field 'stitchRl'", RelativeLayout.class);
        stitchView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.clickSwitch();
            }
        });

        target.screenshotRv = Utils.findRequiredViewAsType(source, R.id.rv_screenshot, "field 'screenshotRv'", SmartRecyclerView.class);
    }

    @Override
    public void unbind() {
        VideoCaptureActivity target = this.target;
        // Clearing target first makes a second unbind throw instead of touching fields twice.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.rootView = null;
        target.topBar = null;
        target.bottomBar = null;
        target.videoSv = null;
        target.videoLayout = null;
        target.videoMaskView = null;
        target.transformView = null;
        target.backIv = null;
        target.saveIv = null;
        target.captureCl = null;
        target.screenshotCl = null;
        target.stitchIv = null;
        target.stitchMask = null;
        target.stitchRl = null;
        target.screenshotRv = null;

        // Listeners are removed so the views no longer hold the activity after unbinding.
        backView.setOnClickListener(null);
        backView = null;
        saveView.setOnClickListener(null);
        saveView = null;
        captureView.setOnClickListener(null);
        captureView = null;
        stitchView.setOnClickListener(null);
        stitchView = null;
    }
}
