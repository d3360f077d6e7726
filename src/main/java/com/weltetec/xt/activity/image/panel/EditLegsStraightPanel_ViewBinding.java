/*
 * Fills four fields of an EditLegsStraightPanel, including the straight-legs tip text view, from
 * views found by id in the source hierarchy, and clears them in unbind. The constructor binds the
 * fields; unbind releases the target reference first and then sets each field to null.
 */
package com.weltetec.xt.activity.image.panel;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.AdjustSeekBar;
import com.prilaren.album.view.SmartRecyclerView;

public class EditLegsStraightPanel_ViewBinding implements Unbinder {
    private EditLegsStraightPanel target;

    public EditLegsStraightPanel_ViewBinding(EditLegsStraightPanel target, View source) {
        this.target = target;

        // Each lookup throws if the id is absent, and the quoted field name goes into that error
        // message.
        target.menusRv = Utils.findRequiredViewAsType(source, R.id.rv_straight_legs_menus, "field 'menusRv'", SmartRecyclerView.class);
        target.straightTipTv = Utils.findRequiredViewAsType(source, R.id.tv_straight_tips, "field 'straightTipTv'", TextView.class);
        target.adjustSb = Utils.findRequiredViewAsType(source, R.id.sb_straight_legs, "field 'adjustSb'", AdjustSeekBar.class);
        target.multiBodyIv = Utils.findRequiredViewAsType(source, R.id.iv_multi_body, "field 'multiBodyIv'", ImageView.class);
    }

    @Override
    public void unbind() {
        EditLegsStraightPanel target = this.target;
        // Clearing this.target before the fields makes a repeated unbind throw here instead of
        // touching a released panel.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.menusRv = null;
        target.straightTipTv = null;
        target.adjustSb = null;
        target.multiBodyIv = null;
    }
}
