/*
 * Looks up EditStretchPanel's menu list, adjust bar and multi-body icon in the given view by id
 * and assigns them to its fields. unbind clears all three and the target, and a second call throws
 * IllegalStateException.
 */
package com.weltetec.xt.activity.video.panel;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.AdjustSeekBar;
import com.prilaren.album.view.SmartRecyclerView;

public class EditStretchPanel_ViewBinding implements Unbinder {
    private EditStretchPanel target;

    public EditStretchPanel_ViewBinding(EditStretchPanel target, View source) {
        this.target = target;

        target.menusRv = Utils.findRequiredViewAsType(source, R.id.rv_stretch_menus, "field 'menusRv'", SmartRecyclerView.class);
        target.adjustSb = Utils.findRequiredViewAsType(source, R.id.sb_stretch, "field 'adjustSb'", AdjustSeekBar.class);
        // The icon is bound only as a view; no click handler is attached to it here.
        target.multiBodyIv = Utils.findRequiredViewAsType(source, R.id.iv_multi_body, "field 'multiBodyIv'", ImageView.class);
    }

    @Override
    public void unbind() {
        EditStretchPanel target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.menusRv = null;
        target.adjustSb = null;
        target.multiBodyIv = null;
    }
}
