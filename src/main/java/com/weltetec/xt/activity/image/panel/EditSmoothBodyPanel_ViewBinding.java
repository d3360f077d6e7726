/*
 * Binds EditSmoothBodyPanel's menu list and its radius and degree sliders from source by id and
 * type. unbind sets all three to null and clears target, so a second unbind throws
 * IllegalStateException.
 */
package com.weltetec.xt.activity.image.panel;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.prilaren.album.view.SmartRecyclerView;

public class EditSmoothBodyPanel_ViewBinding implements Unbinder {
    private EditSmoothBodyPanel target;

    public EditSmoothBodyPanel_ViewBinding(EditSmoothBodyPanel target, View source) {
        this.target = target;

        // Both sliders are AdjustBubbleSeekBar, looked up under two different ids.
        target.smoothMenuRv = Utils.findRequiredViewAsType(source, R.id.rv_smooth_body_menus, "field 'smoothMenuRv'", SmartRecyclerView.class);
        target.radiusSb = Utils.findRequiredViewAsType(source, R.id.sb_radius, "field 'radiusSb'", AdjustBubbleSeekBar.class);
        target.degreeSb = Utils.findRequiredViewAsType(source, R.id.sb_degree, "field 'degreeSb'", AdjustBubbleSeekBar.class);
    }

    @Override
    public void unbind() {
        EditSmoothBodyPanel target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }

        this.target = null;

        target.smoothMenuRv = null;
        target.radiusSb = null;
        target.degreeSb = null;
    }
}
