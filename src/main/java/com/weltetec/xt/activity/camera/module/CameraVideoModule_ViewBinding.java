package com.weltetec.xt.activity.camera.module;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.c.b_2;
import butterknife.c.c_2;

import com.cherisher.face.beauty.editor.R;

/**
 * Sets CameraVideoModule's package-private views and handlers, so this class must stay in that
 * package. The delete menu view is both a bound field and a click target.
 */
public class CameraVideoModule_ViewBinding implements Unbinder {
    private CameraVideoModule target;

    private View deleteVideoView;
    private View shootShutterView;
    private View saveVideoView;

    public CameraVideoModule_ViewBinding(final CameraVideoModule target, View source) {
        this.target = target;

        target.videoDurationTv = c_2.c(source, R.id.tv_video_duration, "field 'videoDurationTv'", TextView.class);
        View view = c_2.b(source, R.id.tv_video_delete_menu, "field 'deleteVideoTv' and method 'onClickDeleteVideoBtn'");
        target.deleteVideoTv = c_2.a(view, R.id.tv_video_delete_menu, "field 'deleteVideoTv'", TextView.class);
        deleteVideoView = view;
        view.setOnClickListener(new b_2() {
            @Override
            public void a(View p0) {
                target.onClickDeleteVideoBtn();
            }
        });
        view = c_2.b(source, R.id.tv_shoot_shutter, "method 'onClickShootBtn'");
        shootShutterView = view;
        view.setOnClickListener(new b_2() {
            @Override
            public void a(View p0) {
                target.onClickShootBtn();
            }
        });
        view = c_2.b(source, R.id.tv_video_save_menu, "method 'onClickSaveVideoBtn'");
        saveVideoView = view;
        view.setOnClickListener(new b_2() {
            @Override
            public void a(View p0) {
                target.onClickSaveVideoBtn();
            }
        });
    }

    /**
     * The target is nulled first, so a second call throws IllegalStateException. Listeners are
     * removed so the views no longer call into the module.
     */
    @Override
    public void unbind() {
        CameraVideoModule target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.videoDurationTv = null;
        target.deleteVideoTv = null;

        deleteVideoView.setOnClickListener(null);
        deleteVideoView = null;
        shootShutterView.setOnClickListener(null);
        shootShutterView = null;
        saveVideoView.setOnClickListener(null);
        saveVideoView = null;
    }
}
