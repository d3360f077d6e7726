/*
 * Assigns EditEvenPanel's four bound fields (rvMenus, sbFunction, sbDegree and ivFunction) from
 * calls that take the source view and each id. unbind sets them all back to null.
 */
package com.weltetec.xt.activity.image.panel;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.AdjustSeekBar;
import com.prilaren.album.view.SmartRecyclerView;

public class EditEvenPanel_ViewBinding implements Unbinder {
  private EditEvenPanel target;

  public EditEvenPanel_ViewBinding(EditEvenPanel target, View source) {
    this.target = target;

    target.rvMenus = Utils.c(source, R.id.rv_even_menus, "field 'rvMenus'", SmartRecyclerView.class);
    target.sbFunction = Utils.c(source, R.id.sb_even_function, "field 'sbFunction'", AdjustSeekBar.class);
    target.sbDegree = Utils.c(source, R.id.sb_even_degree, "field 'sbDegree'", AdjustSeekBar.class);
    target.ivFunction = Utils.c(source, R.id.iv_even_function, "field 'ivFunction'", ImageView.class);
  }

  @Override
  public void unbind() {
    EditEvenPanel target = this.target;
    // Clearing target before the fields means a second unbind hits this check and throws
    // IllegalStateException instead of nulling the fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rvMenus = null;
    target.sbFunction = null;
    target.sbDegree = null;
    target.ivFunction = null;
  }
}
