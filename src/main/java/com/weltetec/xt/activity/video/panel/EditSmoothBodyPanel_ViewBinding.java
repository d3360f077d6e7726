/*
 * Finds EditSmoothBodyPanel's menu list and smoothing seek bar in the panel view by id and stores
 * them in its fields. unbind nulls them and the target, and a second call throws
 * IllegalStateException.
 */
package com.weltetec.xt.activity.video.panel;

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

        // findRequiredViewAsType throws when the id is absent or the view has another type, so a
        // layout mismatch fails at bind time.
        target.menuRv = Utils.findRequiredViewAsType(source, R.id.rv_smooth_body, "field 'menuRv'", SmartRecyclerView.class);
        target.smoothSb = Utils.findRequiredViewAsType(source, R.id.sb_smooth_body, "field 'smoothSb'", AdjustBubbleSeekBar.class);
    }

    @Override
    public void unbind() {
        EditSmoothBodyPanel target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.menuRv = null;
        target.smoothSb = null;
    }
}
