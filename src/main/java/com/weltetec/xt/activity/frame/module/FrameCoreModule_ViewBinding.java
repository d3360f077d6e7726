/*
 * Connects FrameCoreModule to its views. The constructor finds each required view by id in the
 * given root, casts it and stores it in the module's fields. For the play, original, frame and
 * slow views it also installs a debouncing click listener that forwards to the matching module
 * method. Those four views are kept here so unbind can remove the listeners; unbind then clears
 * every bound field and may run only once.
 */
package com.weltetec.xt.activity.frame.module;

import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.XConstraintLayout;

public class FrameCoreModule_ViewBinding implements Unbinder {
    /**
     * Set in the constructor and cleared by unbind; null means the bindings are gone.
     */
    private FrameCoreModule target;

    private View playButtonView;
    private View originalMenuView;
    private View frameMenuView;
    private View slowPreviewView;

    /**
     * A required lookup fails when an id is missing from source, so the layout must hold every
     * listed view; the description strings name the field and method in that error.
     */
    public FrameCoreModule_ViewBinding(final FrameCoreModule target, View source) {
        this.target = target;

        target.rootView = Utils.findRequiredViewAsType(source, R.id.cl_root, "field 'rootView'", XConstraintLayout.class);
        target.bottomBar = Utils.findRequiredViewAsType(source, R.id.cl_bottom_bar, "field 'bottomBar'", ConstraintLayout.class);
        target.videoSv = Utils.findRequiredViewAsType(source, R.id.sv_video, "field 'videoSv'", SurfaceView.class);
        target.videoLayout = Utils.findRequiredViewAsType(source, R.id.fl_video_panel, "field 'videoLayout'", FrameLayout.class);
        // Stored as a plain View without a cast.
        target.videoMaskView = Utils.findRequiredView(source, R.id.view_surface_mask, "field 'videoMaskView'");

        View view;
        // Each clickable view is looked up once, cast for its field, remembered for unbind and
        // given a listener.
        view = Utils.findRequiredView(source, R.id.iv_play, "field 'playIv' and method 'clickPlay'");
        target.playIv = Utils.castView(view, R.id.iv_play, "field 'playIv'", ImageView.class);
        playButtonView = view;
        // ButterKnife's debouncing listener drops further clicks until the main thread has handled
        // the current one; this works on top of the module's own ClickThrottle checks.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.clickPlay();
            }
        });

        view = Utils.findRequiredView(source, R.id.tv_original_menu, "field 'originalMenuTv' and method 'clickOriginalMenu'");
        target.originalMenuTv = Utils.castView(view, R.id.tv_original_menu, "field 'originalMenuTv'", TextView.class);
        originalMenuView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.clickOriginalMenu();
            }
        });

        view = Utils.findRequiredView(source, R.id.tv_frame_menu, "field 'frameMenuTv' and method 'clickOfFrameMenu'");
        target.frameMenuTv = Utils.castView(view, R.id.tv_frame_menu, "field 'frameMenuTv'", TextView.class);
        frameMenuView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.clickOfFrameMenu();
            }
        });

        view = Utils.findRequiredView(source, R.id.tv_slow_btn, "field 'slowPreviewTv' and method 'clickSlowBtn'");
        target.slowPreviewTv = Utils.castView(view, R.id.tv_slow_btn, "field 'slowPreviewTv'", TextView.class);
        slowPreviewView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.clickSlowBtn();
            }
        });
    }

    @Override
    public void unbind() {
        FrameCoreModule target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        // Clears the target first so any repeated call fails at the null check.
        this.target = null;

        target.rootView = null;
        target.bottomBar = null;
        target.videoSv = null;
        target.videoLayout = null;
        target.videoMaskView = null;
        target.playIv = null;
        target.originalMenuTv = null;
        target.frameMenuTv = null;
        target.slowPreviewTv = null;

        // Removes each listener, so after unbind the views no longer reference the module.
        playButtonView.setOnClickListener(null);
        playButtonView = null;
        originalMenuView.setOnClickListener(null);
        originalMenuView = null;
        frameMenuView.setOnClickListener(null);
        frameMenuView = null;
        slowPreviewView.setOnClickListener(null);
        slowPreviewView = null;
    }
}
