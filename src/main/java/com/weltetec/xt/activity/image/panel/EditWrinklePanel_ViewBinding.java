/*
 * Finds four views of the wrinkle panel under a root view and stores them in the panel's fields,
 * then clears those fields on unbind. The constructor binds once; unbind may run only once,
 * because it nulls its stored panel and a second call throws.
 */
package com.weltetec.xt.activity.image.panel;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.AdjustSeekBar;
import com.prilaren.album.view.SmartRecyclerView;

public class EditWrinklePanel_ViewBinding implements Unbinder {
    private EditWrinklePanel target;

    public EditWrinklePanel_ViewBinding(EditWrinklePanel target, View source) {
        this.target = target;

        // If a lookup finds no view or a view of another class, ButterKnife throws
        // IllegalStateException quoting the field text, so a layout mismatch fails at bind time.
        target.rvMenus = Utils.findRequiredViewAsType(source, R.id.rv_wrinkle_menus, "field 'rvMenus'", SmartRecyclerView.class);
        target.sbFunction = Utils.findRequiredViewAsType(source, R.id.sb_wrinkle_function, "field 'sbFunction'", AdjustSeekBar.class);
        target.sbDegree = Utils.findRequiredViewAsType(source, R.id.sb_wrinkle_degree, "field 'sbDegree'", AdjustSeekBar.class);
        target.ivFunction = Utils.findRequiredViewAsType(source, R.id.iv_wrinkle_function, "field 'ivFunction'", ImageView.class);
    }

    @Override
    public void unbind() {
        EditWrinklePanel target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        // Clearing the stored panel first is what makes the null check above reject a second
        // unbind.
        this.target = null;

        target.rvMenus = null;
        target.sbFunction = null;
        target.sbDegree = null;
        target.ivFunction = null;
    }
}
