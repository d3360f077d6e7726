/*
 * Binds the align panel's recycler view and multi-face image from the source view, and nulls both
 * references on unbind.
 */
package com.weltetec.xt.activity.image.panel;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;
import com.prilaren.album.view.SmartRecyclerView;

public class EditAlignPanel_ViewBinding implements Unbinder {
  private EditAlignPanel target;

  public EditAlignPanel_ViewBinding(EditAlignPanel target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if an id is missing or has a different view type, so the
    // layout must contain both ids.
    target.alignRv = Utils.findRequiredViewAsType(source, R.id.rv_align, "field 'alignRv'", SmartRecyclerView.class);
    target.multiFaceIv = Utils.findRequiredViewAsType(source, R.id.iv_multi_face, "field 'multiFaceIv'", ImageView.class);
  }

  @Override
  public void unbind() {
    EditAlignPanel target = this.target;
    // Nulling target right after the check makes a second unbind throw rather than clear twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.alignRv = null;
    target.multiFaceIv = null;
  }
}
