/*
 * ButterKnife binding for EditSideFacePanel: the constructor finds the menu list and both seek
 * bars in the inflated view and assigns them to the panel's fields. It fails, naming the field, if
 * an id is missing or of the wrong type. unbind clears the fields once.
 */
package com.weltetec.xt.activity.image.panel.face;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.prilaren.album.view.SmartRecyclerView;

public class EditSideFacePanel_ViewBinding implements Unbinder {
    private EditSideFacePanel target;

    public EditSideFacePanel_ViewBinding(EditSideFacePanel target, View source) {
        this.target = target;

        target.menusRv = Utils.findRequiredViewAsType(source, R.id.rv_side_face_menus, "field 'menusRv'", SmartRecyclerView.class);
        target.sb = Utils.findRequiredViewAsType(source, R.id.sb_side_face, "field 'sb'", AdjustBubbleSeekBar.class);
        target.sbBidirectional = Utils.findRequiredViewAsType(source, R.id.sb_side_face_bidirectional, "field 'sbBidirectional'", AdjustBubbleSeekBar.class);
    }

    @Override
    public void unbind() {
        EditSideFacePanel target = this.target;
        // A second unbind throws, because the first one nulled the target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.menusRv = null;
        target.sb = null;
        target.sbBidirectional = null;
    }
}
