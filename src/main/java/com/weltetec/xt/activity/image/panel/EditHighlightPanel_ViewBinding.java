/*
 * Looks up the four views of EditHighlightPanel by id with ButterKnife's findRequiredViewAsType,
 * which requires each view to be present and of the declared class. It stores them straight into
 * the panel's package-private fields. unbind sets those fields back to null.
 */
package com.weltetec.xt.activity.image.panel;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.AdjustSeekBar;
import com.prilaren.album.view.SmartRecyclerView;

public class EditHighlightPanel_ViewBinding implements Unbinder {
  private EditHighlightPanel target;

  public EditHighlightPanel_ViewBinding(EditHighlightPanel target, View source) {
    this.target = target;

    target.rvMenus = Utils.findRequiredViewAsType(source, R.id.rv_highlight_menus, "field 'rvMenus'", SmartRecyclerView.class);
    target.sbFunction = Utils.findRequiredViewAsType(source, R.id.sb_highlight_function, "field 'sbFunction'", AdjustSeekBar.class);
    target.sbDegree = Utils.findRequiredViewAsType(source, R.id.sb_highlight_degree, "field 'sbDegree'", AdjustSeekBar.class);
    target.ivFunction = Utils.findRequiredViewAsType(source, R.id.iv_highlight_function, "field 'ivFunction'", ImageView.class);
  }

  @Override
  public void unbind() {
    EditHighlightPanel target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // this.target is cleared before the fields, so the null check above catches a repeated unbind
    // and throws IllegalStateException.
    this.target = null;

    target.rvMenus = null;
    target.sbFunction = null;
    target.sbDegree = null;
    target.ivFunction = null;
  }
}
