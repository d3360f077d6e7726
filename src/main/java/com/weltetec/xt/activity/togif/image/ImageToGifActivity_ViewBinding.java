/*
 * Wires the GIF screen's save and back buttons to the activity's clickSave and clickBack, and
 * keeps the save view in the activity's ivSave field. Both views are held here so unbind can
 * remove their listeners.
 */
package com.weltetec.xt.activity.togif.image;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;

public class ImageToGifActivity_ViewBinding implements Unbinder {
  private ImageToGifActivity target;

  private View viewSave;

  private View viewBack;

  public ImageToGifActivity_ViewBinding(final ImageToGifActivity target, View source) {
    this.target = target;

    View view;
    // The save view is both a bound field and a click target, so it is looked up once and then
    // cast.
    view = Utils.findRequiredView(source, R.id.iv_save, "field 'ivSave' and method 'clickSave'");
    target.ivSave = Utils.castView(view, R.id.iv_save, "field 'ivSave'", ImageView.class);
    viewSave = view;
    // The debouncing listener drops rapid repeated clicks before they reach the activity.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.clickSave();
      }
    });
    // The back view is only a click target; no activity field holds it.
    view = Utils.findRequiredView(source, com.weltetec.moledetect.R.id.iv_back, "method 'clickBack'");
    viewBack = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.clickBack();
      }
    });
  }

  @Override
  public void unbind() {
    ImageToGifActivity target = this.target;
    // A second unbind throws rather than clearing views that are already gone.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivSave = null;

    // Removing the listeners stops the views from calling into an activity that has been torn
    // down.
    viewSave.setOnClickListener(null);
    viewSave = null;
    viewBack.setOnClickListener(null);
    viewBack = null;
  }
}
