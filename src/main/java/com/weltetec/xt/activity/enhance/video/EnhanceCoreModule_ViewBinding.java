/*
 * Connects EnhanceCoreModule to its layout: the constructor looks up each required view by id,
 * stores it into the module's fields and wires click listeners for the four tappable views, and
 * unbind reverses all of it. ButterKnife.bind in the module finds this class by the target's class
 * name plus the _ViewBinding suffix. Each listener is a DebouncingOnClickListener calling one
 * module method, so the module's own ClickThrottle checks sit on top of that debounce.
 */
package com.weltetec.xt.activity.enhance.video;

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

public class EnhanceCoreModule_ViewBinding implements Unbinder {

    /**
     * Set to null by unbind; a second unbind finds it null and throws.
     */
    private EnhanceCoreModule target;

    /**
     * Kept so unbind can detach the listeners after the module's fields are cleared.
     */
    private View playView;
    private View originalMenuView;
    private View enhanceMenuView;
    private View retryMenuView;

    public EnhanceCoreModule_ViewBinding(final EnhanceCoreModule target, View source) {
        this.target = target;

        // findRequiredViewAsType throws if the id is missing or the view has another type; the
        // quoted text names the field in that error.
        target.rootView = Utils.findRequiredViewAsType(source, R.id.cl_root, "field 'rootView'", XConstraintLayout.class);
        target.bottomBar = Utils.findRequiredViewAsType(source, R.id.cl_bottom_bar, "field 'bottomBar'", ConstraintLayout.class);
        target.videoSv = Utils.findRequiredViewAsType(source, R.id.sv_video, "field 'videoSv'", SurfaceView.class);
        target.videoLayout = Utils.findRequiredViewAsType(source, R.id.fl_video_panel, "field 'videoLayout'", FrameLayout.class);
        // videoMaskView is declared as a plain View, so no type check is needed.
        target.videoMaskView = Utils.findRequiredView(source, R.id.view_surface_mask, "field 'videoMaskView'");
        View view;
        // One lookup serves both the field and the click handler; castView then checks the type
        // against ImageView.
        view = Utils.findRequiredView(source, R.id.iv_play, "field 'playIv' and method 'clickPlay'");
        target.playIv = Utils.castView(view, R.id.iv_play, "field 'playIv'", ImageView.class);
        playView = view;
        // The listener captures the constructor's target parameter, so it keeps calling that
        // module until unbind removes it.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.clickPlay();
            }
        });
        view = Utils.findRequiredView(source, R.id.tv_original_menu, "field 'originalMenuTv' and method 'clickOriginalMenu'");
        target.originalMenuTv = Utils.castView(view, R.id.tv_original_menu, "field 'originalMenuTv'", TextView.class);
        originalMenuView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.clickOriginalMenu();
            }
        });
        view = Utils.findRequiredView(source, R.id.tv_enhance_menu, "field 'enhanceMenuTv' and method 'clickEnhanceMenu'");
        target.enhanceMenuTv = Utils.castView(view, R.id.tv_enhance_menu, "field 'enhanceMenuTv'", TextView.class);
        enhanceMenuView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.clickEnhanceMenu();
            }
        });
        view = Utils.findRequiredView(source, R.id.tv_retry_menu, "field 'retryMenuTv' and method 'clickRetryMenu'");
        target.retryMenuTv = Utils.castView(view, R.id.tv_retry_menu, "field 'retryMenuTv'", TextView.class);
        retryMenuView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.clickRetryMenu();
            }
        });
    }

    @Override
    public void unbind() {
        EnhanceCoreModule target = this.target;
        // Guards against double unbinding; the module's onDestroy nulls its Unbinder after one
        // call.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Nulling the fields drops the module's references to the views.
        target.rootView = null;
        target.bottomBar = null;
        target.videoSv = null;
        target.videoLayout = null;
        target.videoMaskView = null;
        target.playIv = null;
        target.originalMenuTv = null;
        target.enhanceMenuTv = null;
        target.retryMenuTv = null;

        // Removing each listener drops the captured module reference held by the view.
        playView.setOnClickListener(null);
        playView = null;
        originalMenuView.setOnClickListener(null);
        originalMenuView = null;
        enhanceMenuView.setOnClickListener(null);
        enhanceMenuView = null;
        retryMenuView.setOnClickListener(null);
        retryMenuView = null;
    }
}
