/*
 * Looks up four required views under the source view and assigns them to an EditBeautyBodyPanel's
 * fields, two of them custom widget types; unbind releases them and can run only once.
 */
package com.weltetec.xt.activity.video.panel.xt;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.AdjustSeekBar;
import com.prilaren.album.view.SmartRecyclerView;

public class EditBeautyBodyPanel_ViewBinding implements Unbinder {
  private EditBeautyBodyPanel target;

  public EditBeautyBodyPanel_ViewBinding(EditBeautyBodyPanel target, View source) {
    this.target = target;

    // A missing id or a view of another class makes this throw at bind time rather than leave the
    // field null.
    target.menusRv = Utils.findRequiredViewAsType(source, R.id.rv_beauty_body_menus, "field 'menusRv'", SmartRecyclerView.class);
    target.bidirectionalSb = Utils.findRequiredViewAsType(source, R.id.sb_beauty_body_bidirectional, "field 'bidirectionalSb'", AdjustSeekBar.class);
    target.tvBeautyBodyTips = Utils.findRequiredViewAsType(source, R.id.tv_beauty_body_tips, "field 'tvBeautyBodyTips'", TextView.class);
    target.multiBodyIv = Utils.findRequiredViewAsType(source, R.id.iv_multi_body, "field 'multiBodyIv'", ImageView.class);
  }

  @Override
  public void unbind() {
    EditBeautyBodyPanel target = this.target;
    if (target == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    // The target is copied to a local and then nulled, so the clears below still run while any
    // later unbind call fails the null check.
    this.target = null;

    target.menusRv = null;
    target.bidirectionalSb = null;
    target.tvBeautyBodyTips = null;
    target.multiBodyIv = null;
  }
}
