/*
 * Binds an EditCutoutPanel's lists, seek bars, text labels, containers and image views from an
 * inflated layout, and routes five clickable views to panel methods. The constructor assigns each
 * field by resource id and attaches debouncing click listeners that call clickBlendAuto,
 * callSelectNone, clickCutout, clickCutoutBack or clickCutoutDone on the panel. unbind nulls every
 * panel field and detaches each listener through the views kept here. It must run once, after
 * construction.
 */
package com.weltetec.xt.activity.image.panel;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.AdjustSeekBar;
import com.prilaren.album.view.SmartRecyclerView;

public class EditCutoutPanel_ViewBinding implements Unbinder {
    private EditCutoutPanel target;

    /**
     * These five views are held only so that unbind can remove their click listeners, which
     * capture the panel.
     */
    private View blendAutoView;
    private View noneButton;
    private View cutoutButton;
    private View backView;
    private View doneView;

    public EditCutoutPanel_ViewBinding(final EditCutoutPanel target, View source) {
        this.target = target;

        target.mRvTab = Utils.findRequiredViewAsType(source, R.id.rv_cutout_tab, "field 'mRvTab'", RecyclerView.class);
        target.mRvBackground = Utils.findRequiredViewAsType(source, R.id.rv_cutout_background, "field 'mRvBackground'", SmartRecyclerView.class);
        target.mRvCutout = Utils.findRequiredViewAsType(source, R.id.rv_cutout_cutout_tab, "field 'mRvCutout'", RecyclerView.class);
        target.mRvMenu = Utils.findRequiredViewAsType(source, R.id.rv_cutout_menu, "field 'mRvMenu'", RecyclerView.class);
        target.noneIv = Utils.findRequiredViewAsType(source, R.id.iv_cutout_none, "field 'noneIv'", ImageView.class);
        View view;
        // The view is found untyped first, so the same reference can be cast into the field and
        // also given a click listener; the message names both the field and the method.
        target.mIvCutoutBlendAuto = Utils.castView(view = Utils.findRequiredView(source, R.id.iv_cutout_blend_auto, "field 'mIvCutoutBlendAuto' and method 'clickBlendAuto'"), R.id.iv_cutout_blend_auto, "field 'mIvCutoutBlendAuto'", ImageView.class);
        blendAutoView = view;
        // DebouncingOnClickListener drops rapid repeat taps, so a double tap triggers
        // clickBlendAuto once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.clickBlendAuto();
            }
        });
        target.mTvBlendAutoOff = Utils.findRequiredViewAsType(source, R.id.tv_blend_auto_off, "field 'mTvBlendAutoOff'", TextView.class);
        target.mTvBlendAutoOn = Utils.findRequiredViewAsType(source, R.id.tv_blend_auto_on, "field 'mTvBlendAutoOn'", TextView.class);
        target.mClCutoutPanel = Utils.findRequiredViewAsType(source, R.id.cl_cutout_panel, "field 'mClCutoutPanel'", ConstraintLayout.class);
        target.mClCutout = Utils.findRequiredViewAsType(source, R.id.cl_cutout, "field 'mClCutout'", ConstraintLayout.class);
        target.mClCutoutBackground = Utils.findRequiredViewAsType(source, R.id.cl_cutout_background, "field 'mClCutoutBackground'", ConstraintLayout.class);
        target.mClCutoutBlend = Utils.findRequiredViewAsType(source, R.id.cl_cutout_blend, "field 'mClCutoutBlend'", ConstraintLayout.class);
        target.mClCutoutCutout = Utils.findRequiredViewAsType(source, R.id.cl_cutout_cutout, "field 'mClCutoutCutout'", ConstraintLayout.class);
        target.mSbBlend = Utils.findRequiredViewAsType(source, R.id.sb_cutout_blend, "field 'mSbBlend'", AdjustSeekBar.class);
        target.mSbWhite = Utils.findRequiredViewAsType(source, R.id.sb_cutout_white, "field 'mSbWhite'", AdjustSeekBar.class);
        target.mSbExposure = Utils.findRequiredViewAsType(source, R.id.sb_cutout_exposure, "field 'mSbExposure'", AdjustSeekBar.class);
        target.mSbCutoutBlend = Utils.findRequiredViewAsType(source, R.id.sb_cutout_cutout_blend, "field 'mSbCutoutBlend'", AdjustSeekBar.class);
        target.mSbCutoutPencil = Utils.findRequiredViewAsType(source, R.id.sb_cutout_cutout_pencil, "field 'mSbCutoutPencil'", AdjustSeekBar.class);
        View view1;
        // This button gets no panel field, only a listener, so it is reachable only through
        // noneButton.
        noneButton = view1 = Utils.findRequiredView(source, R.id.btn_cutout_none, "method 'callSelectNone'");
        view1.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.callSelectNone();
            }
        });
        View view2;
        cutoutButton = view2 = Utils.findRequiredView(source, R.id.btn_cutout_cutout, "method 'clickCutout'");
        view2.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.clickCutout();
            }
        });
        View view3;
        backView = view3 = Utils.findRequiredView(source, R.id.iv_cutout_back, "method 'clickCutoutBack'");
        view3.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.clickCutoutBack();
            }
        });
        View view4;
        doneView = view4 = Utils.findRequiredView(source, R.id.iv_cutout_done, "method 'clickCutoutDone'");
        view4.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.clickCutoutDone();
            }
        });
    }

    @Override
    public void unbind() {
        EditCutoutPanel target = this.target;
        // A repeated unbind fails here, before any listener or field is touched.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mRvTab = null;
        target.mRvBackground = null;
        target.mRvCutout = null;
        target.mRvMenu = null;
        target.noneIv = null;
        target.mIvCutoutBlendAuto = null;
        target.mTvBlendAutoOff = null;
        target.mTvBlendAutoOn = null;
        target.mClCutoutPanel = null;
        target.mClCutout = null;
        target.mClCutoutBackground = null;
        target.mClCutoutBlend = null;
        target.mClCutoutCutout = null;
        target.mSbBlend = null;
        target.mSbWhite = null;
        target.mSbExposure = null;
        target.mSbCutoutBlend = null;
        target.mSbCutoutPencil = null;

        // Removing each listener releases the anonymous classes that capture the panel, so the
        // views no longer keep it reachable.
        blendAutoView.setOnClickListener(null);
        blendAutoView = null;
        noneButton.setOnClickListener(null);
        noneButton = null;
        cutoutButton.setOnClickListener(null);
        cutoutButton = null;
        backView.setOnClickListener(null);
        backView = null;
        doneView.setOnClickListener(null);
        doneView = null;
    }
}
