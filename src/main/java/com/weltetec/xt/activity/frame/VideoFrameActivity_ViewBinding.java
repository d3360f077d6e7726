/*
 * Binds the screen's views by ID into VideoFrameActivity's fields and wires four click views to
 * its handlers through DebouncingOnClickListener. unbind nulls those fields and removes the
 * listeners again. The constructor needs the inflated root as source, and unbind may be called
 * only once per binding.
 */
package com.weltetec.xt.activity.frame;

import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.ProView;
import com.weltetec.xt.view.XConstraintLayout;
import com.weltetec.xt.view.manual.TransformView;

public class VideoFrameActivity_ViewBinding implements Unbinder {
  /**
   * The bound activity; unbind clears it and uses that null to detect a second call.
   */
  private VideoFrameActivity target;

  /**
   * Click views are kept separately so unbind can remove their listeners after the activity fields
   * are nulled.
   */
  private View viewBack;

  private View viewProTrial;

  private View viewSave;

  private View viewPro;

  public VideoFrameActivity_ViewBinding(final VideoFrameActivity target, View source) {
    this.target = target;

    View view;
    // Each required lookup throws if the ID is missing or has the wrong type, naming the quoted
    // field in its message.
    target.rootView = Utils.findRequiredViewAsType(source, R.id.cl_root, "field 'rootView'", XConstraintLayout.class);
    target.topBar = Utils.findRequiredViewAsType(source, R.id.cl_top_bar, "field 'topBar'", ConstraintLayout.class);
    target.bottomBar = Utils.findRequiredViewAsType(source, R.id.cl_bottom_bar, "field 'bottomBar'", ConstraintLayout.class);
    target.videoSv = Utils.findRequiredViewAsType(source, R.id.sv_video, "field 'videoSv'", SurfaceView.class);
    target.videoLayout = Utils.findRequiredViewAsType(source, R.id.fl_video_panel, "field 'videoLayout'", FrameLayout.class);
    target.videoMaskView = Utils.findRequiredView(source, R.id.view_surface_mask, "field 'videoMaskView'");
    target.playIv = Utils.findRequiredViewAsType(source, R.id.iv_play, "field 'playIv'", ImageView.class);
    target.transformView = Utils.findRequiredViewAsType(source, R.id.view_transform, "field 'transformView'", TransformView.class);
    // proView and proTrialView are both bound fields and click targets, so one lookup serves each
    // role.
    view = Utils.findRequiredView(source, R.id.view_pro, "field 'proView' and method 'clickPro'");
    target.proView = Utils.castView(view, R.id.view_pro, "field 'proView'", ProView.class);
    viewPro = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickPro();
      }
    });
    view = Utils.findRequiredView(source, R.id.view_pro_trial, "field 'proTrialView' and method 'clickProTrial'");
    target.proTrialView = view;
    viewProTrial = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickProTrial();
      }
    });
    // Save and back get no field, only a click handler.
    view = Utils.findRequiredView(source, R.id.iv_save, "method 'clickSave'");
    viewSave = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickSave();
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_back, "method 'clickBack'");
    viewBack = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickBack();
      }
    });
  }

  @Override
  public void unbind() {
    VideoFrameActivity target = this.target;
    // A second unbind throws IllegalStateException.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rootView = null;
    target.topBar = null;
    target.bottomBar = null;
    target.videoSv = null;
    target.videoLayout = null;
    target.videoMaskView = null;
    target.playIv = null;
    target.transformView = null;
    target.proView = null;
    target.proTrialView = null;

    // Removing the listeners stops these views from keeping a reference to the activity.
    viewPro.setOnClickListener(null);
    viewPro = null;
    viewProTrial.setOnClickListener(null);
    viewProTrial = null;
    viewSave.setOnClickListener(null);
    viewSave = null;
    viewBack.setOnClickListener(null);
    viewBack = null;
  }
}
