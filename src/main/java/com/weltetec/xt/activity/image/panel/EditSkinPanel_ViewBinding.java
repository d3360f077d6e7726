/*
 * Binds EditSkinPanel's eight view fields. The constructor looks up each field's view in source by
 * its id and type; findRequiredViewAsType reports a view that is missing or of the wrong type,
 * using the field name given. unbind sets all eight back to null. It also clears target, so a
 * second call throws IllegalStateException.
 */
package com.weltetec.xt.activity.image.panel;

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
    private EditSkinPanel target;

    public EditSkinPanel_ViewBinding(EditSkinPanel target, View source) {
        this.target = target;

        target.colorsRv = Utils.findRequiredViewAsType(source, R.id.rv_skin_colors, "field 'colorsRv'", SmartRecyclerView.class);
        target.adjustSb = Utils.findRequiredViewAsType(source, R.id.sb_skin, "field 'adjustSb'", AdjustSeekBar.class);
        target.sbIconIv = Utils.findRequiredViewAsType(source, R.id.iv_skin_sb_icon, "field 'sbIconIv'", ImageView.class);
        target.colorPaletteView = Utils.findRequiredViewAsType(source, R.id.view_skin_color_palette, "field 'colorPaletteView'", SkinColorPaletteView.class);
        target.clTopBar = Utils.findRequiredViewAsType(source, R.id.cl_top_bar_image, "field 'clTopBar'", SmartConstraintLayout.class);
        target.undoIv = Utils.findRequiredViewAsType(source, R.id.iv_undo, "field 'undoIv'", ImageView.class);
        target.redoIv = Utils.findRequiredViewAsType(source, R.id.iv_redo, "field 'redoIv'", ImageView.class);
        target.contrastIv = Utils.findRequiredViewAsType(source, R.id.iv_contrast, "field 'contrastIv'", ImageView.class);
    }

    @Override
    public void unbind() {
        // Reads target into a local first, so the fields can still be cleared after this.target is
        // set to null.
        EditSkinPanel target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }

        this.target = null;

        target.colorsRv = null;
        target.adjustSb = null;
        target.sbIconIv = null;
        target.colorPaletteView = null;
        target.clTopBar = null;
        target.undoIv = null;
        target.redoIv = null;
        target.contrastIv = null;
    }
}
