/*
 * Binds an EditBoobPanel's menu list, seek bar and image view from an inflated layout, and
 * releases them later. The constructor looks up each view by resource id and stores it in the
 * panel's fields. unbind nulls those same fields, so it must come after construction and may run
 * only once.
 */
package com.weltetec.xt.activity.image.panel;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cherisher.face.beauty.editor.R;
import com.weltetec.xt.view.AdjustSeekBar;
import com.prilaren.album.view.SmartRecyclerView;

public class EditBoobPanel_ViewBinding implements Unbinder {
    private EditBoobPanel target;

    public EditBoobPanel_ViewBinding(EditBoobPanel target, View source) {
        this.target = target;

        // If a view is missing or has the wrong class, an IllegalStateException is thrown, and the
        // quoted string names the field in its message.
        target.rvChest = Utils.findRequiredViewAsType(source, R.id.rv_chest_menus, "field 'rvChest'", SmartRecyclerView.class);
        target.sbChest = Utils.findRequiredViewAsType(source, R.id.sb_chest, "field 'sbChest'", AdjustSeekBar.class);
        target.multiBodyIv = Utils.findRequiredViewAsType(source, R.id.iv_multi_body, "field 'multiBodyIv'", ImageView.class);
    }

    @Override
    public void unbind() {
        EditBoobPanel target = this.target;
        // A second unbind call ends here, because the first call already cleared target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.rvChest = null;
        target.sbChest = null;
        target.multiBodyIv = null;
    }
}
