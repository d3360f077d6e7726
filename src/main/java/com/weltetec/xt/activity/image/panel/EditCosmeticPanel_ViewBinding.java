/*
 * Binds two SmartRecyclerView lists and a LinearLayout container from an inflated layout into an
 * EditCosmeticPanel. The constructor assigns each field by resource id, and unbind clears them
 * after dropping its own target reference. Calling unbind a second time throws.
 */
package com.weltetec.xt.activity.image.panel;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;
import com.prilaren.album.view.SmartRecyclerView;

public class EditCosmeticPanel_ViewBinding implements Unbinder {
    private EditCosmeticPanel target;

    public EditCosmeticPanel_ViewBinding(EditCosmeticPanel target, View source) {
        this.target = target;

        target.makeupRv = Utils.findRequiredViewAsType(source, R.id.rv_makeup, "field 'makeupRv'", SmartRecyclerView.class);
        target.cosmeticRv = Utils.findRequiredViewAsType(source, R.id.rv_cosmetic, "field 'cosmeticRv'", SmartRecyclerView.class);
        // As with the lists above, this lookup fails with IllegalStateException if the id is
        // absent or the view is not a LinearLayout.
        target.llAdjustPointContainer = Utils.findRequiredViewAsType(source, R.id.ll_adjust_point_container, "field 'llAdjustPointContainer'", LinearLayout.class);
    }

    @Override
    public void unbind() {
        EditCosmeticPanel target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.makeupRv = null;
        target.cosmeticRv = null;
        target.llAdjustPointContainer = null;
    }
}
