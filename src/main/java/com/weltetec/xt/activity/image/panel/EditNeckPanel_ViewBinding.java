/*
 * Looks up four child views of a source view by id, assigns them to an EditNeckPanel's fields, and
 * later sets those fields back to null. The constructor binds and unbind() releases; unbind works
 * only once.
 */
package com.weltetec.xt.activity.image.panel;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.AdjustSeekBar;
import com.prilaren.album.view.SmartRecyclerView;

public class EditNeckPanel_ViewBinding implements Unbinder {
    private EditNeckPanel target;

    /**
     * Each lookup throws if its id is missing from source or is the wrong view type, so binding
     * fails at once.
     */
    public EditNeckPanel_ViewBinding(EditNeckPanel target, View source) {
        this.target = target;

        target.rvNeck = Utils.findRequiredViewAsType(source, R.id.rv_neck_menus, "field 'rvNeck'", SmartRecyclerView.class);
        target.sbNeck = Utils.findRequiredViewAsType(source, R.id.sb_neck, "field 'sbNeck'", AdjustSeekBar.class);
        target.sbShoulder = Utils.findRequiredViewAsType(source, R.id.sb_shoulder, "field 'sbShoulder'", AdjustSeekBar.class);
        target.multiBodyIv = Utils.findRequiredViewAsType(source, R.id.iv_multi_body, "field 'multiBodyIv'", ImageView.class);
    }

    @Override
    public void unbind() {
        EditNeckPanel target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // The reference is cleared before the fields, so any later unbind call hits the check
        // above.
        this.target = null;

        target.rvNeck = null;
        target.sbNeck = null;
        target.sbShoulder = null;
        target.multiBodyIv = null;
    }
}
