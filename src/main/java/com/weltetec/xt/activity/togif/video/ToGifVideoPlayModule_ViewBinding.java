/*
 * Binds the video play module's root and bottom-bar layouts, surface view, video panel, mask view,
 * transform view, time label and play button from the source view, and routes play-button taps to
 * clickPlay. All lookups are required, so a layout missing any of these ids fails at bind time.
 */
package com.weltetec.xt.activity.togif.video;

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
import com.weltetec.xt.view.manual.TransformView;

public class ToGifVideoPlayModule_ViewBinding implements Unbinder {
  private ToGifVideoPlayModule target;

  private View clickView;

  public ToGifVideoPlayModule_ViewBinding(ToGifVideoPlayModule target, View source) {
    this.target = target;

    target.rootView = Utils.findRequiredViewAsType(source, R.id.cl_root, "field 'rootView'", XConstraintLayout.class);
    target.bottomBar = Utils.findRequiredViewAsType(source, R.id.cl_bottom_bar, "field 'bottomBar'", ConstraintLayout.class);
    target.videoSv = Utils.findRequiredViewAsType(source, R.id.sv_video, "field 'videoSv'", SurfaceView.class);
    target.videoLayout = Utils.findRequiredViewAsType(source, R.id.fl_video_panel, "field 'videoLayout'", FrameLayout.class);
    // Bound as a plain View with no cast; the module only uses it to remove it from videoLayout.
    target.videoMaskView = Utils.findRequiredView(source, R.id.view_surface_mask, "field 'videoMaskView'");
    target.transformView = Utils.findRequiredViewAsType(source, R.id.view_transform, "field 'transformView'", TransformView.class);
    target.tvTime = Utils.findRequiredViewAsType(source, com.weltetec.moledetect.R.id.tv_time, "field 'tvTime'", TextView.class);
    View view;
    view = Utils.findRequiredView(source, R.id.iv_play, "field 'playIv' and method 'clickPlay'");
    target.playIv = Utils.castView(view, R.id.iv_play, "field 'playIv'", ImageView.class);
    // Kept so unbind can detach the listener; the other views need no such reference because they
    // have no listeners.
    clickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickPlay();
      }
    });
  }

  @Override
  public void unbind() {
    ToGifVideoPlayModule target = this.target;
    // A second unbind throws rather than clearing again.
    if (target == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    this.target = null;

    target.rootView = null;
    target.bottomBar = null;
    target.videoSv = null;
    target.videoLayout = null;
    target.videoMaskView = null;
    target.transformView = null;
    target.tvTime = null;
    target.playIv = null;

    // Detaching the listener stops taps reaching the module after its fields are nulled.
    clickView.setOnClickListener(null);
    clickView = null;
  }
}
