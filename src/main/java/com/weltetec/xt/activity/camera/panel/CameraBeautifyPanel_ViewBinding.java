/*
 * Finds the beautify panel's two SmartRecyclerView lists and its split view in the inflated source
 * by id, and stores them on the target panel. Each lookup is required, so a missing view or a
 * wrong type fails with the quoted field name. unbind later nulls the same fields.
 */
package com.weltetec.xt.activity.camera.panel;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;
import com.prilaren.album.view.SmartRecyclerView;

public class CameraBeautifyPanel_ViewBinding implements Unbinder {
    private CameraBeautifyPanel target;

    public CameraBeautifyPanel_ViewBinding(CameraBeautifyPanel target, View source) {
        this.target = target;

        target.tabRv = Utils.findRequiredViewAsType(source, R.id.rv_beauty_tab, "field 'tabRv'", SmartRecyclerView.class);
        target.menusRv = Utils.findRequiredViewAsType(source, R.id.rv_beauty_menus, "field 'menusRv'", SmartRecyclerView.class);
        target.splitView = Utils.findRequiredView(source, R.id.splitView, "field 'splitView'");
    }

    @Override
    public void unbind() {
        // unbind works only once: target is nulled before the fields are cleared, so a second call
        // throws IllegalStateException.
        CameraBeautifyPanel target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.tabRv = null;
        target.menusRv = null;
        target.splitView = null;
    }
}
