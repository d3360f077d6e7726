/*
 * Binds the stereo panel's views: a menu list, an adjust seek bar, a records list and the text
 * view for when that list is empty. The constructor finds each in source by id and stores it in
 * the panel; unbind() clears them. Every id must exist in the inflated layout, or construction
 * throws.
 */
package com.weltetec.xt.activity.video.panel.xt;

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

        // The quoted text is only used in the exception message if R.id.rv_stereo_menus is missing
        // or not a SmartRecyclerView.
        target.menusRv = Utils.findRequiredViewAsType(source, R.id.rv_stereo_menus, "field 'menusRv'", SmartRecyclerView.class);
        target.adjustSb = Utils.findRequiredViewAsType(source, R.id.sb_stereo, "field 'adjustSb'", AdjustBubbleSeekBar.class);
        target.recordsRv = Utils.findRequiredViewAsType(source, R.id.rv_stereo_records, "field 'recordsRv'", SmartRecyclerView.class);
        target.recordsEmptyTv = Utils.findRequiredViewAsType(source, R.id.tv_stereo_records_empty, "field 'recordsEmptyTv'", TextView.class);
    }

    @Override
    public void unbind() {
        EditStereoPanel target = this.target;
        // Guards against a second unbind(); this.target was nulled by the first.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.menusRv = null;
        target.adjustSb = null;
        target.recordsRv = null;
        target.recordsEmptyTv = null;
    }
}
