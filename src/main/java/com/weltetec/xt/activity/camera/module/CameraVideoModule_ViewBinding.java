/*
 * Binds CameraVideoModule's annotated fields and click handlers to views found under a source
 * view, and clears them again on unbind.
 */
package com.weltetec.xt.activity.camera.module;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;

public class CameraVideoModule_ViewBinding implements Unbinder {
    private CameraVideoModule target;

    private View deleteVideoView;
    private View shootShutterView;
    private View saveVideoView;

    /**
     * Required lookups throw, naming the quoted field or method, when a view is missing. The
     * delete view is both assigned to deleteVideoTv and given a click handler. The module's
     * ClickThrottle checks run inside these debouncing listeners.
     */
    public CameraVideoModule_ViewBinding(final CameraVideoModule target, View source) {
        this.target = target;

        target.videoDurationTv = Utils.findRequiredViewAsType(source, R.id.tv_video_duration, "field 'videoDurationTv'", TextView.class);
        View view = Utils.findRequiredView(source, R.id.tv_video_delete_menu, "field 'deleteVideoTv' and method 'onClickDeleteVideoBtn'");
        target.deleteVideoTv = Utils.castView(view, R.id.tv_video_delete_menu, "field 'deleteVideoTv'", TextView.class);
        deleteVideoView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickDeleteVideoBtn();
            }
        });
        view = Utils.findRequiredView(source, R.id.tv_shoot_shutter, "method 'onClickShootBtn'");
        shootShutterView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickShootBtn();
            }
        });
        view = Utils.findRequiredView(source, R.id.tv_video_save_menu, "method 'onClickSaveVideoBtn'");
        saveVideoView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickSaveVideoBtn();
            }
        });
    }

    @Override
    public void unbind() {
        CameraVideoModule target = this.target;
        // A second unbind throws, because target is cleared on the first call.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.videoDurationTv = null;
        target.deleteVideoTv = null;

        // Removing the listeners stops these views from calling into the module after unbind.
        deleteVideoView.setOnClickListener(null);
        deleteVideoView = null;
        shootShutterView.setOnClickListener(null);
        shootShutterView = null;
        saveVideoView.setOnClickListener(null);
        saveVideoView = null;
    }
}
