/*
 * Connects an EditFreeStretchPanel to its layout. It sets the panel's root constraint layout, menu
 * list and seek bar from the source view by resource id, and clears those fields again on unbind.
 */
package com.weltetec.xt.activity.video.panel.xt;

import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.prilaren.album.view.SmartRecyclerView;

public class EditFreeStretchPanel_ViewBinding implements Unbinder {
    private EditFreeStretchPanel target;

    public EditFreeStretchPanel_ViewBinding(EditFreeStretchPanel target, View source) {
        this.target = target;

        target.clRoot = Utils.c(source, R.id.cl_free_stretch_panel, "field 'clRoot'", ConstraintLayout.class);
        target.menusRv = Utils.c(source, R.id.rv_free_stretch_menus, "field 'menusRv'", SmartRecyclerView.class);
        target.sb = Utils.c(source, R.id.sb_free_stretch, "field 'sb'", AdjustBubbleSeekBar.class);
    }

    @Override
    public void unbind() {
        EditFreeStretchPanel target = this.target;
        // Throws on a repeated unbind: target is set to null before the panel's fields are
        // cleared, so the second call sees null.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.clRoot = null;
        target.menusRv = null;
        target.sb = null;
    }
}
