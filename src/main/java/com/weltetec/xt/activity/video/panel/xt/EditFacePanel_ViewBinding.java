/*
 * Connects an EditFacePanel to its layout. The constructor keeps the panel and sets its menu list,
 * record list, the two adjust seek bars and the empty-records text from the source view by
 * resource id, and unbind sets those fields back to null.
 */
package com.weltetec.xt.activity.video.panel.xt;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.prilaren.album.view.SmartRecyclerView;

public class EditFacePanel_ViewBinding implements Unbinder {
    private EditFacePanel target;

    public EditFacePanel_ViewBinding(EditFacePanel target, View source) {
        this.target = target;

        target.menusRv = Utils.c(source, R.id.rv_face_menus, "field 'menusRv'", SmartRecyclerView.class);
        target.sbAdjustBiDir = Utils.c(source, R.id.sb_face, "field 'sbAdjustBiDir'", AdjustBubbleSeekBar.class);
        target.sbAdjustOneDir = Utils.c(source, R.id.sb_face_onedir, "field 'sbAdjustOneDir'", AdjustBubbleSeekBar.class);
        target.recordsRv = Utils.c(source, R.id.rv_face_records, "field 'recordsRv'", SmartRecyclerView.class);
        target.recordsEmptyTv = Utils.c(source, R.id.tv_face_records_empty, "field 'recordsEmptyTv'", TextView.class);
    }

    @Override
    public void unbind() {
        EditFacePanel target = this.target;
        // unbind nulls the kept target before clearing fields, so a second call finds null here
        // and throws instead of clearing twice; afterwards the panel's view fields stay null until
        // a new binding is made.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.menusRv = null;
        target.sbAdjustBiDir = null;
        target.sbAdjustOneDir = null;
        target.recordsRv = null;
        target.recordsEmptyTv = null;
    }
}
