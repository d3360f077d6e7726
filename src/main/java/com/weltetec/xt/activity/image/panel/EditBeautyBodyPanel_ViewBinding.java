/*
 * Binds the beauty-body panel's menu list, bidirectional seek bar and multi-body image from the
 * source view, and nulls all three on unbind.
 */
package com.weltetec.xt.activity.image.panel;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.AdjustSeekBar;
import com.prilaren.album.view.SmartRecyclerView;

public class EditBeautyBodyPanel_ViewBinding implements Unbinder {
  private EditBeautyBodyPanel target;

  public EditBeautyBodyPanel_ViewBinding(EditBeautyBodyPanel target, View source) {
    this.target = target;

    // All three lookups are required, so the layout for this panel must define each id with the
    // matching view type.
    target.menusRv = Utils.findRequiredViewAsType(source, R.id.rv_beauty_body_menus, "field 'menusRv'", SmartRecyclerView.class);
    target.bidirectionalSb = Utils.findRequiredViewAsType(source, R.id.sb_beauty_body_bidirectional, "field 'bidirectionalSb'", AdjustSeekBar.class);
    target.multiBodyIv = Utils.findRequiredViewAsType(source, R.id.iv_multi_body, "field 'multiBodyIv'", ImageView.class);
  }

  @Override
  public void unbind() {
    EditBeautyBodyPanel target = this.target;
    // unbind works once; the cleared target makes a second call throw.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.menusRv = null;
    target.bidirectionalSb = null;
    target.multiBodyIv = null;
  }
}
