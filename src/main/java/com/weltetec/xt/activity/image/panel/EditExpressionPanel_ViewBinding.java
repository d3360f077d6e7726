/*
 * Assigns EditExpressionPanel's expressionRv and multiFaceIv from calls that take the source view
 * and the ids rv_expression and iv_multi_face. unbind clears the target reference and both fields,
 * and throws IllegalStateException if called again.
 */
package com.weltetec.xt.activity.image.panel;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;
import com.prilaren.album.view.SmartRecyclerView;

public class EditExpressionPanel_ViewBinding implements Unbinder {
  private EditExpressionPanel target;

  public EditExpressionPanel_ViewBinding(EditExpressionPanel target, View source) {
    this.target = target;

    target.expressionRv = Utils.c(source, R.id.rv_expression, "field 'expressionRv'", SmartRecyclerView.class);
    target.multiFaceIv = Utils.c(source, R.id.iv_multi_face, "field 'multiFaceIv'", ImageView.class);
  }

  @Override
  public void unbind() {
    EditExpressionPanel target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.expressionRv = null;
    target.multiFaceIv = null;
  }
}
