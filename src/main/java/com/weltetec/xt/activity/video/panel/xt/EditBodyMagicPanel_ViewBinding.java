/*
 * Attaches EditBodyMagicPanel's preset list and adjust seek bar from the source view by id,
 * failing if either is missing. unbind clears both fields and throws IllegalStateException if
 * called twice. The multi-body button is not bound here.
 */
package com.weltetec.xt.activity.video.panel.xt;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.prilaren.album.view.SmartRecyclerView;

public class EditBodyMagicPanel_ViewBinding implements Unbinder {

    private EditBodyMagicPanel target;

    public EditBodyMagicPanel_ViewBinding(EditBodyMagicPanel target, View source) {
        this.target = target;

        target.rvFilter = Utils.findRequiredViewAsType(source, R.id.body_magic_rv, "field 'rvFilter'", SmartRecyclerView.class);
        target.adjustSb = Utils.findRequiredViewAsType(source, R.id.sb_body_magic, "field 'adjustSb'", AdjustBubbleSeekBar.class);
    }

    @Override
    public void unbind() {
        EditBodyMagicPanel target = this.target;
        // A second unbind finds target already null and throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.rvFilter = null;
        target.adjustSb = null;
    }
}
