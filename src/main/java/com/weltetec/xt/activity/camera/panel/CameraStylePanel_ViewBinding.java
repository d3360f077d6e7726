/*
 * Fills the style panel's two lists and its none image from the source view, and sends taps on the
 * none button to callSelectNone through a debouncing click listener. The button is held by this
 * binder rather than the panel, so unbind can detach its listener. As with the other binders,
 * unbind clears the fields once and throws if called again.
 */
package com.weltetec.xt.activity.camera.panel;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;
import com.prilaren.album.view.SmartRecyclerView;

public class CameraStylePanel_ViewBinding implements Unbinder {
  private CameraStylePanel target;

  /**
   * Held only so unbind can remove the click listener it installs.
   */
  private View btnStyleNone;

  public CameraStylePanel_ViewBinding(final CameraStylePanel target, View source) {
    this.target = target;

    target.rvStyle = Utils.findRequiredViewAsType(source, R.id.rv_style, "field 'rvStyle'", SmartRecyclerView.class);
    target.rvGroups = Utils.findRequiredViewAsType(source, R.id.rv_style_groups, "field 'rvGroups'", SmartRecyclerView.class);
    target.ivNone = Utils.findRequiredViewAsType(source, R.id.iv_style_none, "field 'ivNone'", ImageView.class);
    btnStyleNone = Utils.findRequiredView(source, R.id.btn_style_none, "method 'callSelectNone'");
    // The debouncing listener ignores taps that arrive before an earlier tap's handling is
    // finished, so callSelectNone is not run twice for one quick double tap.
    btnStyleNone.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.callSelectNone();
      }
    });
  }

  @Override
  public void unbind() {
    CameraStylePanel target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rvStyle = null;
    target.rvGroups = null;
    target.ivNone = null;

    // Detaching the listener before dropping the reference stops later taps from calling into a
    // panel whose fields are now null.
    btnStyleNone.setOnClickListener(null);
    btnStyleNone = null;
  }
}
