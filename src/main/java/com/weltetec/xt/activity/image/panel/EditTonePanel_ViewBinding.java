/*
 * Binds the tone panel's two sliders and the menu pager from the given root view by id; each
 * lookup fails if its view is missing or of the wrong type.
 */
package com.weltetec.xt.activity.image.panel;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.AdjustBubbleSeekBar;

public class EditTonePanel_ViewBinding implements Unbinder {
  private EditTonePanel panel;

  public EditTonePanel_ViewBinding(EditTonePanel panel, View source) {
    this.panel = panel;

    panel.bidirectionalSb = Utils.findRequiredViewAsType(source, R.id.sb_bidirectional_tone, "field 'bidirectionalSb'", AdjustBubbleSeekBar.class);
    panel.unidirectionalSb = Utils.findRequiredViewAsType(source, R.id.sb_unidirectional_tone, "field 'unidirectionalSb'", AdjustBubbleSeekBar.class);
    panel.vpMenus = Utils.findRequiredViewAsType(source, R.id.vpMenus, "field 'vpMenus'", ViewPager.class);
  }

  @Override
  public void unbind() {
    EditTonePanel panel = this.panel;
    if (panel == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    this.panel = null;

    panel.bidirectionalSb = null;
    panel.unidirectionalSb = null;
    panel.vpMenus = null;
  }
}
