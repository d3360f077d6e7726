/*
 * Binds the stereo panel's menu list, adjustment seek bar, records list and empty-records label
 * from the inflated layout, and sets these four fields back to null on unbind. Each lookup is
 * required and type-checked, so a missing or mistyped view fails during binding.
 */
package com.weltetec.xt.activity.image.panel.face;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.prilaren.album.view.SmartRecyclerView;

public class EditStereoPanel_ViewBinding implements Unbinder {

    private EditStereoPanel target;

    public EditStereoPanel_ViewBinding(EditStereoPanel target, View source) {
        this.target = target;

        // The quoted field name is shown in the error raised when the view is missing or of the
        // wrong type.
        target.menusRv = Utils.findRequiredViewAsType(source, R.id.rv_stereo_menus, "field 'menusRv'", SmartRecyclerView.class);
        target.adjustSb = Utils.findRequiredViewAsType(source, R.id.sb_stereo, "field 'adjustSb'", AdjustBubbleSeekBar.class);
        target.recordsRv = Utils.findRequiredViewAsType(source, R.id.rv_stereo_records, "field 'recordsRv'", SmartRecyclerView.class);
        target.recordsEmptyTv = Utils.findRequiredViewAsType(source, R.id.tv_stereo_records_empty, "field 'recordsEmptyTv'", TextView.class);
    }

    @Override
    public void unbind() {
        EditStereoPanel target = this.target;
        // Unbinding twice throws, because the first call drops the target reference.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.menusRv = null;
        target.adjustSb = null;
        target.recordsRv = null;
        target.recordsEmptyTv = null;
    }
}
