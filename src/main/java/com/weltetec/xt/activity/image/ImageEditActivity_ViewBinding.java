/*
 * Connects the image editing screen's layout to an ImageEditActivity: it finds each required view
 * by resource id, stores it in the activity's fields, and routes taps and touches to the
 * activity's handler methods. The constructor performs all lookups and listener setup against the
 * given source view. For each view that gets a listener, it also keeps a private reference so that
 * unbind can detach that listener later. unbind must run exactly once after construction; it nulls
 * every bound activity field and removes every listener, and a second call throws.
 */
package com.weltetec.xt.activity.image;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.ProView;
import com.weltetec.xt.view.SmartConstraintLayout;
import com.weltetec.xt.view.XConstraintLayout;
import com.weltetec.xt.view.export.ImageExportView;
import com.weltetec.xt.view.manual.TransformView;
import com.prilaren.album.view.SmartRecyclerView;

/**
 * Implements Unbinder so the owner can release every binding in one call. The target reference
 * doubles as the bound/unbound flag that unbind checks.
 */
public class ImageEditActivity_ViewBinding implements Unbinder {
    /**
     * Non-null from construction until unbind; unbind reads it to detect a repeated call and then
     * sets it to null.
     */
    private ImageEditActivity target;

    /**
     * Each of these fourteen fields holds a view that received a listener: thirteen click
     * listeners plus one touch listener. unbind needs them to detach the listeners after it has
     * already nulled the matching activity fields.
     */
    private View backView;
    private View saveView;
    private View resolutionView;
    private View opCancelView;
    private View opDoneView;
    private View tutorialsView;
    private View undoView;
    private View redoView;
    private View proTipView;
    private View contrastView;
    private View autoView;
    private View manualView;
    private View exportBtnView;
    private View fitCenterView;

    /**
     * The contrast view's touch listener consumes events without calling performClick, which lint
     * reports for accessibility; the annotation silences that warning for this constructor.
     */
    @SuppressLint("ClickableViewAccessibility")
    public ImageEditActivity_ViewBinding(ImageEditActivity target, View source) {
        // Saved before any lookup so that unbind can later reach the same activity; the anonymous
        // listeners below capture the parameter itself.
        this.target = target;

        // Reused as a scratch slot for each view that gets a handler: it is looked up, cast into
        // the activity field, copied into a private field and then given its listener.
        View view;
        // Each required lookup fails with an exception if the id is absent from source or the view
        // is not of the given class. The quoted text names the field in that error message.
        target.rootView = Utils.findRequiredViewAsType(source, R.id.cl_root, "field 'rootView'", XConstraintLayout.class);
        target.surfaceLayout = Utils.findRequiredViewAsType(source, R.id.fl_video_layout, "field 'surfaceLayout'", FrameLayout.class);
        target.controlLayout = Utils.findRequiredViewAsType(source, R.id.fl_control, "field 'controlLayout'", FrameLayout.class);
        target.renderSv = Utils.findRequiredViewAsType(source, R.id.sv_render, "field 'renderSv'", SurfaceView.class);
        // Looked up without a target class, so the activity field only needs to accept a plain
        // View.
        target.surfaceMaskView = Utils.findRequiredView(source, R.id.view_surface_mask, "field 'surfaceMaskView'");
        target.transformView = Utils.findRequiredViewAsType(source, R.id.view_transform, "field 'transformView'", TransformView.class);
        target.topBar = Utils.findRequiredViewAsType(source, R.id.cl_top_bar_image, "field 'topBar'", SmartConstraintLayout.class);
        target.bottomBar = Utils.findRequiredViewAsType(source, R.id.clBottomArea, "field 'bottomBar'", ConstraintLayout.class);
        target.bottomTab = Utils.findRequiredViewAsType(source, R.id.clBottomTab, "field 'bottomTab'", ConstraintLayout.class);
        target.rlBottomMenu = Utils.findRequiredViewAsType(source, R.id.rl_bottom_menu, "field 'rlBottomMenu'", SmartRecyclerView.class);
        target.bottomPanel = Utils.findRequiredViewAsType(source, R.id.clBottomPanel, "field 'bottomPanel'", ConstraintLayout.class);
        target.mainMenusRv = Utils.findRequiredViewAsType(source, R.id.rv_main_menus, "field 'mainMenusRv'", SmartRecyclerView.class);
        target.splitView = Utils.findRequiredView(source, R.id.splitView, "field 'splitView'");
        target.splitView2 = Utils.findRequiredView(source, R.id.split_view_2, "field 'splitView2'");
        target.bgMainMenus = Utils.findRequiredView(source, R.id.bg_main_menus, "field 'bgMainMenus'");
        target.subMenusBgView = Utils.findRequiredView(source, R.id.bg_sub_menus, "field 'subMenusBgView'");
        target.subMenusRv = Utils.findRequiredViewAsType(source, R.id.rv_sub_menus, "field 'subMenusRv'", SmartRecyclerView.class);
        // Views with handlers use two steps: a plain lookup whose description names both the field
        // and the method, then castView to the field's type. The uncast View object is what
        // backView keeps.
        view = Utils.findRequiredView(source, R.id.ivEditBack, "field 'backIv' and method 'clickBack'");
        target.backIv = Utils.castView(view, R.id.ivEditBack, "field 'backIv'", ImageView.class);
        backView = view;
        // The debouncing listener drops a repeated click that arrives right after one it has just
        // handled. This means a quick double tap calls clickBack only once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.clickBack();
            }
        });
        view = Utils.findRequiredView(source, R.id.ivEditSave, "field 'saveIv' and method 'clickSave'");
        target.saveIv = Utils.castView(view, R.id.ivEditSave, "field 'saveIv'", ImageView.class);
        saveView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.clickSave();
            }
        });
        view = Utils.findRequiredView(source, R.id.rl_resolution, "field 'resolutionRl' and method 'clickResolution'");
        target.resolutionRl = Utils.castView(view, R.id.rl_resolution, "field 'resolutionRl'", RelativeLayout.class);
        resolutionView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.clickResolution();
            }
        });
        // No handler is attached to the export view, so no private reference to it is kept and
        // unbind only nulls the activity field.
        target.exportView = Utils.findRequiredViewAsType(source, R.id.view_export, "field 'exportView'", ImageExportView.class);
        view = Utils.findRequiredView(source, R.id.ivCancel, "field 'opCancelIv' and method 'clickOpCancel'");
        target.opCancelIv = Utils.castView(view, R.id.ivCancel, "field 'opCancelIv'", ImageView.class);
        opCancelView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.clickOpCancel();
            }
        });
        view = Utils.findRequiredView(source, R.id.ivCheck, "field 'opDoneIv' and method 'clickOpDone'");
        target.opDoneIv = Utils.castView(view, R.id.ivCheck, "field 'opDoneIv'", ImageView.class);
        opDoneView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.clickOpDone();
            }
        });
        view = Utils.findRequiredView(source, R.id.iv_tutorials, "field 'tutorialsIv' and method 'clickTutorials'");
        target.tutorialsIv = Utils.castView(view, R.id.iv_tutorials, "field 'tutorialsIv'", ImageView.class);
        tutorialsView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.clickTutorials();
            }
        });
        view = Utils.findRequiredView(source, R.id.iv_undo, "field 'undoIv' and method 'clickUndo'");
        target.undoIv = Utils.castView(view, R.id.iv_undo, "field 'undoIv'", ImageView.class);
        undoView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.clickUndo();
            }
        });
        view = Utils.findRequiredView(source, R.id.iv_redo, "field 'redoIv' and method 'clickRedo'");
        target.redoIv = Utils.castView(view, R.id.iv_redo, "field 'redoIv'", ImageView.class);
        redoView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.clickRedo();
            }
        });
        // Only the field is bound here; taps on the undo background are not routed anywhere by
        // this class.
        target.undoBgIv = Utils.findRequiredViewAsType(source, R.id.ivUndoBg, "field 'undoBgIv'", ImageView.class);
        view = Utils.findRequiredView(source, R.id.view_pro_top, "field 'proView' and method 'clickProTip'");
        target.proView = Utils.castView(view, R.id.view_pro_top, "field 'proView'", ProView.class);
        proTipView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.clickProTip();
            }
        });
        // A touch listener is used instead of a click listener so that touchContrast sees every
        // MotionEvent of the gesture, from the first press through any moves to the release.
        view = Utils.findRequiredView(source, R.id.iv_contrast, "field 'contrastIv' and method 'touchContrast'");
        target.contrastIv = Utils.castView(view, R.id.iv_contrast, "field 'contrastIv'", ImageView.class);
        contrastView = view;
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                target.touchContrast(event);
                // Returning true for ACTION_DOWN is what makes the view keep receiving the rest of
                // the gesture. It also stops the view's own click and long-press handling from
                // running.
                return true;
            }
        });
        // These labels and indicator lines are bound without handlers; the clAuto and clManual
        // containers below take the taps for the same rows.
        target.tvPanelName = Utils.findRequiredViewAsType(source, R.id.tvPanelName, "field 'tvPanelName'", TextView.class);
        target.tvAuto = Utils.findRequiredViewAsType(source, R.id.tvAuto, "field 'tvAuto'", TextView.class);
        target.autoLineView = Utils.findRequiredView(source, R.id.autoLineView, "field 'autoLineView'");
        target.tvManual = Utils.findRequiredViewAsType(source, R.id.tvManual, "field 'tvManual'", TextView.class);
        target.manualLineView = Utils.findRequiredView(source, R.id.manualLineView, "field 'manualLineView'");
        view = Utils.findRequiredView(source, R.id.clAuto, "field 'clAuto' and method 'clickAuto'");
        target.clAuto = Utils.castView(view, R.id.clAuto, "field 'clAuto'", ConstraintLayout.class);
        autoView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.clickAuto();
            }
        });
        view = Utils.findRequiredView(source, R.id.clManual, "field 'clManual' and method 'clickManual'");
        target.clManual = Utils.castView(view, R.id.clManual, "field 'clManual'", ConstraintLayout.class);
        manualView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.clickManual();
            }
        });
        // The field name clUndoAra is paired with the id clUndoArea exactly as written; both must
        // stay in step with the activity field and the layout.
        target.clUndoAra = Utils.findRequiredViewAsType(source, R.id.clUndoArea, "field 'clUndoAra'", ConstraintLayout.class);
        view = Utils.findRequiredView(source, R.id.tvExport, "field 'tvExport' and method 'onClickExportBtn'");
        target.tvExport = Utils.castView(view, R.id.tvExport, "field 'tvExport'", TextView.class);
        exportBtnView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickExportBtn();
            }
        });
        target.flAbovePanelContainer = Utils.findRequiredViewAsType(source, R.id.fl_above_panel_container, "field 'flAbovePanelContainer'", FrameLayout.class);
        target.ivPanelTopShadow = Utils.findRequiredViewAsType(source, R.id.iv_panel_top_shadow, "field 'ivPanelTopShadow'", ImageView.class);
        target.ivIcon = Utils.findRequiredViewAsType(source, R.id.ivIcon, "field 'ivIcon'", ImageView.class);
        target.multiFaceIv = Utils.findRequiredViewAsType(source, R.id.iv_multi_face, "field 'multiFaceIv'", ImageView.class);
        target.multiBodyIv = Utils.findRequiredViewAsType(source, R.id.iv_multi_body, "field 'multiBodyIv'", ImageView.class);
        // The fit-center control is bound as a CardView, so the activity field must be declared as
        // CardView or a supertype.
        view = Utils.findRequiredView(source, R.id.cv_btn_fit_center, "field 'cvBtnFitCenter' and method 'onBtnFitCenterClick'");
        target.cvBtnFitCenter = Utils.castView(view, R.id.cv_btn_fit_center, "field 'cvBtnFitCenter'", CardView.class);
        fitCenterView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onBtnFitCenterClick();
            }
        });
        target.ivCancelBg = Utils.findRequiredViewAsType(source, R.id.ivCancelBg, "field 'ivCancelBg'", ImageView.class);
        target.ivDoneBg = Utils.findRequiredViewAsType(source, R.id.ivDoneBg, "field 'ivDoneBg'", ImageView.class);
    }

    /**
     * Releases the bindings in a fixed order: claim and clear target, null every activity field,
     * then detach the listeners. Each anonymous listener captured the activity, so detaching it
     * drops the view's reference back to the activity.
     */
    @Override
    public void unbind() {
        ImageEditActivity target = this.target;
        // A second call finds target already null and fails here instead of touching fields a
        // second time.
        if (target == null)
            throw new IllegalStateException("Bindings already cleared.");
        // Cleared before any other work so that even an exception later in this method leaves the
        // object marked as unbound.
        this.target = null;

        // Every field the constructor assigned is set to null here, so the activity no longer
        // holds views from this layout. A field added to the constructor needs a matching line in
        // this list.
        target.rootView = null;
        target.surfaceLayout = null;
        target.controlLayout = null;
        target.renderSv = null;
        target.surfaceMaskView = null;
        target.transformView = null;
        target.topBar = null;
        target.bottomBar = null;
        target.bottomTab = null;
        target.rlBottomMenu = null;
        target.bottomPanel = null;
        target.mainMenusRv = null;
        target.splitView = null;
        target.splitView2 = null;
        target.bgMainMenus = null;
        target.subMenusBgView = null;
        target.subMenusRv = null;
        target.backIv = null;
        target.saveIv = null;
        target.resolutionRl = null;
        target.exportView = null;
        target.opCancelIv = null;
        target.opDoneIv = null;
        target.tutorialsIv = null;
        target.undoIv = null;
        target.redoIv = null;
        target.undoBgIv = null;
        target.proView = null;
        target.contrastIv = null;
        target.tvPanelName = null;
        target.tvAuto = null;
        target.autoLineView = null;
        target.tvManual = null;
        target.manualLineView = null;
        target.clAuto = null;
        target.clManual = null;
        target.clUndoAra = null;
        target.tvExport = null;
        target.flAbovePanelContainer = null;
        target.ivPanelTopShadow = null;
        target.ivIcon = null;
        target.multiFaceIv = null;
        target.multiBodyIv = null;
        target.cvBtnFitCenter = null;
        target.ivCancelBg = null;
        target.ivDoneBg = null;

        // Listeners are removed through the private references because the activity fields were
        // nulled above. After this the views no longer reach the activity through a listener.
        backView.setOnClickListener(null);
        backView = null;
        saveView.setOnClickListener(null);
        saveView = null;
        resolutionView.setOnClickListener(null);
        resolutionView = null;
        opCancelView.setOnClickListener(null);
        opCancelView = null;
        opDoneView.setOnClickListener(null);
        opDoneView = null;
        tutorialsView.setOnClickListener(null);
        tutorialsView = null;
        undoView.setOnClickListener(null);
        undoView = null;
        redoView.setOnClickListener(null);
        redoView = null;
        proTipView.setOnClickListener(null);
        proTipView = null;
        // The contrast view got a touch listener rather than a click listener, so it is cleared
        // with setOnTouchListener; clearing it with setOnClickListener would leave the touch
        // handler attached.
        contrastView.setOnTouchListener(null);
        contrastView = null;
        autoView.setOnClickListener(null);
        autoView = null;
        manualView.setOnClickListener(null);
        manualView = null;
        exportBtnView.setOnClickListener(null);
        exportBtnView = null;
        fitCenterView.setOnClickListener(null);
        // The last private reference is cleared, so this binder keeps no view reference once
        // unbind returns.
        fitCenterView = null;
    }
}
