/*
 * Sets an EditBoobPanel's menu list, seek bar and multi-body image view from a root view. Each
 * comes from Utils.c with its resource id, a description naming the field and the expected class.
 * unbind clears all three and the panel reference, and must follow the constructor.
 */
package com.weltetec.xt.activity.video.panel;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.AdjustSeekBar;
import com.prilaren.album.view.SmartRecyclerView;

public class EditBoobPanel_ViewBinding implements Unbinder {
    private EditBoobPanel panel;

    public EditBoobPanel_ViewBinding(EditBoobPanel panel, View view) {
        this.panel = panel;
        panel.rvChest = Utils.c(view, R.id.rv_chest_menus, "field 'rvChest'", SmartRecyclerView.class);
        panel.sbChest = Utils.c(view, R.id.sb_chest, "field 'sbChest'", AdjustSeekBar.class);
        panel.multiBodyIv = Utils.c(view, R.id.iv_multi_body, "field 'multiBodyIv'", ImageView.class);
    }

    @Override
    public void unbind() {
        // A null panel means the bindings were already cleared, so a repeated unbind throws
        // instead of returning quietly.
        EditBoobPanel boobPanel = this.panel;
        if (boobPanel != null) {
            this.panel = null;
            boobPanel.rvChest = null;
            boobPanel.sbChest = null;
            boobPanel.multiBodyIv = null;
            return;
        }
        throw new IllegalStateException("Bindings already cleared.");
    }
}
