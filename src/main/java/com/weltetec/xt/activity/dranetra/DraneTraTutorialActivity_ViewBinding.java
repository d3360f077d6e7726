/*
 * Looks up the tutorial screen's three views in a source hierarchy and stores them in the
 * activity's fields, then clears them on unbind. A view that is missing or of the wrong type makes
 * the lookup throw, so the layout must contain all three ids.
 */
package com.weltetec.xt.activity.dranetra;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;

public class DraneTraTutorialActivity_ViewBinding implements Unbinder {
  private DraneTraTutorialActivity target;

  public DraneTraTutorialActivity_ViewBinding(DraneTraTutorialActivity target, View source) {
    this.target = target;

    target.ivBack = Utils.findRequiredViewAsType(source, R.id.ivBack, "field 'ivBack'", ImageView.class);
    target.clTopBar = Utils.findRequiredViewAsType(source, R.id.clTopBar, "field 'clTopBar'", ConstraintLayout.class);
    target.tvCopy = Utils.findRequiredViewAsType(source, R.id.tvCopy, "field 'tvCopy'", TextView.class);
  }

  @Override
  public void unbind() {
    DraneTraTutorialActivity target = this.target;
    // A binding can be cleared only once; a second unbind throws instead of silently doing
    // nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivBack = null;
    target.clTopBar = null;
    target.tvCopy = null;
  }
}
