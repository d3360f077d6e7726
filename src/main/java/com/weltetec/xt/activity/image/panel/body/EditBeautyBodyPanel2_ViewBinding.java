/*
 * Binds the body beauty panel's two bubble seek bars and body list from a root view into the
 * panel's fields, and nulls them on unbind, which throws if called a second time.
 */
package com.weltetec.xt.activity.image.panel.body;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.AdjustBubbleSeekBar;
import com.prilaren.album.view.SmartRecyclerView;

public class EditBeautyBodyPanel2_ViewBinding implements Unbinder {
    private EditBeautyBodyPanel2 target;

    public EditBeautyBodyPanel2_ViewBinding(EditBeautyBodyPanel2 target, View source) {
        this.target = target;

        // Here the resource ids equal the field names. A lookup that finds no view, or one that is
        // not an AdjustBubbleSeekBar, throws IllegalStateException naming the field.
        target.sbAdjustBiDir = Utils.findRequiredViewAsType(source, R.id.sbAdjustBiDir, "field 'sbAdjustBiDir'", AdjustBubbleSeekBar.class);
        target.sbAdjustOneDir = Utils.findRequiredViewAsType(source, R.id.sbAdjustOneDir, "field 'sbAdjustOneDir'", AdjustBubbleSeekBar.class);
        target.rvBody = Utils.findRequiredViewAsType(source, R.id.rvBody, "field 'rvBody'", SmartRecyclerView.class);
    }

    @Override
    public void unbind() {
        EditBeautyBodyPanel2 target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        // Clearing the stored panel before the fields makes the null check above the guard against
        // double unbind.
        this.target = null;

        target.sbAdjustBiDir = null;
        target.sbAdjustOneDir = null;
        target.rvBody = null;
    }
}
