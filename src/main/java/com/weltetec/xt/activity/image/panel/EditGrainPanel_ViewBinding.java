/*
 * Binds EditGrainPanel's rvGrain and seekBar from a view tree using ButterKnife's
 * findRequiredViewAsType, which requires each view to be present and of the given class. unbind
 * nulls both fields.
 */
package com.weltetec.xt.activity.image.panel;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.prilaren.album.view.SmartRecyclerView;

public class EditGrainPanel_ViewBinding implements Unbinder {
  private EditGrainPanel target;

  public EditGrainPanel_ViewBinding(EditGrainPanel target, View source) {
    this.target = target;

    target.rvGrain = Utils.findRequiredViewAsType(source, R.id.rvGrain, "field 'rvGrain'", SmartRecyclerView.class);
    target.seekBar = Utils.findRequiredViewAsType(source, R.id.seekBar, "field 'seekBar'", AdjustBubbleSeekBar.class);
  }

  @Override
  public void unbind() {
    EditGrainPanel target = this.target;
    // Because target is nulled on the first call, a second unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rvGrain = null;
    target.seekBar = null;
  }
}
