/*
 * Sets an EditEyesPanel's menu list, seek bar and multi-face image view from a root view. Each
 * comes from Utils.c with a resource id, a field description and the expected class. unbind nulls
 * all three and the panel reference, and must follow the constructor.
 */
package com.weltetec.xt.activity.video.panel;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.AdjustSeekBar;
import com.prilaren.album.view.SmartRecyclerView;

public class EditEyesPanel_ViewBinding implements Unbinder {
    private EditEyesPanel panel;

    public EditEyesPanel_ViewBinding(EditEyesPanel panel, View view) {
        this.panel = panel;
        panel.menusRv = Utils.c(view, R.id.rv_eyes_menus, "field 'menusRv'", SmartRecyclerView.class);
        panel.adjustSb = Utils.c(view, R.id.sb_eyes, "field 'adjustSb'", AdjustSeekBar.class);
        panel.multiFaceIv = Utils.c(view, R.id.iv_multi_face, "field 'multiFaceIv'", ImageView.class);
    }

    @Override
    public void unbind() {
        // A null panel means unbind already ran, so a second call throws the IllegalStateException
        // instead of returning.
        EditEyesPanel editEyesPanel = this.panel;
        if (editEyesPanel != null) {
            this.panel = null;
            editEyesPanel.menusRv = null;
            editEyesPanel.adjustSb = null;
            editEyesPanel.multiFaceIv = null;
            return;
        }
        throw new IllegalStateException("Bindings already cleared.");
    }
}
