/*
 * Sets nine view fields of an EditSkinPanel from a root view: a color list, a seek bar with its
 * icon, a color palette view, a top bar layout, and contrast, undo, redo and play image views.
 * Each comes from Utils.c with a resource id, a field description and the expected class. unbind
 * nulls the same nine fields and the panel reference, must follow the constructor, and works once.
 */
package com.weltetec.xt.activity.video.panel;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.AdjustSeekBar;
import com.weltetec.xt.view.SmartConstraintLayout;
import com.weltetec.xt.view.skin.SkinColorPaletteView;
import com.prilaren.album.view.SmartRecyclerView;

public class EditSkinPanel_ViewBinding implements Unbinder {
    private EditSkinPanel panel;

    public EditSkinPanel_ViewBinding(EditSkinPanel panel, View view) {
        this.panel = panel;
        panel.colorsRv = Utils.c(view, R.id.rv_skin_colors, "field 'colorsRv'", SmartRecyclerView.class);
        panel.sbIconIv = Utils.c(view, R.id.iv_skin_sb_icon, "field 'sbIconIv'", ImageView.class);
        panel.adjustSb = Utils.c(view, R.id.sb_skin, "field 'adjustSb'", AdjustSeekBar.class);
        panel.colorPaletteView = Utils.c(view, R.id.view_skin_color_palette, "field 'colorPaletteView'", SkinColorPaletteView.class);
        // Unlike the other ids here, cl_top_bar comes from the album library's R class rather than
        // the app's own R, so this lookup depends on that library's resource id.
        panel.clTopBar = Utils.c(view, com.prilaren.album.R.id.cl_top_bar, "field 'clTopBar'", SmartConstraintLayout.class);
        panel.contrastIv = Utils.c(view, R.id.iv_contrast, "field 'contrastIv'", ImageView.class);
        panel.undoIv = Utils.c(view, R.id.iv_undo, "field 'undoIv'", ImageView.class);
        panel.redoIv = Utils.c(view, R.id.iv_redo, "field 'redoIv'", ImageView.class);
        panel.playIv = Utils.c(view, R.id.iv_play, "field 'playIv'", ImageView.class);
    }

    @Override
    public void unbind() {
        // A null panel means unbind already ran, so a second call throws the
        // IllegalStateException. Otherwise this.panel is nulled first and all nine fields are
        // cleared through the local copy.
        EditSkinPanel editSkinPanel = this.panel;
        if (editSkinPanel != null) {
            this.panel = null;
            editSkinPanel.colorsRv = null;
            editSkinPanel.sbIconIv = null;
            editSkinPanel.adjustSb = null;
            editSkinPanel.colorPaletteView = null;
            editSkinPanel.clTopBar = null;
            editSkinPanel.contrastIv = null;
            editSkinPanel.undoIv = null;
            editSkinPanel.redoIv = null;
            editSkinPanel.playIv = null;
            return;
        }
        throw new IllegalStateException("Bindings already cleared.");
    }
}
