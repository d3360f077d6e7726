/*
 * Binds EditSlimPanel's slider, multi-body icon and menu list from source by id and type. unbind
 * sets all three to null and clears target, so a second unbind throws IllegalStateException.
 */
package com.weltetec.xt.activity.image.panel;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.AdjustSeekBar;
import com.prilaren.album.view.SmartRecyclerView;

public class EditSlimPanel_ViewBinding implements Unbinder {
    private EditSlimPanel target;

    public EditSlimPanel_ViewBinding(EditSlimPanel target, View source) {
        this.target = target;

        target.adjustSb = Utils.findRequiredViewAsType(source, R.id.sb_slim, "field 'adjustSb'", AdjustSeekBar.class);
        target.multiBodyIv = Utils.findRequiredViewAsType(source, R.id.iv_multi_body, "field 'multiBodyIv'", ImageView.class);
        target.menusRv = Utils.findRequiredViewAsType(source, R.id.rv_slim_menus, "field 'menusRv'", SmartRecyclerView.class);
    }

    @Override
    public void unbind() {
        EditSlimPanel target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }

        // Clearing target before the fields makes any later unbind call fail at the check above.
        this.target = null;

        target.adjustSb = null;
        target.multiBodyIv = null;
        target.menusRv = null;
    }
}
