/*
 * Looks up the cartoon list view in an inflated layout, stores it in EditCartoonPanel.cartoonRv,
 * and clears that field again on unbind.
 */
package com.weltetec.xt.activity.image.panel;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;
import com.prilaren.album.view.SmartRecyclerView;

public class EditCartoonPanel_ViewBinding implements Unbinder {
    private EditCartoonPanel target;

    public EditCartoonPanel_ViewBinding(EditCartoonPanel target, View source) {
        this.target = target;

        target.cartoonRv = Utils.findRequiredViewAsType(source, R.id.rv_cartoon, "field 'cartoonRv'", SmartRecyclerView.class);
    }

    @Override
    public void unbind() {
        EditCartoonPanel target = this.target;
        // Clearing target first makes any later unbind call throw instead of nulling the fields
        // twice.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.cartoonRv = null;
    }
}
