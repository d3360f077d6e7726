/*
 * Connects CameraActivity to its layout: every view field the activity uses is looked up under
 * rootView, and the buttons that act are wired to its handler methods. The constructor must run
 * before the activity touches any of these fields. Each view that gets a listener is also kept in
 * a field of this class, so that unbind can later detach it. unbind undoes both steps: it nulls
 * the activity's view fields and clears each stored listener.
 */
package com.weltetec.xt.activity.camera;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.ShutterView;
import com.weltetec.xt.view.XConstraintLayout;
import com.weltetec.xt.view.camera.CameraAlbumView;
import com.weltetec.xt.view.camera.CameraModeView;

public class CameraActivity_ViewBinding implements Unbinder {
    /**
     * The bound activity, and also the "still bound" flag: unbind sets it to null, which is how a
     * second call is detected.
     */
    private CameraActivity activity;
    /**
     * Views that carry a listener. They are kept so unbind can detach from the same instances.
     * albumClickView and albumMenuClickView both lead to clickAlbum.
     */
    private View backClickView;
    private View vipClickView;
    private View flashClickView;
    private View contrastTouchView;
    private View albumClickView;
    private View proBarClickView;
    private View tvOriginalClickView;
    private View tvNaturalClickView;
    private View albumMenuClickView;

    /**
     * The lint suppression is needed because the contrast view gets a raw touch listener that
     * consumes events and never calls performClick.
     */
    @SuppressLint("ClickableViewAccessibility")
    public CameraActivity_ViewBinding(CameraActivity activity, View rootView) {
        this.activity = activity;
        // Each findRequired* call throws IllegalStateException if the id is missing or the view
        // has another type. The quoted text names the field in that message, so a layout mismatch
        // fails here rather than as a later null.
        activity.rootView = Utils.findRequiredViewAsType(rootView, R.id.cl_root, "field 'rootView'", XConstraintLayout.class);
        activity.cameraSv = Utils.findRequiredViewAsType(rootView, R.id.sv_camera, "field 'cameraSv'", SurfaceView.class);

        activity.panelBar = Utils.findRequiredViewAsType(rootView, R.id.cl_panel_bar, "field 'panelBar'", ConstraintLayout.class);
        activity.bottomBar = Utils.findRequiredViewAsType(rootView, com.weltetec.moledetect.R.id.ll_bottom_bar, "field 'bottomBar'", LinearLayout.class);
        activity.clBottomMenu = Utils.findRequiredViewAsType(rootView, R.id.cl_bottom_menu, "field 'clBottomMenu'", ConstraintLayout.class);
        activity.shutterView = Utils.findRequiredViewAsType(rootView, R.id.view_shutter, "field 'shutterView'", ShutterView.class);
        activity.videoDurationTv = Utils.findRequiredViewAsType(rootView, R.id.tv_video_duration, "field 'videoDurationTv'", TextView.class);
        activity.shootShutterTv = Utils.findRequiredViewAsType(rootView, R.id.tv_shoot_shutter, "field 'shootShutterTv'", TextView.class);

        // Views that need a handler are fetched once and then cast into the field. The same
        // instance is stored and given the listener, so it is the one unbind clears.
        View v = Utils.findRequiredView(rootView, com.weltetec.moledetect.R.id.iv_back, "field 'backIv' and method 'clickBack'");
        activity.backIv = Utils.castView(v, com.weltetec.moledetect.R.id.iv_back, "field 'backIv'", ImageView.class);
        backClickView = v;
        // DebouncingOnClickListener drops a click that follows too quickly on one it has just
        // handled, so a double tap calls clickBack only once.
        v.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                activity.clickBack();
            }
        });

        v = Utils.findRequiredView(rootView, R.id.iv_vip, "field 'vipIv' and method 'clickVip'");
        activity.vipIv = Utils.castView(v, R.id.iv_vip, "field 'vipIv'", ImageView.class);
        vipClickView = v;
        v.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                activity.clickVip();
            }
        });

        v = Utils.findRequiredView(rootView, R.id.ivFlash, "field 'ivFlash' and method 'onClickFlashBtn'");
        activity.ivFlash = Utils.castView(v, R.id.ivFlash, "field 'ivFlash'", ImageView.class);
        flashClickView = v;
        v.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                activity.onClickFlashBtn();
            }
        });

        activity.clTopBar = Utils.findRequiredViewAsType(rootView, R.id.clTopBar, "field 'clTopBar'", ConstraintLayout.class);
        activity.burstMenuIv = Utils.findRequiredViewAsType(rootView, R.id.iv_menu_burst, "field 'burstMenuIv'", ImageView.class);
        activity.ratioMenuIv = Utils.findRequiredViewAsType(rootView, R.id.iv_menu_ratio, "field 'ratioMenuIv'", ImageView.class);
        activity.moreMenuIv = Utils.findRequiredViewAsType(rootView, R.id.iv_menu_more, "field 'moreMenuIv'", ImageView.class);
        v = Utils.findRequiredView(rootView, R.id.iv_contrast, "field 'contrastIv' and method 'touchContrast'");
        activity.contrastIv = Utils.castView(v, R.id.iv_contrast, "field 'contrastIv'", ImageView.class);
        contrastTouchView = v;
        // A touch listener is used here instead of a click listener, so touchContrast sees every
        // MotionEvent from down to up. Returning true consumes them all, so this view gets no
        // click or long-press handling of its own.
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                activity.touchContrast(event);
                return true;
            }
        });
        v = Utils.findRequiredView(rootView, R.id.view_album_menu, "field 'albumView' and method 'clickAlbum'");
        activity.albumView = Utils.castView(v, R.id.view_album_menu, "field 'albumView'", CameraAlbumView.class);
        albumClickView = v;
        v.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                activity.clickAlbum();
            }
        });

        activity.focalLengthTv = Utils.findRequiredViewAsType(rootView, R.id.tv_focal_length, "field 'focalLengthTv'", TextView.class);
        activity.resetTv = Utils.findRequiredViewAsType(rootView, R.id.tv_panel_reset, "field 'resetTv'", TextView.class);

        v = Utils.findRequiredView(rootView, R.id.rl_pro_bar, "field 'proBar' and method 'clickProBar'");
        activity.proBar = Utils.castView(v, R.id.rl_pro_bar, "field 'proBar'", RelativeLayout.class);
        proBarClickView = v;
        v.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                activity.clickProBar();
            }
        });

        activity.cameraModeView = Utils.findRequiredViewAsType(rootView, R.id.view_camera_mode, "field 'cameraModeView'", CameraModeView.class);

        activity.clPreset = Utils.findRequiredViewAsType(rootView, R.id.clPreset, "field 'clPreset'", ConstraintLayout.class);

        v = Utils.findRequiredView(rootView, R.id.tvOriginal, "field 'tvOriginal' and method 'clickOriginal'");
        activity.tvOriginal = Utils.castView(v, R.id.tvOriginal, "field 'tvOriginal'", TextView.class);
        tvOriginalClickView = v;
        v.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                activity.clickOriginal();
            }
        });

        v = Utils.findRequiredView(rootView, R.id.tvNatural, "field 'tvNatural' and method 'clickNatural'");
        activity.tvNatural = Utils.castView(v, R.id.tvNatural, "field 'tvNatural'", TextView.class);
        tvNaturalClickView = v;
        v.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                activity.clickNatural();
            }
        });

        // This is a second route to clickAlbum and binds only a handler, with no field.
        // CameraShotModule.loadAlbumThumb makes either this text view or the thumbnail view
        // visible, depending on whether a latest media exists, so both need the handler.
        v = Utils.findRequiredView(rootView, R.id.tv_album_menu, "method 'clickAlbum'");
        albumMenuClickView = v;
        v.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                activity.clickAlbum();
            }
        });
    }

    /**
     * This may run at most once. After it, the activity's bound view fields are null and must not
     * be used.
     */
    @Override
    public void unbind() {
        CameraActivity target = this.activity;
        if (target == null) {
            // A second unbind lands here because the first call nulled activity before doing
            // anything else.
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.activity = null;

        target.rootView = null;
        target.cameraSv = null;
        target.panelBar = null;
        target.bottomBar = null;
        target.clBottomMenu = null;
        target.shutterView = null;
        target.videoDurationTv = null;
        target.shootShutterTv = null;

        target.backIv = null;
        target.vipIv = null;
        target.ivFlash = null;
        target.clTopBar = null;
        target.burstMenuIv = null;
        target.ratioMenuIv = null;
        target.moreMenuIv = null;
        target.contrastIv = null;
        target.albumView = null;
        target.focalLengthTv = null;
        target.resetTv = null;
        target.proBar = null;
        target.cameraModeView = null;
        target.clPreset = null;
        target.tvOriginal = null;
        target.tvNatural = null;

        // Listeners are detached so these views stop calling into the activity after unbind. The
        // contrast view clears its touch listener and the others clear their click listeners,
        // matching how each was attached.
        this.backClickView.setOnClickListener(null);
        this.backClickView = null;
        this.vipClickView.setOnClickListener(null);
        this.vipClickView = null;
        this.flashClickView.setOnClickListener(null);
        this.flashClickView = null;
        this.contrastTouchView.setOnTouchListener(null);
        this.contrastTouchView = null;
        this.albumClickView.setOnClickListener(null);
        this.albumClickView = null;
        this.proBarClickView.setOnClickListener(null);
        this.proBarClickView = null;
        this.tvOriginalClickView.setOnClickListener(null);
        this.tvOriginalClickView = null;
        this.tvNaturalClickView.setOnClickListener(null);
        this.tvNaturalClickView = null;
        this.albumMenuClickView.setOnClickListener(null);
        this.albumMenuClickView = null;
    }
}
