/*
 * Wires the export quality module to its layout: finds the meme, standard and hd labels plus the
 * description text, and sends taps on each label to clickMeme, clickStandard or clickHd. The three
 * clicked views are kept separately so unbind can detach each listener.
 */
package com.weltetec.xt.activity.togif.video;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;

public class ToGifExportQualityModule_ViewBinding implements Unbinder {
  private ToGifExportQualityModule target;

  private View memeView;

  private View standardView;

  private View hdView;

  public ToGifExportQualityModule_ViewBinding(ToGifExportQualityModule target, View source) {
    this.target = target;

    View view;
    // findRequiredView fails with the given description when the id is missing, so a layout
    // without any of these labels cannot be bound.
    view = Utils.findRequiredView(source, R.id.tv_meme, "field 'tvMeme' and method 'clickMeme'");
    target.tvMeme = Utils.castView(view, R.id.tv_meme, "field 'tvMeme'", TextView.class);
    memeView = view;
    // The debouncing listener ignores taps that arrive in rapid succession before it re-enables
    // itself.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickMeme();
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_standard, "field 'tvStandard' and method 'clickStandard'");
    target.tvStandard = Utils.castView(view, R.id.tv_standard, "field 'tvStandard'", TextView.class);
    standardView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickStandard();
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_hd, "field 'tvHd' and method 'clickHd'");
    target.tvHd = Utils.castView(view, R.id.tv_hd, "field 'tvHd'", TextView.class);
    hdView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickHd();
      }
    });
    target.tvDescription = Utils.findRequiredViewAsType(source, com.weltetec.moledetect.R.id.tv_description, "field 'tvDescription'", TextView.class);
  }

  @Override
  public void unbind() {
    ToGifExportQualityModule target = this.target;
    // Calling unbind twice throws because target was already cleared.
    if (target == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    this.target = null;

    target.tvMeme = null;
    target.tvStandard = null;
    target.tvHd = null;
    target.tvDescription = null;

    // Listeners are removed before dropping the references so the views no longer call into the
    // released module.
    memeView.setOnClickListener(null);
    memeView = null;
    standardView.setOnClickListener(null);
    standardView = null;
    hdView.setOnClickListener(null);
    hdView = null;
  }
}
