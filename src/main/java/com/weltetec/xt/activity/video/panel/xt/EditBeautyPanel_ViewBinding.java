/*
 * Fills five view fields of an EditBeautyPanel from the source view: a menu list, two seek bars, a
 * records list and a text view. Unbind nulls all five and throws if it is called again.
 */
package com.weltetec.xt.activity.video.panel.xt;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.prilaren.album.view.SmartRecyclerView;

public class EditBeautyPanel_ViewBinding implements Unbinder {
  private EditBeautyPanel target;

  public EditBeautyPanel_ViewBinding(EditBeautyPanel target, View source) {
    this.target = target;

    target.menusRv = Utils.findRequiredViewAsType(source, R.id.rv_beauty_menus, "field 'menusRv'", SmartRecyclerView.class);
    // Both seek bars share one class, so only the ids tell them apart; swapping the ids would bind
    // each field to the other bar with no error.
    target.unidirectionalSb = Utils.findRequiredViewAsType(source, R.id.sb_beauty_unidirectional, "field 'unidirectionalSb'", AdjustBubbleSeekBar.class);
    target.bidirectionalSb = Utils.findRequiredViewAsType(source, R.id.sb_beauty_bidirectional, "field 'bidirectionalSb'", AdjustBubbleSeekBar.class);
    target.recordsRv = Utils.findRequiredViewAsType(source, R.id.rv_beauty_records, "field 'recordsRv'", SmartRecyclerView.class);
    target.recordsEmptyTv = Utils.findRequiredViewAsType(source, R.id.tv_beauty_records_empty, "field 'recordsEmptyTv'", TextView.class);
  }

  @Override
  public void unbind() {
    EditBeautyPanel target = this.target;
    if (target == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    // Nulling target before the fields are cleared means a repeated unbind throws at once instead
    // of running the clears again.
    this.target = null;

    // Clearing these drops the panel's references to the views, so the panel no longer keeps them
    // reachable.
    target.menusRv = null;
    target.unidirectionalSb = null;
    target.bidirectionalSb = null;
    target.recordsRv = null;
    target.recordsEmptyTv = null;
  }
}
