/*
 * Binds EditFilterPanel's filter list, tab list and none icon, and wires the btn_filter_none view
 * so clicks reach target.clickNone. The button is kept in noneButton so unbind can detach the
 * listener as well as clear the fields.
 */
package com.weltetec.xt.activity.image.panel;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;
import com.prilaren.album.view.SmartRecyclerView;

public class EditFilterPanel_ViewBinding implements Unbinder {
  private EditFilterPanel target;

  private View noneButton;

  public EditFilterPanel_ViewBinding(final EditFilterPanel target, View source) {
    this.target = target;

    View view;
    target.menusRv = Utils.c(source, R.id.rv_filter, "field 'menusRv'", SmartRecyclerView.class);
    target.tabRv = Utils.c(source, R.id.rv_filter_tab, "field 'tabRv'", RecyclerView.class);
    target.noneIv = Utils.c(source, R.id.iv_filter_none, "field 'noneIv'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.btn_filter_none, "method 'clickNone'");
    noneButton = view;
    // butterknife's DebouncingOnClickListener drops rapid repeat clicks, so clickNone is not run
    // twice by a double tap.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.clickNone();
      }
    });
  }

  @Override
  public void unbind() {
    EditFilterPanel target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.menusRv = null;
    target.tabRv = null;
    target.noneIv = null;

    // Detaching the listener stops later clicks from reaching a panel whose bound fields are
    // already null.
    noneButton.setOnClickListener(null);
    noneButton = null;
  }
}
