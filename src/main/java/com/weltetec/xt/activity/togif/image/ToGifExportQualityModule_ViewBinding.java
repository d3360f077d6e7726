/*
 * Links the three quality labels to the module's fields and click handlers, and binds the
 * description text view. The three clickable views are kept so unbind can remove their listeners.
 * Any missing id or wrong view type makes the lookup throw.
 */
package com.weltetec.xt.activity.togif.image;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;

public class ToGifExportQualityModule_ViewBinding implements Unbinder {
  private ToGifExportQualityModule target;

  private View viewMeme;

  private View viewStandard;

  private View viewHd;

  public ToGifExportQualityModule_ViewBinding(ToGifExportQualityModule target, View source) {
    this.target = target;

    View view;
    // Each clickable label is looked up once and serves both as a field and as a click target,
    // with a debouncing listener that drops rapid repeated taps.
    view = Utils.findRequiredView(source, R.id.tv_meme, "field 'tvMeme' and method 'clickMeme'");
    target.tvMeme = Utils.castView(view, R.id.tv_meme, "field 'tvMeme'", TextView.class);
    viewMeme = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.clickMeme();
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_standard, "field 'tvStandard' and method 'clickStandard'");
    target.tvStandard = Utils.castView(view, R.id.tv_standard, "field 'tvStandard'", TextView.class);
    viewStandard = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.clickStandard();
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_hd, "field 'tvHd' and method 'clickHd'");
    target.tvHd = Utils.castView(view, R.id.tv_hd, "field 'tvHd'", TextView.class);
    viewHd = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.clickHd();
      }
    });
    // The description is display-only, so it is bound as a field without a listener.
    target.tvDescription = Utils.findRequiredViewAsType(source, com.weltetec.moledetect.R.id.tv_description, "field 'tvDescription'", TextView.class);
  }

  @Override
  public void unbind() {
    ToGifExportQualityModule target = this.target;
    // Binding state is cleared only once; a repeat unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvMeme = null;
    target.tvStandard = null;
    target.tvHd = null;
    target.tvDescription = null;

    // Removing the listeners keeps stray taps from reaching a released module.
    viewMeme.setOnClickListener(null);
    viewMeme = null;
    viewStandard.setOnClickListener(null);
    viewStandard = null;
    viewHd.setOnClickListener(null);
    viewHd = null;
  }
}
