/*
 * Binds the video editing screen's views into fields of VideoEditActivity and attaches click
 * handlers for play, back, save, resolution, cancel, done, tutorials and the pro tip. The
 * constructor looks up each id under the given root view and checks its type; for a clickable view
 * it also keeps the view in a private field. Unbind then nulls every activity field and detaches
 * those eight listeners. The two calls are paired: unbind relies on the constructor having set
 * target and the click views, and it cannot run twice.
 */
package com.weltetec.xt.activity.video;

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
import com.weltetec.xt.view.export.VideoExportView;
import com.weltetec.xt.view.manual.TransformView;
import com.weltetec.xt.view.seekbar.VideoThumbnailBar;
import com.prilaren.album.view.SmartRecyclerView;

/**
 * Holds the activity only between construction and unbind; it writes the activity's view fields
 * directly rather than through setters.
 */
public class VideoEditActivity_ViewBinding implements Unbinder {
  private VideoEditActivity target;

  /**
   * Each click-bound view is kept here only so unbind can remove its listener; views bound without
   * a click handler are not stored.
   */
  private View playView;
  private View backView;
  private View saveView;
  private View resolutionView;
  private View cancelView;
  private View doneView;
  private View tutorialsView;
  private View proTipView;

  /**
   * Every lookup is required: a missing id, or a view of the wrong type, stops binding with an
   * exception whose message includes the field or method from the description string.
   */
  public VideoEditActivity_ViewBinding(VideoEditActivity activity, View view) {
    target = activity;

    View view1;
    // findRequiredViewAsType does the lookup and the type cast in one step, so the class argument
    // must match the view type in the layout.
    activity.rootView = Utils.findRequiredViewAsType(view, R.id.cl_root, "field 'rootView'", XConstraintLayout.class);
    activity.videoLayout = Utils.findRequiredViewAsType(view, R.id.fl_video_panel, "field 'videoLayout'", FrameLayout.class);
    activity.controlLayout = Utils.findRequiredViewAsType(view, R.id.fl_control, "field 'controlLayout'", FrameLayout.class);
    activity.videoSv = Utils.findRequiredViewAsType(view, R.id.sv_video, "field 'videoSv'", SurfaceView.class);
    activity.videoMaskView = Utils.findRequiredView(view, R.id.view_surface_mask, "field 'videoMaskView'");
    // The top bar id comes from the com.prilaren.album R class rather than the app's own R.
    activity.topBar = Utils.findRequiredViewAsType(view, com.prilaren.album.R.id.cl_top_bar, "field 'topBar'", SmartConstraintLayout.class);
    activity.bottomBar = Utils.findRequiredViewAsType(view, R.id.cl_bottom_bar, "field 'bottomBar'", ConstraintLayout.class);
    activity.clMainMenu = Utils.findRequiredViewAsType(view, R.id.cl_main_menu, "field 'clMainMenu'", ConstraintLayout.class);
    activity.mainMenusRv = Utils.findRequiredViewAsType(view, R.id.rv_main_menus, "field 'mainMenusRv'", SmartRecyclerView.class);
    activity.subMenusRv = Utils.findRequiredViewAsType(view, R.id.rv_sub_menus, "field 'subMenusRv'", SmartRecyclerView.class);
    // Clickable views follow one pattern: find the view once, cast it into the activity field,
    // remember it for unbind, then attach a DebouncingOnClickListener that calls the activity
    // method so rapid repeat taps are dropped.
    view1 = Utils.findRequiredView(view, R.id.iv_play, "field 'playIv' and method 'clickPlay'");
    activity.playIv = Utils.castView(view1, R.id.iv_play, "field 'playIv'", ImageView.class);
    playView = view1;
    view1.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        activity.clickPlay();
      }
    });
    // Back uses an id from the com.weltetec.moledetect R class, the same id the GIF screen binds
    // for its back button.
    view1 = Utils.findRequiredView(view, com.weltetec.moledetect.R.id.iv_back, "field 'backIv' and method 'clickBack'");
    activity.backIv = Utils.castView(view1, com.weltetec.moledetect.R.id.iv_back, "field 'backIv'", ImageView.class);
    backView = view1;
    view1.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        activity.clickBack();
      }
    });
    view1 = Utils.findRequiredView(view, R.id.iv_save, "field 'saveIv' and method 'clickSave'");
    activity.saveIv = Utils.castView(view1, R.id.iv_save, "field 'saveIv'", ImageView.class);
    saveView = view1;
    view1.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        activity.clickSave();
      }
    });
    // The resolution row takes the click; the text view inside it is bound next as a field only.
    view1 = Utils.findRequiredView(view, R.id.rl_resolution, "field 'resolutionRl' and method 'clickResolution'");
    activity.resolutionRl = Utils.castView(view1, R.id.rl_resolution, "field 'resolutionRl'", RelativeLayout.class);
    resolutionView = view1;
    view1.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        activity.clickResolution();
      }
    });
    activity.resolutionTv = Utils.findRequiredViewAsType(view, R.id.tv_resolution_btn, "field 'resolutionTv'", TextView.class);
    activity.exportView = Utils.findRequiredViewAsType(view, R.id.view_export, "field 'exportView'", VideoExportView.class);
    activity.clBottomTab = Utils.findRequiredViewAsType(view, R.id.clBottomTab, "field 'clBottomTab'", ConstraintLayout.class);
    // Cancel and done (ivCancel and ivCheck) go to clickOpCancel and clickOpDone, each with its
    // own debounced listener.
    view1 = Utils.findRequiredView(view, R.id.ivCancel, "field 'ivCancel' and method 'clickOpCancel'");
    activity.ivCancel = Utils.castView(view1, R.id.ivCancel, "field 'ivCancel'", ImageView.class);
    cancelView = view1;
    view1.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        activity.clickOpCancel();
      }
    });
    view1 = Utils.findRequiredView(view, R.id.ivCheck, "field 'ivCheck' and method 'clickOpDone'");
    activity.ivCheck = Utils.castView(view1, R.id.ivCheck, "field 'ivCheck'", ImageView.class);
    doneView = view1;
    view1.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        activity.clickOpDone();
      }
    });
    view1 = Utils.findRequiredView(view, R.id.iv_tutorials, "field 'tutorialsIv' and method 'clickTutorials'");
    activity.tutorialsIv = Utils.castView(view1, R.id.iv_tutorials, "field 'tutorialsIv'", ImageView.class);
    tutorialsView = view1;
    view1.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        activity.clickTutorials();
      }
    });
    // Undo, redo and their area are bound as fields only, with no click handler in this binding.
    activity.undoIv = Utils.findRequiredViewAsType(view, R.id.iv_undo, "field 'undoIv'", ImageView.class);
    activity.redoIv = Utils.findRequiredViewAsType(view, R.id.iv_redo, "field 'redoIv'", ImageView.class);
    activity.clUndoArea = Utils.findRequiredViewAsType(view, R.id.clUndoArea, "field 'clUndoArea'", ConstraintLayout.class);
    // The pro view is typed as ProView and also carries the clickProTip handler, so it is kept in
    // proTipView for unbind.
    view1 = Utils.findRequiredView(view, R.id.view_pro_top, "field 'proView' and method 'clickProTip'");
    activity.proView = Utils.castView(view1, R.id.view_pro_top, "field 'proView'", ProView.class);
    proTipView = view1;
    view1.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        activity.clickProTip();
      }
    });
    activity.contrastIv = Utils.findRequiredViewAsType(view, R.id.iv_contrast, "field 'contrastIv'", ImageView.class);
    activity.transformView = Utils.findRequiredViewAsType(view, R.id.view_transform, "field 'transformView'", TransformView.class);
    activity.videoThumbnailBar = Utils.findRequiredViewAsType(view, R.id.thumbnail_bar_video, "field 'videoThumbnailBar'", VideoThumbnailBar.class);
    activity.tvPanelName = Utils.findRequiredViewAsType(view, R.id.tvPanelName, "field 'tvPanelName'", TextView.class);
    activity.tvAuto = Utils.findRequiredViewAsType(view, R.id.tvAuto, "field 'tvAuto'", TextView.class);
    // autoLineView and manualLineView are plain View fields, so no cast is needed; view1 is reused
    // for them, but they are not kept for unbind because they get no listener.
    view1 = Utils.findRequiredView(view, R.id.autoLineView, "field 'autoLineView'");
    activity.autoLineView = view1;
    activity.tvManual = Utils.findRequiredViewAsType(view, R.id.tvManual, "field 'tvManual'", TextView.class);
    view1 = Utils.findRequiredView(view, R.id.manualLineView, "field 'manualLineView'");
    activity.manualLineView = view1;
    activity.clAuto = Utils.findRequiredViewAsType(view, R.id.clAuto, "field 'clAuto'", ConstraintLayout.class);
    activity.clManual = Utils.findRequiredViewAsType(view, R.id.clManual, "field 'clManual'", ConstraintLayout.class);
    activity.llVideoBar = Utils.findRequiredViewAsType(view, R.id.ll_video_bar, "field 'llVideoBar'", CardView.class);
    activity.ivPanelTopShadow = Utils.findRequiredViewAsType(view, R.id.iv_panel_top_shadow, "field 'ivPanelTopShadow'", ImageView.class);
    activity.ivUndoBg = Utils.findRequiredViewAsType(view, R.id.ivUndoBg, "field 'ivUndoBg'", ImageView.class);
    activity.ivBtnMaskLeft = Utils.findRequiredViewAsType(view, R.id.iv_btn_mask_left, "field 'ivBtnMaskLeft'", ImageView.class);
    activity.ivBtnMaskRight = Utils.findRequiredViewAsType(view, R.id.iv_btn_mask_right, "field 'ivBtnMaskRight'", ImageView.class);
    // Plain View lookups without a type check, as for videoMaskView.
    activity.splitView = Utils.findRequiredView(view, R.id.splitView, "field 'splitView'");
    activity.splitView2 = Utils.findRequiredView(view, R.id.split_view_2, "field 'splitView2'");
    activity.ivIcon = Utils.findRequiredViewAsType(view, R.id.ivIcon, "field 'ivIcon'", ImageView.class);
    activity.multiFaceIv = Utils.findRequiredViewAsType(view, R.id.iv_multi_face, "field 'multiFaceIv'", ImageView.class);
    activity.multiBodyIv = Utils.findRequiredViewAsType(view, R.id.iv_multi_body, "field 'multiBodyIv'", ImageView.class);
    activity.rvBottomMenu = Utils.findRequiredViewAsType(view, R.id.bottomRecyclerView, "field 'rvBottomMenu'", SmartRecyclerView.class);
  }

  @Override
  public void unbind() {
    // The field is copied to a local and then nulled, so a second unbind hits the null check and
    // throws instead of clearing twice.
    VideoEditActivity target = this.target;
    if (target == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    this.target = null;

    // Nulls each field the constructor assigned, in the same order, so the activity stops holding
    // references to the inflated views.
    target.rootView = null;
    target.videoLayout = null;
    target.controlLayout = null;
    target.videoSv = null;
    target.videoMaskView = null;
    target.topBar = null;
    target.bottomBar = null;
    target.clMainMenu = null;
    target.mainMenusRv = null;
    target.subMenusRv = null;
    target.playIv = null;
    target.backIv = null;
    target.saveIv = null;
    target.resolutionRl = null;
    target.resolutionTv = null;
    target.exportView = null;
    target.clBottomTab = null;
    target.ivCancel = null;
    target.ivCheck = null;
    target.tutorialsIv = null;
    target.undoIv = null;
    target.redoIv = null;
    target.clUndoArea = null;
    target.proView = null;
    target.contrastIv = null;
    target.transformView = null;
    target.videoThumbnailBar = null;
    target.tvPanelName = null;
    target.tvAuto = null;
    target.autoLineView = null;
    target.tvManual = null;
    target.manualLineView = null;
    target.clAuto = null;
    target.clManual = null;
    target.llVideoBar = null;
    target.ivPanelTopShadow = null;
    target.ivUndoBg = null;
    target.ivBtnMaskLeft = null;
    target.ivBtnMaskRight = null;
    target.splitView = null;
    target.splitView2 = null;
    target.ivIcon = null;
    target.multiFaceIv = null;
    target.multiBodyIv = null;
    target.rvBottomMenu = null;

    // Each stored click view has its listener removed before its reference is dropped, so a view
    // that outlives the activity no longer calls back into it.
    playView.setOnClickListener(null);
    playView = null;
    backView.setOnClickListener(null);
    backView = null;
    saveView.setOnClickListener(null);
    saveView = null;
    resolutionView.setOnClickListener(null);
    resolutionView = null;
    cancelView.setOnClickListener(null);
    cancelView = null;
    doneView.setOnClickListener(null);
    doneView = null;
    tutorialsView.setOnClickListener(null);
    tutorialsView = null;
    proTipView.setOnClickListener(null);
    proTipView = null;
  }
}
