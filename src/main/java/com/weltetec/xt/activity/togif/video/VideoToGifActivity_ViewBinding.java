/*
 * Wires the GIF screen's views. It binds the save image into the activity's ivSave field, routes
 * save and back taps to clickSave and clickBack, and keeps both views so unbind can detach their
 * listeners.
 */
package com.weltetec.xt.activity.togif.video;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;

public class VideoToGifActivity_ViewBinding implements Unbinder {
  private VideoToGifActivity target;

  private View saveView;
  private View backView;

  public VideoToGifActivity_ViewBinding(final VideoToGifActivity activity, View source) {
    this.target = activity;

    View view;
    view = Utils.findRequiredView(source, R.id.iv_save, "field 'ivSave' and method 'clickSave'");
    activity.ivSave = Utils.castView(view, R.id.iv_save, "field 'ivSave'", ImageView.class);
    saveView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        activity.clickSave();
      }
    });
    // The back id comes from the com.weltetec.moledetect R class and is bound only for its click,
    // not to a field.
    view = Utils.findRequiredView(source, com.weltetec.moledetect.R.id.iv_back, "method 'clickBack'");
    backView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        activity.clickBack();
      }
    });
  }

  @Override
  public void unbind() {
    // Target is cleared on the first unbind, so a second call throws instead of touching views
    // that were already released.
    VideoToGifActivity target = this.target;
    if (target == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    this.target = null;

    target.ivSave = null;

    saveView.setOnClickListener(null);
    saveView = null;
    backView.setOnClickListener(null);
    backView = null;
  }
}
