/*
 * Binds the views of an EditPMHairPanel from an inflated layout into its fields, and clears them
 * again. The constructor looks up each view by its layout id under source and casts it to the
 * field's type, and Butter Knife's Utils throws when a view is missing or of another class. No
 * listeners are set, so unbind only clears fields. unbind may run once after construction, and a
 * second call throws because target has been set to null.
 */
package com.weltetec.xt.activity.image.panel;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.prilaren.album.view.SmartRecyclerView;

public class EditPMHairPanel_ViewBinding implements Unbinder {

    /**
     * The panel whose fields get filled; it becomes null after unbind, which is how a repeated
     * unbind is detected.
     */
    private EditPMHairPanel target;

    public EditPMHairPanel_ViewBinding(EditPMHairPanel target, View source) {
        this.target = target;

        target
                .rvHair = Utils.findRequiredViewAsType(source, R.id.rvHair, "field 'rvHair'",
                SmartRecyclerView.class);
        target.clAdjustArea = Utils
                .findRequiredViewAsType(source, R.id.clAdjustArea, "field 'clAdjustArea'", ConstraintLayout.class);
        target.llBright = Utils
                .findRequiredViewAsType(source, R.id.llBright, "field 'llBright'", LinearLayout.class);
        target.llEraser = Utils
                .findRequiredViewAsType(source, R.id.llEraser, "field 'llEraser'", LinearLayout.class);
        target.llAdd = Utils
                .findRequiredViewAsType(source, R.id.llAdd, "field 'llAdd'", LinearLayout.class);
        target.seekBar = Utils
                .findRequiredViewAsType(source, R.id.seekBar, "field 'seekBar'",
                        AdjustBubbleSeekBar.class);
        target.biSeekBar = Utils
                .findRequiredViewAsType(source, R.id.biSeekBar, "field 'biSeekBar'",
                        AdjustBubbleSeekBar.class);
        // The field name and the layout id differ here: ivCancel is read from ivHairCancel, and
        // ivCheck and tvPanelTitle below also come from hair-specific ids, so a rename on either
        // side must keep both in step.
        target.ivCancel = Utils
                .findRequiredViewAsType(source, R.id.ivHairCancel, "field 'ivCancel'", ImageView.class);
        target.ivCheck = Utils
                .findRequiredViewAsType(source, R.id.ivHairCheck, "field 'ivCheck'", ImageView.class);
        target.tvPanelTitle = Utils
                .findRequiredViewAsType(source, R.id.tvHairPanelTittle, "field 'tvPanelTitle'", TextView.class);

    }

    @Override
    public void unbind() {
        // Reading into a local before nulling the field lets the rest of the method clear the
        // panel's views after the binding has already dropped it.
        EditPMHairPanel target = this.target;
        if (target == null)
            throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Clearing each view field drops the panel's references into the view tree.
        target.rvHair = null;
        target.clAdjustArea = null;
        target.llBright = null;
        target.llEraser = null;
        target.llAdd = null;
        target.seekBar = null;
        target.biSeekBar = null;
        target.ivCancel = null;
        target.ivCheck = null;
        target.tvPanelTitle = null;

    }
}
