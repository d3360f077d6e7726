/*
 * Connects a VideoExportView to the child views inside a source view. The constructor finds each
 * required child by id, writes it into the target's fields, and attaches debounced click listeners
 * that forward to the target's click methods. unbind reverses this: it clears the target's fields
 * and each listener. It can run only once per binding.
 */
package com.weltetec.xt.view.export;

import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.ProView;

public class VideoExportView_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, which also marks the binding as already cleared.
   */
  private VideoExportView target;

  /**
   * Kept only so unbind can detach this listener; the same holds for the next three view fields.
   */
  private View viewPro;

  private View viewBlock;

  private View viewSave;

  private View viewResolution;

  public VideoExportView_ViewBinding(final VideoExportView target, View source) {
    this.target = target;

    View view;
    target.topCl = Utils.findRequiredViewAsType(source, R.id.cl_top, "field 'topCl'", ConstraintLayout.class);
    target.resolutionTip = Utils.findRequiredViewAsType(source, R.id.tv_resolution_tip, "field 'resolutionTip'", TextView.class);
    target.fileSizeTv = Utils.findRequiredViewAsType(source, R.id.tv_file_size, "field 'fileSizeTv'", TextView.class);
    // This view needs both a field and a click handler, so it is found once as a plain View and
    // then cast, instead of being looked up twice.
    view = Utils.findRequiredView(source, R.id.view_pro, "field 'proView' and method 'clickPro'");
    target.proView = Utils.castView(view, R.id.view_pro, "field 'proView'", ProView.class);
    viewPro = view;
    // The debouncing wrapper filters rapid repeat clicks before doClick forwards to the target.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickPro();
      }
    });
    target.resolutionBar = Utils.findRequiredViewAsType(source, R.id.bar_resolution, "field 'resolutionBar'", ResolutionBar.class);
    target.resolutionTv = Utils.findRequiredViewAsType(source, R.id.tv_resolution_btn, "field 'resolutionTv'", TextView.class);
    // The block view has no field on the target; only its listener is kept.
    view = Utils.findRequiredView(source, R.id.view_block, "method 'clickBlock'");
    viewBlock = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickBlock();
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_save, "method 'clickSave'");
    viewSave = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickSave();
      }
    });
    // The resolution row forwards to clickFold.
    view = Utils.findRequiredView(source, R.id.rl_resolution, "method 'clickFold'");
    viewResolution = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickFold();
      }
    });
  }

  @Override
  public void unbind() {
    VideoExportView target = this.target;
    // A second call throws here, because the target is nulled just below on the first call.
    if (target == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    this.target = null;

    target.topCl = null;
    target.resolutionTip = null;
    target.fileSizeTv = null;
    target.proView = null;
    target.resolutionBar = null;
    target.resolutionTv = null;

    // Removing the listeners drops the anonymous objects that capture the target, so the views no
    // longer reach it.
    viewPro.setOnClickListener(null);
    viewPro = null;
    viewBlock.setOnClickListener(null);
    viewBlock = null;
    viewSave.setOnClickListener(null);
    viewSave = null;
    viewResolution.setOnClickListener(null);
    viewResolution = null;
  }
}
