/*
 * Binds three required views of an EditBeautyBodyPanel2 into its fields on construction and nulls
 * them on unbind; no listeners are registered, so unbind only clears references.
 */
package com.weltetec.xt.activity.video.panel.xt;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.prilaren.album.view.SmartRecyclerView;

public class EditBeautyBodyPanel2_ViewBinding implements Unbinder {
  private EditBeautyBodyPanel2 target;

  public EditBeautyBodyPanel2_ViewBinding(EditBeautyBodyPanel2 target, View source) {
    this.target = target;

    // Throws if the id is missing under source or the view has the wrong class; the quoted string
    // names the field in that message.
    target.sbAdjustBiDir = Utils.findRequiredViewAsType(source, R.id.sbAdjustBiDir, "field 'sbAdjustBiDir'", AdjustBubbleSeekBar.class);
    target.sbAdjustOneDir = Utils.findRequiredViewAsType(source, R.id.sbAdjustOneDir, "field 'sbAdjustOneDir'", AdjustBubbleSeekBar.class);
    target.rvBody = Utils.findRequiredViewAsType(source, R.id.rvBody, "field 'rvBody'", SmartRecyclerView.class);
  }

  @Override
  public void unbind() {
    EditBeautyBodyPanel2 target = this.target;
    // A second unbind throws here because the first one nulled target.
    if (target == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    this.target = null;

    target.sbAdjustBiDir = null;
    target.sbAdjustOneDir = null;
    target.rvBody = null;
  }
}
