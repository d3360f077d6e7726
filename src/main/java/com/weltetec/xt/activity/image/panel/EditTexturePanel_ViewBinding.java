/*
 * Binds the panel's menu list and two seek bars from the inflated view by id with ButterKnife, and
 * unbind sets them back to null.
 */
package com.weltetec.xt.activity.image.panel;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.AdjustSeekBar;
import com.prilaren.album.view.SmartRecyclerView;

public class EditTexturePanel_ViewBinding implements Unbinder {
    private EditTexturePanel target;

    /**
     * findRequiredViewAsType throws if a view with the id is missing or has another type.
     */
    public EditTexturePanel_ViewBinding(EditTexturePanel target, View source) {
        this.target = target;

        target.menusRv = Utils.findRequiredViewAsType(source, R.id.rv_texture_menus, "field 'menusRv'", SmartRecyclerView.class);
        target.paintSb = Utils.findRequiredViewAsType(source, R.id.sb_texture_paint, "field 'paintSb'", AdjustSeekBar.class);
        target.intensitySb = Utils.findRequiredViewAsType(source, R.id.sb_texture_intensity, "field 'intensitySb'", AdjustSeekBar.class);
    }

    @Override
    public void unbind() {
        EditTexturePanel target = this.target;
        // A second unbind throws, because the first one set target to null.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.menusRv = null;
        target.paintSb = null;
        target.intensitySb = null;
    }
}
