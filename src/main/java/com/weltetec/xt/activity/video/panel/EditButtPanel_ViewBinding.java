/*
 * Sets an EditButtPanel's menu list, seek bar and multi-body image view from a root view. Each
 * comes from Utils.c with a resource id, a field description and the expected class. unbind later
 * nulls the three fields and the panel reference, and must follow the constructor.
 */
package com.weltetec.xt.activity.video.panel;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.AdjustSeekBar;
import com.prilaren.album.view.SmartRecyclerView;

public class EditButtPanel_ViewBinding implements Unbinder {
    private EditButtPanel panel;

    public EditButtPanel_ViewBinding(EditButtPanel panel, View view) {
        this.panel = panel;
        panel.rvButt = Utils.c(view, R.id.rv_butt_menus, "field 'rvButt'", SmartRecyclerView.class);
        panel.sbButt = Utils.c(view, R.id.sb_butt, "field 'sbButt'", AdjustSeekBar.class);
        panel.multiBodyIv = Utils.c(view, R.id.iv_multi_body, "field 'multiBodyIv'", ImageView.class);
    }

    @Override
    public void unbind() {
        // A null panel means unbind already ran once, so the second call throws instead of
        // returning.
        EditButtPanel editButtPanel = this.panel;
        if (editButtPanel != null) {
            this.panel = null;
            editButtPanel.rvButt = null;
            editButtPanel.sbButt = null;
            editButtPanel.multiBodyIv = null;
            return;
        }
        throw new IllegalStateException("Bindings already cleared.");
    }
}
