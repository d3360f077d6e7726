/*
 * Sets an EditSlimPanel's seek bar, multi-body image view and menu list from a root view. Each
 * comes from Utils.c with a resource id, a field description and the expected class. unbind nulls
 * the three fields and the panel reference, and must follow the constructor.
 */
package com.weltetec.xt.activity.video.panel;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.AdjustSeekBar;
import com.prilaren.album.view.SmartRecyclerView;

public class EditSlimPanel_ViewBinding implements Unbinder {
    private EditSlimPanel panel;

    public EditSlimPanel_ViewBinding(EditSlimPanel panel, View view) {
        this.panel = panel;
        panel.adjustSb = Utils.c(view, R.id.sb_slim, "field 'adjustSb'", AdjustSeekBar.class);
        panel.multiBodyIv = Utils.c(view, R.id.iv_multi_body, "field 'multiBodyIv'", ImageView.class);
        panel.menusRv = Utils.c(view, R.id.rv_slim_menus, "field 'menusRv'", SmartRecyclerView.class);
    }

    @Override
    public void unbind() {
        // A null panel means the bindings were already cleared, so calling unbind twice throws
        // instead of returning.
        EditSlimPanel editSlimPanel = this.panel;
        if (editSlimPanel != null) {
            this.panel = null;
            editSlimPanel.adjustSb = null;
            editSlimPanel.multiBodyIv = null;
            editSlimPanel.menusRv = null;
            return;
        }
        throw new IllegalStateException("Bindings already cleared.");
    }
}
