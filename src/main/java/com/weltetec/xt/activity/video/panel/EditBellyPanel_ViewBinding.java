/*
 * Wires three view fields of an EditBellyPanel to views looked up by id in a source view, and
 * clears them on unbind, which works only once.
 */
package com.weltetec.xt.activity.video.panel;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.AdjustSeekBar;
import com.prilaren.album.view.SmartRecyclerView;

public class EditBellyPanel_ViewBinding implements Unbinder {
    private EditBellyPanel target;

    public EditBellyPanel_ViewBinding(EditBellyPanel target, View source) {
        this.target = target;

        // Butter Knife's required lookup throws, naming the field, if the id is absent or the view
        // has another type.
        target.menusRv = Utils.findRequiredViewAsType(source, R.id.rv_belly_menus, "field 'menusRv'", SmartRecyclerView.class);
        target.adjustSb = Utils.findRequiredViewAsType(source, R.id.sb_belly, "field 'adjustSb'", AdjustSeekBar.class);
        target.multiBodyIv = Utils.findRequiredViewAsType(source, R.id.iv_multi_body, "field 'multiBodyIv'", ImageView.class);
    }

    @Override
    public void unbind() {
        EditBellyPanel target = this.target;
        // A second unbind finds target already null and throws.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.menusRv = null;
        target.adjustSb = null;
        target.multiBodyIv = null;
    }
}
