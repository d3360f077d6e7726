/*
 * Binds the image display module's content image, time label, play button and seek bar from the
 * source view, and routes play-button taps to clickPlay; unbind reverses this and may be called
 * only once.
 */
package com.weltetec.xt.activity.togif.image;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.seekbar.togif.ToGifSeekBar;

public class ToGifImageDisplayModule_ViewBinding implements Unbinder {
  private ToGifImageDisplayModule target;

  private View clickView;

  public ToGifImageDisplayModule_ViewBinding(ToGifImageDisplayModule target, View source) {
    this.target = target;

    target.ivContent = Utils.findRequiredViewAsType(source, R.id.iv_content, "field 'ivContent'", ImageView.class);
    target.tvTime = Utils.findRequiredViewAsType(source, com.weltetec.moledetect.R.id.tv_time, "field 'tvTime'", TextView.class);
    View view;
    view = Utils.findRequiredView(source, R.id.iv_play, "field 'playIv' and method 'clickPlay'");
    target.playIv = Utils.castView(view, R.id.iv_play, "field 'playIv'", ImageView.class);
    // Kept so unbind can detach the click listener after the target fields are cleared.
    clickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickPlay();
      }
    });
    target.seekBar = Utils.findRequiredViewAsType(source, R.id.seek_bar, "field 'seekBar'", ToGifSeekBar.class);
  }

  @Override
  public void unbind() {
    ToGifImageDisplayModule target = this.target;
    // A second unbind finds target already null and throws instead of clearing twice.
    if (target == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    this.target = null;

    target.ivContent = null;
    target.tvTime = null;
    target.playIv = null;
    target.seekBar = null;

    // Removing the listener stops later taps from reaching the released module.
    clickView.setOnClickListener(null);
    clickView = null;
  }
}
