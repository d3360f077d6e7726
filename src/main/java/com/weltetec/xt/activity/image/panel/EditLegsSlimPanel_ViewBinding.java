/*
 * Looks up three views in the given source hierarchy by id and stores them in fields of the
 * EditLegsSlimPanel target, then sets those fields back to null in unbind. ButterKnife's Utils
 * lookup fails when an id is missing or the view has another type, and unbind can run only once.
 */
package com.weltetec.xt.activity.image.panel;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.AdjustSeekBar;
import com.prilaren.album.view.SmartRecyclerView;

public class EditLegsSlimPanel_ViewBinding implements Unbinder {
    private EditLegsSlimPanel target;

    public EditLegsSlimPanel_ViewBinding(EditLegsSlimPanel target, View source) {
        this.target = target;

        target.menusRv = Utils.findRequiredViewAsType(source, R.id.rv_slim_legs_menus, "field 'menusRv'", SmartRecyclerView.class);
        target.adjustSb = Utils.findRequiredViewAsType(source, R.id.sb_slim_legs, "field 'adjustSb'", AdjustSeekBar.class);
        target.multiBodyIv = Utils.findRequiredViewAsType(source, R.id.iv_multi_body, "field 'multiBodyIv'", ImageView.class);
    }

    @Override
    public void unbind() {
        EditLegsSlimPanel target = this.target;
        // A second unbind finds target already null and throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.menusRv = null;
        target.adjustSb = null;
        target.multiBodyIv = null;
    }
}
