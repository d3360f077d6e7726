/*
 * Sets an EditNeckPanel's menu list, its multi-body image view and two seek bars from a root view,
 * bound to the sb_neck and sb_shoulder ids. Each comes from Utils.c with a resource id, a field
 * description and the expected class. unbind nulls all four fields and the panel reference, and
 * must follow the constructor.
 */
package com.weltetec.xt.activity.video.panel;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.AdjustSeekBar;
import com.prilaren.album.view.SmartRecyclerView;

public class EditNeckPanel_ViewBinding implements Unbinder {
    private EditNeckPanel panel;

    public EditNeckPanel_ViewBinding(EditNeckPanel panel, View view) {
        this.panel = panel;
        panel.rvNeck = Utils.c(view, R.id.rv_neck_menus, "field 'rvNeck'", SmartRecyclerView.class);
        panel.sbNeck = Utils.c(view, R.id.sb_neck, "field 'sbNeck'", AdjustSeekBar.class);
        panel.sbShoulder = Utils.c(view, R.id.sb_shoulder, "field 'sbShoulder'", AdjustSeekBar.class);
        panel.multiBodyIv = Utils.c(view, R.id.iv_multi_body, "field 'multiBodyIv'", ImageView.class);
    }

    @Override
    public void unbind() {
        // The panel is read into a local before this.panel is nulled so its fields can still be
        // cleared. Null here means unbind already ran, which ends in the exception.
        EditNeckPanel editNeckPanel = this.panel;
        if (editNeckPanel != null) {
            this.panel = null;
            editNeckPanel.rvNeck = null;
            editNeckPanel.sbNeck = null;
            editNeckPanel.sbShoulder = null;
            editNeckPanel.multiBodyIv = null;
            return;
        }
        throw new IllegalStateException("Bindings already cleared.");
    }
}
