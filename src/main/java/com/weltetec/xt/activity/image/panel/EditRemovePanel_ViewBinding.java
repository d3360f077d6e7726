/*
 * Looks up EditRemovePanel's four views in the inflated layout, casts each to its field's type,
 * and nulls them on unbind. tvApply is bound as a plain field with no listener, so any click
 * handling for it is not set up here.
 */
package com.weltetec.xt.activity.image.panel;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.AdjustSeekBar;
import com.prilaren.album.view.SmartRecyclerView;

public class EditRemovePanel_ViewBinding implements Unbinder {
    private EditRemovePanel target;

    public EditRemovePanel_ViewBinding(EditRemovePanel target, View source) {
        this.target = target;

        // These ids carry a remove prefix that the field names lack; if an id is missing from the
        // layout or points at the wrong class, construction fails with an exception from Utils.
        target.rvMenus = Utils.findRequiredViewAsType(source, R.id.rv_remove_menus, "field 'rvMenus'", SmartRecyclerView.class);
        target.sbFunction = Utils.findRequiredViewAsType(source, R.id.sb_remove_function, "field 'sbFunction'", AdjustSeekBar.class);
        target.ivFunction = Utils.findRequiredViewAsType(source, R.id.iv_remove_function, "field 'ivFunction'", ImageView.class);
        target.tvApply = Utils.findRequiredViewAsType(source, R.id.tv_remove_apply, "field 'tvApply'", TextView.class);
    }

    @Override
    public void unbind() {
        EditRemovePanel target = this.target;
        // This guard makes a second unbind fail instead of silently passing.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Once cleared, the panel's view fields are null, so code that touches them after unbind
        // must check for null first.
        target.rvMenus = null;
        target.sbFunction = null;
        target.ivFunction = null;
        target.tvApply = null;
    }
}
