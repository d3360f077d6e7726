/*
 * Binds an EditButtPanel's menu list, seek bar and image view from an inflated layout, and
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

public class EditButtPanel_ViewBinding implements Unbinder {
    private EditButtPanel target;

    public EditButtPanel_ViewBinding(EditButtPanel target, View source) {
        this.target = target;

        // A missing id or a view of another class throws IllegalStateException, and the quoted
        // string names the panel field in the error.
        target.rvButt = Utils.findRequiredViewAsType(source, R.id.rv_butt_menus, "field 'rvButt'", SmartRecyclerView.class);
        target.sbButt = Utils.findRequiredViewAsType(source, R.id.sb_butt, "field 'sbButt'", AdjustSeekBar.class);
        target.multiBodyIv = Utils.findRequiredViewAsType(source, R.id.iv_multi_body, "field 'multiBodyIv'", ImageView.class);
    }

    @Override
    public void unbind() {
        EditButtPanel target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.rvButt = null;
        target.sbButt = null;
        target.multiBodyIv = null;
    }
}
