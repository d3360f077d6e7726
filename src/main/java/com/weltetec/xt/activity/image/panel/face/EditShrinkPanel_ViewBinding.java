/*
 * Stores the shrink panel's menu list, three seek bars and two ConstraintLayout containers, found
 * under a root view, into an EditShrinkPanel, and nulls them again on unbind. Each lookup throws
 * IllegalStateException if its id is absent or its view is not of the requested class. No
 * listeners are set, so unbind only has references to drop.
 */
package com.weltetec.xt.activity.image.panel.face;

import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.prilaren.album.view.SmartRecyclerView;

public class EditShrinkPanel_ViewBinding implements Unbinder {
    private EditShrinkPanel shrinkPanel;

    public EditShrinkPanel_ViewBinding(EditShrinkPanel shrinkPanel, View source) {
        this.shrinkPanel = shrinkPanel;

        shrinkPanel.menusRv = Utils.findRequiredViewAsType(source, R.id.rv_shrink_menus, "field 'menusRv'", SmartRecyclerView.class);
        shrinkPanel.sbAdjust = Utils.findRequiredViewAsType(source, R.id.sb_shrink, "field 'sbAdjust'", AdjustBubbleSeekBar.class);
        shrinkPanel.sbNeckUpdown = Utils.findRequiredViewAsType(source, R.id.sb_neck_updown, "field 'sbNeckUpdown'", AdjustBubbleSeekBar.class);
        shrinkPanel.sbNeckLeftright = Utils.findRequiredViewAsType(source, R.id.sb_neck_leftright, "field 'sbNeckLeftright'", AdjustBubbleSeekBar.class);
        // mLlShrinkPanel is cast to ConstraintLayout, so the element with id ll_shrink_panel must
        // be a ConstraintLayout or a subclass of it.
        shrinkPanel.mLlShrinkPanel = Utils.findRequiredViewAsType(source, R.id.ll_shrink_panel, "field 'mLlShrinkPanel'", ConstraintLayout.class);
        shrinkPanel.clSeekbarArea = Utils.findRequiredViewAsType(source, R.id.clSeekbarArea, "field 'clSeekbarArea'", ConstraintLayout.class);
    }

    @Override
    public void unbind() {
        // A second unbind finds the field already null and throws.
        EditShrinkPanel shrinkPanel = this.shrinkPanel;
        if (shrinkPanel == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.shrinkPanel = null;

        shrinkPanel.menusRv = null;
        shrinkPanel.sbAdjust = null;
        shrinkPanel.sbNeckUpdown = null;
        shrinkPanel.sbNeckLeftright = null;
        shrinkPanel.mLlShrinkPanel = null;
        shrinkPanel.clSeekbarArea = null;
    }
}
