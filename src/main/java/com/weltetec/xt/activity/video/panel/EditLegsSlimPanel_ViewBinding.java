/*
 * Sets an EditLegsSlimPanel's menu list, seek bar and multi-body image view from a root view. Each
 * comes from Utils.c with its resource id, a description naming the field and the expected class.
 * unbind clears the three fields and the stored panel, and it must follow the constructor.
 */
package com.weltetec.xt.activity.video.panel;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.AdjustSeekBar;
import com.prilaren.album.view.SmartRecyclerView;

public class EditLegsSlimPanel_ViewBinding implements Unbinder {
    private EditLegsSlimPanel panel;

    public EditLegsSlimPanel_ViewBinding(EditLegsSlimPanel panel, View view) {
        this.panel = panel;
        panel.menusRv = Utils.c(view, R.id.rv_slim_legs_menus, "field 'menusRv'", SmartRecyclerView.class);
        panel.adjustSb = Utils.c(view, R.id.sb_slim_legs, "field 'adjustSb'", AdjustSeekBar.class);
        panel.multiBodyIv = Utils.c(view, R.id.iv_multi_body, "field 'multiBodyIv'", ImageView.class);
    }

    @Override
    public void unbind() {
        // A null panel means the bindings were already cleared, so a repeated unbind throws rather
        // than silently returning.
        EditLegsSlimPanel editLegsSlimPanel = this.panel;
        if (editLegsSlimPanel != null) {
            this.panel = null;
            editLegsSlimPanel.menusRv = null;
            editLegsSlimPanel.adjustSb = null;
            editLegsSlimPanel.multiBodyIv = null;
            return;
        }
        throw new IllegalStateException("Bindings already cleared.");
    }
}
