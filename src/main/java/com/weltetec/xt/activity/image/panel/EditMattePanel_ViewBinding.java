/*
 * Binds the four EditMattePanel fields (a menu list, two seek bars and a function icon) from views
 * found by id under source, and sets them to null in unbind. Binding happens once in the
 * constructor; unbind clears the target reference before the fields, so a second unbind throws
 * instead of running again.
 */
package com.weltetec.xt.activity.image.panel;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.AdjustSeekBar;
import com.prilaren.album.view.SmartRecyclerView;

public class EditMattePanel_ViewBinding implements Unbinder {
    private EditMattePanel target;

    public EditMattePanel_ViewBinding(EditMattePanel target, View source) {
        this.target = target;

        // Each required lookup throws if its id is missing or the view's class does not match.
        target.rvMenus = Utils.findRequiredViewAsType(source, R.id.rv_matte_menus, "field 'rvMenus'", SmartRecyclerView.class);
        target.sbMatteFunction = Utils.findRequiredViewAsType(source, R.id.sb_matte_function, "field 'sbMatteFunction'", AdjustSeekBar.class);
        target.sbMatteDegree = Utils.findRequiredViewAsType(source, R.id.sb_matte_degree, "field 'sbMatteDegree'", AdjustSeekBar.class);
        target.ivMatteFunction = Utils.findRequiredViewAsType(source, R.id.iv_matte_function, "field 'ivMatteFunction'", ImageView.class);
    }

    @Override
    public void unbind() {
        EditMattePanel target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.rvMenus = null;
        target.sbMatteFunction = null;
        target.sbMatteDegree = null;
        target.ivMatteFunction = null;
    }
}
